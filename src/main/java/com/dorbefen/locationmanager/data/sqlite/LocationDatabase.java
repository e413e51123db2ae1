/*
 * Owns one SQLite file with three tables: locations stored as JSON with their creation time,
 * geofences by identifier, and log lines. persist keeps the locations table within the day and
 * record limits, read from TSConfig on each call. getLocations and remove give sync its
 * read-then-delete cycle by row id. One helper exists per application context, shared by
 * GeofenceDAO and other callers.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's one database: stored locations, geofences and the log.
 */
public class LocationDatabase extends SQLiteOpenHelper {
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";
    /**
     * A long, so day counts multiplied by it are computed in long arithmetic rather than int.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static LocationDatabase instance;
    private final Context context;

    public static synchronized LocationDatabase getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new LocationDatabase(applicationContext);
        }
        return instance;
    }

    private LocationDatabase(Context context) {
        // Schema version 1; onUpgrade is empty and leaves existing tables as they are.
        super(context, "location_manager.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created_at INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, json TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores the location, then drops records older than maxDaysToPersist and the oldest beyond maxRecordsToPersist.
     */
    public boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = getWritableDatabase();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("created_at", now);
        values.put("json", location.toJson().toString());
        // insert returns -1 on failure; the pruning below runs either way.
        boolean stored = db.insert(TABLE_LOCATIONS, null, values) != -1;

        int maxDays = config.getMaxDaysToPersist();
        if (maxDays > 0) {
            // Example: maxDays 1 at now = 100000000 deletes rows created before 13600000, one day
            // back. Zero or a negative value turns the age limit off.
            db.delete(TABLE_LOCATIONS, "created_at < ?", new String[]{String.valueOf(now - maxDays * DAY_MS)});
        }
        int maxRecords = config.getMaxRecordsToPersist();
        if (maxRecords >= 0) {
            // Keeps the maxRecords highest ids, the newest rows, and deletes the rest. A limit of
            // 0 empties the table, including the row just added, while the method still returns
            // true; a negative limit skips this step.
            db.delete(TABLE_LOCATIONS, "id NOT IN (SELECT id FROM " + TABLE_LOCATIONS + " ORDER BY id DESC LIMIT ?)",
                    new String[]{String.valueOf(maxRecords)});
        }
        return stored;
    }

    public List<LocationModel> getLocations() {
        List<LocationModel> records = new ArrayList<>();
        // Oldest first by id, which is the order sync sends them in.
        Cursor cursor = getReadableDatabase().query(TABLE_LOCATIONS, new String[]{"id", "json"}, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                records.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        } finally {
            cursor.close();
        }
        return records;
    }

    public void remove(List<LocationModel> records) {
        SQLiteDatabase db = getWritableDatabase();
        // All deletions commit together or none do; an id already gone just deletes nothing.
        db.beginTransaction();
        try {
            for (LocationModel record : records) {
                db.delete(TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(record.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void log(String level, String message) {
        ContentValues values = new ContentValues();
        values.put("timestamp", System.currentTimeMillis());
        values.put("level", level);
        values.put("message", message);
        getWritableDatabase().insert(TABLE_LOG, null, values);
    }

    public void pruneLog(int days) {
        // Same day arithmetic as in persist; days 0 removes every entry older than the current
        // time.
        getWritableDatabase().delete(TABLE_LOG, "timestamp < ?",
                new String[]{String.valueOf(System.currentTimeMillis() - days * DAY_MS)});
    }

    public void clearLog() {
        getWritableDatabase().delete(TABLE_LOG, null, null);
    }
}
