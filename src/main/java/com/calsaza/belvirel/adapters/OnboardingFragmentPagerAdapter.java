/*
 * Supplies the four onboarding pages as fragments. Positions 0 to 2 are plain guide pages using
 * guide layouts 1 to 3, and position 3 is a StartTrialFragment showing guide 4.
 */
package com.calsaza.belvirel.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.calsaza.belvirel.R;
import com.calsaza.belvirel.views.fragments.OnboardingPageFragment;
import com.calsaza.belvirel.views.fragments.StartTrialFragment;

public class OnboardingFragmentPagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = OnboardingFragmentPagerAdapter.class.getName();
    private static final int NUM_PAGES = 4;

    public OnboardingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        OnboardingPageFragment fragment;

        switch (position) {
            case 0:
                fragment = new OnboardingPageFragment();
                fragment.setLayoutId(R.layout.onboarding_guide_1);
                break;
            case 1:
                fragment = new OnboardingPageFragment();
                fragment.setLayoutId(R.layout.onboarding_guide_2);
                break;
            case 2:
                fragment = new OnboardingPageFragment();
                fragment.setLayoutId(R.layout.onboarding_guide_3);
                break;
            case 3:
                // StartTrialFragment is assigned to an OnboardingPageFragment variable, so it
                // takes setLayoutId like the other pages.
                fragment = new StartTrialFragment();
                fragment.setLayoutId(R.layout.onboarding_guide_4);
                break;
            default:
                fragment = new OnboardingPageFragment();
                fragment.setLayoutId(R.layout.onboarding_guide_1);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_PAGES;
    }
}
