/*
 * Checks that integer codes map to the action enums and licence results, with codes outside each
 * enum's range giving NONE, and that licence results carry their messages and language codes their
 * names. It then lays out AutoResizeTextView at fixed sizes to confirm the text size shrinks until
 * the text fits the width, stays at most one below the requested size, and is recomputed when the
 * text changes. A last check reads the watermark view's drawable alpha.
 */
package com.belvirel.core.api;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;

import com.belvirel.core.api.actions.MultilineUIAction;
import com.belvirel.core.api.actions.SinglelineRecognizedTextAction;
import com.belvirel.core.api.actions.SinglelineResultAction;
import com.belvirel.core.api.actions.SinglelineTranslatedTextAction;
import com.belvirel.core.api.actions.SinglelineUIAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 25: the action enums, licence results and language names; the SDK's two views. */
@RunWith(RobolectricTestRunner.class)
public class EnumsAndViewsTest {
    @Test
    public void codesMapToActionsResultsAndNames() {
        assertEquals(SinglelineUIAction.SHOW_GREY_BOX, SinglelineUIAction.fromInt(1));
        // Codes past the last action, and negative codes, map to NONE rather than throwing.
        assertEquals(SinglelineUIAction.NONE, SinglelineUIAction.fromInt(7));
        assertEquals(SinglelineRecognizedTextAction.CENTER_TEXT, SinglelineRecognizedTextAction.fromInt(1));
        assertEquals(SinglelineRecognizedTextAction.NONE, SinglelineRecognizedTextAction.fromInt(-1));
        assertEquals(SinglelineTranslatedTextAction.EMPTY_STRING, SinglelineTranslatedTextAction.fromInt(4));
        assertEquals(SinglelineTranslatedTextAction.NONE, SinglelineTranslatedTextAction.fromInt(5));
        assertEquals(SinglelineResultAction.STORE_ONLY, SinglelineResultAction.fromInt(3));
        assertEquals(SinglelineResultAction.NONE, SinglelineResultAction.fromInt(4));
        assertEquals(MultilineUIAction.SHOW_ORANGE_BOX, MultilineUIAction.fromInt(2));
        assertEquals(MultilineUIAction.NONE, MultilineUIAction.fromInt(3));

        assertEquals(LicenseValidationResultEnum.SUCCESS, LicenseValidationResultEnum.fromInt(7));
        // An unknown result code maps to NONE and to a message with no text.
        assertEquals(LicenseValidationResultEnum.NONE, LicenseValidationResultEnum.fromInt(42));
        assertEquals("License is valid.", LicenseValidationResultEnum.getMessageFromInt(7));
        assertEquals("Could not read signature. Make sure sign.bin is included in src/main/assets in your project.",
                LicenseValidationResultEnum.getMessageFromInt(2));
        assertEquals("", LicenseValidationResultEnum.getMessageFromInt(42));

        assertEquals("Chinese English", LanguageCode.CHtoEN.getSourceLanguage() + " " + LanguageCode.CHtoEN.getTargetLanguage());
        assertEquals("Japanese", LanguageCode.JPtoEN.getSourceLanguage());
        assertEquals("Korean", LanguageCode.KRtoEN.getSourceLanguage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void autoResizeTextFitsAndWatermarkShows() {
        Context context = RuntimeEnvironment.getApplication();
        AutoResizeTextView view = new AutoResizeTextView(context);
        // Single-line text at 100 px cannot fit 200 px wide, so layout must shrink it.
        view.setSingleLine();
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 100);
        view.setText("The train station is on the left");
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 120);
        float size = view.getTextSize();
        TextPaint paint = new TextPaint(view.getPaint());
        // The fitted size lies between 12 and 30 px, and the text fits the 200-pixel width.
        assertTrue(size < 30 && size >= 12);
        assertTrue(paint.measureText(view.getText().toString()) <= 200);
        // Two pixels larger would overflow, so the chosen size is within two of the largest
        // fitting one.
        paint.setTextSize(size + 2);
        assertTrue(paint.measureText(view.getText().toString()) > 200);
        view.setText("Exit");
        // Short text gets 99, one below the 100 px requested.
        assertEquals(99f, view.getTextSize(), 0f);
        // Wider text of the same length gets its own size.
        view.setText("WWWW");
        paint.setTextSize(view.getTextSize());
        assertTrue(paint.measureText("WWWW") <= 200);

        BelvirelWatermarkView watermark = new BelvirelWatermarkView(context);
        assertEquals(204, watermark.getDrawable().getAlpha());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void oneArgumentTextSizeIsInScaledPixels() {
        AutoResizeTextView view = new AutoResizeTextView(RuntimeEnvironment.getApplication());
        view.setSingleLine();
        view.setText("Exit");
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // The view is laid out first, so the later setTextSize call refits against this 400 x 200
        // box.
        view.layout(0, 0, 400, 200);
        // 50 sp at density 2 is 100 px, and sizes are tried up to one below it.
        view.setTextSize(50);
        assertEquals(99f, view.getTextSize(), 0f);
    }
}
