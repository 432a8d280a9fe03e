package com.calsaza.belvirel.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.calsaza.belvirel.BuildConfig;
import com.calsaza.belvirel.DatabaseHelper;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.SplashScreen;
import com.calsaza.belvirel.models.ScreenSize;
import com.calsaza.belvirel.models.TranslationDao;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the activities, views and fragments. Members without a context argument use
 * the application context MainActivity (or, before it, SplashScreen) stores.
 */
public class Utils {

    private static final String TAG = Utils.class.getName();

    private static final String PAUSED_IMAGE_FILE_NAME = "paused_translation.jpg";

    private static final int JPEG_QUALITY = 90;

    private Utils() {
    }

    private static Context getContext() {
        Context context = MainActivity.getAppContext();
        if (context == null) {
            context = SplashScreen.getAppContext();
        }
        return context;
    }

    private static Resources getResources() {
        Context context = getContext();
        return context != null ? context.getResources() : Resources.getSystem();
    }

    /**
     * dp converted to whole pixels, rounded to the nearest pixel (at density 1.5, 10 dp is 15).
     */
    public static int getDP(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * dp converted to pixels, not rounded.
     */
    public static float getPixels(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * The size of the default display in pixels, in its current orientation.
     */
    public static ScreenSize getScreenSize() {
        Context context = getContext();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return new ScreenSize(size.x, size.y);
        }
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new ScreenSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isNetworkConnected() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Release mode is a build without debugging, as BuildConfig records it.
     */
    public static boolean isReleaseMode() {
        return !BuildConfig.DEBUG;
    }

    /**
     * Stores (favorite true) or removes (favorite false) the translation in the favorites database.
     * A favorite is matched by its translation, characters and pinyin, so it is stored once, and
     * unmarking removes every matching record. The translation's own flag follows.
     */
    public static void markAsFavorite(boolean favorite, TranslationDao translation, DatabaseHelper databaseHelper) {
        if (translation == null) {
            Log.w(TAG, "No translation to mark as favorite");
            return;
        }
        RuntimeExceptionDao<TranslationDao, Integer> translationDao = databaseHelper.getTranslationDao();
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("translation", translation.getTranslation());
        filter.put("characters", translation.getCharacters());
        filter.put("pinyin", translation.getPinyin());
        List<TranslationDao> res = translationDao.queryForFieldValuesArgs(filter);
        boolean stored = res != null && !res.isEmpty();

        translation.setFavorite(favorite);
        if (favorite && !stored) {
            translationDao.create(translation);
        } else if (!favorite && stored) {
            translationDao.delete(res);
        } else {
            return;
        }
        MixPanelUtil.getInstance().identify();
        MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Favorite Translations", favorite ? 1.0 : -1.0);
    }

    /**
     * Writes the image to path as a JPEG, making the parent folders first. Failures are logged.
     */
    public static void writeImageToFile(String path, Bitmap image) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.e(TAG, "Unable to create " + parent);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (IOException e) {
            Log.e(TAG, "Unable to write image to " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "", e);
                }
            }
        }
    }

    /**
     * Folder for the frozen-frame image on external storage, ending with a separator. A .nomedia
     * file is kept in it so that media scanners skip it.
     */
    public static String getPausedImageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/belvirel/paused/";
    }

    public static String getPausedImagePath() {
        return getPausedImageDirectory() + PAUSED_IMAGE_FILE_NAME;
    }

    /**
     * A chooser for sharing the image at getPausedImagePath(), with the source language named in
     * the subject and text.
     */
    public static Intent createShareImageIntent(String language, Context context) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getPausedImagePath())));
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, language + " translation");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Translated from " + language + " with " + appName);
        return Intent.createChooser(shareIntent, "Share translation");
    }

    /**
     * The file path behind a picked image's Uri: a file Uri's own path, or the media store's DATA
     * column of a content Uri. Null when it cannot be found.
     */
    public static String getRealPathFromURI(Uri contentUri, Context context) {
        if (contentUri == null) {
            return null;
        }
        if ("file".equals(contentUri.getScheme())) {
            return contentUri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return columnIndex >= 0 ? cursor.getString(columnIndex) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "Unable to look up the path of " + contentUri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Posts the image (as JPEG, in the form field imageFieldName) and the parameters as
     * multipart/form-data to url. Network calls are not allowed on the main thread, so from there
     * the upload runs on a new thread; from any other thread it runs in place. The outcome is
     * logged.
     */
    public static void uploadImageToServer(final String imageFieldName, final Bitmap image, final String url,
                                           final Map<String, String> parameters) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postMultipart(imageFieldName, image, url, parameters);
                }
            }).start();
        } else {
            postMultipart(imageFieldName, image, url, parameters);
        }
    }

    private static void postMultipart(String imageFieldName, Bitmap image, String url, Map<String, String> parameters) {
        String boundary = "----BelvirelBoundary" + System.currentTimeMillis();
        String lineEnd = "\r\n";

        ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, imageBytes);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            if (parameters != null) {
                for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                    out.writeBytes("--" + boundary + lineEnd);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + parameter.getKey() + "\"" + lineEnd);
                    out.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                    out.writeBytes(lineEnd);
                    String value = parameter.getValue() != null ? parameter.getValue() : "";
                    out.write(value.getBytes("UTF-8"));
                    out.writeBytes(lineEnd);
                }
            }
            out.writeBytes("--" + boundary + lineEnd);
            out.writeBytes("Content-Disposition: form-data; name=\"" + imageFieldName + "\"; filename=\""
                    + imageFieldName + ".jpg\"" + lineEnd);
            out.writeBytes("Content-Type: image/jpeg" + lineEnd);
            out.writeBytes(lineEnd);
            imageBytes.writeTo(out);
            out.writeBytes(lineEnd);
            out.writeBytes("--" + boundary + "--" + lineEnd);
            out.flush();
            out.close();

            int responseCode = connection.getResponseCode();
            InputStream in = responseCode < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            String body = in != null ? readFully(in) : "";
            Log.i(TAG, "Upload to " + url + " answered " + responseCode + ": " + body);
        } catch (IOException e) {
            Log.e(TAG, "Upload to " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readFully(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * True when the text holds at least one digit.
     */
    public static boolean doesStringContainDigit(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isDigit(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the text holds at least one whitespace character.
     */
    public static boolean containsWhiteSpace(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
