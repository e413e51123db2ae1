/*
 * Reports whether Android's GPS and network location providers are on, as a small JSON object.
 * getCurrentLocationProvider reads both providers at the moment it is called, so each call
 * reflects the current device state.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android's location providers, as the library reports them.
 */
public class TSLocationManager {
    private final LocationManager locationManager;

    /**
     * Builds a new wrapper on every call; no instance is cached or shared.
     */
    public static TSLocationManager getInstance(Context context) {
        return new TSLocationManager(context);
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * @return the state of the location providers: enabled, gps, network
     */
    public JSONObject getCurrentLocationProvider() {
        JSONObject provider = new JSONObject();
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        try {
            // "enabled" is true when at least one provider is on: gps false and network true gives
            // {"enabled":true,"gps":false,"network":true}.
            provider.put("enabled", gps || network).put("gps", gps).put("network", network);
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return provider;
    }
}
