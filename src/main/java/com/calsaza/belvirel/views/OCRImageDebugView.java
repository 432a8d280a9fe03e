/*
 * On each draw, it asks loadImage for a bitmap and draws it at the top-left corner. The
 * loadingImage flag skips any draw that begins while one is in progress.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class OCRImageDebugView extends View {

    private boolean loadingImage = false;

    public OCRImageDebugView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!loadingImage) {
            loadingImage = true;
            canvas.drawBitmap(loadImage(), 0, 0, null);
            loadingImage = false;
        }
    }

    private Bitmap loadImage() {
        return null;
    }
}
