// Stand-in for the native engine behind com.belvirel.core.api.Belvirel (libwaygocore: OCR and
// translation): a Robolectric shadow of Belvirel's native methods. It reads the frame or image it
// is given, finds dark lines of glyphs and words them from its own small Glossary. It refuses
// every licence.
package standin;

import com.belvirel.core.api.Belvirel;
import com.belvirel.core.api.LicenseValidationResultEnum;
import com.belvirel.core.api.ProcessingModeEnum;
import com.belvirel.core.api.actions.MultilineUIAction;
import com.belvirel.core.api.actions.SinglelineRecognizedTextAction;
import com.belvirel.core.api.actions.SinglelineResultAction;
import com.belvirel.core.api.actions.SinglelineTranslatedTextAction;
import com.belvirel.core.api.actions.SinglelineUIAction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Belvirel.class)
public class ShadowBelvirel {

    /** A pixel is ink when its luminance is this far below the region's mean. */
    private static final int INK_CONTRAST = 32;

    // What the SDK told the engine.
    private static String resourcesPath;
    private static String language;
    private static boolean languageInitialized;
    private static int processingMode = ProcessingModeEnum.SINGLE_LINE.getValue();
    private static boolean verticalMode;
    /** { y1, x1, y2, x2 } in camera coordinates (-1000 to 1000), or null for the whole frame. */
    private static int[] targetBoxCoords;
    private static int displayRotation;
    private static boolean released;

    // The results of the last frame or image.
    private static String[] ocrResult = new String[0];
    private static String[] translationResult = new String[0];
    private static String[] romanizationResult = new String[0];
    private static int[][] translationScores = new int[0][];
    private static int[][] textLocations = new int[0][];
    private static int[][] textColors = new int[0][];
    private static int[][] charLocations = new int[0][];
    private static boolean translationGood;
    private static int[] croppedImgSize = new int[] { 0, 0 };
    private static int multilineAction;
    private static int singlelineUIAction;
    private static int singlelineUpperTextAction;
    private static int singlelineLowerTextAction;
    private static int singlelineResultAction;

    @Implementation
    protected static int validateLicense(String resourceFolder) {
        return LicenseValidationResultEnum.USING_LICENSE_SIGNATURE_PUBLIC_KEY_FAILURE.getValue();
    }

    @Implementation
    protected static String getLicenseType(String resourceFolder) {
        return "Trial";
    }

    @Implementation
    protected static String getCompanyNameFromLicense(String resourceFolder) {
        return "";
    }

    @Implementation
    protected static String[] getValidLanguages() {
        return null;
    }

    @Implementation
    protected static synchronized void abcdef(String language) {
        ShadowBelvirel.language = language;
    }

    @Implementation
    protected static synchronized String[] getOCRResult() {
        return ocrResult;
    }

    @Implementation
    protected static synchronized String[] getTranslationResult() {
        return translationResult;
    }

    @Implementation
    protected static synchronized String[] getRomanizationResult() {
        return romanizationResult;
    }

    @Implementation
    protected static synchronized int[][] getTranslationScores() {
        return translationScores;
    }

    @Implementation
    protected static synchronized int[][] getTextLocations() {
        return textLocations;
    }

    @Implementation
    protected static synchronized int[][] getTextColors() {
        return textColors;
    }

    @Implementation
    protected static synchronized boolean isTranslationGood() {
        return translationGood;
    }

    @Implementation
    protected static synchronized int[][] getCharLocations() {
        return charLocations;
    }

    /** The stand-in reads frames as they come: it never asks for a refocus. */
    @Implementation
    protected static boolean getShouldRefocus() {
        return false;
    }

    @Implementation
    protected static synchronized int getMultilineActionForUI() {
        return multilineAction;
    }

    @Implementation
    protected static synchronized int getSinglelineActionForUI() {
        return singlelineUIAction;
    }

    @Implementation
    protected static synchronized int getSinglelineActionForUpperText() {
        return singlelineUpperTextAction;
    }

    @Implementation
    protected static synchronized int getSinglelineActionForLowerText() {
        return singlelineLowerTextAction;
    }

    @Implementation
    protected static synchronized int getSinglelineActionForResult() {
        return singlelineResultAction;
    }

    @Implementation
    protected static synchronized void initLanguage() {
        languageInitialized = true;
    }

    @Implementation
    protected static synchronized void setUIDisplayRotation(int displayRotation) {
        ShadowBelvirel.displayRotation = displayRotation;
    }

    @Implementation
    protected static synchronized void setVerticalModeSL(boolean vertical) {
        verticalMode = vertical;
    }

    @Implementation
    protected static synchronized void setTargetBoxCoords(int y1, int x1, int y2, int x2) {
        targetBoxCoords = new int[] { y1, x1, y2, x2 };
    }

    @Implementation
    protected static synchronized int[] getCroppedImgSize() {
        return croppedImgSize;
    }

    /**
     * Starts a fresh engine: the modes and target box go back to their start (single line,
     * horizontal, whole frame) and no result is left, as the SDK expects of a new instance.
     */
    @Implementation
    protected void init(String resourcesPath) {
        synchronized (ShadowBelvirel.class) {
            ShadowBelvirel.resourcesPath = resourcesPath;
            released = false;
            processingMode = ProcessingModeEnum.SINGLE_LINE.getValue();
            verticalMode = false;
            targetBoxCoords = null;
            read(null, null, 0, 0, false);
        }
    }

    @Implementation
    protected static synchronized void release() {
        released = true;
    }

    /** Decodes the still image (PNG or another format ImageIO reads) and reads all of it. */
    @Implementation
    protected static synchronized float processImage(byte[] imgBuff, int width, int height) {
        BufferedImage image = null;
        if (imgBuff != null) {
            try {
                image = ImageIO.read(new ByteArrayInputStream(imgBuff));
            } catch (IOException e) {
                image = null;
            }
        }
        if (image == null) {
            read(null, null, 0, 0, true);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rgb = image.getRGB(0, 0, w, h, null, 0, w);
            int[] lum = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                lum[i] = (299 * ((rgb[i] >> 16) & 0xff) + 587 * ((rgb[i] >> 8) & 0xff) + 114 * (rgb[i] & 0xff)) / 1000;
            }
            read(lum, rgb, w, h, true);
        }
        return 1f;
    }

    /**
     * Reads the NV21 luminance inside the target box, turned the way the display shows it, so
     * that region pixels run along the screen's axes.
     */
    @Implementation
    protected static synchronized void processPreviewFrame(byte[] imgBuff, int width, int height) {
        if (imgBuff == null || width <= 0 || height <= 0 || imgBuff.length < width * height) {
            read(null, null, 0, 0, processingMode == ProcessingModeEnum.MULTI_LINE.getValue());
            return;
        }
        int[] size = regionSize(width, height);
        int w = size[0];
        int h = size[1];
        int[] lum = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] f = framePixel(x, y, width, height);
                lum[y * w + x] = imgBuff[f[1] * width + f[0]] & 0xff;
            }
        }
        read(lum, null, w, h, processingMode == ProcessingModeEnum.MULTI_LINE.getValue());
    }

    @Implementation
    protected static synchronized void setNativeProcessingMode(int processingMode) {
        ShadowBelvirel.processingMode = processingMode;
    }

    /** The frame pixels inside the target box: left, top, right, bottom. */
    private static int[] frameBox(int width, int height) {
        // Camera coordinates span the whole frame as the sensor gives it, -1000 to 1000 on each axis.
        if (targetBoxCoords == null) {
            return new int[] { 0, 0, width, height };
        }
        return new int[] {
                toPixel(Math.min(targetBoxCoords[1], targetBoxCoords[3]), width),
                toPixel(Math.min(targetBoxCoords[0], targetBoxCoords[2]), height),
                toPixel(Math.max(targetBoxCoords[1], targetBoxCoords[3]), width),
                toPixel(Math.max(targetBoxCoords[0], targetBoxCoords[2]), height) };
    }

    /** Width and height of the region read from a width x height frame, turned as the display shows it. */
    public static synchronized int[] regionSize(int width, int height) {
        int[] box = frameBox(width, height);
        boolean turned = displayRotation % 180 != 0;
        return turned ? new int[] { box[3] - box[1], box[2] - box[0] } : new int[] { box[2] - box[0], box[3] - box[1] };
    }

    /** The frame pixel {fx, fy} that region pixel (x, y) reads. */
    public static synchronized int[] framePixel(int x, int y, int width, int height) {
        int[] box = frameBox(width, height);
        int rotation = ((displayRotation % 360) + 360) % 360;
        if (rotation == 90) {
            return new int[] { box[0] + y, box[3] - 1 - x };
        } else if (rotation == 180) {
            return new int[] { box[2] - 1 - x, box[3] - 1 - y };
        } else if (rotation == 270) {
            return new int[] { box[2] - 1 - y, box[1] + x };
        }
        return new int[] { box[0] + x, box[1] + y };
    }

    private static int toPixel(int cameraCoord, int size) {
        int pixel = (int) ((cameraCoord + 1000L) * size / 2000L);
        return Math.max(0, Math.min(size, pixel));
    }

    /**
     * Finds the lines of glyphs in a w x h region (luminance, and colours when rgb is given) and
     * keeps the results: every line when allLines, else the first. Without a region, no result.
     */
    private static void read(int[] lum, int[] rgb, int w, int h, boolean allLines) {
        boolean[] ink = new boolean[lum == null ? 0 : w * h];
        if (ink.length > 0) {
            long sum = 0;
            for (int i = 0; i < ink.length; i++) {
                sum += lum[i];
            }
            long mean = sum / ink.length;
            for (int i = 0; i < ink.length; i++) {
                ink[i] = lum[i] < mean - INK_CONTRAST;
            }
        }
        // Lines run along the rows, glyphs along the columns; vertical mode swaps them.
        int bands = ink.length == 0 ? 0 : (verticalMode ? w : h);
        int across = verticalMode ? h : w;
        List<String[]> words = new ArrayList<String[]>();
        List<int[]> scores = new ArrayList<int[]>();
        List<int[]> locations = new ArrayList<int[]>();
        List<int[]> colors = new ArrayList<int[]>();
        List<int[]> glyphCentres = new ArrayList<int[]>();
        boolean good = false;
        int b = 0;
        while (b < bands && (allLines || words.isEmpty())) {
            if (!bandHasInk(ink, w, b, across)) {
                b++;
                continue;
            }
            int b0 = b;
            while (b < bands && bandHasInk(ink, w, b, across)) {
                b++;
            }
            // Glyphs: runs of ink across the line.
            List<int[]> glyphs = new ArrayList<int[]>();
            int g = 0;
            while (g < across) {
                if (!hasInk(ink, w, b0, b, g, g + 1)) {
                    g++;
                    continue;
                }
                int g0 = g;
                while (g < across && hasInk(ink, w, b0, b, g, g + 1)) {
                    g++;
                }
                glyphs.add(new int[] { g0, g });
                int c0 = b0;
                int c1 = b;
                while (!hasInk(ink, w, c0, c0 + 1, g0, g)) {
                    c0++;
                }
                while (!hasInk(ink, w, c1 - 1, c1, g0, g)) {
                    c1--;
                }
                glyphCentres.add(point((g0 + g) / 2, (c0 + c1) / 2));
            }
            String[] word = Glossary.lookup(language, glyphs.size());
            words.add(word == null ? new String[] { "", "", "" } : word);
            good |= word != null;
            scores.add(new int[] { word == null ? 0 : 100 * word[0].length() / glyphs.size(), word == null ? 0 : 1 });
            int gStart = glyphs.get(0)[0];
            int gEnd = glyphs.get(glyphs.size() - 1)[1];
            int[] location = new int[10];
            int[] corner = point(gStart, b0);
            location[5] = corner[0];
            location[6] = corner[1];
            location[7] = verticalMode ? b - b0 : gEnd - gStart;
            location[8] = verticalMode ? gEnd - gStart : b - b0;
            locations.add(location);
            colors.add(lineColors(lum, rgb, ink, w, b0, b, across));
        }

        int n = words.size();
        ocrResult = new String[n];
        romanizationResult = new String[n];
        translationResult = new String[n];
        for (int i = 0; i < n; i++) {
            ocrResult[i] = words.get(i)[0];
            romanizationResult[i] = words.get(i)[1];
            translationResult[i] = words.get(i)[2];
        }
        translationScores = scores.toArray(new int[n][]);
        textLocations = locations.toArray(new int[n][]);
        textColors = colors.toArray(new int[n][]);
        charLocations = glyphCentres.toArray(new int[glyphCentres.size()][]);
        translationGood = good;
        croppedImgSize = new int[] { w, h };

        singlelineUIAction = SinglelineUIAction.NONE.getValue();
        if (allLines) {
            multilineAction = (n > 0 ? MultilineUIAction.SHOW_ORANGE_BOX : MultilineUIAction.NONE).getValue();
            singlelineUpperTextAction = SinglelineRecognizedTextAction.NONE.getValue();
            singlelineLowerTextAction = SinglelineTranslatedTextAction.NONE.getValue();
            singlelineResultAction = SinglelineResultAction.NONE.getValue();
        } else {
            multilineAction = MultilineUIAction.NONE.getValue();
            singlelineUpperTextAction = (n > 0 ? SinglelineRecognizedTextAction.CENTER_TEXT
                    : SinglelineRecognizedTextAction.NONE).getValue();
            singlelineLowerTextAction = (good ? SinglelineTranslatedTextAction.NONE
                    : SinglelineTranslatedTextAction.EMPTY_STRING).getValue();
            singlelineResultAction = (good ? SinglelineResultAction.SHOW_AND_STORE
                    : SinglelineResultAction.NONE).getValue();
        }
    }

    /** Region point { x, y } of a position given along the glyphs (g) and along the lines (b). */
    private static int[] point(int g, int b) {
        return verticalMode ? new int[] { b, g } : new int[] { g, b };
    }

    private static boolean bandHasInk(boolean[] ink, int w, int b, int across) {
        return hasInk(ink, w, b, b + 1, 0, across);
    }

    /** Whether any pixel with line index in [b0, b1) and glyph index in [g0, g1) is ink. */
    private static boolean hasInk(boolean[] ink, int w, int b0, int b1, int g0, int g1) {
        for (int b = b0; b < b1; b++) {
            for (int g = g0; g < g1; g++) {
                int[] p = point(g, b);
                if (ink[p[1] * w + p[0]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** { ink R, G, B, background R, G, B }: the mean colours of the line's ink and the rest of its band. */
    private static int[] lineColors(int[] lum, int[] rgb, boolean[] ink, int w, int b0, int b1, int across) {
        long[] sums = new long[6];
        int inkCount = 0;
        int backCount = 0;
        for (int b = b0; b < b1; b++) {
            for (int g = 0; g < across; g++) {
                int[] p = point(g, b);
                int i = p[1] * w + p[0];
                int r = rgb == null ? lum[i] : (rgb[i] >> 16) & 0xff;
                int gr = rgb == null ? lum[i] : (rgb[i] >> 8) & 0xff;
                int bl = rgb == null ? lum[i] : rgb[i] & 0xff;
                int k = ink[i] ? 0 : 3;
                sums[k] += r;
                sums[k + 1] += gr;
                sums[k + 2] += bl;
                if (ink[i]) {
                    inkCount++;
                } else {
                    backCount++;
                }
            }
        }
        int[] colors = new int[6];
        for (int k = 0; k < 6; k++) {
            int count = k < 3 ? inkCount : backCount;
            colors[k] = count == 0 ? 0 : (int) (sums[k] / count);
        }
        return colors;
    }
}
