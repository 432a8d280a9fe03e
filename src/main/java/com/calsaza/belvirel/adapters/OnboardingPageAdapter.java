/*
 * Pages three onboarding guide layouts as plain views rather than fragments. instantiateItem
 * inflates a layout, adds it to the pager and returns the view itself as the page key.
 * isViewFromObject then compares views by identity, and destroyItem removes the view.
 */
package com.calsaza.belvirel.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calsaza.belvirel.R;

public class OnboardingPageAdapter extends PagerAdapter {

    private static final int NUM_PAGES = 3;

    @Override
    public int getCount() {
        return NUM_PAGES;
    }

    /**
     * Return whether the next view to be drawn is the same object returned from instantiateItem()
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout;
        switch (position) {
            case 0:
                // Inflates with no parent, so the pager's addView below decides how the page is
                // attached.
                layout = inflater.inflate(R.layout.onboarding_guide_1, null);
                break;
            case 1:
                layout = inflater.inflate(R.layout.onboarding_guide_2, null);
                break;
            case 2:
                layout = inflater.inflate(R.layout.onboarding_guide_3, null);
                break;
            // Positions outside 0 to 2 get the first guide layout.
            default:
                layout = inflater.inflate(R.layout.onboarding_guide_1, null);
        }

        parent.addView(layout, 0);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup parent, int position, Object object) {
        parent.removeView((View) object);
    }

}
