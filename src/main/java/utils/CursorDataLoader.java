/*
 * Loads a Cursor off the main thread by running the SQL string given at construction through
 * DataManager.GetCursor.
 */
package utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import dbgenerator.DataManager;

public class CursorDataLoader extends CursorLoader {
    
    private DataManager db;
    private String sql;
    
    public CursorDataLoader(Context context, DataManager db, String sql) {
        super(context);
        this.db=db;
        this.sql=sql;
    }

    @Override
    public Cursor loadInBackground() {
        return db.GetCursor(sql);
    }
}
