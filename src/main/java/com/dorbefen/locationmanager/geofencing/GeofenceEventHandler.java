/*
 * Handles one geofencing event as soon as it is constructed. It plays a debug sound picked by
 * transition type and logs the triggering geofence ids. It then annotates the triggering location
 * with odometer, battery and motion extras and posts it on the EventBus as a TSLocation. For each
 * triggering geofence found in GeofenceDAO it builds a GeofenceEvent, persists its location and
 * posts the event. Each path ends by scheduling stopBackgroundTask for the given taskId one second
 * later on the main thread.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.plugin.AvailabilityChecker;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    /**
     * Prefix for this handler's debug log lines.
     */
    public static String logTag = Application.ujBvejbwuJ("");

    private final Context context;
    /**
     * Id of the background task passed to BackgroundTaskManager.stopBackgroundTask when handling
     * finishes.
     */
    private final int taskId;

    /**
     * The whole event is processed inside the constructor, so the object needs no further calls
     * after creation.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent geofencingEvent, int taskId) {
        this.taskId = taskId;
        this.context = context;
        handleGeofenceEvent(geofencingEvent);
    }
    // Stops the background task on the main thread after the given delay.
    private void scheduleStop(long delay) {
        // Binding to the main looper runs the stop on the main thread, whichever thread
        // scheduleStop is called from.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            public void run() {
                TSLog.logger.debug(logTag + Application.ujBvejbwuJ(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }
        }, delay);
    }
    /**
     * Annotate location with additional metadata extras.
     *
     * @param location the location to annotate
     */
    private void addLocationExtras(Location location) {
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        // A missing bundle is replaced here, so setExtras below always leaves non-null extras,
        // which handleGeofenceEvent relies on when it writes more keys.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.ujBvejbwuJ(""), Application.ujBvejbwuJ("") );

        float odometer = config.getOdometer();
        extras.putFloat(Application.ujBvejbwuJ(""), odometer );

        // Read the battery level and charging state from the current sticky broadcast, if any.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.ujBvejbwuJ("")));
        if (stickyIntent != null) {
            // The cast applies to the first extra only, so the division is in float: extras of 50
            // and 100 give 0.5 rather than 0.
            float batteryLevel = (float) stickyIntent.getIntExtra(Application.ujBvejbwuJ(""), -1) / stickyIntent.getIntExtra(Application.ujBvejbwuJ(""), -1);
            extras.putFloat(Application.ujBvejbwuJ(""), batteryLevel );

            int batteryStatus = stickyIntent.getIntExtra(Application.ujBvejbwuJ(""), -1);
            // Both the charging status and the full status count as charging.
            boolean isCharging = (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING || batteryStatus == BatteryManager.BATTERY_STATUS_FULL);
            extras.putBoolean(Application.ujBvejbwuJ(""), isCharging );
        }
        location.setExtras(extras);
    }
    private void persistLocation(TSLocation tsLocation) {
        final TSConfig config = TSConfig.getInstance(context);

        // The config decides per location whether it is stored at all; when it is not, only the
        // delayed stop follows.
        boolean shouldPersist = config.shouldPersist(tsLocation);

        if (!shouldPersist) {
            scheduleStop(1000L);
            return;
        }
        // A PersistEvent subscriber takes over storage and the local database is skipped. If
        // ensureLoaded fails, only a warning is logged. Both cases fall through to the stop at the
        // end.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (AvailabilityChecker.getInstance().ensureLoaded(context)) {
                PersistEvent persistEvent = new PersistEvent(context, tsLocation, config.getParams());
                EventBus.getDefault().post(persistEvent);
            } else {
                TSLog.logger.warn(TSLog.warn(Application.ujBvejbwuJ("")));
            }
        } else if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
            scheduleStop(1000L);
            return;
        } else {
            boolean insertSuccess = LocationDatabase.getInstance(context).persist(tsLocation);
            if (insertSuccess) {
                // With auto-sync, the stop waits for the sync callback, on success or failure
                // alike, and the return below keeps a second immediate stop from being scheduled.
                if (config.getAutoSync()) {
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String error) {
                            scheduleStop(1000L);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStop(1000L);
                        }
                    });
                    return;
                }
            } else {
                // A failed insert is logged together with the location, and the handler still
                // stops at the end.
                TSLog.logger.error(TSLog.error(Application.ujBvejbwuJ("") + tsLocation));
            }
        }
        // Shared end of every branch that has not already scheduled a stop or deferred it to the
        // sync callback.
        scheduleStop(1000L);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String text = Application.ujBvejbwuJ("");
        String soundId = "";
        // A transition other than enter, exit or dwell leaves soundId empty and keeps the default
        // text.
        int transitionType = geofencingEvent.getGeofenceTransition();

        if (transitionType == Geofence.getGEOFENCE_TRANSITION_ENTER()) {
            soundId = Application.ujBvejbwuJ("");
            text = Application.ujBvejbwuJ("");
        } else if (transitionType == Geofence.getGEOFENCE_TRANSITION_EXIT()) {
            soundId = Application.ujBvejbwuJ("");
            text = Application.ujBvejbwuJ("");
        } else if (transitionType == Geofence.getGEOFENCE_TRANSITION_DWELL()) {
            soundId = Application.ujBvejbwuJ("");
            text = Application.ujBvejbwuJ("");
        }
        TSMediaPlayer.getInstance().debug(context, soundId);

        // Log debug notification
        StringBuilder sb = new StringBuilder();
        sb.append(TSLog.header(Application.ujBvejbwuJ("") + text));
        // Adds one boxed row per triggering geofence request id.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            sb.append(TSLog.boxRow(geofence.getRequestId()));
        }
        sb.append(Application.ujBvejbwuJ(""));
        TSLog.logger.info(sb.toString());

        // The triggering location is annotated in place, and the same object feeds every
        // TSLocation built below.
        Location location = geofencingEvent.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager tracker = TSLocationManager.getInstance(context);
        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        // These extras are non-null because addLocationExtras set them. The odometer is read from
        // config again and overwrites the earlier value.
        extras.putBoolean(Application.ujBvejbwuJ(""), isMoving );

        float odometer = config.getOdometer();
        extras.putFloat(Application.ujBvejbwuJ(""), odometer );

        TSLocation tsLoc = new TSLocation(
                context,
                location,
                ActivityRecognitionService.getMostProbableActivity(),
                tracker.getCurrentLocationProvider()
        );
        // This general location event, built with the current provider, is posted once, before any
        // per-geofence handling.
        EventBus.getDefault().post(tsLoc);

        boolean persisted = false;
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // When max records to persist is 0, every geofence is skipped and no GeofenceEvent is
            // posted, so the stop comes only from the check after the loop.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsGeofence = dao.find(geofence.getRequestId());
                if (tsGeofence != null) {
                    // A fresh TSLocation is built for each geofence, this time without the
                    // provider argument.
                    tsLoc = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                } else {
                    // Ids unknown to the DAO are logged and skipped without persisting.
                    TSLog.logger.error(Application.ujBvejbwuJ("") + geofence.getRequestId());
                    continue;
                }
                GeofenceEvent geofenceEvent = new GeofenceEvent(geofencingEvent, tsGeofence, tsLoc);
                // Each matched geofence persists separately, and each call schedules its own stop:
                // two matched geofences lead to two stop requests for the same taskId.
                persistLocation(geofenceEvent.getLocation());
                persisted = true;
                EventBus.getDefault().post(geofenceEvent);
            }
        }
        // Without any persistLocation call no stop would be scheduled, so one is added here.
        if (!persisted) {
            scheduleStop(1000L);
        }
    }
}
