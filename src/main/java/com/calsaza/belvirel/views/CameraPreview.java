package com.calsaza.belvirel.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.belvirel.core.api.LanguageCode;
import com.belvirel.core.api.ProcessingModeEnum;
import com.belvirel.core.api.TranslationListener;
import com.belvirel.core.api.Belvirel;
import com.belvirel.core.api.BelvirelTranslation;
import com.belvirel.core.api.actions.ActionListener;
import com.belvirel.core.api.actions.MultilineUIAction;
import com.belvirel.core.api.actions.SinglelineRecognizedTextAction;
import com.belvirel.core.api.actions.SinglelineResultAction;
import com.belvirel.core.api.actions.SinglelineTranslatedTextAction;
import com.belvirel.core.api.actions.SinglelineUIAction;
import com.calsaza.belvirel.InventoryManager;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.models.TranslationLog;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.fragments.TranslateImageFragment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class implements {@link SurfaceHolder.Callback} to initialize the camera object and
 * adapter to use the camera with an {@link android.view.SurfaceHolder}
 */
public class CameraPreview extends SurfaceView implements
        SurfaceHolder.Callback, TranslationListener, ActionListener {

	private static final String TAG = CameraPreview.class.getName();

	// words that keep a translation from counting as a quality translation
	private String[] BAD_WORDS = { "Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten", "Huge", "Diced", "Small", "Again" };

	private Camera camera = null;

	private InventoryManager mInvMgr = null;
	private ImageTextButton pauseButton = null;
	private MainActivity parentActivity = null;
	private DrawTextView drawTextView;
	private BelvirelTranslation prevTranslation;
	private TranslationLog translationLog = null;

	private boolean isTargetboxResizing = false; //true if the user is currently resizing the target box
	private boolean isTranslateFragmentShown = false;
	private volatile boolean isPauseEnabled = false;
	private boolean torchWasOn = false;

	private Rect targetBox; // box on screen indicating where the user should
							// place text for translations

	private View translationView = null;
	private TextView translationTextView = null;
	private TextView romanizationTextView = null;
	private TextView ocrTextView = null;
	private TextView defaultTextView = null;
	private ViewManager viewManager;

	private ExecutorService deductExecutorService;

	private Belvirel belvirel;

	private volatile boolean previewRunning = false;

	private TranslateImageFragment tranImageFragment;

	public CameraPreview(Context context, InventoryManager inventoryManager, final Rect targetBox,
			LanguageCode language, ViewManager viewManager) {
		super(context);
		this.targetBox = targetBox;
		Log.v(TAG, "target box width, height: " + targetBox.width() + ", " + targetBox.height());
		parentActivity = (MainActivity) context;
		this.viewManager = viewManager;
		mInvMgr = inventoryManager;
		// Each deduction runs off the calling thread. Up to ten can run at once, so deductions may
		// finish in any order.
		deductExecutorService = Executors.newFixedThreadPool(10);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Reads mInvMgr, so it must stay after mInvMgr is assigned above.
		createTranslationLogObject(context);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// deprecated setting
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// A null language falls back to CHtoEN. The four-argument constructor always passes null.
		if (language == null) { // there is no language preference saved yet, apply default
			Log.v(TAG, "Language not set, defaulting to chinese to english");
			language = LanguageCode.CHtoEN; //set default
		}

		Log.v(TAG, "Using language " + language);

		// If the Belvirel constructor throws, belvirel stays null. Of the methods here, only
		// getLanguage, setLanguage and setIsTranslateFragmentShown check for that.
		try {
			belvirel = new Belvirel(context, language, this, this, true);
			// Must follow the Belvirel construction, because setUITargetBoxCoords hands the box
			// straight to belvirel.
			setUITargetBoxCoords(targetBox.top, targetBox.left, targetBox.bottom, targetBox.right);
		} catch (IOException e) {
			Log.e(TAG, "Error setting up Belvirel API");
		}

		tranImageFragment = new TranslateImageFragment();
		// The photo fragment shares this view's Belvirel instance rather than creating its own.
		tranImageFragment.setBelvirel(belvirel);
		tranImageFragment.setInventoryManager(inventoryManager);
		tranImageFragment.setMainActivity(parentActivity);

	}

	/**
	 * Same as the main constructor, but assumes you do not provide a {@link LanguageCode}.
	 * This constructor will configure the default chinese to english language.
	 */
	public CameraPreview(Context context, InventoryManager inventoryManager, final Rect targetBox, ViewManager viewManager) {
		this(context, inventoryManager, targetBox, null, viewManager);
	}

	public boolean isTorchWasOn() {
		return torchWasOn;
	}

	public TranslationLog getTranslationLog() {
		return translationLog;
	}

	public void setTranslationTextView( TextView tv ) {
		translationTextView = tv;
	}

	public void setTranslationView(View tv) {
		translationView = tv;
	}

	public void setDefaultTextView(TextView tv) {
		defaultTextView = tv;
	}

	public boolean isPauseAllowed() {
		return isPauseEnabled;
	}

	public void setOCRTextView(TextView tv) {
		ocrTextView = tv;
	}

	public void setRomanizationTextView(TextView tv) {
		romanizationTextView = tv;
	}

	public void setPauseButton(ImageTextButton ib) {
		pauseButton = ib;
	}

	public Bitmap getBitmap() {
		return belvirel.getLastCameraFrameBitmap();
	}

	/**
	 * Arguments come in top, left, bottom, right order, but Rect takes left, top, right, bottom.
	 * For example, (10, 20, 110, 220) becomes Rect(20, 10, 220, 110).
	 */
	public void setUITargetBoxCoords( int top, int left, int bottom, int right ) {
		Log.v(TAG, String.format("top = %d, left = %d, bottom = %d, right = %d", top, left, bottom, right ) );
		targetBox = new Rect( left, top, right, bottom );
		belvirel.setTargetBox(targetBox);
	}

	public Rect getUITargetBox() {
		return belvirel.getTargetBox();
	}

	/**
	 * This is for singleline mode only. Use this method to clear out translated text
	 * in between camera preview pauses and resumes.
	 */
	public void clearSinglelineText() {
		// All four text views and translationView must be set through their setters before this
		// runs. resume and doFocus call it.
		translationTextView.setText("");
		romanizationTextView.setText("");
		ocrTextView.setText("");
		translationView.setVisibility(View.GONE);

		// The placeholder text depends on whether the trial still allows translations.
		if (mInvMgr.isTranslationAllowed()) {
			defaultTextView.setText(getResources().getString(R.string.ocr_default_text));
		} else {
			defaultTextView.setText(getResources().getString(R.string.trial_expired));
		}
		defaultTextView.setVisibility(View.VISIBLE);
		// Clearing the previous translation lets an identical result show and count again after a
		// clear.
		prevTranslation = null;
	}

	public LanguageCode getLanguage() {
		LanguageCode lang = null;
		if (belvirel != null) {
			lang = belvirel.getLanguage();
		}
		return lang;
	}

	public void setLanguage(LanguageCode lang) {
		if (belvirel != null) {
			Log.v(TAG, "Set language to " + lang);
			belvirel.setLanguage(lang);
		}
	}

	public void setVerticalMode(boolean verticalMode) {
		belvirel.setVerticalMode(verticalMode);
	}

	/**
	 * New translations are available so add it to our draw canvas
	 */
	@Override
	public void newTranslations(List<BelvirelTranslation> translations) {
		// TODO: Should this just depend on if we are in one line mode or not?
		if ( !isTargetboxResizing && isTranslateFragmentShown && previewRunning && parentActivity.isLanguageSet() ) {
			// Results are dropped while the box is being resized, while the fragment is hidden,
			// while the preview is stopped, or before a language is chosen.
			switch (belvirel.getProcessingMode()) {
				case SINGLE_LINE: {
					// there should only ever be one translation
					if ( translations.get(0) != null ) {
						processSingleLine( translations.get(0) );
					} else {
						Log.v(TAG, "There are no translations");
					}
					break;
				}
				case MULTI_LINE: {
					processMultiline( translations );
					break;
				}
				default:
					break;
			}
		}
	}

	private void processSingleLine(BelvirelTranslation translation) {
		if ( translationTextView != null && romanizationTextView != null ) {
			// Once translations are no longer allowed, only the recognized text is shown, and
			// pause stays disabled.
			if (!mInvMgr.isTranslationAllowed()) {
				translationView.setVisibility(View.GONE);
				ocrTextView.setText(translation.getRecognizedText());
				defaultTextView.setText(getResources().getString(R.string.trial_expired));
				defaultTextView.setVisibility(View.VISIBLE);
				romanizationTextView.setText("");
				enablePauseShareButtons(false);
			} else {
				displaySinglelineTranslation(translation);
			}
		}
	}

	/**
	 * Displays the translation details to the user, including checking
	 * to add a translation to the translationlog
	 *
	 * @param translation
	 */
	private void displaySinglelineTranslation(BelvirelTranslation translation) {
		// only update UI if the text has changed in some fashion
		if ( translation.getTranslation().isEmpty() && !translation.getRecognizedText().isEmpty() ) {

			// text was recognized but has no translation
			showTranslation( translation.getRecognizedText(), getResources().getString(R.string.no_translation), "");
			// Recognized text with no translation shows the no_translation string in the
			// romanization slot. It is never logged or charged.
			enablePauseShareButtons(false);
			prevTranslation = null;
		} else if ( translation.getTranslation().isEmpty() && translation.getRecognizedText().isEmpty() ) {
			clearSinglelineText();
			enablePauseShareButtons(false);
			prevTranslation = null;
		} else if ( !translation.equals(prevTranslation) ){
			// Charging needs good, quality and new. A quality result is logged even when it is not
			// new. A mediocre result is logged but never charged.
			if ( translation.isGoodTranslation() && isQualityTranslation( translation ) ) {
				if ( isNewTranslation( translation ) ) {
					deductForTranslation(translation, ProcessingModeEnum.SINGLE_LINE, parentActivity.getOrientation());
				}
				translationLog.add(translation);
			} else if ( isMediocreTranslation(translation) ) {
				translationLog.add(translation);
			}
			enablePauseShareButtons(true);
			showTranslation( translation.getRecognizedText(), translation.getRomanization(), translation.getTranslation() );
			// Remembered so the same result arriving on later frames is neither redrawn nor logged
			// again.
			prevTranslation = translation;
		}

	}

	private void showTranslation( String recognized, String romanization, String translation ) {
		// toggle visibility of UI items
		if ( defaultTextView.getVisibility() != View.GONE ) {
			defaultTextView.setVisibility(View.GONE);
		}

		if ( translationView.getVisibility() != View.VISIBLE ) {
			translationView.setVisibility(View.VISIBLE);
		}

		ocrTextView.setText( recognized );
		romanizationTextView.setText( romanization );
		translationTextView.setText( translation );
	}

	@Override
	public void singlelineTranslatedTextAction(SinglelineTranslatedTextAction translatedTextAction) {
		if ( mInvMgr.isTranslationAllowed() ) { // don't clear if trial has expired
			// TODO: not sure when EMPTY_STRING gets sent... is this an appropriate use?
			if (translatedTextAction == SinglelineTranslatedTextAction.EMPTY_STRING) {
				clearSinglelineText();
			}
		}
	}

	/**
	 * Callback when an action happens in single line mode. Multiline mode shouldn't be able to call this.
	 */
	@Override
	public void singlelineResultAction(SinglelineResultAction action) {
	}

	@Override
	public void singlelineUIAction(SinglelineUIAction action) {
	}

	/**
	 * Callback when an action happens in multiline mode. Single line mode shouldn't be able to call this.
	 */
	@Override
	public void multilineUIAction(MultilineUIAction action) {
        // Orange and grey box actions leave the overlay as is. Any other action wipes it and
        // disables pause.
        switch (action) {
            case SHOW_ORANGE_BOX:
			case SHOW_GREY_BOX:
                break;
            default:
                drawTextView.clearCanvas();
                drawTextView.postInvalidate();
                enablePauseShareButtons(false);
                break;
        }
    }

	@Override
	public void charactersDetected(List<Point> locations) {
		if ( drawTextView != null ) {
			for ( Point point : locations ) {
				drawTextView.addFeatureMarker( new FeatureMarker( point.x, point.y) );
			}
		}
	}

	@Override
	public void singlelineRecognizedTextAction(SinglelineRecognizedTextAction action) {
	}

	private void deductForTranslation(final BelvirelTranslation translation, final ProcessingModeEnum mode, final String orientation ) {
		deductExecutorService.execute(new Runnable() {

			@Override
			public void run() {
				Log.v(TAG, "Deducting for: " + translation);
				// getLanguage is read when the task runs, not when it is queued. A language change
				// in between is what gets recorded.
				mInvMgr.deductFreeTranslation( mode, getLanguage().name(), orientation );
			}

		});
	}

	private void processMultiline(List<BelvirelTranslation> translations) {
		boolean translationAllowed = mInvMgr.isTranslationAllowed();

		// A null or empty list leaves the overlay and pause state untouched.
		if ( translations != null && !translations.isEmpty() ) {
			drawTextView.setTranslations(translations);
			drawTextView.setGoodTranslation(true);
			drawTextView.setTranslationAllowed( translationAllowed );
			drawTextView.postInvalidate();

			// Without a valid trial, translations are still drawn (flagged as not allowed) but are
			// neither logged nor charged.
			if ( translationAllowed ) {
				for ( BelvirelTranslation translation : translations) {
					if ( isQualityTranslation( translation ) ) {
						if (isNewTranslation( translation ) ) {
							// Unlike single-line mode, the good check comes last. A quality result
							// is logged even when it is not good, but it is charged only when
							// good.
							if ( translation.isGoodTranslation() ) {
								// only deduct for good translations
								deductForTranslation(translation, ProcessingModeEnum.MULTI_LINE, parentActivity.getOrientation());
							}
						}
						translationLog.add(translation);
					} else if ( isMediocreTranslation(translation) ) {
						translationLog.add(translation);
					}
				}
			}
			enablePauseShareButtons(true);
		}
	}

	/**
	 * synchronized together with the volatile field, because it is written from callbacks and read
	 * by isPauseAllowed.
	 */
	private synchronized void enablePauseShareButtons( boolean enable) {
		isPauseEnabled = enable;
	}

	public void setIsTargetboxResizing(boolean resize) {
		isTargetboxResizing = resize;
		// Only entering resize mode redraws. Leaving it waits for the next translations.
		if (resize) {
			drawTextView.setGoodTranslation(false);
			drawTextView.postInvalidate();
		}
	}

	public boolean isTorchOn() {
		if ( camera != null ) {
			Camera.Parameters params = camera.getParameters();
			if ( params.getFlashMode() != null && params.getFlashMode().equals( Camera.Parameters.FLASH_MODE_TORCH ) ) {
				return true;
			}
		}
		return false;
	}

	public void turnTorchOff() {
		if ( camera != null ) {
			// Recorded before the flash is switched off, so resume can turn the torch back on.
			torchWasOn = isTorchOn();
	        Camera.Parameters params = camera.getParameters();
	        params.setFlashMode( Camera.Parameters.FLASH_MODE_OFF );
	        try {
				camera.setParameters(params);
			} catch ( RuntimeException e ) {
				Log.e( TAG, "Error setting camera parameters FLASH_MODE_OFF", e );
			}
		}
	}

	public void turnTorchOn() {
		if ( camera != null ) {
			FlurryAgent.logEvent("Flashlight");
			Camera.Parameters params = camera.getParameters();
	        params.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH );
	        try {
				camera.setParameters(params);
			} catch ( RuntimeException e ) {
				Log.e( TAG, "Error setting camera parameters FLASH_MODE_TORCH", e );
			}
		}
	}

	public void setZoom(int zoom) {
		if ( camera != null ) {
			Camera.Parameters cameraParams = camera.getParameters();
			if (cameraParams.isZoomSupported()) {
				// No range check here. A value outside 0..getMaxZoom() makes setParameters throw,
				// which is caught and logged below.
				cameraParams.setZoom(zoom);
				try {
					camera.setParameters(cameraParams);
				} catch ( RuntimeException e ) {
					Log.e( TAG, "Error setting camera parameters zoom", e );
				}
			} else {
				Log.v(TAG, "zoom slider onProgressChanged - NO ZOOM SUPPORTED");
			}
		}
	}

	public void setIsTranslateFragmentShown(boolean shown) {
		isTranslateFragmentShown = shown;
		if ( belvirel != null ) {
	        if ( shown ) {
	        	belvirel.resume();
	        } else {
	        	belvirel.pause();
	        }
		}
	}

	/**
	 * This causes the translation to be done on a frozen frame instead of a live preview.
	 * At this time, the live camera preview remains paused.
	 *
	 * This will show the {@link TranslateImageFragment}
	 */
	public void photoTranslation(View mainView) {
		// Cleared before pausing Belvirel, so any late callbacks are dropped by newTranslations.
		previewRunning = false;
    	belvirel.pause();

		if (drawTextView != null) {
			drawTextView.clearCanvas();
		}
		parentActivity.getFragmentManager().beginTransaction().add(R.id.translateAreaView, tranImageFragment).addToBackStack(null).commit();
		// The live camera is freed once the fragment is committed. The fragment works on the
		// frozen frame.
		releaseCameraAndPreview();
	}

	/**
	 * Returns whether the {@link TranslateImageFragment} is being displayed or not.
	 */
	public boolean isPhotoTranslationVisible() {
		TranslateImageFragment tif = ((TranslateImageFragment) parentActivity.getFragmentManager().findFragmentById(R.id.translateAreaView));
		return tif != null && tif.isVisible() ? true : false;
	}

	public void releaseCameraAndPreview() {
		if (camera != null) {
            // Order: stop frames, detach the frame callback, unhook the surface callback, then
            // release. After removeCallback, surfaceCreated no longer fires by itself, so resume
            // and reinit call it directly.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            this.getHolder().removeCallback(this);
            camera.cancelAutoFocus();
            camera.release();
            camera = null;
        }
		destroyDrawingCache();
	}

	public void pause() {
		if (previewRunning && camera != null) {
			pauseButton.update(R.drawable.resume_button, R.string.resume);
			// isTorchOn reads the camera, so it must run before releaseCameraAndPreview sets
			// camera to null.
			torchWasOn = isTorchOn();
			previewRunning = false;
			belvirel.pause();
            releaseCameraAndPreview();
            // Pause and share stay enabled while frozen.
            enablePauseShareButtons( true );
		} else {
			Log.v(TAG, "pausePreview-- (already paused)");
		}
	}


	public void resume() {
		if ( !previewRunning ) {
			if (drawTextView != null) {
				drawTextView.clearCanvas();
			}
			Log.v(TAG, "Clearing translation: resume");
			clearSinglelineText();
			// Reopens the camera directly because releaseCameraAndPreview removed the surface
			// callback. The torch is restored only after this, once a camera exists.
			surfaceCreated(getHolder());
            pauseButton.update(R.drawable.pause_button, R.string.freeze);
            if (torchWasOn) {
                turnTorchOn();
            }
			// Set even if surfaceCreated failed to open or start the camera.
			previewRunning = true;
			belvirel.resume();
            enablePauseShareButtons( false );
		}
	}

	public Camera.Parameters getCameraParameters() {
		return camera.getParameters();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v(TAG, "Camera surface created");
		// Does nothing if a camera is already open.
		safeCameraOpen();

		if (camera != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();

				 long startTime = System.nanoTime(); // nanosecs;
				// The preview size is chosen from the screen size. It must be written with
				// setParameters before startPreview.
				belvirel.configurePreviewSize(Utils.getScreenSize().getWidth(),Utils.getScreenSize().getHeight(), parameters);
				long endTime = System.nanoTime(); // nanosecs;
				// Nanoseconds to milliseconds. For example, 25,000,000 ns is logged as 25 ms.
				long duration = (endTime - startTime)/1000000L; // millisecs;
				Log.v(TAG, "configurePreviewSize took " + duration + " ms");

				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);
				camera.startPreview();

				Camera.Size size = camera.getParameters().getPreviewSize();
				Log.v(TAG, "started preview: " + size.width + ", " + size.height );
				previewRunning = true;

				parentActivity.cameraCreationComplete();
			} catch (Exception e) {
				// On any failure previewRunning stays unchanged and cameraCreationComplete is not
				// called.
				Log.e(TAG, "", e);
			}
		}
	}

	public void reinit() {
		// rebind to surfaceHolder events
		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// deprecated setting
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceCreated(getHolder());
	}

	public boolean safeCameraOpen() {
        boolean qOpened = false;
        Log.v(TAG, "safeCameraOpen++");

        // Returns false here as well as on failure, so callers cannot tell "already open" from
        // "could not open".
        if (camera != null) {
    		Log.v(TAG, "safeCameraOpen-- (already opened)");
            qOpened = false;
        }
        else {
            try {
                // camera is null at this point, so this only destroys the drawing cache.
                releaseCameraAndPreview();
                // Re-adds the surface callback that releaseCameraAndPreview removes.
                getHolder().addCallback(this);
                // Returns null when the device has no back-facing camera. That leaves qOpened
                // false without an exception.
                camera = Camera.open();
                long startTime = System.nanoTime(); // nanosecs;
    			belvirel.setCamera(camera);
    			long endTime = System.nanoTime(); // nanosecs;
				long duration = (endTime - startTime)/1000000L; // millisecs;
				Log.v(TAG, "=== setCamera took " + duration + " ms");
                qOpened = (camera != null);
            }
            catch (Exception e) {
                Log.e(TAG, "failed to open Camera", e);
                viewManager.showNoCameraPopup();
            }
    		Log.v(TAG, "safeCameraOpen--");
        }

        return qOpened;
    }


	/**
	 * Tell the camera what to anchor the focus area on.
	 *
	 */
	public void doFocus(float x, float y) {
		if ( previewRunning && camera != null ) {
			// (0, 0) means "no point given". A real touch at exactly the corner is also moved to
			// the box centre.
			if (x == 0 && y == 0) { // no x, y given, so focus on the center of the targetbox
				x = targetBox.centerX();
				y = targetBox.centerY();
			}

			if (drawTextView != null) {
				Log.v(TAG, "Clearing translation: doFocus");
				// Old results are cleared so they are not shown against the refocused image.
				clearSinglelineText();
				drawTextView.clearCanvas();
				drawTextView.postInvalidate();
			}

			belvirel.doFocus(x, y);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v(TAG, "surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v(TAG, "surfaceDestroyed");
		// The camera is freed whenever the surface goes away. A new surface reopens it through
		// surfaceCreated.
		releaseCameraAndPreview();
	}

	/**
	 * Quality means: the translation contains no listed word and no digit, and the recognized text
	 * has no whitespace and at least two characters.
	 */
	private boolean isQualityTranslation( BelvirelTranslation translation ) {
		boolean containsBadWord = false;
		for ( int i = 0; i < BAD_WORDS.length; i++ ) {
			// This is a case-sensitive substring test, so "Tenant" is rejected because it contains
			// "Ten".
			if ( translation.getTranslation().contains( BAD_WORDS[i] ) ) {
				containsBadWord = true;
				break;
			}
		}
		final boolean isNumberPresent = Utils.doesStringContainDigit(translation.getTranslation() );
		final boolean doesOCRContainSpace = Utils.containsWhiteSpace( translation.getRecognizedText() );
		final boolean isOCROneCharacter = translation.getRecognizedText().length() <= 1 ? true : false;

		boolean result = true;

		if ( containsBadWord || isNumberPresent || doesOCRContainSpace || isOCROneCharacter ) {
			result = false;
		}

		return result;
	}

	private boolean isMediocreTranslation( BelvirelTranslation translation ) {
		// Covers exactly the one-character case that isQualityTranslation rejects, provided a
		// translation exists. Empty recognized text is neither quality nor mediocre.
		final boolean isOCROneCharacter = translation.getRecognizedText().length() == 1;
		final boolean hasTranslation = !translation.getTranslation().isEmpty();
		return isOCROneCharacter && hasTranslation;
	}

	/**
	 * Checks against previous translation history to see if given translation
	 * is different.
	 *
	 * @param translation
	 * @return
	 */
	private boolean isNewTranslation( BelvirelTranslation translation ){
		boolean hasBeenTranslatedRecently = false;
		boolean isCloseMatchToLastText = false;

		// Check if we have translated this recently
		if ( translationLog.containsTranslation( translation.getTranslation() ) ||
				translationLog.containsCharacters( translation.getRecognizedText() ) ) {
			hasBeenTranslatedRecently = true;
		}

		// Check if we have recently processed a similar Recognized Text
		String lastText = translationLog.getNewestCharacters();
		int matchedCount = 0;
		int lastPrevIdx = -1;

		// Greedy in-order match against the newest logged text. New "ABCD" against last "ABXD"
		// matches A, B and D, giving 3. The longer length is 4, and 3 >= 2.4, so it is a close
		// match and not new.
		for ( int i = 0; i < translation.getRecognizedText().length(); i++) {
			for ( int j = lastPrevIdx+1; j < lastText.length(); j++) {
				if ( translation.getRecognizedText().charAt(i) == lastText.charAt(j) ) {
					matchedCount++;
					lastPrevIdx = j;
					break;
				}
			}
		}

		// If both texts are empty, 0 >= 0 holds, so the result counts as a close match.
		int maxLength = lastText.length();

		if (translation.getRecognizedText().length() > lastText.length()) {
			maxLength = translation.getRecognizedText().length();
		}

		// close match: at least 60% of the longer text's length matched in order
		if ( matchedCount >= .6 * maxLength ) {
			isCloseMatchToLastText = true;
		}
		return !isCloseMatchToLastText && !hasBeenTranslatedRecently; //TODO combine these checks better
	}

	public void setDrawTextView(DrawTextView view) {
		this.drawTextView = view;
	}

	/**
	 * Create the translation log if the installation has not had a translation yet OR
	 * recover the log from shared preferences, if it exists.
	 *
	 * @param context
	 */
	private void createTranslationLogObject(Context context) {
		// A saved log is only looked for once the installation has translated at least once. A
		// missing or empty saved entry yields a fresh log.
		if (mInvMgr.getLifetimeTranslationCount() > 0) {
			SharedPreferences settings = context.getSharedPreferences("BelvirelPrefsFile", 0);
			Gson gson = new Gson();

			String json = settings.getString("TranslationLog", "");

			if (json.equalsIgnoreCase(""))		{
				translationLog = new TranslationLog();
				Log.v(TAG, "fresh translation log error");
			} else {
				translationLog = gson.fromJson(json, TranslationLog.class);
				Log.v(TAG, "recovered translation log");
			}
		} else {
			translationLog = new TranslationLog();
			Log.v(TAG, "fresh translation log");
		}
	}
}
