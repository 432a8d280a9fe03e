/*
 * Shows a popup with share instructions anchored to a view. onCreate inflates the
 * share_instruction layout, sets the constructor's typeface on its text and makes the close image
 * dismiss the window. The window is also a click listener that dismisses itself.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsaza.belvirel.R;

public class ShareInstructionPopupWindow extends BetterPopupWindow implements View.OnClickListener {

    private Typeface sysFontLight;

    public ShareInstructionPopupWindow(View anchor, Typeface sysFontLight) {
        super(anchor);
        this.sysFontLight = sysFontLight;
    }

    @Override
    protected void onCreate() {
        LayoutInflater inflater =
                (LayoutInflater) this.anchor.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup popupLayout = (ViewGroup) inflater.inflate(R.layout.share_instruction, null);
        TextView popupText = (TextView) popupLayout.findViewById(R.id.shareInstructionText);
        popupText.setTypeface(sysFontLight);
        ImageView img = (ImageView) popupLayout.findViewById(R.id.share_close_button);
        // Inside the anonymous listener, this would mean the listener, so the window is captured
        // here for dismiss.
        final ShareInstructionPopupWindow window = this;
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                window.dismiss();
            }
        });
        this.setContentView(popupLayout);
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }

}
