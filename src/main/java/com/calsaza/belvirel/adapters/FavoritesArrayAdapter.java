/*
 * Shows favorite translations with a remove button in place of the star. Removing an item logs
 * analytics and drops the item from the shown list by its bound position. It then refreshes the
 * list and deletes every database row whose translation, characters and pinyin all equal the
 * item's.
 */
package com.calsaza.belvirel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.calsaza.belvirel.models.TranslationDao;
import com.calsaza.belvirel.util.MixPanelUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesArrayAdapter extends AbstractTranslationArrayAdapter {

    private static final String TAG = FavoritesArrayAdapter.class.getName();

    public FavoritesArrayAdapter(Context context, LayoutInflater inflater, int layoutResourceId,
                                 List<TranslationDao> translations) {
        // Removal is allowed, so getView inflates a new row on every call instead of reusing
        // convertView.
        super(context, inflater, layoutResourceId, translations, true);
    }

    @Override
    protected void postSetupProcessing(final TranslationDao translation, final TranslationListElement item,
                                       final int position) {
        item.favorite.setVisibility(View.GONE);
        item.remove.setVisibility(View.VISIBLE);
        item.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("Favorite Removed");

                MixPanelUtil.getInstance().identify();
                MixPanelUtil.getInstance().getMixpanel().getPeople().increment(
                        "Favorite Translations", -1.0);

                // position is the one captured when this row was bound. notifyDataSetChanged
                // rebinds the rows, so the listeners pick up the shifted positions.
                translationHistory.remove(position);
                notifyDataSetChanged();
                RuntimeExceptionDao<TranslationDao, Integer> translationDao = databaseHelper.getTranslationDao();
                // remove the matching favorites database entries
                Map<String, Object> filter = new HashMap<String, Object>();
                filter.put("translation", translation.getTranslation());
                filter.put("characters", translation.getCharacters());
                filter.put("pinyin", translation.getPinyin());
                // An empty result, such as when the rows were already deleted, skips the delete; a
                // match on several rows deletes all of them.
                List<TranslationDao> res = translationDao.queryForFieldValuesArgs(filter);
                if (res != null && !res.isEmpty()) {
                    translationDao.delete(res);
                }
            }
        });
    }
}
