package com.calsaza.belvirel.models;

import com.belvirel.core.api.BelvirelTranslation;

import java.util.ArrayList;
import java.util.List;

/**
 * The translation history, newest entry first. It is kept as Gson JSON in the preferences, so it
 * holds only plain fields.
 */
public class TranslationLog {

    private List<TranslationDao> history = new ArrayList<TranslationDao>();

    public TranslationLog() {
    }

    public void add(BelvirelTranslation translation) {
        history.add(0, new TranslationDao(translation.getTranslation(), translation.getRecognizedText(),
                translation.getRomanization()));
    }

    public boolean containsTranslation(String translation) {
        for (TranslationDao entry : history) {
            if (translation.equals(entry.getTranslation())) {
                return true;
            }
        }
        return false;
    }

    public boolean containsCharacters(String characters) {
        for (TranslationDao entry : history) {
            if (characters.equals(entry.getCharacters())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recognized text of the newest entry, or "" while the log is empty.
     */
    public String getNewestCharacters() {
        if (history.isEmpty()) {
            return "";
        }
        return history.get(0).getCharacters();
    }

    /**
     * The newest entry, or null while the log is empty.
     */
    public TranslationDao getNewestTranslation() {
        if (history.isEmpty()) {
            return null;
        }
        return history.get(0);
    }

    public int getLogSize() {
        return history.size();
    }

    public List<TranslationDao> getHistory() {
        return history;
    }
}
