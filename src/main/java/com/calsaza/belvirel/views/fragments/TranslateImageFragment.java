/*
 * Lets the user pick a gallery image or take a photo, then shows that image with translations
 * drawn onto it. Each button click starts a picker or camera activity with request code 100 or
 * 101, and onActivityResult starts a BitmapWorkerTask that decodes the image off the main thread.
 * Its onPostExecute calls translate, whose task sends PNG bytes to belvirel.processStillImage and
 * then either draws overlays and saves a copy or shows the no-translations popup. The setters must
 * run before the buttons are used, because the click listeners call inventoryManager without a
 * null check and translate uses belvirel. The spinner is visible from the start of a decode until
 * translation ends, and onDestroy relies on that.
 */
package com.calsaza.belvirel.views.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.belvirel.core.api.ProcessingModeEnum;
import com.belvirel.core.api.Belvirel;
import com.belvirel.core.api.BelvirelTranslation;
import com.calsaza.belvirel.InventoryManager;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.ImageUtils;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.DimScreenDialog;
import com.calsaza.belvirel.views.DrawTextView;
import com.calsaza.belvirel.views.ImageTextButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslateImageFragment extends Fragment
{
	private final static String TAG = TranslateImageFragment.class.getName();
    private ImageView imageView;
    private View spinner;
    private View helpView;
    private TextView spinnerText;

    private MainActivity mainActivity;
	private Belvirel belvirel;
    /**
     * Holds the latest translation task so onDestroy can cancel it; each call to translate
     * replaces it.
     */
    private AsyncTask<Void, Void, List<BelvirelTranslation>> processImageTask;
    private BitmapWorkerTask bitmapWorkerTask;
    private InventoryManager inventoryManager;
    private String imagePath;
    /**
     * Set only by the take-photo listener, because the camera writes to this EXTRA_OUTPUT file and
     * the result for code 101 is read back from here.
     */
    private Uri snappedImageUri;
    private View buttonView;

	/**
	 * Measured from the fragment's root view, not the ImageView. They stay zero until the first
	 * layout pass and are passed to each decode as its target size.
	 */
	private int imageViewWidth, imageViewHeight;

	public void setMainActivity(MainActivity mainActivity)
	{
		this.mainActivity = mainActivity;
	}

    public void setInventoryManager(InventoryManager inventoryManager) { this.inventoryManager = inventoryManager; }

	public void setBelvirel(Belvirel belvirel)
	{
		this.belvirel = belvirel;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
		final View view = inflater.inflate(R.layout.translate_image_layout, container, false);

        imageView = (ImageView) view.findViewById(R.id.imageView);
        helpView = view.findViewById(R.id.helpView);
        spinner = view.findViewById(R.id.spinner);
        spinnerText = (TextView) view.findViewById(R.id.spinnerText);
        
        // The buttons live in the activity's layout, so they are found through getActivity()
        // rather than the inflated view, and that layout must contain mainView.
        buttonView = getActivity().findViewById(R.id.mainView);
    	final ImageTextButton takePhotoBtnRight = (ImageTextButton) buttonView.findViewById(R.id.takePhotoBtnRight);
    	final ImageTextButton libraryBtnRight = (ImageTextButton) buttonView.findViewById(R.id.libraryBtnRight);
    	final ImageTextButton takePhotoBtnBottom = (ImageTextButton) buttonView.findViewById(R.id.takePhotoBtn);
    	final ImageTextButton libraryBtnBottom = (ImageTextButton) buttonView.findViewById(R.id.libraryBtn);

        // The orientation-lock menu item stays disabled while this fragment exists; onDestroy
        // enables it again.
        updateActionBarButton(false);

        View.OnClickListener libraryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // When translation is not allowed, the click switches to live mode instead of
                // opening the picker, and nothing is logged.
                if (inventoryManager.isTranslationAllowed()) {
                    FlurryAgent.logEvent("Image Translation: Library button clicked");

                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    // If no installed app handles ACTION_PICK, resolveActivity returns null and
                    // the click does nothing.
                    if (photoPickerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        // Request code 100 routes the result to the library case in
                        // onActivityResult.
                        startActivityForResult(photoPickerIntent, 100);
                    }
                }
                else {
                    if (mainActivity != null)
                        mainActivity.switchToLiveMode();
                }
            }
        };
        
        View.OnClickListener takePhotoListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (inventoryManager.isTranslationAllowed()) {
                    FlurryAgent.logEvent("Image Translation: Take photo button clicked");

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        try {
                            // createTempFile uses the first argument as a prefix and ".jpg" as the
                            // suffix, so each photo gets a new uniquely named file in the public
                            // Pictures directory rather than overwriting an earlier one.
                            File image = File.createTempFile("belvirel_translation.jpg", ".jpg", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                            snappedImageUri = Uri.fromFile(image);
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, snappedImageUri);
                            startActivityForResult(takePictureIntent, 101);
                        }
                        catch (IOException e) {
                            // Nothing is launched when the file cannot be created, and
                            // snappedImageUri keeps its previous value.
                            Log.e(TAG, "Unable to create temp image file.", e);
                        }
                    }
                }
                else {
                    if (mainActivity != null)
                        mainActivity.switchToLiveMode();
                }
            }
        };

        libraryBtnBottom.setOnClickListener(libraryListener);
        takePhotoBtnBottom.setOnClickListener(takePhotoListener);

        libraryBtnRight.setOnClickListener(libraryListener);
        takePhotoBtnRight.setOnClickListener(takePhotoListener);

        // The listener is never removed, so every layout pass updates the sizes, and a decode uses
        // whatever values are current when it starts.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			 @Override
		     @SuppressLint("NewApi")
			 public void onGlobalLayout() {
		         imageViewWidth = view.getWidth();
		         imageViewHeight = view.getHeight();
		     }
		 });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the orientation is pinned again to whatever it is when the
        // fragment becomes visible.
        lockOrientation();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateActionBarButton(true);
        // The translation task is cancelled only while the spinner shows; once it is hidden,
        // translation has already finished or no task ran.
        if (spinner.getVisibility() == View.VISIBLE && processImageTask != null) {
            processImageTask.cancel(true);
        }
        // A decode still running would hand its bitmap to translate on a detached fragment.
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Cancelled or failed results are ignored, and the help view and image view keep their
        // current visibility.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100: /* Library button click result*/
                    helpView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    Uri selectedImageUri = imageReturnedIntent.getData();
                    // The picker returns a content URI, and Utils.getRealPathFromURI turns it into
                    // a file path because BitmapWorkerTask decodes from a path.
                    imagePath = Utils.getRealPathFromURI(selectedImageUri, getActivity());

                    spinnerText.setText(getResources().getText(R.string.loading));
                    spinner.setVisibility(View.VISIBLE);
                    // Starting a new decode overwrites the previous task reference, so onDestroy
                    // can cancel only the most recent one.
                    bitmapWorkerTask = new BitmapWorkerTask(imageView, imagePath, imageViewWidth, imageViewHeight);
                    bitmapWorkerTask.execute();
                    break;
                case 101: /* Take picture button click result*/
                    helpView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);

                    // When this is null the help view is already hidden but no spinner or decode
                    // starts, so the screen shows an empty image view.
                    if (snappedImageUri == null) {
                        Log.e(TAG, "Image file is null");
                        break;
                    }

                    imagePath = snappedImageUri.getPath();
                    // The photo is handed to the media scanner before decoding so it also appears
                    // in the device gallery.
                    addImageToGallery(new File(imagePath));

                    spinnerText.setText(getResources().getText(R.string.loading));
                    spinner.setVisibility(View.VISIBLE);
                    bitmapWorkerTask = new BitmapWorkerTask(imageView, imagePath, imageViewWidth, imageViewHeight);
                    bitmapWorkerTask.execute();
                    break;
            }
        }
    }
	
	/**
	 * Non-static inner class, so onPostExecute can reach the fragment's spinner and call translate
	 * directly.
	 */
	class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap>
	{
	    /**
	     * A weak reference lets the ImageView be collected if the screen goes away while decoding;
	     * onPostExecute checks it for null.
	     */
	    private final WeakReference<ImageView> imageViewReference;
	    private String imagePath;
	    private Uri selectedImageUri;
	    private int width, height;
	    
	    public BitmapWorkerTask(ImageView imageView, String imagePath, int w, int h)
	    {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        this.imagePath = imagePath;
	        this.width = w;
	        this.height = h;
	    }

		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap imageBitmap = null;
		    // A null or empty path returns a null bitmap, which onPostExecute answers by hiding
		    // the spinner.
		    if (imagePath != null && !imagePath.isEmpty()) {
                // Decoded at a sample size chosen for the view's width and height, then passed
                // with the same path to ImageUtils.rotateBitmap, so translation sees the rotated
                // bitmap.
                imageBitmap = ImageUtils.decodeSampledBitmapFromFile(imagePath, width, height);
                imageBitmap = ImageUtils.rotateBitmap(imagePath, imageBitmap);
            }
			
			return imageBitmap;
		}
		
        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            // Only a non-null bitmap with a live ImageView moves on to translate, and translate
            // keeps the spinner showing and updates its text.
            if (bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                    translate(bitmap);
                }
            }
            else {
                spinner.setVisibility(View.INVISIBLE);
            }
        }
	}

    /***
     * Reset the screen orientation based on the current device orientation and screen rotation.
     */
    private void lockOrientation() {
        int screenOrientation = getResources().getConfiguration().orientation;
        // Pins the current orientation so device rotation no longer changes it while this fragment
        // is started. Portrait maps to portrait. Landscape at ROTATION_0 (a landscape device held
        // normally) or ROTATION_90 maps to landscape, and any other landscape rotation maps to
        // reverse landscape.
        if(screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(getActivity().getWindowManager().getDefaultDisplay().getRotation() <= Surface.ROTATION_90) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /***
     * Returns the orientation of the device.
     * @return Either "Portrait" or Landscape"
     */
    private String getOrientation() {
        int screenOrientation = getResources().getConfiguration().orientation;
        String orientation;
        switch (screenOrientation) {
            // Only portrait is reported as "Portrait"; every other value, including undefined, is
            // reported as "Landscape".
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = "Portrait";
                break;
            default:
                orientation = "Landscape";
        }

        return orientation;
    }

    /**
     * Each lookup may return null (toolbar, menu or item), and in that case the method does
     * nothing.
     */
    private void updateActionBarButton(boolean enabled) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getMenu() != null) {
            MenuItem rotateButton = toolbar.getMenu().findItem(R.id.lockOrientationBtn);
            if (rotateButton != null) rotateButton.setEnabled(enabled);
        }
    }

    /***
     * Translates the given image and draw the result to an overlay.
     * @param image The image to translate
     */
    private void translate(final Bitmap image) {
        spinnerText.setText(getResources().getText(R.string.translating));

        processImageTask = new AsyncTask<Void, Void, List<BelvirelTranslation>>() {
            @Override
            protected List<BelvirelTranslation> doInBackground(Void... params) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect; the engine gets the
                // full pixels plus the bitmap's width and height.
                image.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

				return belvirel.processStillImage(byteArray, image.getWidth(), image.getHeight());
            }

            /***
             * Called as a callback when the translation result is received.
             * @param belvirelTranslations The translations
             */
            @Override
            protected void onPostExecute(List<BelvirelTranslation> belvirelTranslations) {
                // A task cancelled in onDestroy skips all UI work, so nothing touches views after
                // the fragment is gone.
                if (!isCancelled()) {
                    if (belvirelTranslations != null && !belvirelTranslations.isEmpty()) {

                        /* Deduct credits */
                        if (inventoryManager != null) {
                            // One free translation is deducted per entry in the list; for example,
                            // three translations make three calls, each with PHOTO, the language
                            // name and "Portrait" or "Landscape".
                            for(BelvirelTranslation belvirelTranslation : belvirelTranslations) {
                                inventoryManager.deductFreeTranslation(ProcessingModeEnum.PHOTO, belvirel.getLanguage().name(), getOrientation());
                            }
                        }

                        // The canvas draws straight onto the decoded bitmap, so the overlays
                        // permanently change it, and Canvas throws if that bitmap is immutable.
                        Canvas canvas = new Canvas(image);
                        DrawTextView drawTextView = new DrawTextView(getActivity(), null);
                        drawTextView.setGoodTranslation(true);
                        // The target box is the whole bitmap, so overlays are placed in the
                        // bitmap's own pixel coordinates.
                        drawTextView.setTargetBoxWidth(image.getWidth());
                        drawTextView.setTargetBoxHeight(image.getHeight());
                        drawTextView.drawTranslationOverlays(belvirelTranslations, canvas);

                        // Set again so the view shows the bitmap with the overlays now drawn on
                        // it.
                        imageView.setImageBitmap(image);

                        // A fixed path in a belvirel subfolder of Pictures, so each successful
                        // translation overwrites the previous saved result.
                        final String tempImagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/belvirel/belvirel_translation.jpg";
                        Utils.writeImageToFile(tempImagePath, image);

                        spinner.setVisibility(View.INVISIBLE);

                        // Sharing is enabled only after a successful translation has been drawn
                        // and saved.
                        ImageTextButton shareBtn = (ImageTextButton) buttonView.findViewById(R.id.shareBtnToolBar);
                        shareBtn.setEnabled(true);
                    } else {
                        spinner.setVisibility(View.INVISIBLE);
                        // A null result and an empty list are handled the same way: the spinner
                        // hides and the popup offers to report the original image.
                        showNoTranslationsPopup(image);
                    }
                }
            }
        };
        processImageTask.execute();
    }

    /***
     * Shows a popup indicating that no translations were found for this image.
     * @param image The image the the popup was generated from
     */
    private void showNoTranslationsPopup(final Bitmap image) {
        ViewGroup dialogLayout = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.no_translation_popup_dialog, null);
        // The cast requires the hosting activity to be a MainActivity, or it throws
        // ClassCastException.
        final DimScreenDialog noTransPopup = new DimScreenDialog((MainActivity) getActivity(), dialogLayout);
        TextView okBtn = (TextView) dialogLayout.findViewById(R.id.okBtn);
        // Pressing OK only closes the dialog; nothing is uploaded.
        noTransPopup.setDismissButton(okBtn);

        TextView sendReportBtn = (TextView) dialogLayout.findViewById(R.id.sendReportBtn);
        sendReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FlurryAgent.logEvent("Error Uploaded");
                MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Error Uploaded", 1.0);

                Map<String, String> parameters = new HashMap<String, String>();
                // The server receives the engine's source language under the "language" key,
                // together with the untranslated image as the "image" field.
                parameters.put("language", belvirel.getLanguage().getSourceLanguage());
                Utils.uploadImageToServer("image", image, "https://upload.example/photomode_upload.php", parameters);

                // The dialog is dismissed right after the upload call, with no wait for a server
                // reply.
                noTransPopup.dismiss();
            }
        });

        noTransPopup.show();
    }

    /***
     * Adds an image to the gallery.
     * @param file The image file
     */
    private void addImageToGallery(File file) {
        // Asks the media scanner to index this one file, which is how a camera photo becomes
        // visible to gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }
}
