/*
 * Renders navigation drawer rows from NavDrawerItem entries. The row at the ViewManager's current
 * selected position gets its active icon and a white title, and the others get the normal icon and
 * an orange title. The item at position 6 can be disabled through setTesterItemEnabled, and both
 * isEnabled and areAllItemsEnabled report that setting.
 */
package com.calsaza.belvirel.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.models.NavDrawerItem;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.ViewManager;

import java.util.List;

public class NavDrawerArrayAdapter extends BaseAdapter {

    private static final String TAG = NavDrawerArrayAdapter.class.getName();

    /**
     * Read when the adapter is constructed, so MainActivity's app context must already be set by
     * then; it supplies the inflater and the colors.
     */
    private Context context = MainActivity.getAppContext();
    private LayoutInflater inflater;

    private List<NavDrawerItem> navDrawerItems;

    private ViewManager viewManager;

    private boolean testerItemEnabled = true;

    public NavDrawerArrayAdapter(List<NavDrawerItem> listItems, ViewManager viewManager) {
        this.navDrawerItems = listItems;
        this.viewManager = viewManager;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
            // The minimum height is applied only to newly inflated rows; recycled rows keep the
            // height they already have.
            convertView.setMinimumHeight(Utils.getDP(48));
        }

        ImageView imgIcon = (ImageView) convertView
                .findViewById(R.id.icon);
        TextView txtTitle = (TextView) convertView.findViewById(R.id.title);

        // Both branches set the icon and the color, so a recycled row never keeps the highlight
        // from its previous position.
        if (viewManager.getCurrentSelectedPosition() == position) {
            imgIcon.setImageResource(navDrawerItems.get(position)
                    .getActiveIcon());
            txtTitle.setTextColor(context.getResources().getColor(
                    R.color.white));
        } else {
            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
            txtTitle.setTextColor(context.getResources().getColor(
                    R.color.orange));
        }

        txtTitle.setText(navDrawerItems.get(position).getTitle());

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false whenever the tester item is disabled, which tells the list that not every
        // row is clickable.
        return testerItemEnabled;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only position 6 depends on the flag; every other position is always enabled.
        if (position == 6) {
            return testerItemEnabled;
        } else {
            return true;
        }
    }

    public boolean isTesterItemEnabled() {
        return testerItemEnabled;
    }

    public void setTesterItemEnabled(boolean testerItemEnabled) {
        this.testerItemEnabled = testerItemEnabled;
    }

}
