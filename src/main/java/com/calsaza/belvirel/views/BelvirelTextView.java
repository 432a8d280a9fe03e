/*
 * TextView subclass that, when inflated from XML, loads a typeface from the app's assets using the
 * path in its fontAsset attribute and applies it, in bold when fontBoldness is "bold". Every
 * constructor routes to init; the code-only constructor passes null, so it keeps the inherited
 * font.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calsaza.belvirel.R;

public class BelvirelTextView extends TextView{

    public BelvirelTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public BelvirelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public BelvirelTextView(Context context) {
        super(context);
        init(null);
    }

    private void init(AttributeSet attrs){
        if (attrs!=null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.BelvirelTextView);

            String fontName = ta.getString(R.styleable.BelvirelTextView_fontAsset);
            String boldness = ta.getString(R.styleable.BelvirelTextView_fontBoldness);

            // Only the exact value "bold" selects bold; any other boldness value, or none, applies
            // the typeface in its normal style. Without fontAsset the font is left unchanged.
            if (fontName!=null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), fontName);
                if(boldness != null && boldness.equals("bold")){
                    setTypeface(myTypeface, Typeface.BOLD);
                }
                else {
                    setTypeface(myTypeface);
                }
            }
            // Reached whether or not a font was applied, so the TypedArray is released on every
            // path that obtained it.
            ta.recycle();
        }
    }
}
