/*
 * Draws translation text over recognised text regions inside a clipped target box, and fades
 * feature markers while no translations are held. Callers set the box with setTargetBoxSize or the
 * single setters, hand over a list with setTranslations and flag it with setGoodTranslation. On
 * each draw the canvas is clipped to the box. If the flag is set, each translation is painted as a
 * blurred background rectangle plus a centred text view, laid out in an off-screen RelativeLayout
 * and drawn into the canvas. Otherwise the list is cleared. Whenever the list is empty, markers
 * from addFeatureMarker lose alpha each frame and are dropped once it reaches zero.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belvirel.core.api.AutoResizeTextView;
import com.belvirel.core.api.BelvirelTranslation;
import com.calsaza.belvirel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DrawTextView extends View {
    private static final String TAG = DrawTextView.class.getName();
    /**
     * Pixels added on every side of a text rectangle, so text at (100,50)-(200,80) gets a
     * background at (85,35)-(215,95).
     */
    private static final int PADDING = 15;

    private int targetBoxLeft = 0;
    private int targetBoxTop = 0;
    private float targetBoxWidth;
    private float targetBoxHeight;
    private Bitmap featureMarkerBitmap;

    private List<BelvirelTranslation> translations;
    /**
     * Synchronized wrapper: single add and remove calls take the list's lock, and
     * drawFeatureMarkers holds it while iterating.
     */
    private List<FeatureMarker> featureMarkerList;
    /**
     * Set through setGoodTranslation and reset by clearCanvas; onDraw reads it to choose between
     * drawing the overlays and clearing the list.
     */
    private boolean isGoodTranslation;
    /**
     * When false, overlays show the recognised source text instead of the translation.
     */
    private boolean translationAllowed = true;
    private Rect paddedTextLocation;
    private Paint textBackgroundPaint;
    private RelativeLayout tranLayout;
    private Context context;

    public DrawTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public void setTranslationAllowed(boolean translationAllowed) {
        this.translationAllowed = translationAllowed;
    }

    private void init() {
        this.setWillNotDraw(false);
        Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_normal));
        this.featureMarkerBitmap = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.feature_marker_solid);

        translations = new ArrayList<>();
        featureMarkerList = Collections.synchronizedList(new ArrayList<FeatureMarker>());
        isGoodTranslation = false;
        paddedTextLocation = new Rect();
        targetBoxHeight = 0;

        textBackgroundPaint = new Paint();
        // A blur radius of 10 softens the edges of each background rectangle drawn with this
        // paint.
        textBackgroundPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
        // BlurMaskFilter has no effect under hardware acceleration, so the view renders in a
        // software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        tranLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tranLayout.setLayoutParams(rlParams);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Everything drawn afterwards is cut to the target box; before any size is set, width and
        // height are 0, the clip is empty and nothing shows.
        canvas.clipRect(targetBoxLeft, targetBoxTop, targetBoxLeft + targetBoxWidth, targetBoxTop + targetBoxHeight);
        if (isGoodTranslation) {
            drawTranslationOverlays(translations, canvas);
        } else {
            // Empties the list, so the isEmpty check below is true and markers are drawn in the
            // same frame.
            clearCanvas();
        }
        if (translations.isEmpty()) {
            drawFeatureMarkers(canvas);
        }
    }

    /**
     * Holds the list's lock for the whole pass so markers added from elsewhere wait until
     * iteration ends. Removal goes through the iterator, not the list, so the loop can continue.
     */
    public void drawFeatureMarkers(Canvas drawCanvas) {
        synchronized (featureMarkerList) {
            Iterator<FeatureMarker> it = featureMarkerList.iterator();
            while (it.hasNext()) {
                FeatureMarker marker = it.next();
                if (marker.getAlpha() <= 0) {
                    it.remove();
                } else {
                    marker.decAlpha();
                    // Centres the bitmap on the marker point: with a 40-pixel-wide bitmap and x =
                    // 100, the left edge is at 80.
                    drawCanvas.drawBitmap(featureMarkerBitmap
                            , marker.getX() - featureMarkerBitmap.getWidth() / 2
                            , marker.getY() - featureMarkerBitmap.getHeight() / 2
                            , marker.getPaint());
                    drawCanvas.save();
                }
            }
        }
    }

    /**
     * Reuses the field layout and drops the previous buttons first, so each call holds one
     * transparent button per translation with a location. Each button is sized and placed on the
     * padded rectangle, and a click only logs the translation.
     */
    public void drawClickableOverlays(final List <BelvirelTranslation> translations, Canvas drawCanvas) {
        tranLayout.removeAllViews();

        for (final BelvirelTranslation translation : translations) {
            Rect textLocation = translation.getTextLocation();
            if (textLocation != null) {
                paddedTextLocation.set(textLocation.left - PADDING, textLocation.top - PADDING, textLocation.right + PADDING, textLocation.bottom + PADDING);

                Button clickableTrans = new Button(getContext());
                clickableTrans.setLayoutParams(new ViewGroup.LayoutParams(paddedTextLocation.width(), paddedTextLocation.height()));
                clickableTrans.setX(paddedTextLocation.left);
                clickableTrans.setBackgroundResource(R.drawable.transparent_button);
                clickableTrans.setY(paddedTextLocation.top);

                clickableTrans.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v(TAG, "Clicked: " + translation);
                    }
                });

                tranLayout.addView(clickableTrans);
                clickableTrans.bringToFront();
            }
        }

        int width = drawCanvas.getWidth();
        int height = drawCanvas.getHeight();
        tranLayout.measure(width, height);
        tranLayout.layout(0, 0, width, height);
        // Render the layout onto the canvas
        tranLayout.draw(drawCanvas);

    }

    public void drawTranslationOverlays(List <BelvirelTranslation> translations, Canvas drawCanvas) {
        // A fresh layout on every call, separate from the field used by drawClickableOverlays, so
        // no views carry over between frames.
        RelativeLayout tranLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tranLayout.setLayoutParams(rlParams);

        for (BelvirelTranslation translation : translations) {

            // The colour is set even when the location is null; that translation is then skipped.
            textBackgroundPaint.setColor(translation.getTextBackgroundColor());
            Rect textLocation = translation.getTextLocation();
            if (textLocation != null) {
                paddedTextLocation.set(textLocation.left - PADDING, textLocation.top - PADDING, textLocation.right + PADDING, textLocation.bottom + PADDING);
                drawCanvas.drawRect(paddedTextLocation, textBackgroundPaint);

                // The text view covers the unpadded rectangle, while the blurred background
                // extends PADDING beyond it.
                AutoResizeTextView trans = new AutoResizeTextView(getContext());
                trans.setGravity(Gravity.CENTER);
                // Treats the rectangle height as sp and converts it to pixels: a 30-pixel-tall box
                // at a scaled density of 2 asks for 60 px text.
                trans.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                        translation.getTextLocation().height(), getResources().getDisplayMetrics()));
                trans.setEllipsize(TextUtils.TruncateAt.END); //used so the text cuts off with ...
                trans.setLayoutParams(new ViewGroup.LayoutParams(translation.getTextLocation().width(), translation.getTextLocation().height()));
                trans.setX(translation.getTextLocation().left);
                trans.setY(translation.getTextLocation().top);
                if (translationAllowed) {
                    trans.setText(translation.getTranslation());
                } else {
                    trans.setText(translation.getRecognizedText());
                }
                trans.setTextColor(translation.getTextColor());

                tranLayout.addView(trans);
            }
        }

        int width = drawCanvas.getWidth();
        int height = drawCanvas.getHeight();
        // The layout is never attached to a window, so it must be measured and laid out by hand
        // before draw places the children.
        tranLayout.measure(width, height);
        tranLayout.layout(0, 0, width, height);
        // Render the layout onto the canvas
        tranLayout.draw(drawCanvas);
    }

    /**
     * The list cleared here is the same object passed to setTranslations, so the caller's list is
     * emptied too. invalidate schedules another onDraw.
     */
    public void clearCanvas() {
        translations.clear();
        setGoodTranslation(false);
        invalidate();
    }

    public void addFeatureMarker(FeatureMarker featureMarker) {
        // Does not invalidate; the marker first appears on the next redraw.
        featureMarkerList.add(featureMarker);
    }

    public void setTranslations(List<BelvirelTranslation> translations) {
        // Stores the caller's list itself, not a copy, and does not redraw.
        this.translations = translations;
    }

    public void setGoodTranslation(boolean goodTranslation) {
        isGoodTranslation = goodTranslation;
    }

    /**
     * Only stores the values. The new clip applies at the next onDraw, once something invalidates
     * the view.
     */
    public void setTargetBoxSize(int left, int top, float width, float height) {
        Log.v(TAG, String.format("draw canvas left = %d, top = %d, width = %f, height = %f", left, top, width, height));
        this.targetBoxTop = top;
        this.targetBoxLeft = left;
        this.targetBoxWidth = width;
        this.targetBoxHeight = height;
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
