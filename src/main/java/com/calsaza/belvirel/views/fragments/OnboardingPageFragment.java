package com.calsaza.belvirel.views.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One onboarding page: shows the layout given to setLayoutId. The id is kept in the arguments so
 * a page the pager re-creates shows the same layout.
 */
public class OnboardingPageFragment extends Fragment {
    private static final String LAYOUT_ID = "layoutId";

    public void setLayoutId(int layoutId) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layoutId);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
    }
}
