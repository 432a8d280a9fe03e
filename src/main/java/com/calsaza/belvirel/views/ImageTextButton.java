/*
 * A LinearLayout that inflates an image above or beside a label and swaps the image and text
 * colour for normal, active and disabled states. The three image ids come from XML attributes,
 * where 0 means none was given, and an id of 0 leaves the current image in place. Enabled and
 * active state live in fields of this class. Clicks are driven by a touch listener that reads the
 * enabled field.
 */
package com.calsaza.belvirel.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsaza.belvirel.R;

public class ImageTextButton extends LinearLayout {
    private Context context;
    private TextView textView;
    /**
     * Held separately from View's own enabled state; setEnabled does not call super, so only this
     * field gates touches.
     */
    private boolean enabled = true;
    private ImageView img;
    private int imageResourceId;
    private int activeImageResourceId;
    private int disabledImageResourceId;
    private boolean active = false;

    public ImageTextButton(Context context) {
        this(context, null);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(attrs);
    }

    /**
     * Enabled restores the normal image and white text; disabled shows the disabled image and
     * R.color.disabled_text. A missing image id keeps whatever image is showing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            if (imageResourceId != 0) {
                img.setBackgroundResource(imageResourceId);
            }
            if (textView != null) {
                textView.setTextColor(Color.WHITE);
            }
        } else {
            if (disabledImageResourceId != 0) {
                img.setBackgroundResource(disabledImageResourceId);
            }
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.disabled_text));
            }
        }
    }

    /**
     * Returns this class's flag, matching what the touch listener checks.
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Text colour changes only when the matching image id is non-zero. For example, with no active
     * image configured, setActive(true) updates only the flag.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            if (activeImageResourceId != 0) {
                img.setBackgroundResource(activeImageResourceId);
                if (textView != null) {
                    textView.setTextColor(getResources().getColor(R.color.orange));
                }
            }
        } else {
            if (imageResourceId != 0) {
                img.setBackgroundResource(imageResourceId);
                if (textView != null) {
                    textView.setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * Replaces the image directly, regardless of enabled or active state; a later setEnabled or
     * setActive overwrites it again.
     */
    public void update(int imageResourceId) {
        img.setBackgroundResource(imageResourceId);
    }

    public void update(int imageResourceId, int textResourceId) {
        update(imageResourceId);
        if (textView != null) {
            textView.setText(textResourceId);
        }
    }

    public void setImage(int imageResourceId) {
        img.setBackgroundResource(imageResourceId);
    }

    /**
     * Clicks go through a touch listener rather than View's click handling. Down shows a white
     * highlight and up clears it and fires the listener; cancel only clears it. While enabled every
     * event is consumed; when disabled, events pass on.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        ImageTextButton.this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (enabled) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setBackgroundColor(Color.WHITE);
                            // Must follow setBackgroundColor, which installs a new background
                            // drawable. An alpha of 50 out of 255 leaves a faint white highlight.
                            getBackground().setAlpha(50);
                            return true;
                        case MotionEvent.ACTION_UP:
                            setBackgroundColor(Color.TRANSPARENT);
                            // The listener runs on any release while enabled, including one
                            // outside the view's bounds.
                            listener.onClick(v);
                            return true;
                        case MotionEvent.ACTION_CANCEL:
                            setBackgroundColor(Color.TRANSPARENT);
                            return true;
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Child views are looked up only when attributes are supplied. Built through the one-argument
     * constructor, img and textView stay null and every image id stays 0.
     */
    private void init(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_text_button, this, true);

        if (attrs != null) {
            TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.ImageTextButton);

            //Text stuff
            final String text = styledAttributes.getString(R.styleable.ImageTextButton_buttonText);
            textView = (TextView) findViewById(R.id.text);
            // A null or empty label hides the text view with GONE, so it takes no space and the
            // image stands alone.
            if (text == null || text.isEmpty()) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setText(text);
            }

            //Normal Image Button
            imageResourceId = styledAttributes.getResourceId(R.styleable.ImageTextButton_buttonImage, 0);
            img = (ImageView) findViewById(R.id.imageBtn);
            if (imageResourceId != 0) {
                img.setBackgroundResource(imageResourceId);
            }

            //Active Image Button
            activeImageResourceId = styledAttributes.getResourceId(R.styleable.ImageTextButton_buttonActiveImage, 0);

            //Disabled Image Button
            disabledImageResourceId = styledAttributes.getResourceId(R.styleable.ImageTextButton_buttonDisabledImage, 0);

            // The TypedArray goes back to the system here, so every attribute must be read before
            // this call.
            styledAttributes.recycle();
        }
    }
}
