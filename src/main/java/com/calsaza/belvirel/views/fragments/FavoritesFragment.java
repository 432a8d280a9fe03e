/*
 * Shows the translations marked as favorites. The constructor builds an inflater and a
 * DatabaseHelper from the application context, then calls setupView. setupView queries
 * TranslationDao rows whose "favorite" column is true and closes the helper. It then shows either
 * the noFavoritesView placeholder or a list bound to a FavoritesArrayAdapter over those rows in
 * reverse order. The query runs once, at construction, so later changes appear only in a new
 * instance.
 */
package com.calsaza.belvirel.views.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.calsaza.belvirel.DatabaseHelper;
import com.calsaza.belvirel.MainActivity;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.adapters.FavoritesArrayAdapter;
import com.calsaza.belvirel.models.TranslationDao;

import java.util.List;

public class FavoritesFragment {

	@SuppressWarnings("unused") 
	private static final String TAG = FavoritesFragment.class.getName();
	private DatabaseHelper databaseHelper;
	private LayoutInflater inflater;
	private Context context;
	private View view;
	private ListView favoritesListView;
	
	public FavoritesFragment() {
		context = MainActivity.getAppContext();
		inflater = ( LayoutInflater )context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		databaseHelper = new DatabaseHelper(context);
		setupView();
	}
	
	private void setupView() {
		view = inflater.inflate(R.layout.fragment_layout, null);
		
		LinearLayout fragLayout = (LinearLayout) view.findViewById(R.id.fragmentContent);
		
		View favView = inflater.inflate(R.layout.favorites_layout, null);
		favView.getBackground().setAlpha(255); // TODO - remove/change to theme
		
		fragLayout.addView(favView);
		
		RuntimeExceptionDao<TranslationDao, Integer> dao = databaseHelper.getTranslationDao();
		
		// The column name "favorite" is matched as a string and must equal the column name the DAO
		// maps.
		List<TranslationDao> translations = dao.queryForEq("favorite", true);
		// Only this query uses the helper; the adapter opens its own for removals.
		databaseHelper.close();
		
		favoritesListView = (ListView) view.findViewById(R.id.favoritesListView);
		
		// A null or empty result shows the placeholder and removes the list from layout with GONE.
		if (translations == null || translations.isEmpty()){
			favView.findViewById(R.id.noFavoritesView).setVisibility(View.VISIBLE);
			favoritesListView.setVisibility(View.GONE);
		} else {
			// Lists.reverse gives a reversed view, so rows returned as A, B, C display as C, B, A.
			FavoritesArrayAdapter adapter = new FavoritesArrayAdapter(context, inflater, R.layout.history_list_row, Lists.reverse(translations));
			favoritesListView.setAdapter(adapter);
		}
	}

	public View getView() {
		return view;
	}
}
