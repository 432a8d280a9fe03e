package com.calsaza.belvirel.views;

import android.graphics.Paint;

/**
 * A point where the engine found a character. It starts opaque and fades by one step each time
 * DrawTextView draws it, until its alpha reaches zero and it is dropped.
 */
public class FeatureMarker {

    private static final int START_ALPHA = 255;
    private static final int ALPHA_STEP = 15;

    private int x;
    private int y;
    private int alpha;
    private Paint paint;

    public FeatureMarker(int x, int y) {
        this.x = x;
        this.y = y;
        this.alpha = START_ALPHA;
        this.paint = new Paint();
        this.paint.setAlpha(alpha);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAlpha() {
        return alpha;
    }

    /**
     * Fades the marker by one step; the paint follows the alpha.
     */
    public void decAlpha() {
        alpha = Math.max(0, alpha - ALPHA_STEP);
        paint.setAlpha(alpha);
    }

    public Paint getPaint() {
        return paint;
    }
}
