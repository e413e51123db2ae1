/*
 * Stores and looks up geofences as JSON text in one table of LocationDatabase, one row per
 * identifier. Each getInstance call makes a new DAO over the shared database instance, so DAOs
 * hold no state of their own.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences stored in LocationDatabase, by identifier.
 */
public class GeofenceDAO {
    private final LocationDatabase database;

    public static GeofenceDAO getInstance(Context context) {
        return new GeofenceDAO(LocationDatabase.getInstance(context));
    }

    private GeofenceDAO(LocationDatabase database) {
        this.database = database;
    }

    public TSGeofence find(String identifier) {
        Cursor cursor = database.getReadableDatabase().query(LocationDatabase.TABLE_GEOFENCES, new String[]{"json"},
                "identifier = ?", new String[]{identifier}, null, null, null);
        try {
            // Returns null both when no row matches and when the stored JSON can't be parsed or no
            // longer passes the Builder's checks; the cursor is closed in every case.
            return cursor.moveToFirst() ? TSGeofence.fromJson(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return null;
        } finally {
            cursor.close();
        }
    }

    public void add(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        try {
            values.put("json", geofence.toJson().toString());
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            // A geofence that can't be turned into JSON is logged and not stored.
            return;
        }
        // The identifier is the primary key, so adding one that already exists replaces its row
        // rather than failing.
        database.getWritableDatabase().insertWithOnConflict(LocationDatabase.TABLE_GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return whether a geofence had that identifier
     */
    public boolean remove(String identifier) {
        // delete returns the number of rows removed, so one or more means the identifier was
        // present.
        return database.getWritableDatabase().delete(LocationDatabase.TABLE_GEOFENCES, "identifier = ?",
                new String[]{identifier}) > 0;
    }

    public void removeAll() {
        database.getWritableDatabase().delete(LocationDatabase.TABLE_GEOFENCES, null, null);
    }
}
