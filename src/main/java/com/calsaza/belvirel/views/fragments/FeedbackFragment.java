/*
 * Builds the Feedback screen as a plain View with three equal-height rows, FAQ, bug report and
 * feature request, separated by grey lines. The FAQ row opens a full-screen Dialog built on each
 * tap from alternating question and answer strings, followed by an email button. The other two
 * rows open a mail chooser with a prefilled subject and body. The constructor keeps the
 * MainActivity, because the Dialog needs it, and uses its application context for everything else.
 * setView must finish before getView returns anything.
 */
package com.calsaza.belvirel.views.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.views.ImageTextButton;

/**
 * Feedback fragment for the Feedback screen.
 * This contains the FAQ and Email functionality.
 *
 */
public class FeedbackFragment {
	private static final String TAG = FeedbackFragment.class.getName();

	/**
	 * Kept only to host the FAQ Dialog; the other views use the application context.
	 */
	private MainActivity mainActivity;
	private LayoutInflater inflater;
	private Context context;
	private View view;

	/**
	 * Each row gets weight 1 out of WEIGHT_SUM 3, so each takes a third of the space the weights
	 * divide.
	 */
	private static final float LAYOUT_WEIGHT = 1f;
	private static final float WEIGHT_SUM = 3f;
	/**
	 * Used as the row height, so the weights alone decide how tall each row is.
	 */
	private static final int ZERO = 0;
	
	public FeedbackFragment(MainActivity ma) {
		context = ma.getApplicationContext();
		mainActivity = ma;

		inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		setView();
		
	}
	    	
	public void setView () {
		// the main view to return
		view = inflater.inflate(R.layout.fragment_layout, null);
		
		final Typeface sysFont_Light = Typeface.createFromAsset( context.getAssets(), context.getString(R.string.font_light));
		final Typeface sysFont = Typeface.createFromAsset( context.getAssets(), context.getString(R.string.font_normal));
		
		LinearLayout fragLayout = (LinearLayout) view.findViewById(R.id.fragmentContent);
		// The sum of 3 matches the three rows of weight 1 added below.
		fragLayout.setWeightSum(WEIGHT_SUM);
		fragLayout.setOrientation(LinearLayout.VERTICAL);
	
		// create separator
		ImageView seperator = new ImageView(context);
		// One params object serves both separators: full width, height from the grey line
		// drawable.
		LinearLayout.LayoutParams seperatorParams = new LinearLayout.LayoutParams(  
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		seperator.setLayoutParams(seperatorParams);
		seperator.setBackgroundResource(R.drawable.grey_line);
		
		// Params for images
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT, 
   				LinearLayout.LayoutParams.WRAP_CONTENT);	
		imageParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER;  
		
		// This one params object, height 0 and weight 1, is shared by all three row layouts.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  ViewGroup.LayoutParams.MATCH_PARENT, 
				ZERO, LAYOUT_WEIGHT);

		// Create linear layout for FAQ button - will need the ID 
		LinearLayout faqLayout = new LinearLayout(context);
		faqLayout.setLayoutParams(params);
		faqLayout.setId(R.id.faq_layout);
		faqLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);	


		// Get app version for email
		String versionTemp = "?";
		try {
			versionTemp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}	
		// Copied into a final local so the click listeners can capture it.
		final String version = versionTemp;
		
		// Main FAQ overlay clicker button
		ImageView faqButton = new ImageView(context);
		faqButton.setBackgroundResource(R.drawable.faq_button);
		faqButton.setId(R.id.faq_button);		
		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records an analytics event on each FAQ tap.
				FlurryAgent.logEvent("FAQ View");
				
				// Create a new dialog - activity theme is not fullscreen by default
				final Dialog dialog = new Dialog( mainActivity, android.R.style.Theme_Light_NoTitleBar_Fullscreen );
				dialog.setContentView(R.layout.faq_layout);		
				
				TextView faqTitle = (TextView) dialog.findViewById(R.id.faqTitleTextView);
				faqTitle.setText(R.string.faq);
				faqTitle.setTypeface(sysFont_Light);
				
				// dialog close
				ImageTextButton backButton = (ImageTextButton) dialog.findViewById(R.id.faqBackButton);
				backButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Guards dismiss so a second tap while the dialog is closing does nothing.
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						return;
					}
				});
						
				// Main faq view getting added to
				LinearLayout questionView = (LinearLayout) dialog.findViewById(R.id.faqList);
				
				// FAQ Q/A:
				String[] mFaqQuesAns = context.getResources().getStringArray(R.array.faq_questions_answers);
				 
				// Screen density read from resources; it is used only for the margins below, while
				// getDP reads MainActivity.getScale.
				float scale = context.getResources().getDisplayMetrics().density;
				
				// Margin for answers
				LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// Answers get a 10dp left margin and a 20dp bottom margin. At density 1.5,
				// getDP(10) is 10*1.5+0.5 = 15.5, which truncates to 15px.
				textParams.setMargins(getDP(10), 0, 0, getDP(20));
								
				// Add faq data (that's not the email button) to list
				for (int i=0; i < mFaqQuesAns.length; i++) {					
					TextView tv = new TextView(context);
					
					if (i % 2 == 0) {
						tv.setTextColor( context.getResources().getColor(R.color.orange) );
						tv.setText(mFaqQuesAns[i]);
						tv.setTypeface(sysFont);
						tv.setTextSize(14);
					} else {
						tv.setTextColor( context.getResources().getColor(R.color.grey5) );
						tv.setText(mFaqQuesAns[i]);
						// All answer views share the one textParams instance.
						tv.setLayoutParams(textParams);
						tv.setTypeface(sysFont_Light);
						tv.setTextSize(14);
					}
					
					questionView.addView(tv);
				}
				
				// Setup for the EMAIL US button
				LinearLayout emailLayout = new LinearLayout(context);
				LinearLayout.LayoutParams sbParams = new LinearLayout.LayoutParams(  
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// topMargin holds 15dp and bottomMargin holds 50dp converted to pixels. For example,
				// at density 2.0: 15 * 2 + 0.5 = 30.5, which truncates to 30.
				int topMargin = (int) (15 * scale + 0.5f);
				int bottomMargin = (int) (50 * scale + 0.5f);
				sbParams.setMargins(0, topMargin, 0, bottomMargin);
				
				// TEXT OVER EMAIL BUTTON
				TextView questionStill = new TextView(context);
				questionStill.setText("STILL HAVE A QUESTION?");
				questionStill.setTextColor(context.getResources().getColor(R.color.orange) );
				questionStill.setTextSize(14);
				questionStill.setTypeface(sysFont);
				
				LinearLayout.LayoutParams qaParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				qaParams.setMargins(0, 0, 0, getDP(10));
				questionStill.setLayoutParams(qaParams);
				questionStill.setGravity(Gravity.CENTER);
				
				emailLayout.setLayoutParams(sbParams);
				emailLayout.setGravity(Gravity.CENTER);
				
				// Setup EMAIL BUTTON		
				Button emailButton = new Button(context);
				emailButton.setBackgroundResource(R.drawable.main_button);
				emailButton.setText("Email Us!");
				emailButton.setTypeface(sysFont_Light);
				emailButton.setTextColor(context.getResources().getColor(R.color.orange) );
				emailButton.setTextSize(20);
				
				LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(  
						getDP(130), getDP(60));
				emailButton.setLayoutParams(submitParams);
				emailButton.setGravity(Gravity.CENTER);
				emailButton.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						String emailSubject = "Android " + version + ": FAQ";
					    String emailString = "mailto:?to=support@translator-app.example"+"&subject="+emailSubject;
					    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailString));
					    // Both the inner intent and the chooser need NEW_TASK, because
					    // startActivity is called on the application context.
					    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    Intent newIntent = Intent.createChooser(intent, "Send via...");
					    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					    context.startActivity(newIntent);
					}
				});
				 
				// Create + add email layout
		        emailLayout.setOrientation(LinearLayout.VERTICAL);
				emailLayout.addView(questionStill);
				emailLayout.addView(emailButton);	                
		   
				// Added after the loop, so the email block always comes after the last FAQ entry.
				questionView.addView(emailLayout);           
		     
				dialog.show();
			}
		 });
		faqButton.setLayoutParams(imageParams);
		faqLayout.addView(faqButton);
		fragLayout.addView(faqLayout);
		// The order of addView calls sets the vertical order: FAQ, separator, bug report,
		// separator, request.
		fragLayout.addView(seperator);

		// Report a bug clicker button
		LinearLayout reportLayout = new LinearLayout(context);
		reportLayout.setLayoutParams(params);
		reportLayout.setId(R.id.bug_layout);
		reportLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);			
		ImageView reportButton = new ImageView(context);
		reportButton.setBackgroundResource(R.drawable.bug_button);
		reportButton.setId(R.id.bug_button);		
		reportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "bug report button onClick - opening email bugreport form");
				
				// get system information
				String emailSubject = "Android: Bug Report";
				// The body lists the app version and Build fields for the device, joined as plain
				// text after a placeholder line for the user's message.
				String bodyText = "Your message here:\n\n--------------------------------\nBelvirel version: "
						+ version + "\nManufacturer: " + Build.MANUFACTURER + "\nModel: " + Build.MODEL 
						+ "\nProduct: " + Build.PRODUCT + "\nDevice: " + Build.DEVICE + "\nBrand: " + Build.BRAND + "\nHardware: " 
						+ Build.HARDWARE + "\nCPU-ABI: " + Build.CPU_ABI + "\nCPU-ABI2: " + Build.CPU_ABI2 + "\nAndroid SDK Level: " 
						+ Build.VERSION.SDK_INT + "\nFingerprint: " + Build.FINGERPRINT;  		
			    // The subject and body are appended to the mailto string as they are, before
			    // Uri.parse.
			    String emailString = "mailto:?to=support@translator-app.example"+"&subject="+emailSubject+"&body="+bodyText;
			    
			    // opening email app
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailString));
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    Intent newIntent = Intent.createChooser(intent, "Send via...");
			    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(newIntent);

			}
		});
		reportButton.setLayoutParams(imageParams);
		
		// create separator
		ImageView seperator2 = new ImageView(context);
		seperator2.setLayoutParams(seperatorParams);
		seperator2.setBackgroundResource(R.drawable.grey_line);
		
		reportLayout.addView(reportButton);
		fragLayout.addView(reportLayout);
		fragLayout.addView(seperator2);

		// Request for feature clicker button
		LinearLayout requestLayout = new LinearLayout(context);
		requestLayout.setLayoutParams(params);
		requestLayout.setId(R.id.request_layout);
		requestLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);			
		ImageView requestButton = new ImageView(context);
		requestButton.setBackgroundResource(R.drawable.request_button);
		requestButton.setId(R.id.request_button);		
		requestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "feature request button onClick - opening email bugreport form");
				String emailSubject = "Android " + version + ": Requests";
				String bodyText = "Please describe the feature you would like to see.\n";
			    // Feature requests go to a different recipient than bug reports and the FAQ email.
			    String emailString = "mailto:?to=feedback@translator-app.example"+"&subject="+emailSubject+"&body="+bodyText;
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailString));
			    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    Intent newIntent = Intent.createChooser(intent, "Send via...");
			    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(newIntent);
			}
		});
		requestButton.setLayoutParams(imageParams);
		requestLayout.addView(requestButton);

		// The background is set on the container, with alpha 255 making it fully opaque.
		fragLayout.setBackgroundResource(R.drawable.fragment_background);
		fragLayout.getBackground().setAlpha(255); // todo - remove/change to theme	
		// The request row is added last, so it sits at the bottom and has no separator after it.
		fragLayout.addView(requestLayout);
	}
	
	public View getView () {
		return view;
	}
	
	/* --------------------------------------------------------
	 * 
	 *  HELPERS
	 *  
	 * -------------------------------------------------------- */
    // get density pixels helper
    private int getDP(int dp) {
    	// Converts dp to pixels and rounds to the nearest pixel by adding 0.5 before truncating.
    	// For example, 20dp at scale 1.5 gives 30.5, which becomes 30.
    	float scale = MainActivity.getScale();
    	return (int) (dp * scale + 0.5f);
    }
	
}
