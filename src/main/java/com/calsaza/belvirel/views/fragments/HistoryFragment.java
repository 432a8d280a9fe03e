/*
 * Builds the translation history screen from a TranslationLog passed to the constructor, which
 * must not be null. setupView adds the history layout to the shared container. It binds a
 * HistoryArrayAdapter over log.getHistory() only when the log has entries, and always sets a
 * header showing the entry count. getView returns the built tree.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.adapters.HistoryArrayAdapter;
import com.calsaza.belvirel.models.TranslationLog;

public class HistoryFragment {
	private static final String TAG = HistoryFragment.class.getName();
	private LayoutInflater inflater;
	private Context context;
	private TranslationLog log;
	private View view;
	private ListView historyListView;
	
	public HistoryFragment(TranslationLog log) {
		context = MainActivity.getAppContext();
		inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.log = log;
		setupView();
	}
	
	private void setupView() {
		view = inflater.inflate(R.layout.fragment_layout, null);
		
		LinearLayout fragLayout = (LinearLayout) view.findViewById(R.id.fragmentContent);
		
		View historyView = inflater.inflate(R.layout.history_layout, null);
		// Alpha 255 makes the history background fully opaque.
		historyView.getBackground().setAlpha(255);
		
		fragLayout.addView(historyView);
		
		int logSize = log.getLogSize();
		
		// With an empty log no adapter is set, so the list shows whatever its layout defines,
		// while the header still reports 0.
		if (logSize > 0){
		
			HistoryArrayAdapter adapter = new HistoryArrayAdapter(context, inflater, R.layout.history_list_row, log.getHistory());
			
			historyListView = (ListView) historyView.findViewById(R.id.historyListView);
			
			historyListView.setAdapter(adapter);
		
		}
		
		Typeface sysFont_Light = Typeface.createFromAsset( context.getAssets(), context.getString(R.string.font_light));

		TextView recentTranslations = (TextView) historyView.findViewById(R.id.xRecentTranslationsView);
		recentTranslations.setTypeface(sysFont_Light);
		// The count is read again here; with 5 entries, 5 is substituted into the
		// x_recent_translations format string.
		recentTranslations.setText(String.format(context.getResources().getString(R.string.x_recent_translations), log.getLogSize()));
	}
	
	public View getView () {
		return view;
	}
}
