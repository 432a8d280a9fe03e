/*
 * Builds a survey screen that downloads three rating questions from a server, lets the user answer
 * each on a 1–5 slider and add comments, then posts the answers back. The constructor starts
 * GetSurveyTask at once. That task shows a spinner, parses the questions, the survey id and the
 * min/max labels into fields, then replaces the spinner with either the form from buildTesterUI or
 * an error label. Submit copies the slider labels and comments into fields. It then uses an email
 * saved in shared preferences, or asks for one through showTesterEmailPrompt, which loops through
 * showInvalidEmailPopup until the address passes isEmailValid or the user cancels.
 * buildJSONAndSubmit packs the fields into JSON for SendResultsTask, whose result either registers
 * the user as a tester or shows a duplicate or error popup.
 */
package com.calsaza.belvirel.views.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calsaza.belvirel.InventoryManager;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.JSONHelper;
import com.calsaza.belvirel.util.MixPanelUtil;
import com.calsaza.belvirel.util.Utils;
import com.calsaza.belvirel.views.DimScreenDialog;
import com.calsaza.belvirel.views.ViewManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Become a tester" survey screen
 */
public class TesterFragment {
	/**
	 * Log tag shared by every log call here, including those made inside both background tasks.
	 */
	private static final String TAG = TesterFragment.class.getName();
	
	/**
	 * These sizes are passed to TextView.setTextSize(float), so they are in scaled pixels;
	 * ERROR_TEXT_SIZE also sizes the Submit button label.
	 */
	private static final int ERROR_TEXT_SIZE = 20;
	private static final int SLIDER_VALUE_TEXT_SIZE = 20;
	private static final int MIN_MAX_TEXT_SIZE = 12;
	private static final int QUESTION_TEXT_SIZE = 14;
	
	// attributes
	private InventoryManager invMgr = null;
	/**
	 * GetSurveyTask.doInBackground writes the question text and end-of-scale labels, and
	 * buildTesterUI reads them only after that task reports success. The question texts also serve
	 * as keys in the submitted JSON and in the analytics event.
	 */
	private String mQ1_question = "";
	private String mQ1_min = "";
	private String mQ1_max = "";
	private String mQ2_question = "";
	private String mQ2_min = "";
	private String mQ2_max = "";
	private String mQ3_question = "";
	private String mQ3_min = "";
	private String mQ3_max = "";
	/**
	 * Survey identifier taken from the server's "table" field; it is sent back under the same key
	 * and used as the Flurry event name.
	 */
	private String mSurveyID = "";
	/**
	 * Answers hold the slider label text, a digit from "1" to "5". They are copied when Submit is
	 * pressed so the email prompt path can still submit them later.
	 */
	private String mQ1_answer = "";
	private String mQ2_answer = "";
	private String mQ3_answer = "";
	/**
	 * Comment text from the form; an empty box is sent as an empty string.
	 */
	private String mUserComments = "";
	/**
	 * Set either from the email prompt or from the saved preference before buildJSONAndSubmit
	 * reads it.
	 */
	private String mUserEmail = "";
	
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	
	// helper objects
	private Typeface sysfontLight;
	/**
	 * Application context, used for inflating, resources and preferences; dialogs are given
	 * mainActivity instead, as Android dialogs need an activity window.
	 */
	private Context context;
	private LayoutInflater inflater;
	private ViewManager viewManager;
	private MainActivity mainActivity;
	/**
	 * Supplies the device id sent as the "MAC" field of each submission.
	 */
	private TelephonyManager telephonyManager;
	
	/**
	 * Child of view that holds the spinner, then either the form or the load-error label;
	 * GetSurveyTask clears it before placing its result.
	 */
	private RelativeLayout fragLayout;
	private View view;
	
	/**
	 * Outcome of one submission: SendResultsTask returns a value and its onPostExecute switches on
	 * it.
	 */
	private enum SurveyResponseEnum { SUCCESS, DUPLICATE_DEVICE, FAILURE }
	/**
	 * The survey definition is fetched with GET from the first address, and answers are posted to
	 * the second.
	 */
	private static final String SURVEY_QUERY_PATH = "https://www.survey-host.example/survey.json";
	private static final String SURVEY_RESULTS_PATH = "https://www.survey-host.example/survey_results.php";
	

	/**
	 * Constructor
	 * 
	 * @param invMgr A ref to the Inventory Manager is needed to register the user as a tester
	 */
	@SuppressLint("InflateParams")
	public TesterFragment(InventoryManager invMgr, ViewManager viewManager, MainActivity mainActivity) {
		this.invMgr = invMgr;
		this.viewManager = viewManager;
		this.mainActivity = mainActivity;
		
		context = MainActivity.getAppContext();		
		inflater = (LayoutInflater)context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Inflated with no parent, so the caller must add getView() to a ViewGroup; all later
		// content goes into fragLayout inside it.
		view = inflater.inflate(R.layout.fragment_layout, null);
		fragLayout = (RelativeLayout)view.findViewById(R.id.fragmentLayout);
		view.setBackgroundResource(R.drawable.fragment_background);
		// Alpha 255 makes the background fully opaque. The fetch started next runs onPreExecute
		// synchronously on this thread, so the spinner is in place before the constructor returns;
		// AsyncTask requires this call on the UI thread.
		view.getBackground().setAlpha(255);		
		
		// go query survey JSON from the server
		new GetSurveyTask().execute(SURVEY_QUERY_PATH);
	}
	
	
	
	/**
	 * Returns the View reference of the Fragment
	 * 
	 * @return	A View reference to be added to a ViewGroup.
	 */
	public View getView() {
		// The same view is returned for the object's whole life; only its content changes as
		// GetSurveyTask finishes.
		return view;
	}
	
	
	
	/**
	 * Puts up the UI for users to provide their email to collect rewards for survey responses
	 */
	@SuppressLint("InflateParams")
	public void showTesterEmailPrompt() {
		// Cancel only dismisses the dialog, which abandons the submission, since the answers sit
		// in fields until a valid email is given.
		ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.tester_email_popup, null);
		final Dialog dialog = new DimScreenDialog(mainActivity, dialogLayout);
		
		// set up the edit text
		final EditText emailInput = (EditText)dialogLayout.findViewById(R.id.testerEmailPopupInput);
		emailInput.setTypeface(MainActivity.sysFontLight);
		
		// Note: cancel button is defined in the layout.
		TextView cancel = (TextView)dialogLayout.findViewById(R.id.testerEmailPopupCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// set up the submit button
		TextView submit = (TextView)dialogLayout.findViewById(R.id.testerEmailPopupSubmit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stored before validation, so buildJSONAndSubmit below sends exactly this text.
				mUserEmail = emailInput.getText().toString();
				
				if (!isEmailValid(mUserEmail)) {
					// show the invalid email popup 250ms later, after this dialog
					// is dismissed
					final Handler handler = new Handler();
					// The delay lets this dialog's dismissal, done right after posting, take
					// effect first. showInvalidEmailPopup in turn reopens this prompt, so the user
					// loops until the address is valid or they cancel.
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							showInvalidEmailPopup();
						}
					}, 250);
					
					dialog.dismiss();
					return;
				}
				
				// build json object to represent survey result and go submit
				// and wait for results
				buildJSONAndSubmit();
				
				// mixpanel tracking for the given email
				MixPanelUtil.getInstance().identify();
				// The submission above runs on a background task, so the tracking, saving and
				// navigation here go ahead without waiting for the server; its outcome is shown
				// later by SendResultsTask.onPostExecute.
				MixPanelUtil.getInstance().getMixpanel().getPeople().set("$email", mUserEmail);
				// Each accepted email entry adds 3.0 to the "Quality Score" people property.
				MixPanelUtil.getInstance().getMixpanel().getPeople().increment("Quality Score", 3.0);
				MixPanelUtil.getInstance().getMixpanel().track("Email Given", null);
				JSONObject mixpanelProps = new JSONObject();
				try {
					// Registered as a super property so later tracked events carry "Email Given" =
					// "Yes"; if put throws, the error is only logged and the empty object is still
					// registered.
					mixpanelProps.put("Email Given", "Yes");
				} catch (JSONException e) {
					Log.e(TAG, "", e);
				}
				MixPanelUtil.getInstance().getMixpanel().registerSuperProperties(mixpanelProps);
				
				// Store email in preferences so later submissions can reuse it
				SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name),
					    Context.MODE_PRIVATE);
					// Saved under "BelvirelAccount", the key the Submit handler checks, so later
					// submissions skip this prompt; apply() writes asynchronously.
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("BelvirelAccount", mUserEmail);
					editor.apply();
				
				// show main/start view
				viewManager.selectItem(0);
					
				// Closed after switching to item 0, which happens while the submission task may
				// still be running.
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	
	
	/**
	 * Puts up a popup to let users know the survey submission was a duplicate or failed
	 * 
	 * @param response	DUPLICATE_DEVICE, or any other value for the error message
	 */
	@SuppressLint("InflateParams")
	public void showSurveyResultPopup(SurveyResponseEnum response) {
		// Inflate the popup as defined in XML
		ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.tester_invalid_email_popup, null);
		// Reuses the invalid-email layout and overwrites its title and body. It is not cancelable,
		// so back presses and outside taps leave it open and only OK closes it.
		final Dialog dialog = new Dialog(mainActivity, R.style.PopupDialog);
		dialog.setCancelable(false);
		dialog.setContentView(dialogLayout);
		ColorDrawable dialogColor = new ColorDrawable(Color.WHITE);
		// White at alpha 0 makes the window background fully transparent, so only the layout's own
		// drawing shows.
		dialogColor.setAlpha(0);
		dialog.getWindow().setBackgroundDrawable(dialogColor); 
		
		TextView title = (TextView)dialogLayout.findViewById(R.id.testerInvalidEmailPopupTitle);
		TextView body = (TextView)dialogLayout.findViewById(R.id.testerInvalidEmailPopupBody);
		
		// Every value other than DUPLICATE_DEVICE, SUCCESS included, gets the generic error text.
		if (response == SurveyResponseEnum.DUPLICATE_DEVICE) {
			title.setText(context.getResources().getString(R.string.survey_duplicate_title));
			body.setText(context.getResources().getString(R.string.survey_duplicate_body));
		}
		else {
			title.setText(context.getResources().getString(R.string.survey_error_title));
			body.setText(context.getResources().getString(R.string.survey_error_body));
		}
		
		// set up a listener for OK button
		TextView ok = (TextView)dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();	
	}
	
	
	
	/**
	 * Puts up a popup to let users know if their email address was invalid
	 */
	@SuppressLint("InflateParams")
	public void showInvalidEmailPopup() {
		// Inflate the popup as defined in XML
		ViewGroup dialogLayout = (ViewGroup)inflater.inflate(R.layout.tester_invalid_email_popup, null);
		// Keeps the layout's own title and body, unlike showSurveyResultPopup, which replaces
		// them.
		final Dialog dialog = new DimScreenDialog(mainActivity, dialogLayout);
		
		// set up a listener for OK button
		TextView ok = (TextView)dialogLayout.findViewById(R.id.testerInvalidEmailPopupOK);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// wait 250ms for dialog to clear, before popping up prompt
				// again
				final Handler handler = new Handler();
				// Posted before dismiss, as in showTesterEmailPrompt, so the prompt reopens 250 ms
				// later as a fresh inflation with an empty input.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						showTesterEmailPrompt();
					}
				}, 250);
				
				dialog.dismiss();
			}
		});
		
		dialog.show();	
	}
	
	
	
	/**
	 * Compiles EMAIL_PATTERN on every call and uses matches(), so the whole string must fit, not a
	 * substring; an empty string returns false.
	 */
	public boolean isEmailValid(String email) {
	    Pattern pattern = Pattern.compile(EMAIL_PATTERN);
	    Matcher matcher = pattern.matcher(email);
	    return matcher.matches();
	}
	
	
	
	/**
	 * Sends the current field values. It is called only after mUserEmail is set: from the Submit
	 * handler when an email is saved, or from the email prompt after validation.
	 */
	private void buildJSONAndSubmit() {
		// build json object to represent survey result
		JSONObject holder = new JSONObject();
		try {
			holder.put("table", mSurveyID);
			holder.put("email", mUserEmail);
			// Question texts are keys, so if two questions share the same text the later put
			// replaces the earlier answer. A JSONException is logged and the partly filled object
			// is still submitted.
			holder.put(mQ3_question, mQ3_answer);
			holder.put(mQ1_question, mQ1_answer);
			holder.put(mQ2_question, mQ2_answer);
			holder.put("comments", mUserComments);
			// add some other required fields for survey
			holder.put("platform", "Android");
			// Device id from TelephonyManager, sent under "MAC" beside the fixed platform string.
			holder.put("MAC", telephonyManager.getDeviceId());
		} catch (JSONException e1) {
			Log.e(TAG, "Failed to generate JSON message",e1);
		}
		
		
		// log with Flurry
		HashMap<String, String> props = new HashMap<String, String>();
		// The same answers go to Flurry, keyed by question text, as an event named by the survey
		// id; email and comments are left out.
		props.put(mQ1_question, mQ1_answer);
		props.put(mQ2_question, mQ2_answer);
		props.put(mQ3_question, mQ3_answer);
		FlurryAgent.logEvent(mSurveyID, props);
		
		// go submit / wait for results
		try {
			// toString(4) pretty-prints with four-space indents. If it throws, the catch skips the
			// execute call, so no submission starts.
			Log.v(TAG, "JSON object constructed= \n"+holder.toString(4));
			
			// Runs asynchronously; this method returns before the server answers.
			new SendResultsTask().execute(holder);
		}
		catch (JSONException e) { Log.e(TAG, "", e); }
	}
	
	
	
	/**
	 * Returns a bold label in sysfontLight, so the typeface must already be loaded. The caller
	 * adds the label to the layout, and textParams may be shared with other views.
	 */
	private TextView addQuestionText(String question, LinearLayout.LayoutParams textParams) {
		TextView questionLabel = new TextView(context);
		questionLabel.setText(question);
		questionLabel.setTypeface(sysfontLight, Typeface.BOLD);
		questionLabel.setTextColor(context.getResources().getColor(R.color.grey5));
		questionLabel.setLayoutParams(textParams);
		questionLabel.setTextSize(QUESTION_TEXT_SIZE);
		
		return questionLabel;
	}
	
	
	
	/**
	 * Pinned to the right edge and vertically centred inside the RelativeLayout that also holds
	 * the seek bar; callers set its text.
	 */
	private TextView addSliderValueText() {
		RelativeLayout.LayoutParams seekValueParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		seekValueParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		seekValueParams.addRule(RelativeLayout.CENTER_VERTICAL);
		TextView sliderValueLabel = new TextView(context);
		sliderValueLabel.setLayoutParams(seekValueParams);
		sliderValueLabel.setTextSize(SLIDER_VALUE_TEXT_SIZE);
		sliderValueLabel.setTypeface(sysfontLight, Typeface.BOLD);
		sliderValueLabel.setTextColor(context.getResources().getColor(R.color.grey5));
		
		return sliderValueLabel;
	}
	
	
	
	private LinearLayout addMinMaxText(String min, String max) {
		// set up layout for the min and max text labels
		LinearLayout.LayoutParams underParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
		underParams.gravity = Gravity.CENTER;
		underParams.setMargins(0, 0, Utils.getDP(35), Utils.getDP(5));
		
		// for min/max labels
		LinearLayout minMaxLayout = new LinearLayout(context);
		minMaxLayout.setGravity(Gravity.CENTER);
		minMaxLayout.setOrientation(LinearLayout.HORIZONTAL);
		minMaxLayout.setWeightSum(2f);
		
		TextView minLabel = new TextView(context);
		minLabel.setTypeface(sysfontLight, Typeface.BOLD);
		minLabel.setTextColor(context.getResources().getColor(R.color.grey5));
		minLabel.setTextSize(MIN_MAX_TEXT_SIZE);
		minLabel.setText(min);
		minLabel.setLayoutParams(underParams);
		minLabel.setGravity(Gravity.CENTER);
		
		TextView maxLabel = new TextView(context);
		maxLabel.setTypeface(sysfontLight, Typeface.BOLD);
		maxLabel.setTextColor(context.getResources().getColor(R.color.grey5));
		maxLabel.setTextSize(MIN_MAX_TEXT_SIZE);
		maxLabel.setText(max);
		maxLabel.setLayoutParams(underParams);
		maxLabel.setGravity(Gravity.CENTER);
		
		minMaxLayout.addView(minLabel);
		minMaxLayout.addView(maxLabel);
		
		return minMaxLayout;
	}
	
	
	
	/**
	 * A grey line drawable, stretched by FIT_XY to the full width of its parent.
	 */
	private ImageView addSeparatorLine() {
		ImageView separatorLine = new ImageView(context);
		separatorLine.setBackgroundResource(R.drawable.grey_line);
		separatorLine.setScaleType(ImageView.ScaleType.FIT_XY);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		separatorLine.setLayoutParams(params);
		
		return separatorLine;
	}
	
	
	/**
	 * Called from GetSurveyTask.onPostExecute only after a successful parse, so the question
	 * fields are filled; it appends one scrolling column to fragLayout.
	 */
	@SuppressLint("InflateParams")
	private void buildTesterUI() {
		// set up layout
		LinearLayout scrollLayout = new LinearLayout(context);
		scrollLayout.setOrientation(LinearLayout.VERTICAL);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textParams.setMargins(Utils.getDP(10), Utils.getDP(5), Utils.getDP(10), Utils.getDP(2));
		
		// Seek Bar
		final RelativeLayout.LayoutParams seekParamsCentered = new RelativeLayout.LayoutParams(Utils.getDP(200), LayoutParams.WRAP_CONTENT);
		seekParamsCentered.setMargins(Utils.getDP(50), Utils.getDP(15), Utils.getDP(70), Utils.getDP(15));
		seekParamsCentered.addRule(RelativeLayout.CENTER_VERTICAL);		
		
		// Loaded before any label is created, because addQuestionText, addSliderValueText and
		// addMinMaxText all read sysfontLight.
		sysfontLight = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_light));
		
		// Text describing what this tester feature is about
		TextView testerIntro = new TextView(context);
		testerIntro.setText(R.string.tester_intro);
		testerIntro.setTypeface(sysfontLight);
		testerIntro.setTextColor(context.getResources().getColor(R.color.grey5));
		testerIntro.setLayoutParams(textParams);
		testerIntro.setTextSize(QUESTION_TEXT_SIZE);
		
		scrollLayout.addView(testerIntro);
		
		/************************************************
		 * QUESTION #1 
		 ***********************************************/
		scrollLayout.addView(addQuestionText(mQ1_question, textParams));
		
		
		// seek bar text for rating value (i.e. '3')
		final TextView questionOneSliderText = addSliderValueText();
		
		// seek bar for rating 1-5
		final SeekBar questionOneSeek = (SeekBar)inflater.inflate(R.layout.progress_tester_screen, null);
		questionOneSeek.setId(R.id.tester_q1);			
		// Progress runs from 0 to 4 and the label shows progress + 1. So the default progress of 2
		// displays "3", and the ends display "1" and "5".
		questionOneSeek.setMax(4); // rating values 1-5
		questionOneSeek.setProgress(2); // set to default value 3/5
		questionOneSeek.setLayoutParams(seekParamsCentered);
		questionOneSeek.setPadding(Utils.getDP(10), 0, Utils.getDP(10), 0);
		// Attached after setProgress, so the initial value never reaches this listener; the label
		// is filled explicitly once the listeners are set.
		questionOneSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				questionOneSliderText.setText(String.valueOf(questionOneSeek.getProgress() + 1));					
			}
		});
		
		// change the thumb appearance when it gets selected
		questionOneSeek.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the grey knob while pressed and restores the other knob on release or
				// cancel; returning false lets the SeekBar still handle the drag.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					questionOneSeek.setThumb(context.getResources().getDrawable(R.drawable.zoom_knob_grey));
				}
				else if (event.getAction() == MotionEvent.ACTION_UP || 
						event.getAction() == MotionEvent.ACTION_CANCEL) {        					
					questionOneSeek.setThumb(context.getResources().getDrawable(R.drawable.slider_knob_test));
				}
				return false;
			}
		});										
		
		// Needed because setProgress ran before the change listener was attached.
		questionOneSliderText.setText(String.valueOf(questionOneSeek.getProgress() + 1));
									
		// using a seperate layout so I can align the # rating next to the seek bar
		RelativeLayout questionOneSliderLayout = new RelativeLayout(context);
		// Shares textParams with the question labels, so the row gets the same side margins.
		questionOneSliderLayout.setLayoutParams(textParams);
						
		questionOneSliderLayout.addView(questionOneSeek);
		questionOneSliderLayout.addView(questionOneSliderText);					
					
		scrollLayout.addView(questionOneSliderLayout);
		
		
		// minimum and maximum values representing the 1/5 and 5/5 ratings
		scrollLayout.addView(addMinMaxText(mQ1_min, mQ1_max));
		
		
		scrollLayout.addView(addSeparatorLine());
		
		/************************************************
		 * QUESTION #2 
		 ***********************************************/
		scrollLayout.addView(addQuestionText(mQ2_question, textParams));
						
		// seek bar text for rating value (i.e. '3')
		final TextView questionTwoSliderText = addSliderValueText();
		
		// seek bar for rating 1-5
		final SeekBar questionTwoSeek = (SeekBar)inflater.inflate(R.layout.progress_tester_screen, null);
		// Same setup as the first question, with its own id so each seek bar stays distinct in the
		// hierarchy.
		questionTwoSeek.setId(R.id.tester_q2);			
		questionTwoSeek.setMax(4); // rating values 1-5
		questionTwoSeek.setProgress(2); // set to default value 3/5
		questionTwoSeek.setPadding(Utils.getDP(10), 0, Utils.getDP(10), 0);
		questionTwoSeek.setLayoutParams(seekParamsCentered);
		questionTwoSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				questionTwoSliderText.setText(String.valueOf(questionTwoSeek.getProgress() + 1));					
			}
		});
		
		// change the thumb appearance when it gets selected
		questionTwoSeek.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					questionTwoSeek.setThumb(context.getResources().getDrawable(R.drawable.zoom_knob_grey));
				else if (event.getAction() == MotionEvent.ACTION_UP || 
							event.getAction() == MotionEvent.ACTION_CANCEL)
					questionTwoSeek.setThumb(context.getResources().getDrawable(R.drawable.slider_knob_test));
				
				return false;
			}
		});										
		
		questionTwoSliderText.setText(String.valueOf(questionTwoSeek.getProgress() + 1));
									
		// using a seperate layout so I can align the # rating next to the seek bar
		RelativeLayout questionTwoSliderLayout = new RelativeLayout(context);
		questionTwoSliderLayout.setLayoutParams(textParams);
						
		questionTwoSliderLayout.addView(questionTwoSeek);
		questionTwoSliderLayout.addView(questionTwoSliderText);					
					
		scrollLayout.addView(questionTwoSliderLayout);
		
		
		// minimum and maximum values representing the 1/5 and 5/5 ratings
		scrollLayout.addView(addMinMaxText(mQ2_min, mQ2_max));
		
		
		scrollLayout.addView(addSeparatorLine());
		
		/************************************************
		 * QUESTION #3 
		 ***********************************************/
		scrollLayout.addView(addQuestionText(mQ3_question, textParams));
						
		// seek bar text for rating value (i.e. '3')
		final TextView questionThreeSliderText = addSliderValueText();
		
		// seek bar for rating 1-5
		final SeekBar questionThreeSeek = (SeekBar)inflater.inflate(R.layout.progress_tester_screen, null);
		questionThreeSeek.setId(R.id.tester_q3);			
		questionThreeSeek.setMax(4); // rating values 1-5
		questionThreeSeek.setProgress(2); // set to default value 3/5
		questionThreeSeek.setPadding(Utils.getDP(10), 0, Utils.getDP(10), 0);
		questionThreeSeek.setLayoutParams(seekParamsCentered);
		questionThreeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				questionThreeSliderText.setText(String.valueOf(questionThreeSeek.getProgress() + 1));					
			}
		});
		
		// change the thumb appearance when it gets selected
		questionThreeSeek.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					questionThreeSeek.setThumb(context.getResources().getDrawable(R.drawable.zoom_knob_grey));
				else if (event.getAction() == MotionEvent.ACTION_UP || 
							event.getAction() == MotionEvent.ACTION_CANCEL)
					questionThreeSeek.setThumb(context.getResources().getDrawable(R.drawable.slider_knob_test));
				
				return false;
			}
		});										
		
		// Same explicit initial label as the other two questions, for the same reason.
		questionThreeSliderText.setText(String.valueOf(questionThreeSeek.getProgress() + 1));
									
		// using a seperate layout so I can align the # rating next to the seek bar
		RelativeLayout questionThreeSliderLayout = new RelativeLayout(context);
		questionThreeSliderLayout.setLayoutParams(textParams);
						
		questionThreeSliderLayout.addView(questionThreeSeek);
		questionThreeSliderLayout.addView(questionThreeSliderText);					
					
		scrollLayout.addView(questionThreeSliderLayout);
		
		
		// minimum and maximum values representing the 1/5 and 5/5 ratings
		scrollLayout.addView(addMinMaxText(mQ3_min, mQ3_max));
		
		
		scrollLayout.addView(addSeparatorLine());
		
		/***************************************************
		 * Comments 
		 ***************************************************/
		scrollLayout.addView(addQuestionText(context.getString(R.string.comments), textParams));
		
		
		LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextParams.setMargins(Utils.getDP(10), Utils.getDP(2), Utils.getDP(10), Utils.getDP(10));
		
		final EditText commentsInput = new EditText(context);
		// Done action on the keyboard; the box is 100dp tall, with text anchored at the top left.
		commentsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		commentsInput.setHint("");
		commentsInput.setLayoutParams(editTextParams);
		commentsInput.setTypeface(sysfontLight);
		commentsInput.setTextColor(context.getResources().getColor(R.color.grey5));
		commentsInput.setVerticalScrollBarEnabled(true);
		commentsInput.setTextSize(QUESTION_TEXT_SIZE);
		commentsInput.setHeight(Utils.getDP(100));
		commentsInput.setBackgroundResource(R.drawable.edit_text_rounded_edges);
		commentsInput.setId(R.id.tester_comments);
		commentsInput.setGravity(Gravity.TOP | Gravity.LEFT); // text starts at the top left of the multiline box
		
		scrollLayout.addView(commentsInput);
		
		
		/*************************************************
		 * SUBMIT BUTTON 
		 ************************************************/
		scrollLayout.addView(addSeparatorLine());
		
		LinearLayout submitLayout = new LinearLayout(context);
		
		LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		sbParams.setMargins(0, Utils.getDP(15), 0, Utils.getDP(15));
		submitLayout.setLayoutParams(sbParams);
		submitLayout.setGravity(Gravity.CENTER);
		
		Button submitButton = new Button(context);
		submitButton.setBackgroundResource(R.drawable.main_button);
		submitButton.setText("Submit");
		submitButton.setTypeface(sysfontLight);
		submitButton.setTextColor(context.getResources().getColor(R.color.orange));
		// Reuses the error text size constant, 20sp, for the button label.
		submitButton.setTextSize(ERROR_TEXT_SIZE);
		LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(Utils.getDP(130), Utils.getDP(60));		
		submitButton.setLayoutParams(submitParams);
		submitButton.setGravity(Gravity.CENTER);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// pull out all values
				mQ3_answer = questionThreeSliderText.getText().toString();
				mQ2_answer = questionTwoSliderText.getText().toString();
				mQ1_answer = questionOneSliderText.getText().toString();
				mUserComments = commentsInput.getText().toString();
				
				// first, need to make sure user has entered their email
				SharedPreferences settings = context.getSharedPreferences(context.getResources().getString(R.string.prefs_name),
					    Context.MODE_PRIVATE);
				
				// A null saved account, or one equal to the empty string, opens the prompt, which
				// submits once a valid address is entered.
				String account = settings.getString("BelvirelAccount", null);
				
				if ((account == null) || (account.equalsIgnoreCase(""))) {
					// trigger get email prompt
					showTesterEmailPrompt();
				}
				else {
					// The stored address is reused without running isEmailValid again.
					mUserEmail = account;
					
					buildJSONAndSubmit();
				}
			}
		});
		
		submitLayout.addView(submitButton);
		scrollLayout.addView(submitLayout);
				
		// Wrapping the column in a ScrollView lets the long form scroll; it becomes the only child
		// of fragLayout after the clear in onPostExecute.
		ScrollView scroller = new ScrollView(context);
		scroller.addView(scrollLayout);
		fragLayout.addView(scroller);
	}
	
	/**
	 * Fetches and parses the survey definition off the UI thread. onPreExecute and onPostExecute
	 * run on the UI thread, before and after doInBackground.
	 */
	private class GetSurveyTask extends AsyncTask<String, Void, Boolean> {		

		@Override
		protected void onPreExecute() {		
			// setup the loading spinner
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			layout.setGravity(Gravity.CENTER);
			
			ProgressBar spinner = new ProgressBar(context);
			spinner.setIndeterminate(true);
			layout.addView(spinner);
			
			fragLayout.addView(layout);
		}

		@Override
		protected Boolean doInBackground(String... pathArr) {
			// Only the first path is used.
			String path = pathArr[0];
			
			// go get survey in JSON format from the server
			HttpResponse response = null;
			// A request exception, a null response, a non-200 status or a null or empty body each
			// makes the task return false, which leads to the error label.
			try {
				response = JSONHelper.makeGetRequest(path);
			} catch (Exception e) {
				Log.e(TAG, "Error trying to retrieve survey from server.", e);
				return false;
			}
			if (response == null) {
				Log.e(TAG, "Null response when survey requested from server.");
				return false;
			}
			
			// make sure status line is not null and response code is good
			if ((response.getStatusLine() == null) || (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)) {
				Log.e(TAG, "Survey request failed with "+response.getStatusLine().getStatusCode());
				return false;
			}
			
			// Pull out the JSON body from the response
			String responseJson = JSONHelper.getResponseBody(response);
			if ((responseJson == null) || (responseJson.isEmpty())) {
				Log.e(TAG, "The survey requested from server has a null or empty body.");
				return false;
			}
			
			// parse the survey questions and min/max labels
			try {
				// Logs the response object's toString, not its body; the body itself is logged
				// after parsing succeeds.
				String surveyResponse = response.toString();
				Log.v(TAG, "Survey response: " + surveyResponse);
				
				JsonParser parser = new JsonParser();
				// Expects an object with q1, q2 and q3, each holding question, max and min
				// strings, plus a top-level "table" string. A missing key or wrong type throws and
				// returns false; fields assigned before the failure keep their new values, but the
				// form is not built.
				JsonObject o = (JsonObject)parser.parse(responseJson);
				JsonObject q1 = o.getAsJsonObject("q1");
				mQ1_question = q1.get("question").getAsString();
				mQ1_max = q1.get("max").getAsString();
				mQ1_min = q1.get("min").getAsString();
				
				JsonObject q2 = o.getAsJsonObject("q2");
				mQ2_question = q2.get("question").getAsString();
				mQ2_max = q2.get("max").getAsString();
				mQ2_min = q2.get("min").getAsString();
				
				JsonObject q3 = o.getAsJsonObject("q3");
				mQ3_question = q3.get("question").getAsString();
				mQ3_max = q3.get("max").getAsString();
				mQ3_min = q3.get("min").getAsString();
				
				mSurveyID = o.get("table").getAsString();
				
				Log.i(TAG, "queried JSON survey from server!  result = " + responseJson);
			}
			catch (Exception e) {
				Log.e(TAG, "Unable to parse JSON.");
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Removes the spinner first, so fragLayout ends with exactly one child, either the
			// form or the error layout.
			fragLayout.removeAllViews();
			
			if (success) {
				buildTesterUI();	
			}
			else {				
				// setup the error label
				LinearLayout layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				layout.setGravity(Gravity.CENTER);
				
				TextView errorLabel = new TextView(context);
				// Only a label is shown here; the fetch runs only from the constructor, so a new
				// TesterFragment is needed to load the survey again.
				errorLabel.setText(context.getResources().getString(R.string.survey_load_error));
				errorLabel.setTypeface(sysfontLight);
				errorLabel.setTextColor(context.getResources().getColor(R.color.grey5));
				errorLabel.setTextSize(ERROR_TEXT_SIZE);
				errorLabel.setGravity(Gravity.CENTER);
				layout.addView(errorLabel);

				fragLayout.addView(layout);
			}
		}
	}
	

	/**
	 * This is an inner class that handles background processing for submitting results
	 * of a beta tester satisfaction survey.
	 * 
	 */
	private class SendResultsTask extends AsyncTask <JSONObject,  Void, SurveyResponseEnum> {		
		@Override
		protected SurveyResponseEnum doInBackground(JSONObject... holderArr) {
			// Only the first object is posted.
			JSONObject holder = holderArr[0];
			
			try {
				Log.v(TAG, "JSON object constructed, RUNNING IN THREAD= \n"+holder.toString(4));
			}
			catch (JSONException e) { Log.e(TAG, "", e); }
			
			// go submit to server
			try {
				// Any non-null response counts as success unless its body contains "Duplicate
				// Device", and the status code is not checked. A null response or any exception
				// gives FAILURE.
				HttpResponse response = JSONHelper.makePostRequest(SURVEY_RESULTS_PATH, holder);
				
				if (response == null) {
					return SurveyResponseEnum.FAILURE;
				}
				else {
					// grab response body and look for a mention of Duplicate Device
					String resultHTML = JSONHelper.getResponseBody(response);					
					
					if (resultHTML.contains("Duplicate Device")) {
						Log.w(TAG, "Duplicate device for tester survey");
						return SurveyResponseEnum.DUPLICATE_DEVICE;
					}
					else
						return SurveyResponseEnum.SUCCESS;
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
				return SurveyResponseEnum.FAILURE;
			}
		}

		@Override
		protected void onPostExecute(SurveyResponseEnum response) {
			// Runs on the UI thread; every outcome ends with the tester menu text being refreshed.
			switch (response) {
			case SUCCESS:
				// register the user as a tester and show the free time popup
				invMgr.registerAsBetaTester();
				viewManager.showTesterFreeTimePopup();
				
				break;
			case FAILURE:
				showSurveyResultPopup(response); // FAILURE scenario
				break;
			case DUPLICATE_DEVICE:
				showSurveyResultPopup(response);
				// A duplicate device also records an opt-out in the inventory manager, after its
				// popup is shown.
				invMgr.cacheOptOut();
				break;
			}
			
			viewManager.updateTesterMenuText();
		}
	}
	
}
