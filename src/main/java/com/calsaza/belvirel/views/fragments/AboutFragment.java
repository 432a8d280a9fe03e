/*
 * Builds the About screen as a plain View tree rather than an Android Fragment. The constructor
 * takes the application context from MainActivity, gets a LayoutInflater and calls setView, after
 * which getView returns the result. setView inflates the shared container layout and adds the
 * about content to its fragmentContent LinearLayout. It applies a light asset font, fills in the
 * installed version name, and makes the website and email texts start outside activities. Calling
 * setView again rebuilds the tree and replaces the stored view.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.util.Utils;

public class AboutFragment {
	private static final String TAG = AboutFragment.class.getName();
	private LayoutInflater inflater;
	private Context context;
	private View mView;
	
	public AboutFragment() {
		// The context is the application context, not an Activity, so each startActivity below
		// must carry FLAG_ACTIVITY_NEW_TASK.
		this.context = MainActivity.getAppContext();
		this.inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		setView();
	}
	
	public void setView () {
		// The font's asset path comes from a string resource, and the Typeface is loaded again on
		// every setView call.
		Typeface sysFont_Light = Typeface.createFromAsset( context.getAssets(), context.getString(R.string.font_light));
		String versionName;
		final View v = inflater.inflate(R.layout.fragment_layout, null);
		LinearLayout fragLayout = (LinearLayout) v.findViewById(R.id.fragmentContent);
		
		View about = inflater.inflate(R.layout.about_screen, null);
		// Alpha 255 makes the inflated background fully opaque.
		about.getBackground().setAlpha(255); // TODO - remove/change to theme
		TextView version = (TextView) about.findViewById(R.id.versionText);
		version.setTypeface(sysFont_Light);
		// Reads the installed package's versionName; if the lookup throws NameNotFoundException,
		// "1.0" is shown and the exception is logged.
		try {
		    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    versionName = "1.0";
		    Log.v(TAG, "", e);
		}
		// version_info is a format string with the version name substituted into it.
		version.setText(String.format(context.getResources().getString(R.string.version_info), versionName));

		TextView website = (TextView) about.findViewById(R.id.websiteText);
		website.setTypeface(sysFont_Light);
		website.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
			    // The browser opens only when Utils.isNetworkConnected returns true; otherwise the
			    // tap does nothing.
			    if (Utils.isNetworkConnected()) {
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.translator-app.example"));
				    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    context.startActivity(browserIntent);
			    }
		    }
        });
		
		TextView aboutText = (TextView) about.findViewById(R.id.aboutMainText);
		aboutText.setTypeface(sysFont_Light);
		aboutText.setTextSize(14);
		
		TextView emailText = (TextView) about.findViewById(R.id.aboutEmailText);
		emailText.setTypeface(sysFont_Light);
		emailText.setTextSize(14);
		// versionName is assigned in two branches, so a final copy is needed before the anonymous
		// listener can capture it.
		final String finalVersionName = versionName;
		emailText.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
			    // With versionName "2.3", the subject reads "Android 2.3: About Belvirel".
			    String emailSubject = "Android " + finalVersionName + ": About Belvirel";
			    String emailString = "mailto:?to=support@translator-app.example"+"&subject="+emailSubject;
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(emailString));
			    // The chooser lets the user pick which app handles the mailto URI.
			    Intent newIntent = Intent.createChooser(intent, "Send via...");
			    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    context.startActivity(newIntent);
		    }
        });
		
		TextView trademarkText = (TextView) about.findViewById(R.id.trademarkText);
		trademarkText.setTypeface(sysFont_Light);
		trademarkText.setTextSize(14);
		
		fragLayout.addView(about);

		this.mView = v;
	}
	
	public View getView () {
		return this.mView;
	}

}
