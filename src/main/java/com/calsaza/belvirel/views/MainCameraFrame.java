package com.calsaza.belvirel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The camera frame of the translate page: the layout holding the gray bars, the target boxes,
 * the text under them and the zoom controls that MainActivity looks up inside it.
 */
public class MainCameraFrame extends LinearLayout {

    public MainCameraFrame(Context context) {
        super(context);
    }

    public MainCameraFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainCameraFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
