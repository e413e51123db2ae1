/*
 * Turns a platform geofence transition into data on the triggering location. The location is
 * changed in place to carry the geofence's identifier, action name and extras, and is kept for
 * subscribers to read back.
 */
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition: its location is marked with the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.location = location;
        int transition = geofencingEvent.getGeofenceTransition();
        // Any transition other than enter or exit is named DWELL.
        String action = (transition == Geofence.getGEOFENCE_TRANSITION_ENTER()) ? "ENTER"
                : (transition == Geofence.getGEOFENCE_TRANSITION_EXIT()) ? "EXIT" : "DWELL";
        try {
            // Replaces any geofence data the location already carried.
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", action)
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
