package com.calsaza.belvirel.listeners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Listener used while users are re-sizing the translation box
 */
public class ResizeListener implements View.OnTouchListener {
    private static final String TAG = ResizeListener.class.getName();
    //the absolute top of the box
    private int absoluteTopLGB;
    //the absolute bottom of the box
    private int absoluteBottomLGB;
    //the absolute top of the freeze button
    private int absoluteTopF;
    //the absolute bottom of the freeze button
    private int absoluteBottomF;
    //the coordinates on the screen of the box
    private int[] coordsLGB = {0, 0};
    //the absolute top of the target box
    private int absoluteTopTB;
    //the absolute bottom of the target box
    private int absoluteBottomTB;
    //the coordinates on the screen of the freeze button
    private int[] coordsFreeze = {0, 0};
    //the coordinates on the screen of the target box
    private int[] coordsTB = {0, 0};

    //pointer to all the views we'll be modifying
    private final LinearLayout leftGreyBar;
    private final ImageButton pause;
    private final RelativeLayout targetBox;
    private final LinearLayout rightGreyBar;
    private final TextView romanizationText;
    private final TextView variableText;
    private LinearLayout mainBackground;

    //the layout params used for modifying views
    private RelativeLayout.LayoutParams layoutParamsLGB;
    private RelativeLayout.LayoutParams layoutParamsRGB;
    private RelativeLayout.LayoutParams layoutParamsTB;
    //the standard layout height of the translation box
    private final int lHpixels;
    //for determining the density of the screen
    private float scale;

    /**
     * All three views' layout params must be RelativeLayout.LayoutParams, or the casts below
     * throw.
     */
    public ResizeListener(final LinearLayout leftGreyBar, final RelativeLayout targetBox, final ImageButton pause,
                          final LinearLayout rightGreyBar, final TextView romanizationText, final TextView variableText,
                          int lHpixels, float scale, LinearLayout mainBackground) {
        this.leftGreyBar = leftGreyBar;
        this.targetBox = targetBox;
        this.rightGreyBar = rightGreyBar;
        this.pause = pause;
        this.romanizationText = romanizationText;
        this.variableText = variableText;

        this.lHpixels = lHpixels;

        this.layoutParamsLGB = (RelativeLayout.LayoutParams) leftGreyBar.getLayoutParams();
        this.layoutParamsRGB = (RelativeLayout.LayoutParams) rightGreyBar.getLayoutParams();
        this.layoutParamsTB = (RelativeLayout.LayoutParams) targetBox.getLayoutParams();

        // Positions and heights are read once, here. They are only meaningful if the views are
        // already laid out when the listener is built.
        leftGreyBar.getLocationOnScreen(this.coordsLGB);
        this.absoluteTopLGB = coordsLGB[1];
        this.absoluteBottomLGB = coordsLGB[1] + leftGreyBar.getHeight();

        pause.getLocationOnScreen(this.coordsFreeze);
        this.absoluteTopF = coordsFreeze[1];
        this.absoluteBottomF = coordsFreeze[1] + pause.getHeight();

        this.scale = scale;

        targetBox.getLocationOnScreen(this.coordsTB);
        this.absoluteTopTB = coordsTB[1];
        this.absoluteBottomTB = coordsTB[1] + targetBox.getHeight();

        this.mainBackground = mainBackground;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw coordinates are screen positions, so they compare directly with the
        // getLocationOnScreen values recorded in the constructor.
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        // Masking strips the pointer index, so multi-touch actions still match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_POINTER_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                Log.v(TAG, "touching lower grey bar");
                // If the bar has dropped below the standard height, snap the bars and target box
                // back to it and show the texts again.
                if (leftGreyBar.getHeight() < lHpixels) {
                    layoutParamsLGB.height = lHpixels;
                    layoutParamsRGB.height = lHpixels;
                    // The 20dp extra is rounded to pixels. At scale 1.5: 20 * 1.5 + 0.5 = 30.5,
                    // truncated to 30, so the box is lHpixels + 30.
                    layoutParamsTB.height = (int) (lHpixels + (20 * scale + 0.5f));
                    Log.v(TAG, "can't decrease size");
                    rightGreyBar.setLayoutParams(layoutParamsRGB);
                    leftGreyBar.setLayoutParams(layoutParamsLGB);
                    targetBox.setLayoutParams(layoutParamsTB);
                    romanizationText.setVisibility(View.VISIBLE);
                    variableText.setVisibility(View.VISIBLE);
                } else if (Y < absoluteBottomLGB + (5 * scale + 0.5f)) {
                    Log.v(TAG, "too far up Y: " + String.valueOf(Y)
                            + " bottom: "
                            + String.valueOf(absoluteBottomLGB + (5 * scale + 0.5f)));
                    layoutParamsLGB.height = lHpixels;
                    layoutParamsRGB.height = lHpixels;
                    layoutParamsTB.height = (int) (lHpixels + (20 * scale + 0.5f));
                    rightGreyBar.setLayoutParams(layoutParamsRGB);
                    leftGreyBar.setLayoutParams(layoutParamsLGB);
                    targetBox.setLayoutParams(layoutParamsTB);
                    romanizationText.setVisibility(View.VISIBLE);
                    variableText.setVisibility(View.VISIBLE);
                } else if (Y > absoluteTopF - (5 * scale + 0.5f)) {
                    Log.v(TAG, "too low Y: " + String.valueOf(Y)
                            + " top: "
                            + String.valueOf(absoluteTopF - (5 * scale + 0.5f)));

                } else {
                    Log.v(TAG, "resizing: Y at " + String.valueOf(Y));
                    // The bars reach down to the finger from the top recorded at construction,
                    // so later MOVE events to the same point keep the same height.
                    int newSize = Y - absoluteTopLGB;
                    layoutParamsLGB.height = newSize;
                    layoutParamsRGB.height = newSize;
                    // The target box uses its own recorded top, then adds the same 20dp, so it
                    // stays taller than the bars.
                    newSize = Y - absoluteTopTB;
                    layoutParamsTB.height = (int) (newSize + (20 * scale + 0.5f));

                    rightGreyBar.setLayoutParams(layoutParamsRGB);
                    leftGreyBar.setLayoutParams(layoutParamsLGB);
                    targetBox.setLayoutParams(layoutParamsTB);
                    // The texts stay hidden while the box is being stretched. They come back only
                    // when a reset branch runs.
                    romanizationText.setVisibility(View.GONE);
                    variableText.setVisibility(View.GONE);
                }
                break;
        }
        // Returning true for every action, including ACTION_DOWN, keeps the following MOVE events
        // coming to this listener.
        mainBackground.invalidate();
        return true;
    }
}
