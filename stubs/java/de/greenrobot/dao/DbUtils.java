/*
 * Stand-in for greenDAO's DbUtils: the served greenDAO takes the platform SQLiteDatabase, while the
 * app hands its SQLiteDatabaseHolder, so this small replacement runs an SQL script from the assets
 * on that holder.
 */
package de.greenrobot.dao;

import android.content.Context;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DbUtils {

    /**
     * Runs the statements of an asset script, split at semicolons that end a line.
     * @return the number of statements run
     */
    public static int executeSqlScript(Context context, SQLiteDatabaseHolder db, String assetFilename,
            boolean transactional) throws IOException {
        String[] statements = readAsset(context, assetFilename).split(";(\\s)*[\n\r]");
        if (transactional) {
            db.beginTransaction();
        }
        try {
            int count = 0;
            for (String statement : statements) {
                String trimmed = statement.trim();
                if (!trimmed.isEmpty()) {
                    db.execSQL(trimmed);
                    count++;
                }
            }
            if (transactional) {
                db.setTransactionSuccessful();
            }
            return count;
        } finally {
            if (transactional) {
                db.endTransaction();
            }
        }
    }

    private static String readAsset(Context context, String assetFilename) throws IOException {
        InputStream in = context.getAssets().open(assetFilename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
