package com.belvirel.core.api;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.belvirel.core.api.actions.ActionListener;
import com.belvirel.core.api.actions.MultilineUIAction;
import com.belvirel.core.api.actions.SinglelineRecognizedTextAction;
import com.belvirel.core.api.actions.SinglelineResultAction;
import com.belvirel.core.api.actions.SinglelineTranslatedTextAction;
import com.belvirel.core.api.actions.SinglelineUIAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * This is the primary integration point for applications that will use Belvirel
 * functionality.
 */
public class Belvirel {
	private static final String HAS_LOGGED_ACTIVATION_KEY = "hasLoggedActivation";
	private static final String PREFS_NAME = "BelvirelSDKPrefs";
	private static final String RELEASE_PACKAGE = "com.calsaza.belvirel";
	private static final String DEBUG_PACKAGE = "com.calsaza.belvirel.debug";
	public static final int TARGET_BOX_MIN_HEIGHT_DP = 75;
	/** This is the maximum number of points to show the user on-screen as the charactacters that have been detected. */
	private static final int MAX_CHARACTER_POINTS = 12;
	private static final String ACTIVATION_URL_FORMAT = "http://www.activation.example/sdkActivation.php?platform=android&MAC=%s&company=%s";
	private static final double ASPECT_RATIO_TOLERANCE = 0.1;
	private static final String LICENSE_FILE_NAME = "Belvirel.license";
	private static final String SIGNATURE_FILE_NAME = "sign.bin";
	private static final String PUBLIC_KEY_FILE_NAME = "public.pem";
	private static final String TAG = Belvirel.class.getName();	
	private static final String TRANSLATION_FOLDER = "Translation/";
	private static final int CALLBACK_BUFFER_COUNT = 8;
	private static final SparseIntArray DISPLAY_ROTATIONS = new SparseIntArray();
	static {
		DISPLAY_ROTATIONS.append(Surface.ROTATION_0, 90);
		DISPLAY_ROTATIONS.append(Surface.ROTATION_90, 0);
		DISPLAY_ROTATIONS.append(Surface.ROTATION_180, 270);
		DISPLAY_ROTATIONS.append(Surface.ROTATION_270, 180);
	}
	private Context context;
	private LanguageCode language;
	private ProcessingModeEnum processingMode;
	private String resourcesPath;
	private float screenWidth;
	private float screenHeight;
	private float density;
	private Handler uiHandler;
	private TranslationListener translationListener;
	private ActionListener actionListener;
	private Runnable orangeBoxRunnable;
	private int cameraWidth;
	private int cameraHeight;
	private int cameraRotation = DISPLAY_ROTATIONS.get(Surface.ROTATION_0);
	private float scaleX;
	private float scaleY;
	private Logger logger;
	private boolean initialized = false;
	private Camera camera;
	private ProcessImageTask processImageTask = null;
	private Camera.Size previewSize;
	private Camera.PreviewCallback previewCallback;
	private CharactersDetectedNotifier featureMarkersRunnable;
	private byte[] lastFrameData = null;
	private Rect targetBox;
	private boolean continuousFocusSupported = false;
	private boolean autoFocusSupported = false;
	private boolean macroFocusSupported = false;
	private boolean focusing = false;
	private boolean verticalMode = false;

	long maxProcessingTimeMs = 0;

	/**
	 * Create a Belvirel instance.  Use the TranslationListener to receive
	 * notification of translations once the user has activated the Belvirel SDK to
	 * start translating. The ActionListener can be used to send text/data to
	 * other activities as well as provide UI-related callbacks.
	 */
	@SuppressWarnings("deprecation")
	public Belvirel(Context context, LanguageCode language, TranslationListener translationListener, ActionListener actionListener, boolean enableLogging) throws IOException {
		this.context = context;
		this.language = language;
		this.processingMode = ProcessingModeEnum.SINGLE_LINE;
		this.resourcesPath = context.getFilesDir().getPath();
		this.translationListener = translationListener;
		this.actionListener = actionListener;
		this.logger = new Logger();
		logger.setEnabled(enableLogging);

		// Set up a handler and runnables to execute UI actions on
		// the main (UI) thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				uiHandler = new Handler();
			} 
		} );
		orangeBoxRunnable = new Runnable() {
			@Override
			public void run() {
				if (actionListener != null) {
					actionListener.multilineUIAction(MultilineUIAction.SHOW_ORANGE_BOX);
				}
			}
		};
		featureMarkersRunnable = new CharactersDetectedNotifier();

		// get and set the resource directories
		String translationPath = resourcesPath + (File.separator + TRANSLATION_FOLDER);
		File destTranslationDir = new File(translationPath);
		if (!destTranslationDir.exists()) {
			destTranslationDir.mkdirs();
		}

		// If the application package is the release or debug package, don't
		// copy the license from the assets directory.  Otherwise, copy the
		// license files over from the assets.
		if (context.getPackageName().equals(RELEASE_PACKAGE)
				|| context.getPackageName().equals(DEBUG_PACKAGE)) {
		} else {
			copyAssetFile("", LICENSE_FILE_NAME);
			copyAssetFile("", SIGNATURE_FILE_NAME);
			copyAssetFile("", PUBLIC_KEY_FILE_NAME);
		}

		// Load the native libraries that provide the translation functionality.
		loadNativeLibraries();

		// determine the screen width
		WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		density = context.getResources().getDisplayMetrics().density;

		verifyLicenseAndInit();
	}

	/** Same as calling this(context, language, null, null, false); */
	public Belvirel(Context context, LanguageCode language) throws IOException {
		this(context, language, null, null);
	}
	
	/** Same as calling this(context, language, translationListener, null, false); */
	public Belvirel(Context context, LanguageCode language, TranslationListener translationListener) throws IOException {
		this(context, language, translationListener, null);
	}

	/** Same as calling this(context, language, translationListener, actionListener, false); */
	public Belvirel(Context context, LanguageCode language, TranslationListener translationListener, ActionListener actionListener) throws IOException {
		this(context, language, translationListener, actionListener, false);
	}

	/**
	 * Enable or disable console-based logging for SDK-related information.
	 */
	public void enableLogging(boolean enable) {
		logger.setEnabled(enable);
	}
	
	/**
	 * Returns if SDK console logging is enabled or disabled.
	 */
	public boolean isLoggingEnabled() {
		return logger.isEnabled();
	}
	
	/**
	 * Set the Action Listener.  If one has not been set at construction time,
	 * it can be added later if necessary.
	 */
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Set the Translation Listener.  If one has not been set at construction
	 * time, it can be added later if necessary.
	 */
	public void setTranslationListener(TranslationListener translationListener) {
		this.translationListener = translationListener;
	}
	
	/**
	 * Whether or not vertical mode is enabled.
	 */
	public boolean isVerticalMode() {
		return verticalMode;
	}
	
	/**
	 * Set whether or not vertical mode is enabled.
	 */
	public void setVerticalMode(boolean verticalMode) {
		this.verticalMode = verticalMode;
	}
	
	/** 
	 * A helper method to return the multiline action for the last call to processStillImage() 
	 * or process();
	 */
	public static MultilineUIAction getMultilineUIAction() { 
		return MultilineUIAction.fromInt(getMultilineActionForUI());
	}

	/** 
	 * A helper method to return the single line action for the last call to processStillImage() 
	 * or process();
	 */
	public static SinglelineUIAction getSinglelineUIAction() { 
		return SinglelineUIAction.fromInt(getSinglelineActionForUI());
	}
	
	/** 
	 * A helper method to return the action corresponding to the translated text for the last call to processStillImage() 
	 * or process();
	 */
	public static SinglelineTranslatedTextAction getSinglelineTranslatedTextAction() { 
		return SinglelineTranslatedTextAction.fromInt(getSinglelineActionForLowerText());
	}

	/** 
	 * A helper method to return the action corresponding to the recognized text for the last call to processStillImage() 
	 * or process();
	 */
	public static SinglelineRecognizedTextAction getSinglelineRecognizedTextAction() { 
		return SinglelineRecognizedTextAction.fromInt(getSinglelineActionForUpperText());
	}
	
	/** 
	 * A helper method to return the action corresponding to the single line result for the last call to processStillImage() 
	 * or process();
	 */
	public static SinglelineResultAction getSinglelineResultAction() { 
		return SinglelineResultAction.fromInt(getSinglelineActionForResult());
	}

	/** 
	 * Set the camera rotation in degrees.  This also updates the native UI
	 * display rotation.
	 */
	public void setCameraRotation(int rotation) {
		this.cameraRotation = rotation;
		setUIDisplayRotation(cameraRotation);
	}

	/** Set the camera to be used for translation.  This must be called before the user starts translation. */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setCamera(Camera camera) {
		this.camera = camera;			

		// Set up the rotation of the image.
		this.cameraRotation = getCameraRotation();
		setUIDisplayRotation(this.cameraRotation);
		camera.setDisplayOrientation(cameraRotation);

		Camera.Parameters parameters = camera.getParameters();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			continuousFocusSupported = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		autoFocusSupported = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO);
		macroFocusSupported = parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO);
		applyFocusMode();
	}

	/**
	 * Returns the rotation degree needed to display the camera input on the user
	 * screen.
	 */
	public int getCameraRotation() {
		int cameraRotation;
		WindowManager windowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int rotation  = display.getRotation();
		cameraRotation = DISPLAY_ROTATIONS.get(rotation);
		// if the android emulator is running, default to 0.
		if (Build.FINGERPRINT.startsWith("generic")) {
			cameraRotation = 0;
		}

		return cameraRotation;
	}

	/** 
	 * Set the target box to be used when the user translates a single line of
	 * text.  The text will be detected within the rectangle with the corners
	 * specified using the points (left, top), (right, top),
	 * (right, bottom) and (left, bottom), all in pixel coordinates.
	 */
	public void setTargetBox(Rect targetBox) {
		// Ensure that the target box is above a minimum height
		float heightDp = convertPixelToDp(targetBox.height());
		if (heightDp < TARGET_BOX_MIN_HEIGHT_DP) {
			float minHeightPx = 0.5f + (TARGET_BOX_MIN_HEIGHT_DP * density);
			int requestedHeightPx = targetBox.height();
			targetBox = new Rect(targetBox.left, targetBox.top, targetBox.right, (int)(targetBox.top + minHeightPx));
			Log.w(TAG, "The target box height of " + requestedHeightPx +
					" pixels (" + heightDp + "dp) is too small.  Defaulting the height to the " + 
					"minimum value of " + minHeightPx + " (" + TARGET_BOX_MIN_HEIGHT_DP + "dp for this device)");
		}
		this.targetBox = targetBox;

		// Determine which mode to use for the target box.  If it is taller
		// than the minimum height and vertical mode is off, the multiline
		// mode will be used.
		if (heightDp > TARGET_BOX_MIN_HEIGHT_DP + 1 && !verticalMode) {
			setProcessingMode(ProcessingModeEnum.MULTI_LINE);
		} else {
			setProcessingMode(ProcessingModeEnum.SINGLE_LINE);
		}

		updateTargetBoxCoords(targetBox);
	}

	/** Returns the target box, if it has been set.  Otherwise it returns null. */
	public Rect getTargetBox() {
		return targetBox;
	}
	
	/** The ideal height of the target box when doing single line translation, in pixels. */
	public int getSingleLineHeight() {
		return (int)Math.ceil(convertDpToPixel(TARGET_BOX_MIN_HEIGHT_DP));
	}

	public float convertPixelToDp(int pixel) {
		return (pixel-0.5f)/ density;
	}
	
	public float convertDpToPixel(int dp) {
		return (dp*density) + 0.5f;
	}

	public LanguageCode getLanguage() {
		return language;
	}

	/**
	* Set the desired foreign language code.
	* The value has to be in the return list of getValidLanguages().
	*/
	public boolean setLanguage(LanguageCode language) {
		boolean langOk = false;
		if (language == null) {
			return langOk;
		}

		getLicenseType(resourcesPath);
		// If developer edition, also check that the language is expected for this development
		// edition license.  This falls through otherwise.
		if (isDebuggable() && !context.getPackageName().equals(RELEASE_PACKAGE) && !context.getPackageName().equals(DEBUG_PACKAGE)) {
			String[] languagesList = getValidLanguages();
			if (languagesList != null) {
				for (String lang : languagesList) {
					if (lang.equals(language.toString())) {
						langOk = true;
						break;
					}
				}
			}
		} else {
			// Release build, or one of the Belvirel app packages: the language
			// is not validated.
			langOk = true;
		}

		if (langOk) {
			abcdef(language.toString());
			this.language = language;
		}
		return langOk;
	}

	public ProcessingModeEnum getProcessingMode() {
		return processingMode;
	}

	public void shutdown() {
		release();
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Processes a still image.  Typically this should be processed in a background thread to avoid blocking the main UI.
	 * @param imageData - The raw byte data of the image to process.
	 * @param width - The width of the image.
	 * @param height - The height of the image.
	 * @return the translations found, possibly empty.
	 */
	public List<BelvirelTranslation> processStillImage(byte[] imageData, int width, int height) {
		List<BelvirelTranslation> belvirelTranslations = new ArrayList<BelvirelTranslation>();
		try {
			float stillImageScaleRatio = processImage(imageData, width, height);
			belvirelTranslations = buildTranslations(0, 0, stillImageScaleRatio, stillImageScaleRatio);
		} catch (UnsatisfiedLinkError ex) {
			logger.log(TAG, "native processImage not ready yet"); 
		} catch (ArrayIndexOutOfBoundsException e) {
			Log.w(TAG, "Unexpected result from translation engine");
		}
		return belvirelTranslations;
	}
	
	/** Process a single camera frame.  Returns a list of translations, if any. */
	public List<BelvirelTranslation> process(byte[] imageData, int previewWidth, int previewHeight) {
		List<BelvirelTranslation> belvirelTranslations = new ArrayList<BelvirelTranslation>();

		if (!focusing)	{
			setVerticalModeSL(verticalMode);
			setUIDisplayRotation(cameraRotation);

			try {
				long startTime = System.nanoTime();
				processPreviewFrame(imageData, previewWidth, previewHeight);
				long endTime = System.nanoTime();
				long duration = (endTime - startTime)/1000000;
				if (duration > maxProcessingTimeMs) {
					maxProcessingTimeMs  = duration;
					logger.log(TAG, "max time = " + maxProcessingTimeMs + "ms");
				}
			   
				belvirelTranslations = buildTranslations(targetBox.left, targetBox.top, this.scaleX, this.scaleY);
			} catch (UnsatisfiedLinkError ex) {
				logger.log(TAG, "native processPreviewFrame not ready yet"); 
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.w(TAG, "Unexpected result from translation engine");
			}
		}
	   
		return belvirelTranslations;
	}

	/** Builds a list of belvirel translations based on the most recent results from the translation engine. */
	private List<BelvirelTranslation> buildTranslations(int targetBoxLeft, int targetBoxTop, float scaleX, float scaleY) {
		// Update translation information
		List<BelvirelTranslation> belvirelTranslations = new ArrayList<BelvirelTranslation>();
		String[] ocrResult = getOCRResult();
		String[] translationResult = getTranslationResult();
		String[] romanizationResult = getRomanizationResult();
		int[][] translationScoresResult = getTranslationScores();
		int[][] textLocationResult = getTextLocations();
		int[][] textColorResult = getTextColors();
		int[][] charLocations = getCharLocations();
	
		// Build up the translations for display and/or action listeners.
		if (ocrResult != null && translationResult != null && romanizationResult != null && translationScoresResult != null) {
			// Set up translations if produced since the last invocation.
			if (getProcessingMode() == ProcessingModeEnum.SINGLE_LINE && getSinglelineResultAction() == SinglelineResultAction.STORE_ONLY) {
				showFeatureMarkers(charLocations);
			} else {
				showFeatureMarkers(charLocations);
				for (int i = 0; i < translationResult.length; i++) {
					BelvirelTranslation belvirelTranslation = new BelvirelTranslation();
					belvirelTranslations.add(belvirelTranslation);
					belvirelTranslation.setRecognizedText(ocrResult[i]);
					belvirelTranslation.setTranslation(translationResult[i]);
					belvirelTranslation.setRomanization(romanizationResult[i]);
					belvirelTranslation.setTranslationScore(translationScoresResult[i][0]);
					boolean isGoodTranslation = translationScoresResult[i][1] != 0;
					belvirelTranslation.setGoodTranslation(isGoodTranslation);
						
					// Set up the text and text background color, if applicable.
					if (textColorResult != null && textColorResult.length > 0 && textColorResult[i] != null && textColorResult[i].length == 6) {
						int textScaledRed = textColorResult[i][0];
						int textScaledGreen = textColorResult[i][1];
						int textScaledBlue = textColorResult[i][2];
						int textBackgroundScaledRed = textColorResult[i][3];
						int textBackgroundScaledGreen = textColorResult[i][4];
						int textBackgroundScaledBlue = textColorResult[i][5];
						int textColor = Color.rgb(textScaledRed, textScaledGreen, textScaledBlue);
						int textBackgroundColor = Color.rgb(textBackgroundScaledRed, textBackgroundScaledGreen, textBackgroundScaledBlue);
						belvirelTranslation.setTextColor(textColor);
						belvirelTranslation.setTextBackgroundColor(textBackgroundColor);
					}
						
					// Set up the text location, if applicable.
					if (textLocationResult != null && textLocationResult.length > 0 && textLocationResult[i] != null &&
							textLocationResult[i].length > 9) {
						float left = textLocationResult[i][5] * scaleX + targetBoxLeft;
						float top = textLocationResult[i][6] * scaleY + targetBoxTop;
						float right = (textLocationResult[i][5] + textLocationResult[i][7]) * scaleX + targetBoxLeft;
						float bottom = (textLocationResult[i][6] + textLocationResult[i][8]) * scaleY + targetBoxTop;
						Rect textBounds = new Rect((int)left, (int)top, (int)right, (int)bottom);
						belvirelTranslation.setTextLocation(textBounds);
					}
				}
			} 
		}
		return belvirelTranslations;
	}

	/**
	 * Pauses Belvirel's translation processing, waiting for a running
	 * processing task to finish before cancelling it.
	 */
	public void pause() {
		if (processImageTask != null) {
			waitForProcessing();
			processImageTask.cancel(false);
		}
	}

	/** Resumes the Belvirel processing after pause() is called. */
	public void resume() {
		resumeProcessing();
	}
	
	/**
	 * Returns the last camera frame (likely the current frame, unless
	 * processStillImage() has been called) as an Android bitmap.
	 */
	public Bitmap getLastCameraFrameBitmap() {
		YuvImage image = new YuvImage(lastFrameData, ImageFormat.NV21, previewSize.width, previewSize.height, null);
		Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compressToJpeg(rect, 90, baos);
		Bitmap bmp = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
		Matrix matrix = new Matrix();
		matrix.postRotate(cameraRotation);
		matrix.postScale(this.scaleX, this.scaleY);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}

	/**
	 * Sets up the preview callback used to process the camera frames.
	 */
	private void setupPreviewCallback(final Camera.Size size, Camera.Parameters params) {
		// Set up preview callback that processes frames
		this.previewSize = size;
		params.setPreviewSize(size.width, size.height);
		camera.setParameters(params);

		previewCallback = new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] pData, Camera pCamera) {
				if (pData == null || language == null) {
					// wait until a callback returns data and a language is selected
					return;
				}
				if (pCamera == null) {
					Log.w(TAG, "Camera is null");
					return;
				}
				if (processImageTask != null && processImageTask.getStatus() != AsyncTask.Status.FINISHED) {
					pCamera.addCallbackBuffer(pData);
				} else {
					// Callback fires after each preview image.
					lastFrameData = pData;
					processImageTask = (ProcessImageTask) new ProcessImageTask(pCamera, Belvirel.this, size.width, size.height, translationListener, actionListener).execute(pData);
				}
			}
		};
		registerPreviewBuffers();
	}

	/**
	 * Sets the surface size and the camera preview size, from which the
	 * display scale is computed, and updates the target box coordinates.
	 */
	public void setScreenAndPreviewSize(int surfaceWidth, int surfaceHeight, int previewWidth, int previewHeight) {
		switch (cameraRotation) {
		default: // Message: landscape view on portrait phone
			cameraWidth = surfaceHeight;
			cameraHeight = surfaceWidth;
			scaleY = (float)cameraWidth / (float)previewWidth;
			scaleX = (float)cameraHeight / (float)previewHeight;
			break;
		case 180:
		case 0: 
			/* Message: Portrait view on portrait phone
			               Portrait view on tablet
			               Landscape view on tablet */
			cameraWidth = surfaceWidth;
			cameraHeight = surfaceHeight;
			scaleX = (float)cameraWidth / (float)previewWidth;
			scaleY = (float)cameraHeight / (float)previewHeight;
			break;
		}

		if (targetBox != null) {
			updateTargetBoxCoords(targetBox);
		}
	}

	/**
	 * Chooses the optimal preview size for the given surface dimensions and,
	 * if camera parameters are given, sets up the preview callback with it.
	 */
	public void configurePreviewSize(int surfaceWidth, int surfaceHeight, Camera.Parameters parameters) {		
		Camera.Size optimalSize = getOptimalPreviewSize(surfaceWidth, surfaceHeight, camera.getParameters().getSupportedPreviewSizes());

		setScreenAndPreviewSize(surfaceWidth, surfaceHeight, optimalSize.width, optimalSize.height); 

		logger.log(TAG, "cameraRotation: " + cameraRotation);
		logger.log(TAG, "surface size: " + surfaceWidth + ", " + surfaceHeight);
		logger.log(TAG, "cameraCanvas: " + cameraWidth + ", " + cameraHeight);
		logger.log(TAG, "setting preview size to " + optimalSize.width + ", " + optimalSize.height);
		logger.log(TAG, "display ratio " + scaleX + ", " + scaleY);

		if (parameters != null)
			setupPreviewCallback(optimalSize, parameters);
		}

	/**
	 * Shows the orange target box during processing.
	 */
	public void turnBoxOrange() {
        uiHandler.post(orangeBoxRunnable);
	}

	/**
	 * Displays the Feature markers based on the (x,y) pairs in charactersFound.
	 */
	public void showFeatureMarkers(int[][] charactersFound) {
		if (charactersFound.length > 0) {
			featureMarkersRunnable.setLocations(charactersFound);
			uiHandler.post(featureMarkersRunnable);
		}
	}

	/**
	 * Load the native libraries needed for Belvirel's translation functionality.
	 * @throws IOException 
	 */
	private void loadNativeLibraries() throws IOException {
		SQLiteDatabase.loadLibs(context);
		System.loadLibrary("crypto_1_0_0");
		System.loadLibrary("ssl_1_0_0");
		System.loadLibrary("opencv_java");
		System.loadLibrary("stlport_shared");
		System.loadLibrary("sqlcipher_android");
		System.loadLibrary("database_sqlcipher");
		System.loadLibrary("waygocore");
		// Determine the destination sub-directory
		String translationPath = resourcesPath + (File.separator + TRANSLATION_FOLDER);

		// Ensure that the database files are in the proper location for the native code to find them.
		for (int i = 0; i < ResourceLoader.DB_ARRAY.length; i++) {
			String checkedPath = translationPath + ResourceLoader.DB_ARRAY [i];
			File translationFile = new File (checkedPath);
			if (!translationFile.exists()) {
				copyAssetFile(TRANSLATION_FOLDER, ResourceLoader.DB_ARRAY[i]);
			}
		}

		for (int i = 0; i < ResourceLoader.TRAINING_ARRAY.length; i++) {
			String checkedPath = translationPath + ResourceLoader.TRAINING_ARRAY [i];
			File translationFile = new File (checkedPath);
			if (!translationFile.exists()) {
				copyAssetFile(TRANSLATION_FOLDER, ResourceLoader.TRAINING_ARRAY[i]);
			}
		}
	}
	
	/** 
	 * Returns if the application is debuggable (development versus release mode).
	 */
	private boolean isDebuggable() {
		return ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
	}

	/**
	 * Ensure that the application license is valid, and initialize Belvirel's
	 * translation capability.
	 */
	private void verifyLicenseAndInit() {
		// For apps other than the Belvirel packages: when debuggable, validate
		// the license and exit if a non-SUCCESS result is received; otherwise
		// a trial license is rejected.
		String licenseType = getLicenseType(resourcesPath);
		if (!context.getPackageName().equals(RELEASE_PACKAGE)
				&& !context.getPackageName().equals(DEBUG_PACKAGE)) {
			if (isDebuggable()) {
				int success = validateLicense(resourcesPath);
				LicenseValidationResultEnum result = LicenseValidationResultEnum.fromInt(success);
				String message = LicenseValidationResultEnum.getMessageFromInt(success);
				if (result != LicenseValidationResultEnum.SUCCESS) {
					Log.e(TAG, "Belvirel License Verification Failed!");
					throw new InvalidParameterException(message);
				} else {
					Log.i(TAG, message);
				}
			} else {
				if (licenseType.equals("Trial")) {
					throw new RuntimeException("Belvirel cannot run in release mode with a trial license.");
				}
				// If the activation hasn't been logged yet, log it
				SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				boolean hasLoggedActivation = sharedPref.getBoolean(HAS_LOGGED_ACTIVATION_KEY, false);
				if (!hasLoggedActivation) {
					logActivationAsync();
				}
			}
		}

		logger.log(TAG, "Setting up API.  width, height: " +
				screenWidth + ", " + screenHeight);
		logger.log(TAG, "Resource folder path: " + resourcesPath);

		init(resourcesPath + File.separator + TRANSLATION_FOLDER);

		if (setLanguage(language) != true) {
			throw new InvalidParameterException("Your license is not valid for "+language );
		}

		setTargetBox(new Rect(0, 0, (int)screenWidth, getSingleLineHeight()));
		updateTargetBoxCoords(targetBox);

		setUIDisplayRotation(cameraRotation);
		initLanguage();
		
		initialized = true;

		logger.log(TAG, "Belvirel API setup complete");
	}
	

	/** 
	 * Copies the resources from the given file in the assets directory to
	 * the appropriate directory used by the SDK.
	 */
	private void copyAssetFile(String sourcePath, String destFileName) throws IOException {
		String destination = resourcesPath + (File.separator + TRANSLATION_FOLDER);
		File destinationFile = new File(destination, destFileName);

		try (InputStream in = context.getAssets().open(sourcePath + destFileName);
				OutputStream out = new FileOutputStream(destinationFile)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1){
			    out.write(buf, 0, len);
			}

			out.flush();
		} catch (IOException e) {
		    Log.e(TAG, "Failed to load file: " + destFileName, e);
		    // A partial copy would pass the exists() check of the next start.
		    destinationFile.delete();
		    throw e;
		}
	}

	/** Registers reusable buffers for storing camera frame data. */
	private void registerPreviewBuffers() {
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = params.getPreviewSize();
		int dataBufferSize = (int) (size.height * size.width *
				(ImageFormat.getBitsPerPixel(params.getPreviewFormat()) / 8.0));
		logger.log(TAG, "Buffer preview width, height: " + size.width + ", " + size.height);

		for (int i = 0; i < CALLBACK_BUFFER_COUNT; i++) {
			ByteBuffer.allocateDirect(dataBufferSize);
			camera.addCallbackBuffer(new byte[dataBufferSize]);
		}

		camera.setPreviewCallbackWithBuffer(previewCallback);
	}

	/** Saves a debug frame to external storage */
	private void saveDebugFrame(byte[] data) {
		YuvImage image = new YuvImage(data, ImageFormat.NV21, previewSize.width, previewSize.height, null);
		Rect rect = new Rect(0, 0, previewSize.width, previewSize.height);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compressToJpeg(rect, 90, baos);

		try {
			File baseDir = Environment.getExternalStorageDirectory();
			File testDir = new File(baseDir.getAbsolutePath() + "/waygotest");
			testDir.mkdirs();

			File testFile = new File(testDir, "test_jpg.jpg");

			logger.log(TAG, "Saving file " + testFile.getAbsolutePath());
			FileOutputStream out = new FileOutputStream(testFile);
			out.write(baos.toByteArray());

			out.flush();
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}


	/** Selects an optimal preview size given the user surface size and a list of available sizes. */
	public Camera.Size getOptimalPreviewSize(int surfaceWidth, int surfaceHeight, List<Camera.Size> sizes) {
		if (cameraRotation != 0 && cameraRotation != 180) {
			int temp = surfaceHeight;
			surfaceHeight = surfaceWidth;
			surfaceWidth = temp;
		}
		double targetRatio = (double) surfaceWidth / surfaceHeight;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		// Try to find an aspect ratio that matches the target size within acceptable tolerances.  Try to
		// avoid sizes that are too large.
		for (Camera.Size size : sizes) {
			logger.log(TAG, "potential size = " + size.width + ", " + size.height);
			double aspectRatiodiff = (double) size.width / size.height - targetRatio;
			if (Math.abs(aspectRatiodiff) > ASPECT_RATIO_TOLERANCE)
				continue;
			if (Math.abs(size.height - surfaceHeight) < minDiff && size.height <= 700) {
				optimalSize = size;
				minDiff = Math.abs(size.height - surfaceHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement and use a reasonable size...
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - surfaceHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - surfaceHeight);
				}
			}
		}
		logger.log(TAG, "optimal size = " + optimalSize.width + ", " + optimalSize.height);
		return optimalSize;
	}

	private void logActivationAsync() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				WifiManager manager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				String macAddress = info.getMacAddress();

				if (macAddress == null || macAddress.isEmpty()) {
					logger.log(TAG, "Unable to log activation.  Couldn't get mac address.");
				} else {
					String company = getCompanyNameFromLicense(resourcesPath);
					if (company == null || company.isEmpty()) {
						logger.log(TAG, "Unable to log activation.  Couldn't get company name from license.");
					} else {
						String activationUrl = String.format(ACTIVATION_URL_FORMAT, macAddress, URLEncoder.encode(company));
						logger.log(TAG, "Logging activation.  Company: " + company + ", mac: " + macAddress);
						logger.log(TAG, "Activation URL " + activationUrl);
						HttpClient httpClient = new DefaultHttpClient();
						HttpPost post = new HttpPost(activationUrl);
						try {
							HttpResponse response = httpClient.execute(post);
							int responseCode = response.getStatusLine().getStatusCode();
							String responseText = EntityUtils.toString(response.getEntity());

							if (responseCode == HttpStatus.SC_OK) {
								SharedPreferences sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putBoolean(HAS_LOGGED_ACTIVATION_KEY, true);
								editor.apply();

								logger.log(TAG, "Successfully logged activation. " + responseText);
							} else {
								logger.log(TAG, "Unable to log activation " + responseText);
							}
						} catch (IOException exception) {
							// don't worry about this- just means that something went wrong.
							Log.w(TAG, "Unable to log SDK activation", exception);
						}
					}
				}
			}
		});
		thread.start();
	}

	/** Waits for the processing task to finish. */
	private void waitForProcessing() {
		if (processImageTask != null && !processImageTask.isCancelled())	{
			// Wait if necessary for the asynchronous image processing to finish.  Otherwise, the native code may
			// try to process some pointers that no longer exist once the processImageTask has been cancelled.
			try {
				processImageTask.get();
			} catch (InterruptedException | ExecutionException | CancellationException exception) {
				logger.log(TAG, "Error waiting for translation processing to complete.");
			}
		}
	}

	/** Resumes processing after processing mode has been set. */
	private void resumeProcessing() {
		if (processingMode != null) {
			if (processImageTask != null) {
				waitForProcessing();
				processImageTask.cancel(false);
			}

			setNativeProcessingMode(processingMode.getValue());
		}
	}

	/** Sets the native processing mode for Belvirel, including the necessary cancelling of image processing tasks. */
	private void setProcessingMode(ProcessingModeEnum processingMode) {
		if (this.processingMode != processingMode) {
			if (processImageTask != null) {
				waitForProcessing();
				processImageTask.cancel(false);
			}

			logger.log(TAG, "Switching mode to " + processingMode);
			setNativeProcessingMode(processingMode.getValue());
			this.processingMode = processingMode;
		}
	}
	
	/**
	 * Focus the camera on a 200x200 pixel region centered at the given
	 * screen point.  The region is converted to camera driver coordinates
	 * before it is used as the focus and metering area.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void doFocus(float x, float y) {
		if (camera != null && autoFocusSupported) {
			try {
				camera.cancelAutoFocus();

				Rect rect = new Rect((int)(x-100), (int)(y-100), (int)(x+100), (int)(y+100));
				rect = toCameraCoords(rect);

				Camera.Parameters p = camera.getParameters();
				if (macroFocusSupported) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				} else if (autoFocusSupported) {
					p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					if (p.getMaxNumFocusAreas() > 0) {
						p.setFocusAreas(Lists.newArrayList(new Camera.Area(rect, 1000)));
					}
					if (p.getMaxNumMeteringAreas() > 0) {
						p.setMeteringAreas(Lists.newArrayList(new Camera.Area(rect, 1000)));
					}
				}
				camera.setParameters(p);

				focusing = true;
				Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						applyFocusMode();
						focusing = false;
					}
				};
				camera.autoFocus(callback);
			} catch (Exception e) {
				Log.e(TAG, "Error focusing.", e);
				focusing = false;
			}
		}
	}

	/** Sets the preferred focus mode: continuous if available, else macro, else auto. */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void applyFocusMode() {
		if (camera != null) {
			try {
				Camera.Parameters p = camera.getParameters();
				if (p.getFocusMode() == null) {					
					logger.log(TAG, "Unabled to get camera parameters");
				} else {
					if (continuousFocusSupported) {
						if (!p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
							p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						}
					} else if (macroFocusSupported) {
						if (!p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
							p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
						}
					} else if (autoFocusSupported) {
						if (!p.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
							p.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
					}

					camera.setParameters(p);
				}
			} catch (Exception e) {
				logger.log(TAG, "Exception setting focus mode");
			}
		}
	}
	/**
     * Updates the coordinates for the target box.  This will use a
     * translation to camera coordinates based on the camera width/height
     * and rotation.
     */
    private void updateTargetBoxCoords(Rect targetBox) {
		if (targetBox == null) {
			logger.log(TAG, "Setting target box location but rect is null");
		} else if (cameraWidth == 0 || cameraHeight == 0) {
			logger.log(TAG, "Setting target box canvas width or height is 0");
		} else {
			Rect cameraRect = toCameraCoords(targetBox);
			try {
				setTargetBoxCoords(cameraRect.top, cameraRect.left, cameraRect.bottom, cameraRect.right);
			} catch (UnsatisfiedLinkError ex) {
				logger.log(TAG, "native setTargetBoxCoords not ready yet");
			}
		}
    }

	/**
	 * Convert from screen coordinates to camera driver coordinates, which
	 * range from -1000 to 1000 on both axes, taking the camera rotation
	 * into account.
	 */
	private Rect toCameraCoords(Rect rect) {
		// cameraWidth and cameraHeight have been set from the surface size.

		Rect converted;
		switch (cameraRotation) {
		case 90:
			converted = new Rect(
					(int) (rect.top * 2000f / cameraWidth - 1000f),
					(int) ((cameraHeight-rect.right) * 2000f / cameraHeight - 1000f),
					(int) (rect.bottom * 2000f / cameraWidth - 1000f),
					(int) ((cameraHeight-rect.left) * 2000f / cameraHeight - 1000f));
			break;
		case 180:
			converted = new Rect(
					(int) ((cameraWidth-rect.right) * 2000f / cameraWidth - 1000f),
					(int) ((cameraHeight-rect.bottom) * 2000f / cameraHeight - 1000f),
					(int) ((cameraWidth-rect.left) * 2000f / cameraWidth - 1000f),
					(int) ((cameraHeight-rect.top) * 2000f / cameraHeight - 1000f));
			break;
		case 270:
			converted = new Rect(
					(int) ((cameraWidth-rect.bottom) * 2000f / cameraWidth - 1000f),
					(int) (rect.left * 2000f / cameraHeight - 1000f),
					(int) ((cameraWidth-rect.top) * 2000f / cameraWidth - 1000f),
					(int) (rect.right * 2000f / cameraHeight - 1000f));
			break;
		case 0:
		default:
			converted = new Rect(
					(int) (rect.left * 2000f / cameraWidth - 1000f),
					(int) (rect.top * 2000f / cameraHeight - 1000f),
					(int) (rect.right * 2000f / cameraWidth - 1000f),
					(int) (rect.bottom * 2000f / cameraHeight - 1000f));
		}

		logger.log(TAG, String.format("calculate target box: cameraRotation = %d, camera width = %d, camera height = %d",
				cameraRotation, cameraWidth, cameraHeight));
		logger.log(TAG, String.format("calculate target box before: left = %d, right = %d, top= %d, bottom = %d",
				rect.left, rect.right, rect.top, rect.bottom));
		logger.log(TAG, String.format("calculate target box after: left = %d, right = %d, top= %d, bottom = %d",
				converted.left, converted.right, converted.top, converted.bottom));

		return converted;
	}


	class CharactersDetectedNotifier implements Runnable {
		private int[][] locations;
		public void setLocations(int[][] locations) {
			this.locations = locations;
		}
		@Override
		public void run() {
			if (actionListener != null) {
				int incr = (int)Math.ceil(locations.length/(double)MAX_CHARACTER_POINTS);
				if (incr == 0) {
					incr = 1;
				}
				List<Point> pointsList = new ArrayList<Point>();
				for (int i = 0; i < locations.length; i+=incr) {
					pointsList.add(new Point((int)((locations[i][0]*scaleX) + targetBox.left), (int)((locations[i][1]*scaleY)+targetBox.top)));
				}
				actionListener.charactersDetected(pointsList);
			}
		}
	}

	/** Validates the license file and returns the result code. */
	public static native int validateLicense(String resourceFolder);

	/** Gets the type of license, e.g. Trial */
	public static native String getLicenseType(String resourceFolder);

	/** 
	 * Get a valid license's associated company name.
	 * Return empty string if the license is not valid
	 */
	public static native String getCompanyNameFromLicense(String resourceFolder);

	/** gets a list of valid language names */
	public static native String[] getValidLanguages();

	/** sets the language in C++ code*/
	public static native void abcdef(String language);

	/** Returns the OCR'd characters from the last processed frame */
	public static native String[] getOCRResult();

	/** Returns the translation result corresponding to the OCR'd characters */
	public static native String[] getTranslationResult();

	/** Returns the romanization result corresponding to the OCR'd characters */
	public static native String[] getRomanizationResult();

	/** Returns a determination of how good each translation is */
	public static native int[][] getTranslationScores();

	/** Returns the location of each translation on the screen */
	public static native int[][] getTextLocations();

	/** Returns the colors in each box as a list */
	public static native int[][] getTextColors();

	/** Gets a boolean of whether the current translation is good or not. */
	public static native boolean isTranslationGood();

	/** Retrieves an list of the last characters detected as (x,y) point pairs. */
	public static native int[][] getCharLocations();

	/** Gets a boolean of whether the last calculation means the camera should refocus */
	public static native boolean getShouldRefocus();

	/** Returns the action taken by Belvirel in multi-line text view during real time mode */
	public static native int getMultilineActionForUI();

	/** Returns the action taken by Belvirel for a single line during single line mode*/
	public static native int getSinglelineActionForUI();

	/** Returns the action taken by Belvirel for recognized text during single line mode*/
	public static native int getSinglelineActionForUpperText();

	/** Returns the action taken by Belvirel for translated text during single line mode*/
	public static native int getSinglelineActionForLowerText();

	 /** Returns the action taken by Belvirel on single line mode results */
	public static native int getSinglelineActionForResult();

	/** Initializes the foreign language  */
	public static native void initLanguage();

	/** Sets the UI display rotation (i.e. which way the rotation on the screen is relative to the user's cameras' rotation) */
	public static native void setUIDisplayRotation(int displayRotation);

	/** sets the single line mode vertical or not*/
	public static native void setVerticalModeSL(boolean vertical);

	/** Sets up the target box coordinates within the video frame */
	public static native void setTargetBoxCoords(int y1, int x1, int y2, int x2);

	/** Returns the size of the cropped portion of the image used for translation. */
	public static native int[] getCroppedImgSize(); 

	/** Initialize the API */
	public native void init(String resourcesPath);

	/** Release the API */
	public static native void release();

	/** Allow API to process a still image.  Returns the scale ratio applied to the result locations. */
	public static native float processImage(byte[] imgBuff, int width, int height);

	/** Allow API to process a frame.  The results are read with the get*Result methods. */
	public static native void processPreviewFrame(byte[] imgBuff, int width, int height);

	/** Set the processing mode */
	public static native void setNativeProcessingMode(int processingMode);

}
