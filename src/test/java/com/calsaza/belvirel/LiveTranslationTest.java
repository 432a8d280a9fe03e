/*
 * Delivers synthetic camera frames and hand-built results to the camera preview, then checks the
 * texts, the overlays, the engine's processing mode, the translation log and the free-translation
 * count. Engine mode and the inventory are read from private fields by reflection. Charging
 * happens on the preview's threads, so awaitFreeTranslations polls with a 500 ms limit. overlays()
 * records the rects DrawTextView draws on a recording Canvas instead of reading pixels. Handle
 * drags are sent as down, move and up touch events, with the looper idled after each one.
 */
package com.calsaza.belvirel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvirel.core.api.Belvirel;
import com.belvirel.core.api.BelvirelTranslation;
import com.belvirel.core.api.ProcessingModeEnum;
import com.calsaza.belvirel.models.TranslationLog;
import com.calsaza.belvirel.views.CameraPreview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4-6: live single-line, multi-line and vertical translation from camera frames. */
@RunWith(RobolectricTestRunner.class)
public class LiveTranslationTest {
    /**
     * Each test starts a fresh activity with language index 0.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = AppDriver.startMain(0).get();
    }

    @Test
    public void singleLineFrameIsShownChargedOnceAndLogged() throws Exception {
        // A sign in the upper half of the orange box, drawn where the screen shows the box.
        Rect box = AppDriver.box(activity);
        byte[] exit = AppDriver.frame(activity, AppDriver.glyphs(new Rect(box.left, box.top, box.right, box.centerY()), 2));
        AppDriver.deliver(activity, exit);
        assertEquals("出口", text(R.id.recognizedText));
        assertEquals("chūkǒu", text(R.id.romanizationText));
        assertEquals("Exit", text(R.id.translationText));
        // The first good new result costs one free translation, 10 to 9, and adds one log entry.
        assertEquals(9, awaitFreeTranslations(9));
        assertEquals(1, log().getLogSize());

        AppDriver.deliver(activity, exit);
        // Waiting for 8 gives a second charge time to show. The count stays at 9, so the same text
        // again is not charged or logged.
        assertEquals(9, awaitFreeTranslations(8));
        assertEquals(1, log().getLogSize());

        // A frame with no glyphs clears the texts and brings back the default text view.
        AppDriver.deliver(activity, frame());
        assertEquals("", text(R.id.translationText));
        assertEquals("", text(R.id.recognizedText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.defaultTextView).getVisibility());
    }

    @Test
    public void draggingTheHandleSwitchesToMultiLineOverlaysAndSnapsBack() throws Exception {
        View handle = activity.findViewById(R.id.targetBoxHandle);
        View box = activity.findViewById(R.id.horizontalTargetBox);
        int startHeight = box.getHeight();
        int[] bar = new int[2];
        activity.findViewById(R.id.leftGrayBar).getLocationOnScreen(bar);
        // Screen y of the left gray bar's bottom edge, which the drags below are measured from.
        int barBottom = bar[1] + activity.findViewById(R.id.leftGrayBar).getHeight();

        drag(handle, barBottom + 100);
        // Dragging 100 px below the bar's bottom makes the box exactly 100 px taller.
        assertEquals(startHeight + 100, box.getHeight());
        assertEquals(ProcessingModeEnum.MULTI_LINE, belvirel().getProcessingMode());
        // Two glyphs on the first line and three on the second, so sign[0..1] is line one and
        // sign[2..4] is line two.
        Rect[] sign = AppDriver.glyphs(AppDriver.box(activity), 2, 3);
        AppDriver.deliver(activity, AppDriver.frame(activity, sign));
        List<Rect> overlays = overlays();
        assertEquals(2, overlays.size());
        // Each overlay lies over its own line of glyphs on the screen.
        AppDriver.assertNear(new Rect(sign[0].left, sign[0].top, sign[1].right, sign[1].bottom), overlays.get(0));
        AppDriver.assertNear(new Rect(sign[2].left, sign[2].top, sign[4].right, sign[4].bottom), overlays.get(1));

        // A drag ending only 5 px below the bar snaps the box back to its starting height and
        // single-line mode.
        drag(handle, barBottom + 5);
        assertEquals(startHeight, box.getHeight());
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel().getProcessingMode());
        AppDriver.deliver(activity, frame(2, 3));
        assertEquals("Exit", text(R.id.translationText));
    }

    @Test
    public void flipButtonSwapsToTheVerticalBoxAndBack() throws Exception {
        View flip = activity.findViewById(R.id.flipBtn);
        View horizontal = activity.findViewById(R.id.horizontalTargetBox);
        View vertical = activity.findViewById(R.id.verticalTargetBox);

        AppDriver.tap(flip);
        assertEquals(View.VISIBLE, vertical.getVisibility());
        assertEquals(View.INVISIBLE, horizontal.getVisibility());
        // The engine reads columns now: two glyphs side by side are two one-glyph lines.
        AppDriver.deliver(activity, frame(2));
        assertEquals("Water", text(R.id.translationText));

        AppDriver.tap(flip);
        assertEquals(View.VISIBLE, horizontal.getVisibility());
        assertEquals(View.INVISIBLE, vertical.getVisibility());
        AppDriver.deliver(activity, frame(2));
        assertEquals("Exit", text(R.id.translationText));
    }

    @Test
    public void onlyGoodQualityNewResultsAreCharged() throws Exception {
        // One glyph: shown and logged as mediocre, never charged.
        AppDriver.deliver(activity, frame(1));
        // One glyph reads as Water, and it is logged once.
        assertEquals("Water", text(R.id.translationText));
        assertEquals(1, log().getLogSize());
        // A digit, a listed word, a space in the text, or a result the engine marks not good:
        // shown, but neither logged nor charged.
        feed("十二", "12", true);
        feed("十个", "Ten yuan", true);
        feed("出 口", "Way out", true);
        feed("入口", "Entrance", false);
        assertEquals("Entrance", text(R.id.translationText));
        assertEquals(1, log().getLogSize());
        // Still 10 after all five results, so none of them was charged. Waiting for 9 gives a late
        // charge time to show.
        assertEquals(10, awaitFreeTranslations(9));

        feed("出口", "Exit", true);
        // The first good new result charges once, 10 to 9, and is logged, bringing the log to 2.
        assertEquals(9, awaitFreeTranslations(9));
        // Close to the last logged text: logged, not charged again.
        feed("出口处", "Exit area", true);
        assertEquals(3, log().getLogSize());
        // Logged as the third entry, but the count stays at 9 even while waiting for 8.
        assertEquals(9, awaitFreeTranslations(8));
    }

    @Test
    public void boxTallerThanTheMinimumIsMultiLineUnlessVertical() throws Exception {
        CameraPreview preview = activity.getCameraPreview();
        Rect box = preview.getUITargetBox();
        int min = belvirel().getSingleLineHeight();
        // Arguments run top, left, bottom, right. A box half the minimum height stays single-line
        // and is raised to within one pixel of the minimum.
        preview.setUITargetBoxCoords(box.top, box.left, box.top + min / 2, box.right);
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel().getProcessingMode());
        assertTrue(preview.getUITargetBox().height() >= min - 1);
        preview.setUITargetBoxCoords(box.top, box.left, box.top + min, box.right);
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel().getProcessingMode());
        // One pixel over the minimum height switches the engine to multi-line.
        preview.setUITargetBoxCoords(box.top, box.left, box.top + min + 1, box.right);
        assertEquals(ProcessingModeEnum.MULTI_LINE, belvirel().getProcessingMode());
        preview.setVerticalMode(true);
        // In vertical mode, even three times the minimum height stays single-line.
        preview.setUITargetBoxCoords(box.top, box.left, box.top + 3 * min, box.right);
        assertEquals(ProcessingModeEnum.SINGLE_LINE, belvirel().getProcessingMode());
    }

    private byte[] frame(int... glyphsPerLine) throws Exception {
        return AppDriver.frame(activity, glyphsPerLine);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TranslationLog log() {
        return activity.getCameraPreview().getTranslationLog();
    }

    private Belvirel belvirel() throws Exception {
        // The engine is a private field of CameraPreview, read by reflection.
        return (Belvirel) field(activity.getCameraPreview(), CameraPreview.class, "belvirel");
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the private field be read.
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Charges run on CameraPreview's own threads: waits up to half a second for the count to reach expected. */
    private int awaitFreeTranslations(int expected) throws Exception {
        // The inventory is MainActivity's private invMgr field.
        InventoryManager inventory = (InventoryManager) field(activity, MainActivity.class, "invMgr");
        long end = System.currentTimeMillis() + 500;
        // Polls every 10 ms until the count equals expected or 500 ms pass. It returns the count
        // either way, so callers assert the value they actually expect.
        while (inventory.getNumFreeTranslationsRemaining() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return inventory.getNumFreeTranslationsRemaining();
    }

    /** Hands the preview a result as the SDK's translation listener gets it. */
    private void feed(String recognized, String translated, boolean good) {
        BelvirelTranslation translation = new BelvirelTranslation();
        translation.setRecognizedText(recognized);
        translation.setRomanization("");
        translation.setTranslation(translated);
        translation.setGoodTranslation(good);
        // Sends a one-item list straight to newTranslations, so no camera frame or engine is
        // involved.
        activity.getCameraPreview().newTranslations(Collections.singletonList(translation));
    }

    /** Where DrawTextView paints its translation overlays on the screen: each text background less its padding of 15. */
    private List<Rect> overlays() {
        final List<Rect> overlays = new ArrayList<>();
        View view = activity.findViewById(R.id.drawTextView);
        final int[] at = new int[2];
        view.getLocationOnScreen(at);
        // A Canvas subclass whose drawRect(Rect, Paint) overload records rects instead of
        // painting. Only rects drawn through that overload are collected.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                Rect overlay = new Rect(rect);
                // Removes the 15 px text padding on each side, then shifts the rect into screen
                // coordinates.
                overlay.inset(15, 15);
                overlay.offset(at[0], at[1]);
                overlays.add(overlay);
            }
        });
        return overlays;
    }

    private void touch(View view, int action, int rawY) {
        long now = SystemClock.uptimeMillis();
        // Sets x to 10 and y to rawY. The event is built without an offset, so its raw y equals
        // rawY.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idles after each event so the layout changes it posts are applied before the next one.
        AppDriver.idle();
    }

    private void drag(View handle, int toRawY) {
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        // Presses at the handle's current screen y, moves to toRawY, and releases there.
        touch(handle, MotionEvent.ACTION_DOWN, at[1]);
        touch(handle, MotionEvent.ACTION_MOVE, toRawY);
        touch(handle, MotionEvent.ACTION_UP, toRawY);
    }
}
