/*
 * Opens the app's SQLite database through ORMLite and keeps one table of TranslationDao rows keyed
 * by an integer id. The table is created on the first open, and dropped and recreated when the
 * version changes. Callers reach it through getTranslationDao, which builds the DAO once and
 * reuses it.
 */
package com.calsaza.belvirel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calsaza.belvirel.models.TranslationDao;

import java.sql.SQLException;

/**
 * ORMLite helper for the app's database, which holds the favorite translations.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "belvirel.db";
    /**
     * Raising this number makes onUpgrade run, which discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private RuntimeExceptionDao<TranslationDao, Integer> translationDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, TranslationDao.class);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            // The override cannot throw SQLException, so opening the database fails here rather
            // than going on without the table.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true argument ignores errors such as a missing table, so the table is still
            // recreated below.
            TableUtils.dropTable(connectionSource, TranslationDao.class, true);
        } catch (SQLException e) {
            Log.e(TAG, "Can't drop database", e);
            throw new RuntimeException(e);
        }
        onCreate(db, connectionSource);
    }

    public RuntimeExceptionDao<TranslationDao, Integer> getTranslationDao() {
        // The DAO is built on the first call and reused after that.
        if (translationDao == null) {
            translationDao = getRuntimeExceptionDao(TranslationDao.class);
        }
        return translationDao;
    }
}
