/*
 * Shows the watermark drawable as an ImageView; every constructor runs the same setup, so the
 * image is present whether the view is built in code or from layout XML.
 */
package com.belvirel.core.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BelvirelWatermarkView extends ImageView {
    public BelvirelWatermarkView(Context context) {
        super(context);
        setupWatermark();
    }

    public BelvirelWatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWatermark();
    }

    public BelvirelWatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupWatermark();
    }

    private void setupWatermark() {
        Drawable d = getResources().getDrawable(R.drawable.belvirel_watermark);
        // Alpha 204 of 255 makes the watermark about 80% opaque.
        d.setAlpha(204);
        setImageDrawable(d);
    }
}
