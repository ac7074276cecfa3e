/*
 * Deprecated helper for the app-level database that passes one fixed file name to its superclass
 * and reports that same name with the APP context type.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext;

@Deprecated
public class AppDatabaseOpenHelper extends DatabaseHelper {

    public AppDatabaseOpenHelper(Context context) {
        super(context, "tumbleweed.sqlite3");
    }

    @Override
    public String getDBName(){
        return "tumbleweed.sqlite3";
    }

    @Override
    public DBContext.DBContextType getDBContextType() {return DBContext.DBContextType.APP;}
}
