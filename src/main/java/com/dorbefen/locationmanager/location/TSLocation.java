/*
 * Builds the JSON record for one platform location at construction time. The record holds a random
 * uuid, a UTC timestamp, the pace and odometer read from TSConfig at that moment, the coordinates
 * and the detected activity. Later additions, the provider data or a geofence block, go into the
 * same object, which toJson hands out directly.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recorded location, as stored and synced: its JSON.
 */
public class TSLocation {
    private final JSONObject json = new JSONObject();

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this(context, location, activity);
        // Runs after the full constructor, so provider is added on top of the base fields.
        put("provider", provider);
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        TSConfig config = TSConfig.getInstance(context);
        // Example: a fix time of 0 ms formats as 1970-01-01T00:00:00.000Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            put("uuid", UUID.randomUUID().toString());
            put("timestamp", format.format(new Date(location.getTime())));
            put("is_moving", config.getIsMoving());
            put("odometer", config.getOdometer());
            // A JSONException while building coords or activity, such as one from a non-finite
            // number, is logged and stops the keys after it from being added.
            put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.getSpeed())
                    .put("heading", location.getBearing())
                    .put("altitude", location.getAltitude()));
            put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * Logs a failing key without stopping the caller.
     */
    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    public void setGeofence(JSONObject geofence) {
        put("geofence", geofence);
    }

    public JSONObject getGeofence() {
        return json.optJSONObject("geofence");
    }

    public JSONObject toJson() {
        // Returns the live object, so changes made through it show up in this location and in its
        // toString.
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
