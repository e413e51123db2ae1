/*
 * Starts and stops location updates from Android's LocationManager, keeping at most one listener
 * in a static field. start picks GPS if it is on, otherwise network, then marks tracking enabled
 * in TSConfig and replaces any earlier listener. The listener posts every location to the EventBus
 * and passes only the first one to the caller's callback. stop removes the listener. Both methods
 * are synchronized on the class, so they never interleave.
 */
package com.dorbefen.locationmanager.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;

import org.greenrobot.eventbus.EventBus;

/**
 * Location tracking: turns it on and off, and hands on each location from Android's LocationManager.
 */
public class TrackingService {
    /** onError code when no location provider is on. */
    public static final int LOCATION_ERROR_DISABLED = 1;
    /**
     * The minimum time between updates asked of the provider, in milliseconds; the distance
     * threshold passed with it is 0.
     */
    private static final long INTERVAL_MS = 1000L;

    private static LocationListener listener;

    /**
     * Tracking on; the current location goes to the callback.
     */
    public static synchronized void start(final Context context, final TSLocationCallback callback) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        // With neither provider on, the callback gets LOCATION_ERROR_DISABLED and the enabled
        // setting is left unchanged.
        if (provider == null) {
            callback.onError(LOCATION_ERROR_DISABLED);
            return;
        }
        TSConfig.getInstance(context).setEnabled(true);
        // Removes the previous listener first so repeated starts don't stack registrations.
        // Calling stop here is allowed because both methods lock the same class monitor, which is
        // reentrant.
        stop(context);
        listener = new LocationListener() {
            // This flag belongs to each listener, so every start or changeTrackingMode call
            // reports its first location once to its own callback. Later fixes go only to the
            // EventBus.
            private boolean first = true;

            @Override
            public void onLocationChanged(Location location) {
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                EventBus.getDefault().post(tsLocation);
                if (first) {
                    first = false;
                    callback.onLocation(tsLocation);
                }
            }
        };
        // Listener callbacks arrive on the main looper.
        locationManager.requestLocationUpdates(provider, INTERVAL_MS, 0f, listener, Looper.getMainLooper());
    }

    public static void changeTrackingMode(Context context, int trackingMode, TSLocationCallback callback) {
        TSConfig.getInstance(context).setTrackingMode(trackingMode);
        // The mode is stored first, then start runs again and replaces the current listener with a
        // new one.
        start(context, callback);
    }

    /**
     * Removes the location updates.
     */
    public static synchronized void stop(Context context) {
        if (listener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            listener = null;
        }
    }
}
