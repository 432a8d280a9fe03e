/*
 * Runs the camera translation screen. It builds a navigation drawer, a live camera preview with a
 * resizable target box framed by gray side bars, and two mirrored button sets: a bottom bar for
 * portrait and a right bar for landscape. The lifecycle callbacks drive the flow. onCreate loads
 * resources and starts a rotation listener. onStart restores the saved language index and builds
 * the main view once. onStop saves state, adds up usage time and releases the camera. Box geometry
 * lives in shared fields (boxHeight, the three layout params, the screen-coordinate arrays) that
 * the layout listeners, the handle drag, the rotation code and the flip methods all read and
 * rewrite, and each change is pushed to the preview and the text overlay. A freeze flag gates
 * sharing, language changes and dragging, and one-time analytics events are guarded by preference
 * booleans.
 */
package com.calsaza.belvirel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.mobileapptracker.MobileAppTracker;
import com.belvirel.core.api.Belvirel;
import com.belvirel.core.api.LanguageCode;
import com.calsaza.belvirel.adapters.NavDrawerArrayAdapter;
import com.calsaza.belvirel.listeners.TranslationActionClickListener;
import com.calsaza.belvirel.models.NavDrawerItem;
import com.calsaza.belvirel.models.ScreenSize;
import com.calsaza.belvirel.models.TranslationLog;
import com.calsaza.belvirel.util.AbstractAnimationListener;
import com.calsaza.belvirel.util.AnimationUtils;
import com.calsaza.belvirel.util.AppRater;
import com.calsaza.belvirel.util.DialogManager;
import com.calsaza.belvirel.util.InAppBillingConfig;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.CameraPreview;
import com.calsaza.belvirel.views.DimScreenDialog;
import com.calsaza.belvirel.views.DrawTextView;
import com.calsaza.belvirel.views.FreezeInstructionPopupWindow;
import com.calsaza.belvirel.views.ImageTextButton;
import com.calsaza.belvirel.views.MainCameraFrame;
import com.calsaza.belvirel.views.ShareInstructionPopupWindow;
import com.calsaza.belvirel.views.ViewManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Application context stored from onCreate so static callers can reach it; it is null until
     * the first instance has run onCreate.
     */
    private static Context context;
    private static Resources resources;
    /**
     * Display density, set in loadMainViewDynamic; getScale returns 0 before that runs.
     */
    private static float scale;
    /**
     * Both typefaces are loaded from assets in every onCreate and shared statically with the
     * popups and dialogs built here.
     */
    public static Typeface sysFont;
    public static Typeface sysFontLight;
    private CameraPreview cameraPreview = null;
    private OrientationEventListener orientationEventListener;
    private LinearLayout mainCameraFrame;
    private DrawTextView drawTextView;
    /**
     * Holds a still copy of the camera frame while dumpScreenshot captures the root view; it is
     * shown only during that capture.
     */
    private ImageView previewCacheView = null;
    private RelativeLayout mainView;
    private ImageTextButton translationActionBtn;
    private RelativeLayout bottomGrayBarTextHolder;
    private RelativeLayout.LayoutParams layoutParamsTargetBox;
    private RelativeLayout.LayoutParams layoutParamsLeftGrayBar;
    private RelativeLayout.LayoutParams layoutParamsRightGrayBar;
    private LinearLayout leftGrayBar;
    private LinearLayout rightGrayBar;
    private RelativeLayout bottomGrayBar;
    private RelativeLayout horizontalTargetBox;
    private ImageView verticalTargetBox;
    /**
     * Screen Y of the target box bottom, recomputed from the box's on-screen top plus its current
     * height each time the box is clamped.
     */
    private int absoluteBottomTargetBox;
    private int absoluteBottomLeftGrayBar;
    /**
     * Current height in pixels of the horizontal box's text area, without the handle. It starts at
     * the minimum height and is rewritten by every drag and by landscape clamping.
     */
    private int boxHeight;
    private int targetBoxPadWidthPixels;
    /**
     * Height of the drag handle on top of the text area; the box's layout height is always
     * boxHeight-like content plus this value.
     */
    private int targetBoxHandleHeight;
    private ActionBarDrawerToggle drawerToggle;
    private ViewManager viewManager;
    private List<NavDrawerItem> navDrawerItems;
    private NavDrawerArrayAdapter navDrawerAdapter;
    private AlertDialog selectLanguageDialog;
    private Dialog upgradeDialog;
    private Dialog upgradeConfDialog;
    private Dialog subExpiredDialog;
    private TextView recognizedText;
    private TextView romanizationText;
    private TextView translationText;
    /**
     * Remembers whether the bottom text holder was visible before it moved into the right bar for
     * vertical mode, so flipping back can restore it.
     */
    private boolean bottomTextAreaWasVisible = true;
    /**
     * Bottom limit for the current drag, copied at ACTION_DOWN from the portrait or landscape
     * limit.
     */
    private float maxTargetBoxBottomY;
    /**
     * Screen Y of the left bar's bottom after the first layout, when the box is at its minimum
     * height; drags that end within 15 pixels-equivalent below it snap back to the minimum.
     */
    private int intialYTargetBox;
    private ImageTextButton flipButton;
    private ImageTextButton flipButtonRight;
    private ImageTextButton pauseButton;
    private ImageTextButton pauseButtonRight;
    private ImageTextButton torchButton;
    private ImageTextButton torchButtonRight;
    private ImageTextButton zoomButton;
    private ImageTextButton zoomButtonRight;
    private ImageTextButton shareButton;
    private ImageTextButton shareButtonRight;
    private ImageTextButton shareBtnToolbar;
    private ImageTextButton shareBtnToolbarRight;
    private ImageTextButton libraryBtn;
    private ImageTextButton libraryBtnRight;
    private ImageTextButton takePhotoBtn;
    private ImageTextButton takePhotoBtnRight;
    private ImageTextButton liveBtn;
    private ImageTextButton liveBtnRight;
    private ImageTextButton toolsBtn, toolsBtnRight;
    private ImageTextButton cameraBtn, cameraBtnRight;
    private LinearLayout toolsMenu, toolsMenuRight;
    /**
     * Set only by the first global layout pass; after that, loadMainViewDynamic does nothing and
     * returns false.
     */
    private boolean initialLayoutFinished = false;
    /**
     * Set by onStop after the camera is released, so the next onStart knows to reinitialize it.
     */
    private boolean previouslyStopped = false;
    private boolean optionsMenuLoaded = false;
    /**
     * Last display rotation seen by the sensor listener; it starts at 0, which equals
     * Surface.ROTATION_0.
     */
    private int currentRotation;
    /**
     * Mirrors whether setRequestedOrientation currently pins one orientation.
     */
    private boolean orientationLocked = false;
    private MobileAppTracker mobileAppTracker = null;
    /**
     * Camera maximum zoom, read in cameraCreationComplete; it stays 0 when zoom is unsupported,
     * which makes the plus and minus steps zero.
     */
    private int maxZoomLevel = 0;
    private int currentZoomLevel = 0;
    /**
     * Lock state captured when freezing, so resuming unlocks only if the user had not locked the
     * orientation beforehand.
     */
    private boolean previouslyLocked = false;
    /**
     * Set after the share chooser starts, so the next onStart leaves the frozen state.
     */
    private boolean sharedTranslation = false;
    /**
     * True while the live view is frozen; it blocks handle drags and language-driven text resets.
     */
    private boolean pauseButtonPressed = false;
    private LinearLayout zoomHolder;
    /**
     * Records whether the zoom holder was open when freezing, so resume can reopen it.
     */
    private boolean zoomWasVisible = false;
    private InventoryManager invMgr = null;
    private long timeOfAppOpen;
    /**
     * The three arrays come from resources and are read with the same index, currentLangIndex, so
     * they must stay the same length and order.
     */
    private String[] languagePairs;
    private String[] languageCodes;
    private String[] language;
    private MenuItem lockOrientationBtn;
    private MenuItem globeButton;
    private String dbOutPath = "";
    /**
     * Index into the language arrays; -1 means no language has been chosen yet.
     */
    private int currentLangIndex = -1;
    /**
     * Bottom limits for the box: portrait is set at first layout from the zoom holder top,
     * landscape on each switch to landscape.
     */
    private float maxTargetBoxBottomYPortrait;
    private float maxTargetBoxBottomYLandscape;
    /**
     * Reused buffers for getLocationOnScreen, where index 1 is the screen Y. coordsLeftGrayBar is
     * filled once at first layout and reused by every drag.
     */
    private int[] coordsLeftGrayBar = {0, 0};
    private int[] coordsTargetBox = {0, 0};
    /**
     * Stays null until the first global layout pass creates it.
     */
    private int[] coordsZoomHolder;

    /**
     * Returns the application context saved by onCreate, or null if no instance has been created
     * yet.
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * Returns the resources saved by onCreate, or null before that.
     */
    public static Resources getRes() {
        return resources;
    }

    public long getTimeOfAppOpen() {
        return timeOfAppOpen;
    }

    /**
     * Returns the density set by loadMainViewDynamic, 0 before it has run.
     */
    public static float getScale() {
        return scale;
    }

    /**
     * Null until onStart has built the main view.
     */
    public CameraPreview getCameraPreview() {
        return cameraPreview;
    }

    public List<NavDrawerItem> getNavDrawerItems() {
        return navDrawerItems;
    }

    public NavDrawerArrayAdapter getNavDrawerAdapter() {
        return navDrawerAdapter;
    }

    /**
     * Each back press undoes one thing, in this order: an open drawer closes; a frozen live view
     * on item 0 resumes; any other drawer item returns to item 0; a visible photo translation goes
     * back to live mode. Only when none of these apply does the default back behaviour run.
     */
    @Override
    public void onBackPressed() {
        if (viewManager.isMenuOpen()) {
            viewManager.closeMenu();
        } else if (viewManager.getCurrentSelectedPosition() == 0 && pauseButtonPressed) {
            resumeButtonAction();
        } else if (viewManager.getCurrentSelectedPosition() != 0) {
            viewManager.selectItem(0);
        } else if (cameraPreview != null && cameraPreview.isPhotoTranslationVisible()) {
            switchToLiveMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate++");
        // Must come before buildNavDrawer, which reads resources through this static context.
        MainActivity.context = getApplicationContext();
        MainActivity.resources = getResources();
        MixPanelUtil.getInstance();
        InAppBillingConfig.init();
        // Created before buildNavDrawer because ViewManager and the tester check there both need
        // it.
        invMgr = new InventoryManager(this);
        languagePairs = getResources().getStringArray(R.array.language_pairs);
        languageCodes = getResources().getStringArray(R.array.language_codes);
        language = getResources().getStringArray(R.array.language);
        // The layout has to be inflated before buildNavDrawer looks up the drawer and toolbar
        // views.
        setContentView(R.layout.activity_main);
        buildNavDrawer();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        sysFontLight = Typeface.createFromAsset(getAssets(), getString(R.string.font_light));
        sysFont = Typeface.createFromAsset(getAssets(), getString(R.string.font_normal));
        // Path of the app's files directory with a trailing slash; onStart recomputes the same
        // value.
        dbOutPath = getApplicationContext().getFilesDir().getPath() + "/";
        Log.v(TAG, "About to load from: " + dbOutPath);
        AppRater.appLaunched(this);
        // Captured by the listener below, which reads the display rotation on each sensor
        // callback.
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Sensor callbacks arrive for every small angle change, but orientationChanged runs only
        // when the display rotation differs from currentRotation. For example, going from
        // ROTATION_0 to ROTATION_90 calls it with landscape. Going from ROTATION_90 straight to
        // ROTATION_270 calls it with landscape again, because the rotation value changed.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                Display display = windowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                if (rotation != currentRotation) {
                    currentRotation = rotation;
                    if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                        orientationChanged(Configuration.ORIENTATION_PORTRAIT);
                    } else if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        orientationChanged(Configuration.ORIENTATION_LANDSCAPE);
                    }
                }
            }
        };
        // On devices without an orientation sensor the listener stays disabled, so
        // orientationChanged never runs. onDestroy disables it.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        Log.v(TAG, "onCreate--");
    }

    /**
     * Reconnects billing if needed, restores the language and builds the view on the first start,
     * and reinitializes a camera that onStop released. It then resumes a live view left frozen or
     * left for sharing and re-syncs the torch buttons.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart++");
        // Billing is initialized only when not already connected, so repeated starts do not open a
        // second connection.
        if (!invMgr.isConnectedToPlayStore()) {
            invMgr.init();
        }
        if (Utils.isReleaseMode()) {
            FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
        }
        boolean betaTester = invMgr.isTester();
        if (betaTester) {
            FlurryAgent.logEvent("Beta Tester");
            Log.v(TAG, "Beta Tester: YES");
        } else {
            Log.v(TAG, "Beta Tester: NO");
        }
        // The paid-user identification runs once per install. After the purchase check passes, the
        // stored flag stops it from repeating.
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
        boolean hasIdentifiedPaidUser = settings.getBoolean("hasIdentifiedPaidUser", false);
        if (invMgr.isPurchased("ch_to_en_visual_unlimited_0001") && !hasIdentifiedPaidUser) {
            MixPanelUtil.getInstance().identify();
            MixPanelUtil.getInstance().getMixpanel().getPeople().initPushHandling(getResources().getString(R.string.google_sender_id));
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hasIdentifiedPaidUser", true);
            editor.apply();
        }
        Date currDate = new Date();
        // Start time of this visible session; onStop subtracts it to add up time in the app.
        timeOfAppOpen = currDate.getTime();
        // With no saved index, -1 is restored and a language dialog that cannot be cancelled is
        // shown, forcing a first choice.
        currentLangIndex = settings.getInt("lastUsedLangIndex", -1);
        invMgr.setCurrentLanguageIndex(currentLangIndex);
        dbOutPath = getApplicationContext().getFilesDir().getPath() + "/";
        if (currentLangIndex >= 0) {
            // On the first start cameraPreview is still null here, so only the index and UI are
            // set. loadMainViewDynamic then builds the preview with this index.
            setCurrentLanguage(currentLangIndex);
        } else {
            showLanugageSelection(false);
        }
        // Builds all views on the first start only; later starts return at once.
        loadMainViewDynamic();
        invMgr.checkAndResetTrialTimestamp();
        viewManager.showTranslateFragment(false);
        // The camera is reinitialized only after a stop, and not while a photo translation is
        // shown. previouslyStopped stays true in photo mode, so a later start still reinitializes.
        if (cameraPreview == null || !cameraPreview.isPhotoTranslationVisible()) {
            if (previouslyStopped) {
                if (cameraPreview != null) {
                    cameraPreview.reinit();
                }
                previouslyStopped = false;
            }
        }
        // Coming back from the share chooser, or any start while frozen, returns to the live,
        // unfrozen state.
        if (sharedTranslation || pauseButtonPressed) {
            sharedTranslation = false;
            resumeButtonAction();
        }
        if (cameraPreview != null) {
            torchButton.setActive(cameraPreview.isTorchOn());
            torchButtonRight.setActive(cameraPreview.isTorchOn());
        }
        // Hands orientation back to the sensor on every start.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        Log.v(TAG, "onStart--");
    }

    /**
     * Persists the language index, adds this session's seconds to the stored total and fires a
     * one-time event once the total reaches 10 minutes. It then ends the Flurry session, releases
     * the camera, closes dialogs and marks the activity as stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
        invMgr.setUpgradePromptShown(false);
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("lastUsedLangIndex", currentLangIndex);
        editor.apply();
        Date currDate = new Date();
        long currTimestamp = currDate.getTime();
        long timeDiff = currTimestamp - timeOfAppOpen;
        // Milliseconds become seconds. A session of 90,000 ms adds 90.0 to the stored total, and
        // 10 minutes is a total of 600 seconds.
        float timeDiffSeconds = (float) timeDiff / 1000.0f;
        float cumTimeInSeconds = settings.getFloat("cumulativeAppTime", 0);
        cumTimeInSeconds += timeDiffSeconds;
        editor.putFloat("cumulativeAppTime", cumTimeInSeconds);
        float cumTimeInMinutes = cumTimeInSeconds / 60.0f;
        boolean hasLogged10 = settings.getBoolean("hasLogged10Minutes", false);
        // Runs at most once per install. After it fires, the flag set below blocks it even though
        // the total keeps growing.
        if (cumTimeInMinutes >= 10.0f && !hasLogged10) {
            MixPanelUtil.getInstance().identify();
            // Adds only this session's seconds, not the cumulative total.
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Seconds Spent in App", timeDiffSeconds);
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Quality Score", 1.0);
            JSONObject peopleProps = new JSONObject();
            try {
                peopleProps.put("Has Spent 10 Minutes in App", "Yes");
            } catch (JSONException e1) {
                Log.e(TAG, "", e1);
            }
            MixPanelUtil.getInstance().getMixpanel().getPeople().set(peopleProps);
            JSONObject superProps = new JSONObject();
            try {
                superProps.put("User Spent 10 Minutes in App", "Yes");
            } catch (JSONException e1) {
                Log.e(TAG, "", e1);
            }
            MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);
            editor.putBoolean("hasLogged10Minutes", true);
        }
        // The editor was applied once above for the language index and is applied again to commit
        // the time total and the 10-minute flag.
        editor.apply();
        if (Utils.isReleaseMode()) {
            FlurryAgent.onEndSession(this);
        }
        if (cameraPreview != null) {
            // Releasing here is paired with the reinit in onStart through previouslyStopped, set
            // at the end of this method.
            cameraPreview.releaseCameraAndPreview();
        }
        // Dialogs are closed so none stays attached while the activity is stopped.
        dismissDialogs();
        previouslyStopped = true;
    }

    /**
     * Persists the preview's translation log on every pause, so getTranslationLogFromFile can read
     * it back when no preview exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause++");
        if (cameraPreview != null) {
            saveTranslationLogToFile(cameraPreview.getTranslationLog());
        }
        // Facebook app event tracking is activated in onResume and deactivated here, only in
        // release mode.
        if(Utils.isReleaseMode()) {
            AppEventsLogger.deactivateApp(this);
        }
        Log.v(TAG, "onPause--");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume++");
        if(Utils.isReleaseMode()) {
            Log.i(TAG, "Release mode active");
            AppEventsLogger.activateApp(this);
        }
        Log.v(TAG, "onResume--");
    }

    /**
     * Stops sensor callbacks, releases the billing manager and flushes queued Mixpanel events.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy++");
        super.onDestroy();
        orientationEventListener.disable();
        if (invMgr != null) {
            invMgr.release();
        }
        MixPanelUtil.getInstance().getMixpanel().flush();
        Log.v(TAG, "onDestroy--");
    }

    /**
     * Closes the language dialog if it is showing, then every dialog registered with
     * DialogManager.
     */
    private void dismissDialogs() {
        if (selectLanguageDialog != null && selectLanguageDialog.isShowing()) {
            selectLanguageDialog.dismiss();
        }
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.dismissAll();
    }

    /**
     * The billing manager gets the result first. The default handling runs only when it reports
     * that it did not handle the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
        if (invMgr != null && !invMgr.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Called from the rotation listener. It swaps the visible button bar, points the preview at
     * that bar's pause button and hides the other bar's tools menu. It expects loadMainViewDynamic
     * to have run, because it uses cameraPreview and both tools menus without null checks. The
     * sizing work waits for the next layout pass, because the new screen dimensions and view
     * bounds are known only then.
     */
    private void orientationChanged(final int newOrientation) {
        final View bottomButtonBar = findViewById(R.id.buttonBarBottom);
        final View rightButtonBar = findViewById(R.id.buttonBarRight);
        if (translationActionBtn != null) {
            // The translation action button is hidden on every rotation, whatever state it was in.
            translationActionBtn.setVisibility(View.INVISIBLE);
        }
        if (newOrientation == Configuration.ORIENTATION_PORTRAIT) {
            bottomButtonBar.setVisibility(View.VISIBLE);
            rightButtonBar.setVisibility(View.GONE);
            cameraPreview.setPauseButton(pauseButton);
            toolsMenuRight.setVisibility(View.GONE);
            FlurryAgent.logEvent("Orientation Switch: Portrait");
        } else if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            bottomButtonBar.setVisibility(View.GONE);
            rightButtonBar.setVisibility(View.VISIBLE);
            cameraPreview.setPauseButton(pauseButtonRight);
            toolsMenu.setVisibility(View.GONE);
            FlurryAgent.logEvent("Orientation Switch: Landscape");
        }
        // The torch state is read before the layout pass and turned back on after
        // cameraPreview.pause() in the listener.
        final boolean torchOn = cameraPreview.isTorchOn();
        Log.v(TAG, String.format("config size camera preview before: %d, %d", cameraPreview.getWidth(), cameraPreview.getHeight()));
        ViewTreeObserver vto = mainCameraFrame.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("NewApi")
            public void onGlobalLayout() {
                // Removed at once so the listener runs only for the layout that follows this
                // rotation.
                mainCameraFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ScreenSize size = Utils.getScreenSize();
                Log.v(TAG, String.format("config screen size: %d, %d", size.getWidth(), size.getHeight()));
                Log.v(TAG, String.format("config target box size: left = %d, top = %d, right = %d, bottom = %d, width = %d, height = %d", horizontalTargetBox.getLeft(), horizontalTargetBox.getTop(), horizontalTargetBox.getRight(), horizontalTargetBox.getBottom(), horizontalTargetBox.getWidth(), horizontalTargetBox.getHeight()));
                Log.v(TAG, String.format("config camera preview size: %d, %d", cameraPreview.getWidth(), cameraPreview.getHeight()));
                cameraPreview.pause();
                if (torchOn) {
                    cameraPreview.turnTorchOn();
                }
                horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
                int screenBoxTop = coordsTargetBox[1];
                int bottom = screenBoxTop + boxHeight;
                // The right edge mirrors the left margin. On a 1080-pixel-wide screen with the
                // box's left at 40, the right becomes 1040.
                int right = size.getWidth() - horizontalTargetBox.getLeft();
                // Bounds are set directly here; only the landscape overflow case below changes the
                // layout params.
                horizontalTargetBox.setBottom(horizontalTargetBox.getTop() + boxHeight);
                horizontalTargetBox.setRight(right);
                Log.v(TAG, String.format("config new right: %d, new bottom: %d, new target box bottom: %d", right, bottom, horizontalTargetBox.getBottom()));
                if (newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the right button bar takes space. On a 1920-pixel-wide screen
                    // with left 40 and a 200-pixel bar, the right becomes 1880 - 200 = 1680.
                    horizontalTargetBox.setRight(right - rightButtonBar.getWidth());
                    // The landscape limit keeps the box 15 pixels-equivalent above the zoom holder
                    // at the bottom of the screen.
                    maxTargetBoxBottomYLandscape = size.getHeight() - Utils.getPixels(15) - zoomHolder.getHeight();
                    if (bottom > maxTargetBoxBottomYLandscape) {
                        int targetBoxHeight = horizontalTargetBox.getHeight();
                        absoluteBottomTargetBox = coordsTargetBox[1] + targetBoxHeight;
                        // Works out to the limit minus the box's screen top. With a limit of 900
                        // and a top of 300, the text area becomes 600 and the box params become
                        // 600 plus the handle height.
                        int newTargetBoxHeight = (int) (maxTargetBoxBottomYLandscape - absoluteBottomTargetBox + targetBoxHeight);
                        layoutParamsTargetBox.height = targetBoxHandleHeight + newTargetBoxHeight;
                        layoutParamsLeftGrayBar.height = newTargetBoxHeight;
                        layoutParamsRightGrayBar.height = newTargetBoxHeight;
                        drawTextView.setTargetBoxHeight(newTargetBoxHeight);
                        boxHeight = newTargetBoxHeight;
                        horizontalTargetBox.setLayoutParams(layoutParamsTargetBox);
                        leftGrayBar.setLayoutParams(layoutParamsLeftGrayBar);
                        rightGrayBar.setLayoutParams(layoutParamsRightGrayBar);
                    }
                    // Landscape always uses the horizontal box, so a vertical box is flipped back.
                    if (horizontalTargetBox.getVisibility() != View.VISIBLE) {
                        flipToHorizontalTranMode();
                    }
                }
                // The preview and overlay get the final box rectangle before the camera resumes.
                cameraPreview.setUITargetBoxCoords(screenBoxTop, horizontalTargetBox.getLeft(), boxHeight + screenBoxTop, horizontalTargetBox.getRight());
                drawTextView.setTargetBoxSize(horizontalTargetBox.getLeft(), screenBoxTop, horizontalTargetBox.getWidth(), boxHeight);
                cameraPreview.resume();
            }
        });
    }

    /**
     * Builds the drawer rows from the title array and two icon arrays that share its indexes.
     * indexOf finds the first matching title, so duplicate titles would take the first one's
     * icons. For testers, the become-a-tester row is shown with the opt-out title instead. It also
     * installs the toolbar as the action bar and connects the drawer toggle.
     */
    private void buildNavDrawer() {
        List<String> navDrawerTitles = Arrays.asList(getResources().getStringArray(R.array.nav_drawer_items));
        TypedArray navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        TypedArray navDrawerActiveIcons = getResources().obtainTypedArray(R.array.nav_drawer_active_icons);
        navDrawerItems = new ArrayList<NavDrawerItem>();
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        ListView drawerList = (ListView) findViewById(R.id.drawerList);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // ViewManager gets the list and layout and also serves as the drawer's item click
        // listener, set further down.
        viewManager = new ViewManager(this, invMgr, drawerList, drawerLayout);
        navDrawerAdapter = new NavDrawerArrayAdapter(navDrawerItems, viewManager);
        drawerList.setAdapter(navDrawerAdapter);
        // Read through the static context, which onCreate sets before calling this.
        String testerTitle = context.getResources().getString(R.string.become_a_tester);
        for (String title : navDrawerTitles) {
            if (title.equals(testerTitle) && invMgr.isTester()) {
                String optOutTitle = context.getResources().getString(R.string.tester_opt_out);
                navDrawerItems.add(new NavDrawerItem(optOutTitle, navDrawerIcons.getResourceId(navDrawerTitles.indexOf(title), -1), navDrawerActiveIcons.getResourceId(navDrawerTitles.indexOf(title), -1)));
            } else {
                navDrawerItems.add(new NavDrawerItem(title, navDrawerIcons.getResourceId(navDrawerTitles.indexOf(title), -1), navDrawerActiveIcons.getResourceId(navDrawerTitles.indexOf(title), -1)));
            }
        }
        // TypedArrays must be recycled once their resource ids have been read.
        navDrawerIcons.recycle();
        navDrawerActiveIcons.recycle();
        drawerList.setOnItemClickListener(viewManager);
        Toolbar toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    /**
     * Shows the language pairs as a single-choice list with currentLangIndex checked; -1 leaves
     * nothing checked. Picking a row applies that index and closes the dialog. With cancelable
     * false, as on the first run, the dialog can only be closed by picking a language.
     */
    public void showLanugageSelection(boolean cancelable) {
        ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.language_select_item, android.R.id.text1, languagePairs);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(cancelable);
        View customTitle = View.inflate(this, R.layout.language_select_title, null);
        builder.setCustomTitle(customTitle);
        builder.setSingleChoiceItems(adapter, currentLangIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setCurrentLanguage(which);
                dialog.dismiss();
            }
        });
        // Kept in a field so dismissDialogs can close it in onStop.
        selectLanguageDialog = builder.show();
        final Resources res = getResources();
        // The title divider is a platform view id found by name; some themes have no such view,
        // hence the null check.
        final int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        final View titleDivider = selectLanguageDialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(res.getColor(R.color.orange));
        }
    }

    /**
     * Based on the last sensor rotation, not on the resource configuration. ROTATION_90 and
     * ROTATION_270 report Landscape; ROTATION_0, ROTATION_180, and the state before any change
     * report Portrait.
     */
    public String getOrientation() {
        String orientation;
        switch(currentRotation) {
            case Surface.ROTATION_90:
                orientation = "Landscape";
                break;
            case Surface.ROTATION_270:
                orientation = "Landscape";
                break;
            default:
                orientation = "Portrait";
        }
        return orientation;
    }

    /**
     * Finds and wires every view of the camera screen, creates the CameraPreview and registers the
     * listeners. It returns true when it built them and false once the first layout pass has
     * finished. Real box coordinates arrive in a one-time global layout listener, because view
     * positions are not known until the views have been laid out.
     */
    public boolean loadMainViewDynamic() {
        Log.v(TAG, "loadMainViewDynamic++");
        boolean built;
        if (initialLayoutFinished) {
            Log.v(TAG, "Initial layout already finished");
            built = false;
        } else {
            mainView = (RelativeLayout) findViewById(R.id.mainView);
            scale = getResources().getDisplayMetrics().density;
            Log.v(TAG, "screen pixel density: " + scale);
            mainCameraFrame = (MainCameraFrame) mainView.findViewById(R.id.mainCameraFrame);
            previewCacheView = (ImageView) findViewById(R.id.previewCacheView);
            // Side bars are 15 wide, and the box starts at its minimum height.
            targetBoxPadWidthPixels = (int) Utils.getPixels(15);
            // The minimum height comes from a library constant in dp and is turned into pixels;
            // the box starts at this height.
            final int minTargetBoxHeightPixels = (int) Utils.getPixels(Belvirel.TARGET_BOX_MIN_HEIGHT_DP);
            boxHeight = minTargetBoxHeightPixels;
            bottomGrayBarTextHolder = (RelativeLayout) mainCameraFrame.findViewById(R.id.bottomGrayBarTextHolder);
            // Both bars are placed below the top bar; the right bar copies the left bar's height
            // so they stay level.
            layoutParamsLeftGrayBar = new RelativeLayout.LayoutParams(targetBoxPadWidthPixels, minTargetBoxHeightPixels);
            layoutParamsLeftGrayBar.addRule(RelativeLayout.BELOW, R.id.topGrayBar);
            leftGrayBar = (LinearLayout) mainCameraFrame.findViewById(R.id.leftGrayBar);
            leftGrayBar.setLayoutParams(layoutParamsLeftGrayBar);
            View targetBoxHandle = mainCameraFrame.findViewById(R.id.targetBoxHandle);
            targetBoxHandleHeight = Utils.getDP(18);
            horizontalTargetBox = (RelativeLayout) mainCameraFrame.findViewById(R.id.horizontalTargetBox);
            // Depends on layoutParamsLeftGrayBar and targetBoxHandleHeight already being set,
            // since the box height is their sum.
            horizontalTargetBox.setLayoutParams(getHorizontalTargetBoxLayout());
            verticalTargetBox = (ImageView) mainCameraFrame.findViewById(R.id.verticalTargetBox);
            // The views may not be laid out yet, so these bounds can be zero. The layout listener
            // below sends the real coordinates to the preview.
            horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
            int screenBoxTop = coordsTargetBox[1];
            Rect targetBoxRect = new Rect(horizontalTargetBox.getLeft(), screenBoxTop, horizontalTargetBox.getRight(), leftGrayBar.getHeight() + screenBoxTop);
            // Enum.valueOf throws if the stored code names no LanguageCode constant; with no
            // language chosen, the constructor without a language is used.
            if (currentLangIndex >= 0) {
                String langCode = languageCodes[currentLangIndex];
                cameraPreview = new CameraPreview(this, invMgr, targetBoxRect, LanguageCode.valueOf(langCode), viewManager);
            } else {
                cameraPreview = new CameraPreview(this, invMgr, targetBoxRect, viewManager);
            }
            translationActionBtn = (ImageTextButton) mainCameraFrame.findViewById(R.id.translationActionBtn);
            View.OnClickListener tranActionBtnClickListener = new TranslationActionClickListener(this, mainCameraFrame, cameraPreview);
            translationActionBtn.setOnClickListener(tranActionBtnClickListener);
            FrameLayout cameraPreviewLayout = (FrameLayout) findViewById(R.id.cameraPreviewFrame);
            cameraPreviewLayout.addView(cameraPreview);
            rightGrayBar = (LinearLayout) mainCameraFrame.findViewById(R.id.rightGrayBar);
            layoutParamsRightGrayBar = new RelativeLayout.LayoutParams(targetBoxPadWidthPixels, layoutParamsLeftGrayBar.height);
            layoutParamsRightGrayBar.addRule(RelativeLayout.BELOW, R.id.topGrayBar);
            layoutParamsRightGrayBar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rightGrayBar.setLayoutParams(layoutParamsRightGrayBar);
            // All four touch targets trigger the same focus, and each consumes the touch only when
            // a preview exists.
            rightGrayBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleFocusTap();
                }
            });
            View tapToFocus = mainCameraFrame.findViewById(R.id.tapToFocus);
            tapToFocus.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return handleFocusTap();
                }
            });
            bottomGrayBar = (RelativeLayout) mainCameraFrame.findViewById(R.id.bottomGrayBar);
            bottomGrayBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleFocusTap();
                }
            });
            cameraPreview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return handleFocusTap();
                }
            });
            View translationView = findViewById(R.id.translationView);
            cameraPreview.setTranslationView(translationView);
            TextView defaultTextView = (TextView) findViewById(R.id.defaultTextView);
            cameraPreview.setDefaultTextView(defaultTextView);
            recognizedText = (TextView) findViewById(R.id.recognizedText);
            cameraPreview.setOCRTextView(recognizedText);
            romanizationText = (TextView) mainCameraFrame.findViewById(R.id.romanizationText);
            cameraPreview.setRomanizationTextView(romanizationText);
            translationText = (TextView) mainCameraFrame.findViewById(R.id.translationText);
            // Before any language is chosen, the translation area is replaced by a prompt to pick
            // one.
            if (currentLangIndex < 0) {
                translationView.setVisibility(View.GONE);
                defaultTextView.setVisibility(View.VISIBLE);
                defaultTextView.setText(R.string.click_globe);
            }
            cameraPreview.setTranslationTextView(translationText);
            // Toggles between the two box modes based on the horizontal box's visibility, then
            // reapplies the gray bar params that the flip methods just changed.
            View.OnClickListener flipButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (horizontalTargetBox.getVisibility() == View.VISIBLE) {
                        flipToVerticalTranMode();
                    } else {
                        flipToHorizontalTranMode();
                    }
                    leftGrayBar.setLayoutParams(layoutParamsLeftGrayBar);
                    rightGrayBar.setLayoutParams(layoutParamsRightGrayBar);
                }
            };
            flipButton = (ImageTextButton) mainView.findViewById(R.id.flipBtn);
            flipButton.setOnClickListener(flipButtonClickListener);
            flipButtonRight = (ImageTextButton) mainView.findViewById(R.id.flipBtnRight);
            // The landscape flip button gets no listener and is disabled.
            flipButtonRight.setEnabled(false);
            // Shared by both bars' torch buttons. It keeps both buttons' active states in step
            // with the preview's torch and closes the tools menu.
            View.OnClickListener torchButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!cameraPreview.isTorchOn()) {
                        Log.v(TAG, "torch button onClick - turning torch on");
                        torchButton.setActive(true);
                        torchButtonRight.setActive(true);
                        cameraPreview.turnTorchOn();
                    } else {
                        Log.v(TAG, "torch button onClick - turning torch off");
                        torchButton.setActive(false);
                        torchButtonRight.setActive(false);
                        cameraPreview.turnTorchOff();
                    }
                    hideToolsMenu();
                }
            };
            torchButtonRight = (ImageTextButton) mainView.findViewById(R.id.flashBtnRight);
            torchButtonRight.setOnClickListener(torchButtonClickListener);
            torchButton = (ImageTextButton) mainView.findViewById(R.id.flashBtn);
            torchButton.setOnClickListener(torchButtonClickListener);
            takePhotoBtn = (ImageTextButton) mainView.findViewById(R.id.takePhotoBtn);
            takePhotoBtnRight = (ImageTextButton) mainView.findViewById(R.id.takePhotoBtnRight);
            libraryBtn = (ImageTextButton) mainView.findViewById(R.id.libraryBtn);
            libraryBtnRight = (ImageTextButton) mainView.findViewById(R.id.libraryBtnRight);
            View.OnClickListener liveBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FlurryAgent.logEvent("Switch to Video Mode");
                    switchToLiveMode();
                }
            };
            liveBtn = (ImageTextButton) mainView.findViewById(R.id.liveBtn);
            // Live mode is active at startup, so both live buttons start active.
            liveBtn.setActive(true);
            liveBtn.setOnClickListener(liveBtnClickListener);
            liveBtnRight = (ImageTextButton) mainView.findViewById(R.id.liveBtnRight);
            liveBtnRight.setActive(true);
            liveBtnRight.setOnClickListener(liveBtnClickListener);
            toolsMenuRight = (LinearLayout) mainView.findViewById(R.id.toolsMenuRight);
            toolsBtnRight = (ImageTextButton) mainView.findViewById(R.id.toolsBtnRight);
            toolsBtnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleToolsMenu();
                }
            });
            toolsMenu = (LinearLayout) mainView.findViewById(R.id.toolsMenu);
            toolsBtn = (ImageTextButton) mainView.findViewById(R.id.toolsBtn);
            toolsBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    toggleToolsMenu();
                }
            });
            pauseButtonRight = (ImageTextButton) mainView.findViewById(R.id.pauseBtnRight);
            pauseButton = (ImageTextButton) mainView.findViewById(R.id.pauseBtn);
            // When the preview does not allow freezing, a popup explains the freeze button,
            // anchored to the bottom or right bar's button depending on orientation. Otherwise the
            // button toggles between frozen and live.
            View.OnClickListener pauseButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (cameraPreview == null || !cameraPreview.isPauseAllowed()) {
                        if (isPortraitMode()) {
                            FreezeInstructionPopupWindow popup = new FreezeInstructionPopupWindow(pauseButton, sysFontLight);
                            popup.showLikeQuickAction(-Utils.getDP(3), -Utils.getDP(5));
                        } else {
                            FreezeInstructionPopupWindow popup = new FreezeInstructionPopupWindow(pauseButtonRight, sysFontLight);
                            popup.showLikeQuickActionToLeft(-Utils.getDP(10), 0);
                        }
                    } else {
                        if (!pauseButtonPressed) {
                            Log.v(TAG, "pause button onClick - pausing");
                            pauseButtonAction();
                        } else {
                            resumeButtonAction();
                        }
                    }
                }
            };
            pauseButtonRight.setOnClickListener(pauseButtonClickListener);
            pauseButton.setOnClickListener(pauseButtonClickListener);
            // Portrait is the default; orientationChanged swaps in the right bar's pause button in
            // landscape.
            cameraPreview.setPauseButton(pauseButton);
            // The shortcut share freezes first if needed. The toolbar share below, used in photo
            // mode, dumps and shares directly.
            View.OnClickListener shareButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    FlurryAgent.logEvent("Share Shortcut");
                    shareButtonHandler();
                }
            };
            shareButtonRight = (ImageTextButton) mainView.findViewById(R.id.shareBtnRight);
            shareButtonRight.setOnClickListener(shareButtonClickListener);
            shareButton = (ImageTextButton) mainView.findViewById(R.id.shareBtn);
            shareButton.setOnClickListener(shareButtonClickListener);
            View.OnClickListener shareBtnToolClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dumpAndShareScreenshot();
                }
            };
            shareBtnToolbarRight = (ImageTextButton) mainView.findViewById(R.id.shareBtnToolBarRight);
            // The toolbar share buttons start disabled; enableButtons(true) turns them on when the
            // mode-switch animation ends.
            shareBtnToolbarRight.setEnabled(false);
            shareBtnToolbarRight.setOnClickListener(shareBtnToolClickListener);
            shareBtnToolbar = (ImageTextButton) mainView.findViewById(R.id.shareBtnToolBar);
            shareBtnToolbar.setEnabled(false);
            shareBtnToolbar.setOnClickListener(shareBtnToolClickListener);
            // Switches to photo mode unless a photo translation is already shown. If the trial or
            // subscription rules forbid translation, the upgrade prompt appears instead. Buttons
            // stay disabled until the last slide animation ends, so taps cannot interrupt the
            // swap.
            View.OnClickListener cameraBtnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cameraPreview != null && !cameraPreview.isPhotoTranslationVisible()) {
                        if (!invMgr.isTranslationAllowed()) {
                            invMgr.showUpgradePrompt();
                        } else {
                            FlurryAgent.logEvent("Switch to Photo Mode");
                            enableButtons(false);
                            liveBtn.setActive(false);
                            liveBtnRight.setActive(false);
                            cameraBtn.setActive(true);
                            cameraBtnRight.setActive(true);
                            toolsMenu.setVisibility(View.GONE);
                            toolsMenuRight.setVisibility(View.GONE);
                            if (isPortraitMode()) {
                                AnimationUtils.slideDownUp(flipButton, libraryBtn);
                                AnimationUtils.slideDownUp(pauseButton, takePhotoBtn);
                                AnimationUtils.slideDownUp(toolsBtn, shareBtnToolbar, new AbstractAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        enableButtons(true);
                                    }
                                });
                            } else {
                                AnimationUtils.slideRightLeft(flipButtonRight, libraryBtnRight);
                                AnimationUtils.slideRightLeft(pauseButtonRight, takePhotoBtnRight);
                                AnimationUtils.slideRightLeft(toolsBtnRight, shareBtnToolbarRight, new AbstractAnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        enableButtons(true);
                                    }
                                });
                            }
                            // The photo translation starts at once, without waiting for the button
                            // animations.
                            cameraPreview.photoTranslation(mainView);
                        }
                    }
                }
            }  ;
            cameraBtnRight = (ImageTextButton) mainView.findViewById(R.id.cameraBtnRight);
            cameraBtnRight.setOnClickListener(cameraBtnClickListener);
            cameraBtn = (ImageTextButton) mainView.findViewById(R.id.cameraBtn);
            cameraBtn.setOnClickListener(cameraBtnClickListener);
            drawTextView = (DrawTextView) findViewById(R.id.drawTextView);
            cameraPreview.setDrawTextView(drawTextView);
            ViewTreeObserver vto = mainCameraFrame.getViewTreeObserver();
            // Stays registered until a preview exists. It then sends the real box rectangle,
            // computes the portrait bottom limit from the zoom holder's top and records the left
            // bar's starting bottom, and only then marks the layout finished.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                @SuppressLint("NewApi")
                public void onGlobalLayout() {
                    if (cameraPreview == null) {
                        Log.v(TAG, "onGlobalLayout with no camera cameraPreview, returning.");
                    } else {
                        mainCameraFrame.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
                        int screenBoxTop = coordsTargetBox[1];
                        // The bottom is built from the minimum height, since the box has not been
                        // resized yet.
                        int screenBoxBottom = screenBoxTop + minTargetBoxHeightPixels;
                        cameraPreview.setUITargetBoxCoords(screenBoxTop, horizontalTargetBox.getLeft(), screenBoxBottom, horizontalTargetBox.getRight());
                        drawTextView.setTargetBoxSize(horizontalTargetBox.getLeft(), screenBoxTop, horizontalTargetBox.getWidth(), horizontalTargetBox.getHeight());
                        coordsZoomHolder = new int[]{0, 0};
                        zoomHolder = (LinearLayout) mainCameraFrame.findViewById(R.id.zoomHolder);
                        zoomHolder.getLocationOnScreen(coordsZoomHolder);
                        int zoomHolderTop = coordsZoomHolder[1];
                        // Keeps the box bottom 15 pixels-equivalent above the zoom holder in
                        // portrait.
                        maxTargetBoxBottomYPortrait = zoomHolderTop - Utils.getPixels(15);
                        leftGrayBar.getLocationOnScreen(coordsLeftGrayBar);
                        absoluteBottomLeftGrayBar = coordsLeftGrayBar[1] + leftGrayBar.getHeight();
                        // At this point the bar is at its minimum height, so its bottom is the
                        // snap-back reference for drags.
                        intialYTargetBox = absoluteBottomLeftGrayBar;
                        horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
                        absoluteBottomTargetBox = coordsTargetBox[1] + horizontalTargetBox.getHeight();
                        initialLayoutFinished = true;
                    }
                }
            });
            // Resizes the box by dragging its handle. While frozen, the touch is not consumed, so
            // the box cannot be resized.
            targetBoxHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean consumed = true;
                    if (pauseButtonPressed) {
                        consumed = false;
                    } else {
                        switch (event.getAction()) {
                            // ACTION_DOWN marks the preview as
                            // resizing and picks the bottom limit for the current orientation, so
                            // the limit stays fixed for the whole drag.
                            case MotionEvent.ACTION_DOWN:
                                if (cameraPreview != null) {
                                    cameraPreview.setIsTargetboxResizing(true);
                                }
                                if (isPortraitMode()) {
                                    maxTargetBoxBottomY = maxTargetBoxBottomYPortrait;
                                } else {
                                    maxTargetBoxBottomY = maxTargetBoxBottomYLandscape;
                                }
                                break;
                            // Only on ACTION_UP does the preview get the final box
                            // coordinates and leave resizing mode; the moves before it update only
                            // the views.
                            case MotionEvent.ACTION_UP:
                                if (cameraPreview != null) {
                                    horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
                                    int screenBoxTop = coordsTargetBox[1];
                                    cameraPreview.setUITargetBoxCoords(screenBoxTop, horizontalTargetBox.getLeft(), boxHeight + screenBoxTop, horizontalTargetBox.getRight());
                                    cameraPreview.setIsTargetboxResizing(false);
                                }
                                break;
                            // On ACTION_MOVE, getRawY is a screen coordinate, so y is
                            // compared with screen-space values (the bar bottom and the limits),
                            // not view-local ones.
                            case MotionEvent.ACTION_MOVE:
                                int y = (int) event.getRawY();
                                // Bar top on screen (stored at first layout) plus the bar's
                                // current height gives its current bottom.
                                absoluteBottomLeftGrayBar = coordsLeftGrayBar[1] + leftGrayBar.getHeight();
                                int newSizeLGB;
                                // A finger above the snap zone resets everything to the minimum:
                                // the text below the box comes back and the overlay is cleared.
                                if (y < intialYTargetBox + Utils.getPixels(15)) {
                                    layoutParamsLeftGrayBar.height = minTargetBoxHeightPixels;
                                    layoutParamsRightGrayBar.height = layoutParamsLeftGrayBar.height;
                                    layoutParamsTargetBox.height = minTargetBoxHeightPixels + Utils.getDP(18);
                                    romanizationText.setVisibility(View.VISIBLE);
                                    translationText.setVisibility(View.VISIBLE);
                                    drawTextView.clearCanvas();
                                    boxHeight = minTargetBoxHeightPixels;
                                    AnimationUtils.fadeIn(bottomGrayBarTextHolder);
                                } else if (y > maxTargetBoxBottomY - Utils.getPixels(15)) {
                                    AnimationUtils.fadeOut(bottomGrayBarTextHolder);
                                    // The clamp simplifies to the limit minus the bar's screen
                                    // top. With the top at 400 and a limit of 1500, both bars
                                    // become 1100 tall.
                                    newSizeLGB = (int) (maxTargetBoxBottomY - absoluteBottomLeftGrayBar + leftGrayBar.getHeight());
                                    layoutParamsLeftGrayBar.height = newSizeLGB;
                                    layoutParamsRightGrayBar.height = newSizeLGB;
                                    int targetBoxHeight = horizontalTargetBox.getHeight();
                                    absoluteBottomTargetBox = coordsTargetBox[1] + targetBoxHeight;
                                    // The same clamp measured from the box's own top; the handle
                                    // height is added on top for the box's layout params.
                                    newSizeLGB = (int) (maxTargetBoxBottomY - absoluteBottomTargetBox + targetBoxHeight);
                                    layoutParamsTargetBox.height = targetBoxHandleHeight + newSizeLGB;
                                    drawTextView.setTargetBoxHeight(newSizeLGB);
                                    boxHeight = newSizeLGB;
                                } else {
                                    AnimationUtils.fadeOut(bottomGrayBarTextHolder);
                                    // The box follows the finger: the new height is y minus the
                                    // bar's screen top. With the top at 400 and y at 900, the bars
                                    // become 500 tall, and the text below the box is hidden.
                                    newSizeLGB = y - absoluteBottomLeftGrayBar + leftGrayBar.getHeight();
                                    layoutParamsLeftGrayBar.height = newSizeLGB;
                                    layoutParamsRightGrayBar.height = newSizeLGB;
                                    int targetBoxHeight = horizontalTargetBox.getHeight();
                                    absoluteBottomTargetBox = coordsTargetBox[1] + targetBoxHeight;
                                    newSizeLGB = (y - absoluteBottomTargetBox) + targetBoxHeight;
                                    layoutParamsTargetBox.height = targetBoxHandleHeight + newSizeLGB;
                                    drawTextView.setTargetBoxHeight(newSizeLGB);
                                    romanizationText.setVisibility(View.GONE);
                                    translationText.setVisibility(View.GONE);
                                    boxHeight = newSizeLGB;
                                }
                                Log.v(TAG, "max leftGrayBar height = " + leftGrayBar.getHeight() + ", y = " + y + ", max = " + (maxTargetBoxBottomY - Utils.getPixels(15)));
                                // New params are applied on every move so the bars and box resize
                                // live.
                                rightGrayBar.setLayoutParams(layoutParamsRightGrayBar);
                                leftGrayBar.setLayoutParams(layoutParamsLeftGrayBar);
                                horizontalTargetBox.setLayoutParams(layoutParamsTargetBox);
                                break;
                            default:
                                consumed = false;
                                break;
                        }
                    }
                    return consumed;
                }
            });
            Log.v(TAG, "loadMainViewDynamic--");
            built = true;
        }
        return built;
    }

    /**
     * Creates the box params and stores them in layoutParamsTargetBox for later resizing. The box
     * sits below the top bar between the two gray bars, and its height is the left bar height plus
     * the handle height.
     */
    private RelativeLayout.LayoutParams getHorizontalTargetBoxLayout() {
        int height = layoutParamsLeftGrayBar.height + targetBoxHandleHeight;
        layoutParamsTargetBox = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParamsTargetBox.addRule(RelativeLayout.RIGHT_OF, R.id.leftGrayBar);
        layoutParamsTargetBox.addRule(RelativeLayout.BELOW, R.id.topGrayBar);
        layoutParamsTargetBox.addRule(RelativeLayout.LEFT_OF, R.id.rightGrayBar);
        return layoutParamsTargetBox;
    }

    public void toggleOrientationLock() {
        if (orientationLocked) {
            unlockOrientation();
        } else {
            FlurryAgent.logEvent("Orientation Locked");
            lockOrientation();
        }
    }

    /**
     * Uses lockOrientationBtn, which exists only after onCreateOptionsMenu has run.
     */
    private void unlockOrientation() {
        orientationLocked = false;
        lockOrientationBtn.setIcon(R.drawable.orientation_unlocked_button);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Locks to the current orientation. Portrait maps to SCREEN_ORIENTATION_PORTRAIT even when
     * upside down. In landscape, ROTATION_0 (a landscape device held normally) and ROTATION_90 map
     * to LANDSCAPE and any other rotation to REVERSE_LANDSCAPE.
     */
    private void lockOrientation() {
        // Guarded so a second lock does not re-pick the orientation while one is already held.
        if (!orientationLocked) {
            orientationLocked = true;
            lockOrientationBtn.setIcon(R.drawable.orientation_locked_button);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (getWindowManager().getDefaultDisplay().getRotation() <= Surface.ROTATION_90) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
        }
    }

    /**
     * Shows the horizontal box and restores the bar widths. The bar heights become the box height
     * minus 19 pixels-equivalent for the handle. The text holder moves from the right bar back to
     * the bottom bar, and the box rectangle is pushed to the preview and overlay.
     */
    private void flipToHorizontalTranMode()
    {
        FlurryAgent.logEvent("Flip to Horizontal");
        verticalTargetBox.setVisibility(View.INVISIBLE);
        horizontalTargetBox.setVisibility(View.VISIBLE);
        flipButton.update(R.drawable.flip_vertical);
        cameraPreview.setVerticalMode(false);
        layoutParamsLeftGrayBar.width = targetBoxPadWidthPixels;
        layoutParamsLeftGrayBar.height = layoutParamsTargetBox.height - Utils.getDP(19);
        layoutParamsRightGrayBar.width = targetBoxPadWidthPixels;
        layoutParamsRightGrayBar.height = layoutParamsTargetBox.height - Utils.getDP(19);
        // A view can have only one parent, so the holder is removed from the right bar before
        // being added to the bottom bar.
        rightGrayBar.removeView(bottomGrayBarTextHolder);
        bottomGrayBar.addView(bottomGrayBarTextHolder);
        if (bottomTextAreaWasVisible) {
            bottomGrayBarTextHolder.setVisibility(View.VISIBLE);
        } else {
            bottomGrayBarTextHolder.setVisibility(View.INVISIBLE);
        }
        horizontalTargetBox.getLocationOnScreen(coordsTargetBox);
        int boxTop = coordsTargetBox[1];
        int screenWidth = Utils.getScreenSize().getWidth();
        // Margins are symmetric. On a 1080-pixel-wide screen with left 40, the right is 1040 and
        // the overlay width is 1080 - 80 = 1000.
        cameraPreview.setUITargetBoxCoords(boxTop, horizontalTargetBox.getLeft(), boxHeight + boxTop, screenWidth - horizontalTargetBox.getLeft());
        drawTextView.setTargetBoxSize(horizontalTargetBox.getLeft(), boxTop, screenWidth - horizontalTargetBox.getLeft() * 2, boxHeight);
    }

    /**
     * Shows the vertical box and clears the overlay. The right bar is widened to fill from the
     * vertical box's right edge to the screen edge and takes in the text holder. The vertical
     * box's rectangle is sent to the preview and overlay.
     */
    private void flipToVerticalTranMode()
    {
        FlurryAgent.logEvent("Flip to Vertical");
        horizontalTargetBox.setVisibility(View.INVISIBLE);
        verticalTargetBox.setVisibility(View.VISIBLE);
        flipButton.update(R.drawable.flip_horizontal);
        drawTextView.clearCanvas();
        cameraPreview.setVerticalMode(true);
        int screenWidth = Utils.getScreenSize().getWidth();
        layoutParamsLeftGrayBar.width = Utils.getDP(15);
        layoutParamsLeftGrayBar.height = verticalTargetBox.getHeight();
        layoutParamsRightGrayBar.width = screenWidth - verticalTargetBox.getRight();
        layoutParamsRightGrayBar.height = verticalTargetBox.getHeight();
        // Captured before the move, because fadeIn below makes the holder visible.
        bottomTextAreaWasVisible = bottomGrayBarTextHolder.getVisibility() == View.VISIBLE;
        bottomGrayBar.removeView(bottomGrayBarTextHolder);
        rightGrayBar.addView(bottomGrayBarTextHolder);
        AnimationUtils.fadeIn(bottomGrayBarTextHolder);
        verticalTargetBox.getLocationOnScreen(coordsTargetBox);
        int screenBoxTop = coordsTargetBox[1];
        cameraPreview.setUITargetBoxCoords(screenBoxTop, verticalTargetBox.getLeft(), verticalTargetBox.getHeight() + screenBoxTop, verticalTargetBox.getRight());
        drawTextView.setTargetBoxSize(verticalTargetBox.getLeft(), screenBoxTop, verticalTargetBox.getWidth(), verticalTargetBox.getHeight());
    }

    /**
     * If freezing is not allowed, a popup explains sharing instead. Otherwise it freezes the live
     * view if needed, dumps and shares the screenshot, adds a one-time Mixpanel quality bonus on
     * the first share and counts every share.
     */
    public void shareButtonHandler() {
        Log.v(TAG, "Share Button Pressed");
        if (cameraPreview == null || !cameraPreview.isPauseAllowed()) {
            if (isPortraitMode()) {
                ShareInstructionPopupWindow popup = new ShareInstructionPopupWindow(shareButton, sysFontLight);
                popup.showShareLikeQuickAction(Utils.getDP(10), -Utils.getDP(5));
            } else {
                ShareInstructionPopupWindow popup = new ShareInstructionPopupWindow(shareButtonRight, sysFontLight);
                popup.showShareLikeQuickAction(Utils.getDP(30), Utils.getDP(5));
            }
        } else {
            hideToolsMenu();
            if (pauseButtonPressed) {
                FlurryAgent.logEvent("Share Shortcut");
                dumpAndShareScreenshot();
            } else {
                Log.v(TAG, "share shortcut onClick - pausing/sharing");
                pauseButtonAction();
                dumpAndShareScreenshot();
            }
            SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            boolean hasShared = settings.getBoolean("hasSharedOnce", false);
            if (!hasShared) {
                MixPanelUtil.getInstance().identify();
                MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Quality Score",
                        4.0);
                JSONObject superProps = new JSONObject();
                try {
                    superProps.put("Has Shared", "Yes");
                } catch (JSONException e1) {
                    Log.e(TAG, "", e1);
                }
                MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(superProps);
                editor.putBoolean("hasSharedOnce", true);
                editor.apply();
            }
            MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Translations Shared",
                    1.0);
        }
    }

    /**
     * Reads the resource configuration, not the sensor rotation tracked in currentRotation.
     */
    private boolean isPortraitMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean isLandscapeMode() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Always focuses at (0, 0), whatever the touch position. The touch is consumed only when a
     * preview exists.
     */
    private boolean handleFocusTap() {
        boolean consumed;
        if (cameraPreview != null) {
            cameraPreview.doFocus(0.0f, 0.0f);
            consumed = true;
        } else {
            consumed = false;
        }
        return consumed;
    }

    /**
     * Does nothing when the live button is already active. Otherwise it slides the photo-mode
     * buttons back out, restarts the camera, pops the fragment back stack and clears the frozen
     * state.
     */
    public void switchToLiveMode() {
        if (liveBtn.isActive()) {
            Log.v(TAG, "Not switching to live mode.  Live button is already active.");
        } else {
            Log.v(TAG, "Switching to live mode");
            enableButtons(false);
            liveBtn.setActive(true);
            cameraBtn.setActive(false);
            liveBtnRight.setActive(true);
            cameraBtnRight.setActive(false);
            if (isPortraitMode()) {
                AnimationUtils.slideDownUp(libraryBtn, flipButton);
                AnimationUtils.slideDownUp(takePhotoBtn, pauseButton);
                AnimationUtils.slideDownUp(shareBtnToolbar, toolsBtn, new AbstractAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        enableButtons(true);
                    }
                });
            } else {
                AnimationUtils.slideRightLeft(libraryBtnRight, flipButtonRight);
                AnimationUtils.slideRightLeft(takePhotoBtnRight, pauseButtonRight);
                AnimationUtils.slideRightLeft(shareBtnToolbarRight, toolsBtnRight, new AbstractAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        enableButtons(true);
                    }
                });
            }
            if (cameraPreview != null) {
                Log.v(TAG, "Reinitializing camera for live mode.");
                cameraPreview.releaseCameraAndPreview();
                cameraPreview.reinit();
            } else {
                Log.v(TAG, "Not reinitializing camera for live mode, cameraPreview is null");
            }
            getFragmentManager().popBackStack();
            // Passing false skips cameraPreview.resume(), leaving the camera to the release and
            // reinit above.
            resumeButtonAction(false);
        }
    }

    /**
     * Enables or disables the mode buttons in both bars. On enable, the active state is re-applied
     * from whether a photo translation is showing; the other button is not deactivated here.
     * Enabling expects cameraPreview to be non-null.
     */
    private void enableButtons(boolean enable)
    {
        liveBtn.setEnabled(enable);
        libraryBtn.setEnabled(enable);
        takePhotoBtn.setEnabled(enable);
        shareBtnToolbar.setEnabled(enable);
        cameraBtn.setEnabled(enable);
        liveBtnRight.setEnabled(enable);
        libraryBtnRight.setEnabled(enable);
        takePhotoBtnRight.setEnabled(enable);
        shareBtnToolbarRight.setEnabled(enable);
        cameraBtnRight.setEnabled(enable);
        if (enable) {
            if (cameraPreview.isPhotoTranslationVisible()) {
                cameraBtn.setActive(true);
                cameraBtnRight.setActive(true);
            } else {
                liveBtn.setActive(true);
                liveBtnRight.setActive(true);
            }
        }
    }

    /**
     * GONE is treated as closed. Portrait uses the bottom menu and landscape the right one; the
     * closing call checks orientation again itself.
     */
    private void toggleToolsMenu() {
        if (isPortraitMode()) {
            if (toolsMenu.getVisibility() == View.GONE) {
                showToolsMenu(false);
            } else {
                hideToolsMenu(true);
            }
        } else if (toolsMenuRight.getVisibility() == View.GONE) {
            showToolsMenu(true);
        } else {
            hideToolsMenu(true);
        }
    }

    /**
     * True means landscape: the right menu slides in from the right and the bottom menu is left
     * alone.
     */
    private void showToolsMenu(boolean landscapeMode) {
        if (landscapeMode) {
            toolsBtnRight.setActive(true);
            AnimationUtils.slideLeft(toolsMenuRight, 100);
        } else {
            toolsBtn.setActive(true);
            AnimationUtils.slideUp(toolsMenu, 100);
        }
        FlurryAgent.logEvent("Tools Menu");
    }

    private void hideToolsMenu() {
        hideToolsMenu(true);
    }

    /**
     * Acts only on the menu for the current orientation. Without animation, the menu is simply set
     * to GONE.
     */
    private void hideToolsMenu(boolean animate) {
        if (isPortraitMode()) {
            toolsBtn.setActive(false);
            if (animate) {
                AnimationUtils.slideDown(toolsMenu, 100);
            } else {
                toolsMenu.setVisibility(View.GONE);
            }
        } else {
            toolsBtnRight.setActive(false);
            if (animate) {
                AnimationUtils.slideRight(toolsMenuRight, 100);
            } else {
                toolsMenuRight.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the zoom slider and the plus and minus buttons once camera parameters are available,
     * and hides the zoom buttons when the camera has no zoom. Each plus or minus press moves a
     * quarter of the maximum. With a maximum of 30, the step is 7, giving 0, 7, 14, 21, 28, then
     * clamped to 30. A maximum below 4 gives a step of 0.
     */
    public void cameraCreationComplete() {
        SeekBar zoom = (SeekBar) mainCameraFrame.findViewById(R.id.zoom);
        boolean isZoomSupported = cameraPreview.getCameraParameters().isZoomSupported();
        if (isZoomSupported) {
            // Applies the slider's existing progress so the camera matches it from the start.
            cameraPreview.setZoom(zoom.getProgress());
            maxZoomLevel = cameraPreview.getCameraParameters().getMaxZoom();
            zoom.setMax(maxZoomLevel);
            zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Every progress change, from touch or from setProgress in the buttons and
                    // resume, sets the camera zoom and the stored level.
                    cameraPreview.setZoom(progress);
                    currentZoomLevel = progress;
                }
            });
        }
        final SeekBar finZoom = zoom;
        ImageButton plusBtn = (ImageButton) mainCameraFrame.findViewById(R.id.plusBtn);
        plusBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Steps only while below the maximum and clamps any overshoot.
                if (currentZoomLevel < maxZoomLevel) {
                    int stepSize = maxZoomLevel / 4;
                    currentZoomLevel += stepSize;
                    if (currentZoomLevel > maxZoomLevel) {
                        currentZoomLevel = maxZoomLevel;
                    }
                }
                Log.v(TAG, "zoom plus onClick - zooming to " + currentZoomLevel);
                finZoom.setProgress(currentZoomLevel);
            }
        });
        ImageButton minusBtn = (ImageButton) mainCameraFrame.findViewById(R.id.minusBtn);
        minusBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                int stepSize = maxZoomLevel / 4;
                currentZoomLevel -= stepSize;
                // Clamps to 0, since the step can overshoot below the minimum.
                if (currentZoomLevel < 0) {
                    currentZoomLevel = 0;
                }
                Log.v(TAG, "zoom minus onClick - zooming to " + currentZoomLevel);
                finZoom.setProgress(currentZoomLevel);
            }
        });
        zoomButton = (ImageTextButton) mainView.findViewById(R.id.zoomBtn);
        zoomButtonRight = (ImageTextButton) mainView.findViewById(R.id.zoomBtnRight);
        zoomHolder = (LinearLayout) mainCameraFrame.findViewById(R.id.zoomHolder);
        if (!isZoomSupported) {
            Log.v(TAG, "zoom supported - showing zoom buttons");
            zoomButton.setVisibility(View.GONE);
            zoomButtonRight.setVisibility(View.GONE);
        } else {
            View.OnClickListener zoomButtonClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder toggles between INVISIBLE and VISIBLE, never GONE, so it keeps
                    // its layout space and height.
                    if (zoomHolder.getVisibility() == View.INVISIBLE) {
                        zoomButton.setActive(true);
                        zoomButtonRight.setActive(true);
                        zoomHolder.setVisibility(View.VISIBLE);
                        FlurryAgent.logEvent("Zoom Button Pressed");
                    } else {
                        zoomButton.setActive(false);
                        zoomButtonRight.setActive(false);
                        zoomHolder.setVisibility(View.INVISIBLE);
                    }
                    hideToolsMenu();
                }
            };
            zoomButton.setOnClickListener(zoomButtonClickListener);
            zoomButtonRight.setOnClickListener(zoomButtonClickListener);
        }
    }

    /**
     * Syncs the drawer indicator again after the activity's state restore.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The drawer toggle gets the item first; the lock and globe items are handled only if it
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled=true;
        if (!drawerToggle.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.lockOrientationBtn:
                    toggleOrientationLock();
                    break;
                case R.id.globeButton:
                    FlurryAgent.logEvent("Languages View");
                    showLanugageSelection(true);
                    break;
                default:
                    handled = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Captures the lock and globe items. The globe shows the current language's icon, taken from
     * an icon array that shares the language index.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        globeButton = menu.findItem(R.id.globeButton);
        if (currentLangIndex >= 0) {
            final TypedArray languageSelectIcons = getResources().obtainTypedArray(R.array.language_select_icons);
            globeButton.setIcon(languageSelectIcons.getResourceId(currentLangIndex, 0));
            languageSelectIcons.recycle();
        }
        lockOrientationBtn = menu.findItem(R.id.lockOrientationBtn);
        optionsMenuLoaded = true;
        return true;
    }

    private void resumeButtonAction() {
        resumeButtonAction(true);
    }

    /**
     * Clears the freeze, restores the zoom level and zoom holder, resumes the camera if asked and
     * re-enables the disabled buttons. It also hides the translation action button and resets the
     * text. The orientation is unlocked only when it was not locked before freezing.
     */
    private void resumeButtonAction(boolean resumeCamera) {
        pauseButtonPressed = false;
        SeekBar zoom = (SeekBar) mainCameraFrame.findViewById(R.id.zoom);
        // If zoom is supported, setProgress fires the slider listener, which also sets the camera
        // zoom.
        zoom.setProgress(currentZoomLevel);
        if (zoomWasVisible) {
            zoomHolder.setVisibility(View.VISIBLE);
            zoomButton.setActive(true);
            zoomButtonRight.setActive(true);
        }
        if (cameraPreview != null) {
            if (resumeCamera) {
                cameraPreview.resume();
            }
            cameraPreview.setZoom(currentZoomLevel);
        }
        if (pauseButton != null) {
            pauseButton.update(R.drawable.pause_button, R.string.freeze);
        }
        if (pauseButtonRight != null) {
            pauseButtonRight.update(R.drawable.pause_button, R.string.freeze);
        }
        if (torchButton != null) {
            torchButton.setEnabled(true);
        }
        if (torchButtonRight != null) {
            torchButtonRight.setEnabled(true);
        }
        if (flipButton != null) {
            flipButton.setEnabled(true);
        }
        if (zoomButton != null) {
            zoomButton.setEnabled(true);
            if (zoomHolder != null && zoomHolder.getVisibility() == View.VISIBLE) {
                zoomButton.setActive(true);
            }
        }
        if (zoomButtonRight != null) {
            zoomButtonRight.setEnabled(true);
            if (zoomHolder != null && zoomHolder.getVisibility() == View.VISIBLE) {
                zoomButtonRight.setActive(true);
            }
        }
        if (translationActionBtn != null) {
            translationActionBtn.setVisibility(View.INVISIBLE);
        }
        resetTopAndBottomText();
        if (!previouslyLocked) {
            unlockOrientation();
        }
    }

    /**
     * Marks the view frozen, saves whether the orientation was already locked and then locks it,
     * so the frozen frame keeps its orientation. It pauses the camera, disables torch, flip and
     * zoom, shows the translation action button and hides the zoom holder, remembering whether it
     * was open. zoomHolder is used without a null check, so the first layout must have finished.
     */
    private void pauseButtonAction() {
        pauseButtonPressed = true;
        previouslyLocked = orientationLocked;
        lockOrientation();
        if (cameraPreview != null) {
            cameraPreview.pause();
        }
        if (torchButton != null) {
            torchButton.setEnabled(false);
        }
        if (torchButtonRight != null) {
            torchButtonRight.setEnabled(false);
        }
        if (flipButton != null) {
            flipButton.setEnabled(false);
        }
        if (zoomButton != null) {
            zoomButton.setEnabled(false);
        }
        if (zoomButtonRight != null) {
            zoomButtonRight.setEnabled(false);
        }
        if (translationActionBtn != null) {
            AnimationUtils.fadeIn(translationActionBtn);
        }
        if (zoomHolder.getVisibility() == View.VISIBLE) {
            zoomWasVisible = true;
            zoomHolder.setVisibility(View.INVISIBLE);
        } else {
            zoomWasVisible = false;
        }
        FlurryAgent.logEvent("Pause");
    }

    public boolean isLanguageSet() {
        return currentLangIndex >= 0;
    }

    /**
     * Requires a chosen language; with index -1 the array access throws.
     */
    public String getCurrentLanguage() {
        return language[currentLangIndex];
    }

    /**
     * Requires the preview to exist.
     */
    public LanguageCode getLanugage() {
        return cameraPreview.getLanguage();
    }

    /**
     * Stores the index and sends the matching code to the preview if it exists. While frozen, the
     * shown text and overlay are left alone. It updates the globe icon once the menu exists and
     * passes the index to the billing manager. Enum.valueOf throws if the code names no
     * LanguageCode constant.
     */
    private void setCurrentLanguage(int index) {
        currentLangIndex = index;
        Log.v(TAG, String.format("Selection Pair: %s", languagePairs[index]));
        Log.v(TAG, String.format("Selection Code: %s", languageCodes[index]));
        String langCode = languageCodes[currentLangIndex];
        Log.v(TAG, "Switching to: " + langCode);
        if (cameraPreview != null) {
            cameraPreview.setLanguage(LanguageCode.valueOf(langCode));
        }
        if (!pauseButtonPressed) {
            resetTopAndBottomText();
        }
        if (globeButton != null) {
            final TypedArray languageSelectIcons = getResources().obtainTypedArray(R.array.language_select_icons);
            globeButton.setIcon(languageSelectIcons.getResourceId(index, 0));
            languageSelectIcons.recycle();
        }
        if (drawTextView != null && !pauseButtonPressed) {
            drawTextView.setGoodTranslation(false);
            drawTextView.postInvalidate();
        }
        invMgr.setCurrentLanguageIndex(index);
    }

    /**
     * Hides the translation area and shows the default text. That text depends on whether a
     * translation is allowed: the default hint, or the trial-expired notice. It also clears the
     * top, romanization and variable text views where they exist and fires the first-language
     * event once per install.
     */
    private void resetTopAndBottomText() {
        Log.v(TAG, "setTopAndBottomText++");
        View translationView = findViewById(R.id.translationView);
        TextView defaultTextView = (TextView) findViewById(R.id.defaultTextView);
        TextView topText = (TextView) findViewById(R.id.topTextView);
        TextView romanText = (TextView) findViewById(R.id.romanizationText);
        TextView botText = (TextView) findViewById(R.id.variableText);
        translationView.setVisibility(View.GONE);
        if (invMgr.isTranslationAllowed()) {
            defaultTextView.setText(getResources().getString(R.string.ocr_default_text));
        } else {
            defaultTextView.setText(getResources().getString(R.string.trial_expired));
        }
        defaultTextView.setVisibility(View.VISIBLE);
        if (topText != null) {
            topText.setText("");
        }
        if (botText != null) {
            botText.setText("");
        }
        if (romanText != null) {
            romanText.setText("");
        }
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
        boolean hasMadeFirstLangChoice = settings.getBoolean("hasMadeFirstLangChoice", false);
        if (!hasMadeFirstLangChoice) {
            // Log first language download to Mixpanel and save boolean to prefs
            JSONObject props = new JSONObject();
            try {
                // With no language set, null is put, which org.json treats as removing the key, so
                // the event has no Language property.
                props.put("Language", isLanguageSet() ? getCurrentLanguage() : null);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
            MixPanelUtil.getInstance().getMixpanel().track("Initial Language Download", props);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hasMadeFirstLangChoice", true);
            editor.apply();
        }
        Log.v(TAG, "setTopAndBottomText--");
    }

    /**
     * The file must be written before the share intent points at it.
     */
    public void dumpAndShareScreenshot() {
        dumpScreenshot();
        shareScreenshot();
    }

    /**
     * Makes sure the paused-image directory exists and has a .nomedia marker, which Android's
     * media scanner uses to skip a folder. It shows the camera frame in previewCacheView, copies
     * the root view's drawing cache into a bitmap, hides the view again and writes the bitmap to
     * the paused-image path. It does nothing without a preview.
     */
    public void dumpScreenshot() {
        if (cameraPreview != null) {
            File dumpDir = new File(Utils.getPausedImageDirectory());
            if (!dumpDir.exists()) {
                dumpDir.mkdirs();
            }
            File nomedia = new File(Utils.getPausedImageDirectory() + ".nomedia");
            if (!nomedia.exists()) {
                try {
                    nomedia.createNewFile();
                } catch (IOException e1) {
                    Log.e(TAG, "dumpScreenshot: failed to create .nomedia file", e1);
                }
            }
            previewCacheView.setVisibility(View.VISIBLE);
            previewCacheView.setImageBitmap(cameraPreview.getBitmap());
            View mainView = this.mainView.getRootView();
            mainView.setDrawingCacheEnabled(true);
            mainView.buildDrawingCache(true);
            // Taken while the drawing cache is still enabled, before it is turned off on the next
            // line.
            Bitmap uiBitmap = Bitmap.createBitmap(mainView.getDrawingCache());
            mainView.setDrawingCacheEnabled(false);
            previewCacheView.setVisibility(View.INVISIBLE);
            Utils.writeImageToFile(Utils.getPausedImagePath(), uiBitmap);
        }
    }

    /**
     * Needs a chosen language for the share intent. sharedTranslation makes the next onStart
     * return to live mode.
     */
    private void shareScreenshot() {
        Intent newIntent = Utils.createShareImageIntent(getCurrentLanguage(), this);
        startActivity(newIntent);
        sharedTranslation = true;
    }

    /**
     * Builds the pay-wall dialog, with the free translations remaining in its title. For former
     * testers, the earn-translations option is removed from the layout. Each choice logs a
     * decision only the first time any pay-wall decision is made, then closes the dialog; two
     * choices also switch the drawer to items 6 and 1.
     */
    public void showUpgradePrompt(final boolean hasBeenTester) {
        final ViewGroup dialogLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.translation_popup_dialog, null);
        upgradeDialog = new DimScreenDialog(this, dialogLayout);
        TextView title = (TextView) dialogLayout.findViewById(R.id.translationPopupTitleText);
        title.setTypeface(sysFontLight, Typeface.BOLD);
        title.setText((invMgr.getNumFreeTranslationsRemaining() + " " + getString(R.string.x_translations_left)));
        TextView titleText = (TextView) dialogLayout.findViewById(R.id.freeTrialText);
        titleText.setTypeface(sysFontLight);
        TextView keepTrial = (TextView) dialogLayout.findViewById(R.id.keepTrialVersion);
        keepTrial.setTypeface(sysFontLight, Typeface.BOLD);
        keepTrial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                checkPrefsAndLogCheckpointWithDecision("hasLoggedInitialPayWallDecision", "Pay Wall", "Keep Trial");
                upgradeDialog.dismiss();
            }
        });
        TextView earnTranslations = (TextView) dialogLayout.findViewById(R.id.earnFreeTranslations);
        if (!hasBeenTester) {
            earnTranslations.setTypeface(sysFontLight, Typeface.BOLD);
            earnTranslations.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    viewManager.selectItem(6);
                    checkPrefsAndLogCheckpointWithDecision("hasLoggedInitialPayWallDecision", "Pay Wall", "Tester");
                    upgradeDialog.dismiss();
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) earnTranslations.getParent();
            parent.removeView(earnTranslations);
        }

        TextView upgrade = (TextView) dialogLayout.findViewById(R.id.upgradeTranslationPopup);
        upgrade.setTypeface(sysFontLight, Typeface.BOLD);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                viewManager.selectItem(1);
                checkPrefsAndLogCheckpointWithDecision("hasLoggedInitialPayWallDecision", "Pay Wall", "Upgrade");
                upgradeDialog.dismiss();
            }
        });
        upgradeDialog.show();
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. It reuses the pay-wall layout
     * with the subscription-expired texts and always removes the earn-translations option;
     * decisions are logged once under their own preference key.
     */
    public void showSubscriptionExpiredPrompt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ViewGroup dialogLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.translation_popup_dialog, null);
                subExpiredDialog = new DimScreenDialog(MainActivity.this, dialogLayout);
                TextView title = (TextView) dialogLayout.findViewById(R.id.translationPopupTitleText);
                title.setTypeface(sysFontLight, Typeface.BOLD);
                title.setText(R.string.subscription_expired_title);
                TextView titleText = (TextView) dialogLayout.findViewById(R.id.freeTrialText);
                titleText.setTypeface(sysFontLight);
                titleText.setText(R.string.subscription_expired_popup_text);
                TextView keepTrial = (TextView) dialogLayout.findViewById(R.id.keepTrialVersion);
                keepTrial.setTypeface(sysFontLight, Typeface.BOLD);
                keepTrial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        checkPrefsAndLogCheckpointWithDecision("hasLoggedSubscriptionDecision", "Subscription Expired", "Keep Trial");
                        subExpiredDialog.dismiss();
                    }
                });
                TextView earnTranslations = (TextView) dialogLayout.findViewById(R.id.earnFreeTranslations);
                ViewGroup parent = (ViewGroup) earnTranslations.getParent();
                parent.removeView(earnTranslations);
                TextView upgrade = (TextView) dialogLayout.findViewById(R.id.upgradeTranslationPopup);
                upgrade.setTypeface(sysFontLight, Typeface.BOLD);
                upgrade.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        viewManager.selectItem(1);
                        checkPrefsAndLogCheckpointWithDecision("hasLoggedSubscriptionDecision", "Subscription Expired", "Upgrade");
                        subExpiredDialog.dismiss();
                    }
                });
                subExpiredDialog.show();
            }
        });
    }

    /**
     * Logs the decision to Flurry and Mixpanel under the checkpoint name only when the given
     * preference flag is unset, then sets it. Later decisions for the same flag are not logged.
     */
    private void checkPrefsAndLogCheckpointWithDecision(String prefsString, String chkpt, String decision) {
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean hasLoggedPref = settings.getBoolean(prefsString, false);
        if (!hasLoggedPref) {
            // Log final decision
            JSONObject props = new JSONObject();
            try {
                props.put("Decision", decision);
            } catch (JSONException e) {
                Log.e(TAG, "", e);
            }
            HashMap<String, String> f_props = new HashMap<>();
            f_props.put("Decision", decision);
            FlurryAgent.logEvent(chkpt, f_props);
            MixPanelUtil.getInstance().getMixpanel().track(chkpt, props);
            editor.putBoolean(prefsString, true);
            editor.apply();
        }
    }

    /**
     * Serializes the log to JSON with Gson and stores it under a fixed preference key, replacing
     * the previous copy.
     */
    public void saveTranslationLogToFile(TranslationLog log) {
        SharedPreferences settings = getSharedPreferences("BelvirelPrefsFile", 0);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(log);
        editor.putString("TranslationLog", json);
        editor.apply();
    }

    /**
     * Uses the live preview's log when the preview exists. Otherwise it reads the stored JSON
     * through the static app context; an empty or missing value gives a new, empty log.
     */
    public TranslationLog getTranslationLogFromFile() {
        TranslationLog log;
        if (cameraPreview == null) {
            SharedPreferences settings = getAppContext().getSharedPreferences("BelvirelPrefsFile", 0);
            Gson gson = new Gson();
            String json = settings.getString("TranslationLog", "");
            if (json.equalsIgnoreCase("")) {
                log = new TranslationLog();
            } else {
                log = gson.fromJson(json, TranslationLog.class);
            }
        } else {
            log = cameraPreview.getTranslationLog();
        }
        return log;
    }
}
