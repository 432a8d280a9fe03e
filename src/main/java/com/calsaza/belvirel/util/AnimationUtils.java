package com.calsaza.belvirel.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide and fade animations for the button bars, the tools menus and the text areas. Each method
 * sets the view's final visibility at once and lets the animation play over it (a view with a
 * running animation is still drawn), so visibility checks right after a call see the new state.
 */
public class AnimationUtils {

    private static final long SLIDE_DURATION = 200;
    private static final long FADE_DURATION = 300;

    private AnimationUtils() {
    }

    /**
     * Slides outView down out of its bar, then slides inView up into its place.
     */
    public static void slideDownUp(View outView, View inView) {
        slideDownUp(outView, inView, null);
    }

    /**
     * As slideDownUp(View, View); the listener follows the second (incoming) animation, so its
     * onAnimationEnd runs when the swap is complete.
     */
    public static void slideDownUp(View outView, View inView, Animation.AnimationListener listener) {
        swap(outView, inView, 0f, 1f, listener);
    }

    /**
     * Slides outView right out of its bar, then slides inView left into its place.
     */
    public static void slideRightLeft(View outView, View inView) {
        slideRightLeft(outView, inView, null);
    }

    public static void slideRightLeft(View outView, View inView, Animation.AnimationListener listener) {
        swap(outView, inView, 1f, 0f, listener);
    }

    /**
     * Shows the view by sliding it up from below its place.
     */
    public static void slideUp(View view, int duration) {
        show(view, 0f, 1f, duration);
    }

    /**
     * Hides the view (GONE) by sliding it down out of its place.
     */
    public static void slideDown(View view, int duration) {
        hide(view, 0f, 1f, duration);
    }

    /**
     * Shows the view by sliding it in leftwards from its right.
     */
    public static void slideLeft(View view, int duration) {
        show(view, 1f, 0f, duration);
    }

    /**
     * Hides the view (GONE) by sliding it out to the right.
     */
    public static void slideRight(View view, int duration) {
        hide(view, 1f, 0f, duration);
    }

    /**
     * Makes the view visible with a fade; does nothing when it is already visible, so repeated
     * calls (one per touch move) do not restart the fade.
     */
    public static void fadeIn(View view) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(FADE_DURATION);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(fade);
    }

    /**
     * Makes the view INVISIBLE with a fade; does nothing when it is not visible.
     */
    public static void fadeOut(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(FADE_DURATION);
        view.startAnimation(fade);
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * xShare and yShare give the direction of the slide as a fraction of the view's own size.
     */
    private static void swap(View outView, View inView, float xShare, float yShare,
                             Animation.AnimationListener listener) {
        Animation out = slide(0f, xShare, 0f, yShare, SLIDE_DURATION);
        outView.startAnimation(out);
        outView.setVisibility(View.GONE);

        Animation in = slide(xShare, 0f, yShare, 0f, SLIDE_DURATION);
        // The incoming view waits, held at its start offset, until the outgoing one has left.
        in.setStartOffset(SLIDE_DURATION);
        if (listener != null) {
            in.setAnimationListener(listener);
        }
        inView.setVisibility(View.VISIBLE);
        inView.startAnimation(in);
    }

    private static void show(View view, float xShare, float yShare, int duration) {
        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slide(xShare, 0f, yShare, 0f, duration));
    }

    private static void hide(View view, float xShare, float yShare, int duration) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.GONE);
            return;
        }
        view.startAnimation(slide(0f, xShare, 0f, yShare, duration));
        view.setVisibility(View.GONE);
    }

    private static Animation slide(float fromX, float toX, float fromY, float toY, long duration) {
        TranslateAnimation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        slide.setDuration(duration);
        return slide;
    }
}
