package com.belvirel.core.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that auto adjusts text size to fit within the view.
 *
 */
public class AutoResizeTextView extends TextView {

	/**
	 * Sentinel meaning no cap on lines. The multi-line size test skips its line-count check when
	 * maxLines equals this.
	 */
	private static final int NO_LINE_LIMIT = -1;

	// Minimum text size for this text view
	private float minTextSize;

	// Various members related to text layout
	private TextPaint paint;
	private float textSize;
	private int maxLines;

	// Space between lines, multiplier
	private float spacingMultiplier = 1.0f;

	// Additional space between lines;
	private float spacingAdd = 0.0f;

	/**
	 * A negative result means the size fits and a positive one means it does not. A zero would
	 * make the binary search return that size at once, but the tester below never returns zero.
	 */
	private interface SizeTester {

		/**
		 *
		 * @param suggestedSize
		 *            Size of text to be tested
		 * @param availableSpace
		 *            available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to text, it takes less space than
		 *         {@code availableSpace}, > 0 otherwise
		 */
		int onTestSize(int suggestedSize, RectF availableSpace);
	}

	/**
	 * Available space for the text (layout width by height limit), with origin 0,0. It is filled
	 * by autoResize and passed to the search as availableSpace.
	 */
	private final RectF availableSpaceRect = new RectF();

	// cached text sizes, keyed by text length
	private final SparseIntArray sizeCache = new SparseIntArray();

	// determines if font sizing should be cached or not
	private boolean enableSizeCache = true;

	// so that we don't perform any operations when the class has not yet been
	// initialized
	private boolean initialized = false;

	private final SizeTester sizeTester;

	public AutoResizeTextView(final Context context) {
		this(context, null, 0);
	}

	public AutoResizeTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoResizeTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// If max lines is equal to zero, i.e. it was never set,
		// explicitly set to NO LINE LIMIT
		if (maxLines == 0) {
			// maxLines has no initializer, so a value stored by an overridden setter during
			// super() survives. Zero therefore means no setter stored one.
			maxLines = NO_LINE_LIMIT;
		}

		// Default minimum text size of 12sp
		minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
					getResources().getDisplayMetrics());

		// Upper bound for the search. Sizes are tried only up to textSize - 1.
		textSize = getTextSize();

		// Creating and setting the testing mechanism. Used for the binary search algorithm later on.
		sizeTester = new SizeTester() {

			// Holds the measured text.
			final RectF textBounds = new RectF();

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public int onTestSize(final int suggestedSize, final RectF availableSpace) {

				// Relies on paint having been created by setTypeface. paint is a copy, so trial
				// sizes never touch the displayed text.
				paint.setTextSize(suggestedSize);
				final String text = getText().toString();
				final boolean singleLine = AutoResizeTextView.this.getMaxLines() == 1;

				if (singleLine) {
					textBounds.bottom = paint.getFontSpacing();
					textBounds.right = paint.measureText(text);
				} else {
					// layoutWidth was set by autoResize just before the search, so lines wrap at
					// the real content width.
					final StaticLayout layout = new StaticLayout(text, paint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, true);

					// Return early if we have more lines
					if (AutoResizeTextView.this.getMaxLines() != NO_LINE_LIMIT && layout.getLineCount() > AutoResizeTextView.this.getMaxLines()) {
						// Exceeding the line cap counts as not fitting, whatever the height.
						return 1;
					}

					textBounds.bottom = layout.getHeight();

					int maxWidth = -1;

					for (int i=0; i<layout.getLineCount(); i++) {

						if (maxWidth < layout.getLineRight(i) - layout.getLineLeft(i)) {

							// Each edge is truncated before subtracting. For example, right 10.7
							// and left 0.4 give 10 - 0 = 10.
							maxWidth = (int) layout.getLineRight(i) - (int) layout.getLineLeft(i);
						}
					}

					textBounds.right = maxWidth;
				}

				// Moves the rect to the same origin as availableSpace, so contains() compares
				// sizes only.
				textBounds.offsetTo(0, 0);

				return availableSpace.contains(textBounds) ? -1 : 1;
			}
		};

		initialized = true;
	}

	@Override
	public void setTypeface(final Typeface tf) {

		if (paint == null) {

			paint = new TextPaint(getPaint());
		}

		paint.setTypeface(tf);

		// Resizing runs before super.setTypeface, with paint already on the new typeface.
		autoResize();

		super.setTypeface(tf);
	}

	@Override
	public void setTextSize(final float size) {
		// The size is in scaled pixels, as for TextView.
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}

	@Override
	public void setMaxLines(final int maxLines) {

		super.setMaxLines(maxLines);
		// Kept here because getMaxLines is overridden to return this field, and the size tester
		// reads it.
		this.maxLines = maxLines;

		requestAutoResize();
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;
		requestAutoResize();
	}

	@Override
	public void setSingleLine(final boolean singleLine) {

		super.setSingleLine(singleLine);

		if (singleLine) {

			maxLines = 1;
		} else {

			maxLines = NO_LINE_LIMIT;
		}

		requestAutoResize();
	}

	@Override
	public void setLines(final int lines) {

		super.setLines(lines);
		maxLines = lines;

		requestAutoResize();
	}

	@Override
	public void setTextSize(final int unit, final float size) {

		final Context context = getContext();
		Resources r;

		if (context == null) {
			r = Resources.getSystem();
		} else {
			r = context.getResources();
		}

		// Converted to pixels to match applyTextSize, which sets the size in PX. For example, 20sp
		// at scaled density 1.5 gives 30.
		textSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
		sizeCache.clear();
		autoResize();
	}

	@Override
	public void setLineSpacing(final float add, final float mult) {

		super.setLineSpacing(add, mult);
		// These are stored only for the StaticLayout in the size test. No resize is triggered
		// here, so the new spacing applies on the next resize.
		spacingMultiplier = mult;
		spacingAdd = add;
	}

	/**
	 * Set the lower text size limit and resize the text
	 *
	 * @param minTextSize
	 */
	public void setMinTextSize(final float minTextSize) {

		this.minTextSize = minTextSize;
		requestAutoResize();
	}

	private int layoutWidth;

	private void requestAutoResize() {

		autoResize();
	}

	/**
	 * Resize the text size with default width and height
	 */
	private void autoResize() {

		// Overridden setters can run from the super constructor before sizeTester exists. They do
		// nothing until the constructor ends.
		if (initialized) {

			// Every call follows a change of text, line limits, minimum size, typeface or bounds,
			// each of which changes the fitting size, so cached sizes are dropped.
			sizeCache.clear();

			// Truncated to whole pixels. For example, 12sp at scaled density 1.5 gives 18.
			int startSize = (int) minTextSize;

			final int heightLimit = getMeasuredHeight() - getCompoundPaddingBottom() - getCompoundPaddingTop();
			layoutWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();

			// Before the first measure, the width is 0 and no resize happens.
			if (layoutWidth > 0) {
				availableSpaceRect.right = layoutWidth;
				availableSpaceRect.bottom = heightLimit;

				applyTextSize(startSize);
			}
		}
	}

	private void applyTextSize(final int startSize) {

		final int optimalTextSize = findOptimalSize(startSize, (int) textSize, sizeTester, availableSpaceRect);
		// Calls super directly. The overridden setTextSize would overwrite textSize and clear the
		// cache.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalTextSize);
	}

	/**
	 * enables or disables size caching. This stores the font size against getText().length()
	 *
	 * @param enable
	 *            enable font size caching
	 */
	public void setEnableSizeCache(final boolean enable) {

		enableSizeCache = enable;
		sizeCache.clear();

		autoResize();
	}

	private int findOptimalSize(final int startSize, final int textSize, final SizeTester tester, final RectF bounds) {

		int result;

		if (!enableSizeCache) {

			result = binarySearchSize(startSize, textSize, tester, bounds);
		} else {

			final String text = getText().toString();
			// The key is the text length only. autoResize empties the cache on every change, so
			// no other text's size is found here.
			int key = (text == null) ? 0 : text.length();
			result = sizeCache.get(key);

			// SparseIntArray returns 0 for a missing key, so 0 is treated as not cached.
			if (result == 0) {

				result = binarySearchSize(startSize, textSize, tester, bounds);
				sizeCache.put(key, result);
			}
		}

		return result;
	}

	private int binarySearchSize(final int startSize, final int endSize, final SizeTester tester, final RectF bounds) {

		// If endSize <= startSize, the loop never runs and startSize is returned. If no size fits,
		// startSize, the lower limit, is returned.
		int result = startSize;
		int low = startSize;
		int high = endSize - 1; // Maximum text size

		int mid;
		int midVal;

		while (low <= high) { // log2(size) iterations

			// + binds tighter than >>>, so this is (low + high) >>> 1. The unsigned shift keeps
			// the midpoint positive.
			mid = low + high >>> 1;

			midVal = tester.onTestSize(mid, bounds);

			if (midVal < 0) {

				// This records the old low, not mid. Example for 10..19 with 16 the largest fit:
				// steps 14 fit, 17 no, 15 fit, 16 fit give 16.
				result = low;
				low = mid + 1;
			} else if (midVal > 0) {

				high = mid - 1;
				result = high;
			} else {

				return mid;
			}
		}

		return Math.max(result, startSize);
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {

		super.onTextChanged(text, start, before, after);

		// TextView's text length changed, so request auto resize
		requestAutoResize();
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {

		// Cached sizes depend on the view bounds, so the cache is cleared before the bounds
		// change. A resize runs only when a dimension actually differs.
		sizeCache.clear();
		super.onSizeChanged(w, h, oldw, oldh);

		if (w != oldw || h != oldh) {

			requestAutoResize();
		}
	}
}
