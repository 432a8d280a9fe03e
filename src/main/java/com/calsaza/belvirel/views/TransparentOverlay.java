/*
 * Shades everything outside a rectangular box with a translucent pale orange, leaving the box
 * clear. Four filled rectangles around the box do the shading. Setting the box through either
 * setter triggers a redraw.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calsaza.belvirel.R;

public class TransparentOverlay extends View {

    private static final String TAG = TransparentOverlay.class.getName();
    private Paint paint;
    private int boxWidth = 0;
    private int boxHeight = 0;
    private int boxTop = 0;
    private int boxLeft = 0;

    public TransparentOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        int bgColor = context.getResources().getColor(R.color.pale_orange_75_trans);
        paint = new Paint();
        paint.setColor(bgColor);
        paint.setStyle(Paint.Style.FILL);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With zero width or height, nothing is shaded at all, not even the whole screen.
        if (boxWidth != 0 && boxHeight != 0) {
            int canvasWidth = canvas.getWidth();
            int canvasHeight = canvas.getHeight();

            int right = boxLeft + boxWidth;
            int bottom = boxTop + boxHeight;

            // Canvas 1080x1920 with box left 100, top 200, width 800, height 600 gives right 900,
            // bottom 800. The top band covers y 0 to 200, the sides cover x 0 to 100 and 900 to
            // 1080 between y 200 and 800, and the bottom band covers y 800 to 1920.
            canvas.drawRect(0, 0, canvasWidth, boxTop, paint);  // Top rect
            canvas.drawRect(0, boxTop, boxLeft, bottom, paint); // Left rect
            canvas.drawRect(right, boxTop, canvasWidth, bottom, paint); // Right rect
            canvas.drawRect(0, bottom, canvasWidth, canvasHeight, paint); // Bottom rect
        }
    }

    /**
     * Stores all four edges and invalidates, so the shading follows the new box on the next frame.
     */
    public void setBoxSize(int boxLeft, int boxTop, int boxWidth, int boxHeight) {
        this.boxLeft = boxLeft;
        this.boxTop = boxTop;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        this.invalidate();
    }

    /**
     * Changes only the height, keeping left, top and width; a height of 0 removes all shading.
     */
    public void setBoxHeight(int boxHeight) {
        this.boxHeight = boxHeight;
        this.invalidate();
    }
}
