/*
 * Shows help by reusing the onboarding ViewPager inside the shared container layout. The
 * constructor takes the application context, gets an inflater and calls setView. setView binds the
 * pager to an OnboardingPageAdapter, hides the skip and next controls, and installs a listener
 * that changes the footer background to match the selected page. getView returns the built tree.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.adapters.OnboardingPageAdapter;

public class HelpFragment {
	@SuppressWarnings("unused")
	private static final String TAG = HelpFragment.class.getName();
	private LayoutInflater inflater;
	private Context context;
	private View view;
	
	public HelpFragment() {
		context = MainActivity.getAppContext();
		inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		setView();
	}
	
	public void setView () {
		view = inflater.inflate(R.layout.fragment_layout, null);
		LinearLayout fragLayout = (LinearLayout) view.findViewById(R.id.fragmentContent);
		
		final View onboardView = inflater.inflate(R.layout.onboarding_viewpager, null);
		ViewPager pager = (ViewPager) onboardView.findViewById(R.id.pager);
		pager.setAdapter(new OnboardingPageAdapter());
		fragLayout.addView(onboardView);
		
        // Hide skip/next
        TextView skip = (TextView) onboardView.findViewById(R.id.skip);
        // Skip and next are hidden because this screen only browses the pages and has nowhere to
        // finish to.
        skip.setVisibility(View.GONE);
        TextView next = (TextView) onboardView.findViewById(R.id.next);
        next.setVisibility(View.GONE);
 
        // Update the footer background for each page
    	final View footer = onboardView.findViewById(R.id.footer);
    	
        // onPageSelected runs only when the page changes, so on first display the footer keeps the
        // background its layout defines.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            	// Positions 0 to 2 set their guide footer and make it visible. Any other position,
            	// such as 3, falls back to the first footer but leaves visibility as it was.
            	switch (position) {
            		case 0:
            			footer.setBackgroundResource(R.drawable.guide1_footer);
            			footer.setVisibility(View.VISIBLE);
            			break;
            		case 1:
        				footer.setBackgroundResource(R.drawable.guide2_footer);
            			footer.setVisibility(View.VISIBLE);
            			break;	
            		case 2:
            			footer.setBackgroundResource(R.drawable.guide3_footer);
            			footer.setVisibility(View.VISIBLE);        			        			
            			break;
         			default:
            			footer.setBackgroundResource(R.drawable.guide1_footer);
            			break;
            	}
              	
            }
        });

	}
	
	public View getView () {
		return view;
	}
}
