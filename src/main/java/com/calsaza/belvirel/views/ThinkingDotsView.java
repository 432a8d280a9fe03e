/*
 * Full-size view that draws the feature_marker bitmap once for each point in the list handed to
 * setDots. With no list set, it draws nothing. Nothing in it calls invalidate, so new dots appear
 * only when the caller or the system redraws the view.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calsaza.belvirel.R;

import java.util.List;

public class ThinkingDotsView extends View {

    private static final String TAG = ThinkingDotsView.class.getName();

    private float targetBoxHeight;
    private float targetBoxWidth;
    private int targetBoxLeft;
    private int targetBoxTop;

    private Bitmap marker;
    private List<Point> dots;
    private Paint paint;

    public ThinkingDotsView(Context context) {
        super(context);
        // Clears the flag that lets a plain View skip onDraw, so the dots are painted.
        this.setWillNotDraw(false);
        this.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        this.marker = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.feature_marker);
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (dots != null) {
            for (Point dot : dots) {
                // The point is the bitmap's top-left corner, not its centre: a 20-pixel marker at
                // (100,50) covers x 100 to 120.
                c.drawBitmap(marker, dot.x, dot.y, paint);
            }
        }
    }

    /**
     * Keeps the caller's list itself, so later changes to it show on the next draw.
     */
    public void setDots(List<Point> dots) {
        this.dots = dots;
    }

    public void setTargetBoxHeight(float targetBoxHeight) {
        this.targetBoxHeight = targetBoxHeight;
    }

    public void setTargetBoxWidth(float targetBoxWidth) {
        this.targetBoxWidth = targetBoxWidth;
    }

    public void setTargetBoxLeft(int targetBoxLeft) {
        this.targetBoxLeft = targetBoxLeft;
    }

    public void setTargetBoxTop(int targetBoxTop) {
        this.targetBoxTop = targetBoxTop;
    }

}
