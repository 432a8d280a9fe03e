/*
 * Walks the onboarding screen (OnboardingFragment, built as an activity) through Next, Skip and
 * Start trial. At each step it checks the pager's page, the footer's background drawable and which
 * controls stay shown, then checks that Start trial opens MainActivity and finishes the screen.
 */
package com.calsaza.belvirel.views.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void nextSkipFooterAndStartTrial() {
        OnboardingFragment onboarding = Robolectric.buildActivity(OnboardingFragment.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        View footer = onboarding.findViewById(R.id.footer);
        View skip = onboarding.findViewById(R.id.skip);
        View next = onboarding.findViewById(R.id.next);
        assertEquals(4, pager.getAdapter().getCount());
        // The shadow reports which resource the footer drawable was created from, so the footer
        // art is checked page by page.
        assertEquals(R.drawable.guide1_footer, shadowOf(footer.getBackground()).getCreatedFromResId());
        next.performClick();
        // Runs the tasks posted to the main looper so the page change has settled before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.guide2_footer, shadowOf(footer.getBackground()).getCreatedFromResId());
        assertTrue(footer.isShown() && skip.isShown() && next.isShown());
        skip.performClick();
        ShadowLooper.idleMainLooper();
        // Skip lands on the last of the four pages, index 3, where the footer, Skip and Next are
        // no longer shown.
        assertEquals(3, pager.getCurrentItem());
        assertFalse(footer.isShown() || skip.isShown() || next.isShown());
        onboarding.findViewById(R.id.startTrial).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertTrue(onboarding.isFinishing());
    }
}
