/*
 * Produces a translated live result and then exercises what can be done with it. translated()
 * starts the activity and delivers a two-glyph frame, whose result is "出口" / "Exit". action()
 * opens the action button's option list and clicks a row with a real row view. The share path is
 * checked in two ways: through the pixels of the JPEG written to the paused-image path, and
 * through the chooser intent, which assertSharedImage reads. The other tests cover favouriting,
 * both clipboard copies and the report-error dialog, with and without a network.
 */
package com.calsaza.belvirel;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaza.belvirel.models.TranslationDao;
import com.calsaza.belvirel.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 and 10: sharing a result, and the action button's popup on a frozen result. */
@RunWith(RobolectricTestRunner.class)
public class FrozenResultActionsTest {
    private MainActivity activity;

    /**
     * Must run first in each test, since it sets the activity field the helpers use.
     */
    private void translated() throws Exception {
        activity = AppDriver.startMain(0).get();
        AppDriver.deliver(activity, AppDriver.frame(activity, 2));
    }

    /** Opens the action button's popup and picks the option at position. */
    private void action(int position) {
        AppDriver.tap(activity.findViewById(R.id.translationActionBtn));
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.optionList);
        // Builds the row view through the adapter, so the click listener gets a real view. The
        // idle then runs what the click posted.
        options.performItemClick(options.getAdapter().getView(position, null, options), position, position);
        AppDriver.idle();
    }

    private void assertSharedImage() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(Utils.getPausedImagePath())), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Chinese translation", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareFreezesWritesFrameWithUiAndStartsShare() throws Exception {
        translated();
        Rect box = AppDriver.box(activity);
        Rect[] sign = AppDriver.glyphs(box, 2);
        AppDriver.tap(activity.findViewById(R.id.shareBtn));
        // Sharing also freezes the live view, so the pause button now reads Resume.
        assertEquals("Resume", CameraControlsTest.label(activity, R.id.pauseBtn));
        // A real JPEG, as a gallery would read it, the size of the whole screen.
        BufferedImage image = ImageIO.read(new File(Utils.getPausedImagePath()));
        View root = activity.getWindow().getDecorView().getRootView();
        assertEquals(root.getWidth(), image.getWidth());
        assertEquals(root.getHeight(), image.getHeight());
        // The glyphs are in the picture where the screen showed them: the dark pixels inside the box.
        Rect dark = null;
        // Starts 3 px inside each edge to stay clear of the box's own border.
        for (int y = box.top + 3; y < box.bottom - 3; y++) {
            for (int x = box.left + 3; x < box.right - 3; x++) {
                // Uses the green channel as the test for dark. A white pixel has green 255 and is
                // skipped; a pixel with green under 100 counts.
                if ((image.getRGB(x, y) >> 8 & 0xff) < 100) {
                    // The first dark pixel seeds the rect, and each union then widens it to the
                    // bounding box of all dark pixels.
                    dark = dark == null ? new Rect(x, y, x + 1, y + 1) : dark;
                    dark.union(x, y, x + 1, y + 1);
                }
            }
        }
        assertNotNull(dark);
        // The expected span runs from the first glyph's top-left corner to the second glyph's
        // bottom-right corner.
        AppDriver.assertNear(new Rect(sign[0].left, sign[0].top, sign[1].right, sign[1].bottom), dark);
        // and the orange marks the app puts on the glyphs it found sit on them.
        for (Rect glyph : sign) {
            boolean marked = false;
            // Looks at a 9x9 window around each glyph's centre. One pixel with red over 180 and
            // blue under 100 is enough to count as marked.
            for (int y = glyph.centerY() - 4; y <= glyph.centerY() + 4; y++) {
                for (int x = glyph.centerX() - 4; x <= glyph.centerX() + 4; x++) {
                    int mark = image.getRGB(x, y);
                    marked |= (mark >> 16 & 0xff) > 180 && (mark & 0xff) < 100;
                }
            }
            assertTrue(glyph + " marked", marked);
        }
        // A .nomedia file sits in the image's folder.
        assertTrue(new File(new File(Utils.getPausedImagePath()).getParentFile(), ".nomedia").exists());
        assertSharedImage();
    }

    @Test
    public void actionPopupSharesFavoritesAndCopies() throws Exception {
        translated();
        AppDriver.tap(activity.findViewById(R.id.pauseBtn));
        // The options in order are share, favourite, copy the recognized text, copy the
        // translation, and report an error.
        action(0);
        assertSharedImage();
        action(1);
        // Exactly one favourite is stored, and it holds the frozen translation.
        List<TranslationDao> favorites = new DatabaseHelper(activity).getTranslationDao().queryForEq("favorite", true);
        assertEquals(1, favorites.size());
        assertEquals("Exit", favorites.get(0).getTranslation());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        action(2);
        assertEquals("出口", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        action(3);
        assertEquals("Exit", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ListView drawer = (ListView) activity.findViewById(R.id.drawerList);
        // Clicks drawer row 4 directly, without opening the drawer, which opens the Favorites
        // page.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        AppDriver.idle();
        ListView shown = (ListView) activity.findViewById(R.id.favoritesListView);
        View row = shown.getAdapter().getView(0, null, shown);
        assertEquals("Exit", ((TextView) row.findViewById(R.id.historyTranslation)).getText().toString());
    }

    @Test
    public void reportErrorOpensCorrectionOnlineAndNoNetworkOffline() throws Exception {
        translated();
        AppDriver.tap(activity.findViewById(R.id.pauseBtn));
        action(4);
        Dialog correction = ShadowDialog.getLatestDialog();
        assertTrue(correction.isShowing());
        assertNotNull(correction.findViewById(R.id.correctedTransText));
        // Cancel closes the correction dialog, so the next action(4) opens a fresh dialog.
        correction.findViewById(R.id.transCorrectionCancelBtn).performClick();

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the report option shows the no-internet popup instead of the
        // correction dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        action(4);
        Dialog offline = ShadowDialog.getLatestDialog();
        assertTrue(offline.isShowing());
        assertNotNull(offline.findViewById(R.id.noInternetPopupOK));
    }
}
