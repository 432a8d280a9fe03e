package com.calsaza.belvirel.models;

/**
 * One row of the navigation drawer: its title and its normal and active icons.
 */
public class NavDrawerItem {

    private String title;
    private int icon;
    private int activeIcon;

    public NavDrawerItem(String title, int icon, int activeIcon) {
        this.title = title;
        this.icon = icon;
        this.activeIcon = activeIcon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIcon() {
        return icon;
    }

    public int getActiveIcon() {
        return activeIcon;
    }
}
