/*
 * Binds TranslationDao items to list rows. getView inflates or reuses a row and fills its
 * translation, characters and pinyin text views. It then applies a light typeface, wires the
 * favorite checkbox to handleStarClick and finally hands the row to the subclass hook
 * postSetupProcessing. The same list passed to ArrayAdapter is kept as translationHistory and read
 * by position. The DatabaseHelper made in the constructor serves star clicks and the subclasses'
 * database queries.
 */
package com.calsaza.belvirel.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calsaza.belvirel.DatabaseHelper;
import com.calsaza.belvirel.R;
import com.calsaza.belvirel.models.TranslationDao;
import com.calsaza.belvirel.util.Utils;

import java.util.List;

public abstract class AbstractTranslationArrayAdapter extends ArrayAdapter<TranslationDao> {
    private static final String TAG = AbstractTranslationArrayAdapter.class.getName();

    protected Context context;
    protected DatabaseHelper databaseHelper;
    protected int layoutResourceId;
    protected List<TranslationDao> translationHistory;
    protected LayoutInflater inflater;
    /**
     * Set only by the constructor; when true, getView never reuses convertView.
     */
    private boolean allowRemovingItems = false;

    public AbstractTranslationArrayAdapter(Context context, LayoutInflater inflater, int layoutResourceId,
                                           List<TranslationDao> translations, boolean allowRemovingItems) {
        super(context, layoutResourceId, translations);
        this.layoutResourceId = layoutResourceId;
        this.allowRemovingItems = allowRemovingItems;
        this.context = context;
        this.inflater = inflater;
        this.translationHistory = translations;
        // Each adapter instance opens its own DatabaseHelper on the given context.
        this.databaseHelper = new DatabaseHelper(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        TranslationListElement holder;
        // With allowRemovingItems a new row is inflated on every call and convertView is ignored.
        // Either way each row is bound to the item currently at its position, which removals shift.
        if (allowRemovingItems || row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new TranslationListElement();
            holder.translation = (TextView) row.findViewById(R.id.historyTranslation);
            holder.text = (TextView) row.findViewById(R.id.historyText);
            holder.pinyin = (TextView) row.findViewById(R.id.historyPinyin);
            holder.favorite = (CheckBox) row.findViewById(R.id.favoriteBtn);
            holder.remove = (ImageButton) row.findViewById(R.id.removeFavBtn);
            // The holder is stored as the row's tag so a recycled row can find its views without
            // another findViewById.
            row.setTag(holder);
        } else {
            // A recycled row keeps its views and is bound again below.
            holder = (TranslationListElement) row.getTag();
        }

        // Captured as final so the click listener acts on the item bound at this moment, not on
        // whatever later sits at this position.
        final TranslationDao history = translationHistory.get(position);

        holder.translation.setText(history.getTranslation());
        holder.text.setText(history.getCharacters());
        holder.pinyin.setText(history.getPinyin());

        // The listener is replaced on every bind, so a recycled row never keeps the previous
        // item's handler.
        holder.favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleStarClick(history);
            }
        });

        // A typeface is created from assets for each bound row.
        final Typeface sysFontLight = Typeface.createFromAsset(context.getAssets(),
                context.getString(R.string.font_light));

        holder.translation.setTypeface(sysFontLight, Typeface.BOLD);
        holder.text.setTypeface(sysFontLight);
        holder.pinyin.setTypeface(sysFontLight);

        // The hook runs after the common binding, so a subclass can override visibility or state
        // that was set above.
        postSetupProcessing(history, holder, position);

        return row;
    }

    /**
     * Lets subclasses finish setting up a row after the common views are bound
     *
     * @param translation
     * @param item
     * @param position
     */
    protected abstract void postSetupProcessing(TranslationDao translation,
                                                TranslationListElement item, int position);

    protected void handleStarClick(TranslationDao translation) {
        // Toggles to the opposite of the item's stored flag, so the result depends on isFavorite
        // being current when the click happens; HistoryArrayAdapter refreshes it on each bind.
        Utils.markAsFavorite(!translation.isFavorite(), translation, databaseHelper);
    }

    /**
     * View holder for one row; remove and favorite are both present, and subclasses choose which
     * one to show.
     */
    protected static class TranslationListElement {
        protected CheckBox favorite;
        protected TextView pinyin;
        protected ImageButton remove;
        protected TextView text;
        protected TextView translation;
    }
}
