// Stand-in for SQLCipher's SQLiteDatabase: only loadLibs, which has no native library to load here.
package net.sqlcipher.database;

import android.content.Context;

public class SQLiteDatabase {

    public static void loadLibs(Context context) {
    }
}
