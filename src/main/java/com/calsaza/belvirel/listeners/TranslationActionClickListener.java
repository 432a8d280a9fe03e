/*
 * Shows a dimmed popup of actions for the latest translation when its icon is clicked, and runs
 * the chosen action based on the row's position in the list. The report-error row leads to either
 * a correction popup or a no-network popup, depending on Utils.isNetworkConnected(). The
 * correction popup's continue button reads the typed text and the newest translation on the UI
 * thread, then uploads on a new thread. The upload crops the paused camera frame to the preview's
 * target box and sends it with a map of string parameters. All of these steps share the activity,
 * camera frame and preview passed to the constructor.
 */
package com.calsaza.belvirel.listeners;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calsaza.belvirel.DatabaseHelper;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.models.TranslationDao;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.CameraPreview;
import com.calsaza.belvirel.views.DimScreenDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used to show the action popup when the icon is clicked under completed translations
 */
public class TranslationActionClickListener implements View.OnClickListener {

    /**
     * Tag for the warnings logged when the upload cannot get an image, a crop region or the app
     * version.
     */
    private static final String TAG = TranslationActionClickListener.class.getName();

	private MainActivity mainActivity;
	private View mainCameraFrame;
	private CameraPreview cameraPreview;

	/**
	 * The references are kept for the listener's lifetime, so each click builds fresh popups from
	 * the same activity, frame and preview.
	 */
	public TranslationActionClickListener(MainActivity mainActivity, View mainCameraFrame, CameraPreview cameraPreview) {
		this.mainActivity = mainActivity;
		this.mainCameraFrame = mainCameraFrame;
		this.cameraPreview = cameraPreview;
	}
	
	//this runs for the action popup
	@Override
	public void onClick(View view) {
		//inflate the popup view
		ViewGroup dialogLayout = (ViewGroup) mainActivity.getLayoutInflater().inflate(R.layout.translation_action_popup, null);
		//wrap everything in a dim box
		final DimScreenDialog transActionPopup = new DimScreenDialog(mainActivity, dialogLayout);
		//get important views
		ListView optionList = (ListView) dialogLayout.findViewById(R.id.optionList);
		View cancelButton = dialogLayout.findViewById(R.id.cancelBtn);
		// The cancel view is handed to the dialog as its dismiss button, so this listener never
		// dismisses on cancel itself.
		transActionPopup.setDismissButton(cancelButton);
		
		// Rows come from the string array in its stored order, and the switch below maps positions
		// 0 to 4 to actions by that order, so reordering the array changes which action each row
		// runs.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mainActivity, android.R.layout.simple_list_item_1, android.R.id.text1,
	        	  mainActivity.getResources().getStringArray(R.array.translation_popup_options));
		optionList.setAdapter(adapter);
		// The views are found now, but their text is only read when a row is picked, so the
		// clipboard gets whatever is on screen at that moment.
		final TextView recognizedText = (TextView)mainCameraFrame.findViewById(R.id.recognizedText);
		final TextView translationText = (TextView)mainCameraFrame.findViewById(R.id.translationText);

		optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		  @Override
		  public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			  ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			  // Holds a single "Action" entry for the analytics event; a position outside 0 to 4
			  // puts no key, and the event is logged with an empty map.
			  HashMap<String, String> props = new HashMap<String, String>();
			  switch(position){
			  	case 0: //share
			  		// The popup is dismissed before the activity's share handler runs.
			  		transActionPopup.dismiss();
                        mainActivity.shareButtonHandler();
			  		props.put("Action", "Share");
			  		break;
			  	case 1: //mark as favorite
                        // The favorite mark applies to the newest entry in the activity's
                        // translation log, saved through a new DatabaseHelper built for this call.
                        TranslationDao translation = mainActivity.getTranslationLogFromFile().getNewestTranslation();
                        Utils.markAsFavorite(true, translation, new DatabaseHelper(mainActivity));
			  		Toast saveToast = Toast.makeText(mainActivity,
			  				"Added to your favorite list", Toast.LENGTH_SHORT);
				  	// The toast sits at the bottom, raised by 100dp converted to pixels by
				  	// Utils.getDP.
				  	saveToast.setGravity(Gravity.BOTTOM, 0, Utils.getDP(100));
				  	saveToast.show();
			  		transActionPopup.dismiss();
			  		props.put("Action", "Favorite");
			  		break;
			  	case 2: //copy recognized text
			  		ClipData recogTextClip = ClipData.newPlainText("recognized text", recognizedText.getText());
			  		clipboard.setPrimaryClip(recogTextClip);

			  		Toast recogToast = Toast.makeText(mainActivity,
				  				"Recognized text copied to clipboard", Toast.LENGTH_SHORT);
					recogToast.setGravity(Gravity.BOTTOM, 0, Utils.getDP(100));
					recogToast.show();
						
					transActionPopup.dismiss();
					props.put("Action", "Copy Text");
			  		break;
			  	case 3: //copy translation
			  		ClipData tranTextClip = ClipData.newPlainText("translation text", translationText.getText());
			  		clipboard.setPrimaryClip(tranTextClip);

			  		Toast transToast = Toast.makeText(mainActivity,
				  				"Translation text copied to clipboard", Toast.LENGTH_SHORT);
					transToast.setGravity(Gravity.BOTTOM, 0, Utils.getDP(100));
					transToast.show();
						
					transActionPopup.dismiss();
			  		props.put("Action", "Copy Translation");
					break;
			  	case 4: //report error
			  		// Dismissing first keeps the next popup from being stacked over this one.
			  		transActionPopup.dismiss();
			  		
			  		if (Utils.isNetworkConnected()) {
				    	showTransCorrectionPopup();		    	
				    } else {
				    	showNoNetworkPopup();
				    }
			  		
			  		props.put("Action", "Report Error");
					break;
			  }
			  // Logged once per row click, after the switch has filled in the action name.
			  FlurryAgent.logEvent("Action Button", props);
		  }
		});
		
		// Shown only after the item listener is attached, so no row can be picked before it is in
		// place.
		transActionPopup.show();
	}

	/**
	 * Shows popup when there is no internet connection.
	 */
	public void showNoNetworkPopup() {
		ViewGroup dialogLayout = (ViewGroup) mainActivity.getLayoutInflater().inflate(R.layout.no_internet_popup, null);

        final DimScreenDialog dialog = new DimScreenDialog(mainActivity, dialogLayout);
		
		TextView ok = (TextView) dialogLayout.findViewById(R.id.noInternetPopupOK);
		// As with the action popup, the OK view is the dialog's only way out that this class sets
		// up.
		dialog.setDismissButton(ok);

		dialog.show();
	}

	/**
	 * Shows popup that lets users correct a misidentified translation 
	 */
	private void showTransCorrectionPopup() {
		//inflate the popup view
		ViewGroup dialogLayout = (ViewGroup) mainActivity.getLayoutInflater().inflate(R.layout.translation_correction_popup, null);
		final DimScreenDialog transCorrectionPopup = new DimScreenDialog(mainActivity, dialogLayout);
		final EditText correctTranslationText = (EditText) dialogLayout.findViewById(R.id.correctedTransText);
		View cancelButton = dialogLayout.findViewById(R.id.transCorrectionCancelBtn);
		transCorrectionPopup.setDismissButton(cancelButton);
		View continueButton = dialogLayout.findViewById(R.id.transCorrectionContinueBtn);
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both values are read on the UI thread before the thread starts; being final lets
				// the Runnable capture them.
				final String correctedTrans = correctTranslationText.getText().toString();
                final TranslationDao translation = mainActivity.getTranslationLogFromFile().getNewestTranslation();
				// Android does not allow network access on the main thread, so the upload runs on
				// a plain thread, and the popup closes at once without waiting for the result.
				new Thread(new Runnable(){
                    @Override
                    public void run(){
                    	uploadImageToServer(correctedTrans, translation);
                    }
                }).start();
                
				transCorrectionPopup.dismiss();
			}
		});
		
		
		transCorrectionPopup.show();
	}

    /**
     * Uploads an image to the server. Method is only called when the upload option is selected under the action popup
     * @param correctedTrans the corrected translation provided by the user
     * @param translation the translation object to be corrected
     */
    private void uploadImageToServer(String correctedTrans, TranslationDao translation) {
    	Bitmap image = cameraPreview.getBitmap();
    	// With no paused image, the method logs and returns, and nothing is uploaded or shown to
    	// the user.
    	if (image == null) {
    		Log.w(TAG, "Unable to get paused image");
    		return;
    	}
    	Rect targetBox = cameraPreview.getUITargetBox();
    	if (targetBox == null) {
    		Log.w(TAG, "Unable to get cropped region from paused image");
    		return;
    	}
    	// "0" is sent as the version when the package lookup throws.
    	String version = "0";
        try {
            PackageInfo info = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Couldn't get version name", e);
        }

        // For a box with left 10, top 40, width 200 and height 80, this copies a 200x80 region
        // starting at pixel (10, 40); Bitmap.createBitmap throws IllegalArgumentException if the
        // box reaches past the image.
        Bitmap croppedImage = Bitmap.createBitmap(image, targetBox.left, targetBox.top, targetBox.width(), targetBox.height());
    	
        Map<String, String> parameters = new HashMap<String, String>();
        // The keys are positional indexes: recognized characters, old translation, user
        // correction, current language, target language, app version, platform, and the same image
        // name passed as the first upload argument.
        parameters.put("0", translation.getCharacters());
        parameters.put("1", translation.getTranslation());
        parameters.put("2", correctedTrans);
        parameters.put("3", mainActivity.getCurrentLanguage());
        parameters.put("4", mainActivity.getLanugage().getTargetLanguage());
        parameters.put("5", version);
        parameters.put("6", "Android");
        parameters.put("7", "img0");
        Utils.uploadImageToServer("img0", croppedImage, "http://upload.example/errors.php", parameters);
    }
}
