/*
 * Instance wrapper around SQLCipher's static native-library loader, which must run before any
 * encrypted database can be opened.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Loads the cipher's native libraries before a database is opened.
 */
public class CipherHelper {

    /**
     * Loads the libraries; doing it again is harmless.
     */
    public void loadLibs(Context context) {
        SQLiteDatabase.loadLibs(context);
    }
}
