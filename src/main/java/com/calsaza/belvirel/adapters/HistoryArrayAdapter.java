/*
 * Shows translation history with a star whose checked state comes from a database lookup each time
 * a row is bound.
 */
package com.calsaza.belvirel.adapters;

import android.content.Context;
import android.view.LayoutInflater;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.calsaza.belvirel.models.TranslationDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryArrayAdapter extends AbstractTranslationArrayAdapter {

    private static final String TAG = HistoryArrayAdapter.class.getName();

    public HistoryArrayAdapter(Context context, LayoutInflater inflater, int layoutResourceId,
                               List<TranslationDao> translations) {
        super(context, inflater, layoutResourceId, translations, true);
    }

    @Override
    protected void postSetupProcessing(TranslationDao translation,
                                       AbstractTranslationArrayAdapter.TranslationListElement item, int position) {
        RuntimeExceptionDao<TranslationDao, Integer> translationDao = databaseHelper.getTranslationDao();
        // look up whether this translation is stored as a favorite
        Map<String, Object> filter = new HashMap<String, Object>();
        filter.put("translation", translation.getTranslation());
        filter.put("characters", translation.getCharacters());
        filter.put("pinyin", translation.getPinyin());
        // Matches on all three fields, so a row that differs only in pinyin does not count as a
        // favorite; this runs one query per bound row.
        List<TranslationDao> res = translationDao.queryForFieldValuesArgs(filter);

        boolean isFavorite = res != null && !res.isEmpty();
        item.favorite.setChecked(isFavorite);
        // Storing the flag on the item makes the base adapter's star click toggle from the state
        // just shown; for example, a checked star marks the item as not favorite.
        translation.setFavorite(isFavorite);
    }
}
