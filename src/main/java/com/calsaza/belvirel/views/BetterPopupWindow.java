package com.calsaza.belvirel.views;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the instruction popups: a PopupWindow shown beside an anchor view. Subclasses build the
 * content in onCreate and hand it to setContentView. onCreate runs when the popup is first shown,
 * so it sees the fields the subclass constructor set.
 */
public class BetterPopupWindow {

    protected final View anchor;
    private final PopupWindow window;
    private View root;

    public BetterPopupWindow(View anchor) {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
    }

    /**
     * Builds the content and passes it to setContentView.
     */
    protected void onCreate() {
    }

    public void setContentView(View root) {
        this.root = root;
        window.setContentView(root);
    }

    public void dismiss() {
        window.dismiss();
    }

    /**
     * Shows the popup above the anchor, centred on it, moved by the given offsets.
     */
    public void showLikeQuickAction(int xOffset, int yOffset) {
        Rect anchorRect = preShow();
        int x = anchorRect.centerX() - root.getMeasuredWidth() / 2 + xOffset;
        int y = anchorRect.top - root.getMeasuredHeight() + yOffset;
        show(x, y);
    }

    /**
     * Shows the popup left of the anchor, centred on it vertically, moved by the given offsets.
     */
    public void showLikeQuickActionToLeft(int xOffset, int yOffset) {
        Rect anchorRect = preShow();
        int x = anchorRect.left - root.getMeasuredWidth() + xOffset;
        int y = anchorRect.centerY() - root.getMeasuredHeight() / 2 + yOffset;
        show(x, y);
    }

    /**
     * Shows the popup above the anchor with its right edge on the anchor's right edge, moved by
     * the given offsets.
     */
    public void showShareLikeQuickAction(int xOffset, int yOffset) {
        Rect anchorRect = preShow();
        int x = anchorRect.right - root.getMeasuredWidth() + xOffset;
        int y = anchorRect.top - root.getMeasuredHeight() + yOffset;
        show(x, y);
    }

    /**
     * Sets the window up around the content and returns the anchor's bounds on the screen.
     */
    private Rect preShow() {
        if (root == null) {
            onCreate();
        }
        if (root == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);

        root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
    }

    private void show(int x, int y) {
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }
}
