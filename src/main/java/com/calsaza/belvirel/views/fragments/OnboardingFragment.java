package com.calsaza.belvirel.views.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.calsaza.belvirel.R;
import com.calsaza.belvirel.adapters.OnboardingFragmentPagerAdapter;

/**
 * The onboarding activity SplashScreen opens on the first launch: the three guide pages and the
 * start-trial page in a pager. Skip jumps to the start-trial page, Next moves one page, and the
 * footer follows the page. The start-trial page (StartTrialFragment) opens MainActivity and
 * finishes this activity.
 */
public class OnboardingFragment extends FragmentActivity {
    @SuppressWarnings("unused")
    private static final String TAG = OnboardingFragment.class.getName();
    private ViewPager pager;
    private OnboardingFragmentPagerAdapter adapter;
    private TextView skip;
    private TextView next;
    private View footer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_viewpager);

        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new OnboardingFragmentPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        skip = (TextView) findViewById(R.id.skip);
        next = (TextView) findViewById(R.id.next);
        footer = findViewById(R.id.footer);

        // Skip goes straight to the last page, the start-trial page.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(adapter.getCount() - 1);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageControls(position);
            }
        });
        showPageControls(pager.getCurrentItem());
    }

    /**
     * The guide pages show their footer with skip and next; the start-trial page shows none of
     * them.
     */
    private void showPageControls(int position) {
        switch (position) {
            case 0:
                footer.setBackgroundResource(R.drawable.guide1_footer);
                break;
            case 1:
                footer.setBackgroundResource(R.drawable.guide2_footer);
                break;
            case 2:
                footer.setBackgroundResource(R.drawable.guide3_footer);
                break;
            default:
                footer.setVisibility(View.GONE);
                skip.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                return;
        }
        footer.setVisibility(View.VISIBLE);
        skip.setVisibility(View.VISIBLE);
        next.setVisibility(View.VISIBLE);
    }
}
