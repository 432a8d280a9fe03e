package com.calsaza.belvirel.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One translation: a row of the favorites table and an entry of the TranslationLog. The column
 * names are the ones the queries name.
 */
@DatabaseTable(tableName = "translations")
public class TranslationDao {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "translation")
    private String translation;

    @DatabaseField(columnName = "characters")
    private String characters;

    @DatabaseField(columnName = "pinyin")
    private String pinyin;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /**
     * Needed by ORMLite and Gson.
     */
    public TranslationDao() {
    }

    public TranslationDao(String translation, String characters, String pinyin) {
        this.translation = translation;
        this.characters = characters;
        this.pinyin = pinyin;
    }

    public String getTranslation() {
        return translation;
    }

    public String getCharacters() {
        return characters;
    }

    public String getPinyin() {
        return pinyin;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
