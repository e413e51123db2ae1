/*
 * Holds the library's settings as one JSON object per application context: defaults overlaid with
 * whatever was last saved to SharedPreferences. Reads go straight to that object. Every write goes
 * through updateWithJSONObject, which merges the changed keys, saves the whole object back as one
 * string, and reapplies the log level and log history to TSLog. Single-key setters, the Builder
 * and direct JSON updates all take that path, and getters and updates synchronize on the instance.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Config;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's settings, one per app, kept in SharedPreferences so that they outlive the process.
 */
public class TSConfig {
    /**
     * Modes read by shouldPersist: ALL stores every location, LOCATION only those without geofence
     * data, GEOFENCE only those with it, and NONE matches neither case.
     */
    public static final int PERSIST_MODE_ALL = 2;
    public static final int PERSIST_MODE_LOCATION = 1;
    public static final int PERSIST_MODE_NONE = 0;
    public static final int PERSIST_MODE_GEOFENCE = -1;

    private static final String PREFERENCES = "TSLocationManager";
    private static final String KEY = "config";
    private static TSConfig instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * The live settings, with values of mixed types; the getters read only this copy.
     */
    private final JSONObject values = new JSONObject();

    public static synchronized TSConfig getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        // A different application context, compared by identity, gets a fresh instance loaded
        // again from preferences.
        if (instance == null || instance.context != applicationContext) {
            instance = new TSConfig(applicationContext);
        }
        return instance;
    }

    TSConfig(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        try {
            values.put("enabled", false)
                    .put("trackingMode", 1)
                    .put("isMoving", false)
                    .put("odometer", 0)
                    .put("params", new JSONObject())
                    .put("persist", Config.DEFAULT_PERSIST)
                    .put("persistMode", PERSIST_MODE_ALL)
                    .put("maxDaysToPersist", 1)
                    .put("maxRecordsToPersist", Config.DEFAULT_MAX_RECORDS)
                    .put("autoSync", true)
                    .put("url", "")
                    .put("stopTimeout", 5L)
                    .put("schedulingEnabled", false)
                    .put("debug", Config.DEFAULT_DEBUG)
                    .put("logLevel", Config.DEFAULT_LOG_LEVEL)
                    .put("logMaxDays", Config.DEFAULT_MAX_HISTORY)
                    .put("plugins", new JSONObject());
            // Saved values are merged over the defaults key by key, so a key missing from storage
            // keeps its default; unreadable stored JSON throws here and leaves the defaults in
            // place.
            merge(new JSONObject(preferences.getString(KEY, "{}")));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        TSLog.setContext(context);
        // Runs after the merge, so the log level and history come from the saved settings when
        // they are present.
        applyLogSettings();
    }

    public synchronized boolean getEnabled() {
        return values.optBoolean("enabled");
    }

    public void setEnabled(boolean enabled) {
        set("enabled", enabled);
    }

    public synchronized int getTrackingMode() {
        return values.optInt("trackingMode");
    }

    public void setTrackingMode(int trackingMode) {
        set("trackingMode", trackingMode);
    }

    public synchronized boolean getIsMoving() {
        return values.optBoolean("isMoving");
    }

    public void setIsMoving(boolean isMoving) {
        set("isMoving", isMoving);
    }

    public void setSchedulingEnabled(boolean schedulingEnabled) {
        set("schedulingEnabled", schedulingEnabled);
    }

    public synchronized float getOdometer() {
        // optDouble gives NaN if the key holds something that is not a number.
        return (float) values.optDouble("odometer");
    }

    public synchronized JSONObject getParams() {
        // Returns the object held in the settings, not a copy.
        return values.optJSONObject("params");
    }

    public synchronized boolean getPersist() {
        return values.optBoolean("persist");
    }

    public synchronized int getMaxDaysToPersist() {
        return values.optInt("maxDaysToPersist");
    }

    public synchronized int getMaxRecordsToPersist() {
        return values.optInt("maxRecordsToPersist");
    }

    public synchronized boolean getAutoSync() {
        return values.optBoolean("autoSync");
    }

    public synchronized String getUrl() {
        return values.optString("url");
    }

    public synchronized boolean getDebug() {
        return values.optBoolean("debug");
    }

    public synchronized boolean shouldPersist(TSLocation location) {
        // Example: mode GEOFENCE (-1) with a location that has no geofence compares -1 to LOCATION
        // (1) and returns false; mode NONE (0) equals neither side, so it is false for every
        // location.
        int mode = values.optInt("persistMode");
        if (mode == PERSIST_MODE_ALL) {
            return true;
        }
        return mode == ((location.getGeofence() != null) ? PERSIST_MODE_GEOFENCE : PERSIST_MODE_LOCATION);
    }

    public synchronized void setPluginForEvent(int eventId, String plugin) {
        try {
            // Keyed by plugin name, so a second call for the same plugin replaces its event id.
            values.getJSONObject("plugins").put(plugin, eventId);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        save();
    }

    public synchronized int getPluginForEvent(String plugin) {
        // Unknown plugins give 0.
        return values.optJSONObject("plugins").optInt(plugin, 0);
    }

    /**
     * Merges the given settings into the stored ones.
     */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            // Merging is shallow: a nested object such as params is replaced whole, not combined
            // with the old one.
            merge(config);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        save();
        applyLogSettings();
    }

    public Builder updateWithBuilder() {
        return new Builder();
    }

    /**
     * Not synchronized itself; the lock is taken inside updateWithJSONObject.
     */
    private void set(String key, Object value) {
        try {
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    private void merge(JSONObject config) throws JSONException {
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, config.get(key));
        }
    }

    private void save() {
        // apply() writes in the background; the in-memory values are already current for readers.
        preferences.edit().putString(KEY, values.toString()).apply();
    }

    private void applyLogSettings() {
        TSLog.setLogLevel(values.optInt("logLevel"));
        TSLog.setMaxHistory(values.optInt("logMaxDays"));
    }

    /**
     * An inner class, so commit writes into the TSConfig that created it; the changes go in as one
     * merge and one save.
     */
    public class Builder {
        private final JSONObject changes = new JSONObject();

        public Builder setStopTimeout(Long stopTimeout) {
            try {
                changes.put("stopTimeout", stopTimeout);
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
            return this;
        }

        public void commit() {
            updateWithJSONObject(changes);
        }
    }
}
