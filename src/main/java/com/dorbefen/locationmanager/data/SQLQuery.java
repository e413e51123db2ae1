package com.dorbefen.locationmanager.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;

/**
 * A query of the log; create() selects the whole log, oldest first.
 */
public class SQLQuery {

    public static SQLQuery create() {
        return new SQLQuery();
    }

    public Cursor run(SQLiteDatabase database) {
        // All columns and no filter. The id autoincrements, so ascending id is insertion order.
        // The caller closes the cursor.
        return database.query(LocationDatabase.TABLE_LOG, null, null, null, null, null, "id ASC");
    }
}
