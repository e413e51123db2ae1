/*
 * Gives an app one object per application context for stopping tracking, changing pace, toggling
 * scheduling, editing geofences, clearing the log and uploading stored locations. Settings live in
 * the TSConfig singleton, and geofences and locations live in the LocationDatabase singleton.
 * Callbacks run on the caller's thread except in sync, whose work and callback run on one
 * background thread shared by the whole process. Sync results are also posted on the default
 * EventBus, both as an HttpEvent and wrapped in a HeadlessEvent for a headless task registered
 * when the first instance is built.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.HttpEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point for an app: tracking, geofences, sync and the log.
 */
public class BackgroundGeolocation {
    public static final String EVENT_HTTP = "http";

    /**
     * A single worker, so sync requests queued here run one after another and never overlap;
     * getThreadPool lets other code queue work on the same thread.
     */
    private static final ExecutorService threadPool = Executors.newSingleThreadExecutor();
    private static BackgroundGeolocation instance;
    private static boolean headlessTaskRegistered = false;

    private final Context context;

    /**
     * Compares application contexts by identity: a different one gets a new instance, and
     * otherwise every caller gets the same object.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new BackgroundGeolocation(applicationContext);
        }
        return instance;
    }

    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
        // Runs on every construction, but the static flag inside makes the registration happen at
        // most once per process.
        registerHeadlessTask();
    }

    /**
     * Registers the app's headless task, <packageName>.BackgroundGeolocationHeadlessTask, on EventBus once, if it exists.
     */
    private void registerHeadlessTask() {
        if (headlessTaskRegistered) {
            return;
        }
        // Set before the lookup, so a missing or failing class is tried once and is not tried
        // again when a new instance is made.
        headlessTaskRegistered = true;
        try {
            Class<?> headlessTask = Class.forName(context.getPackageName() + ".BackgroundGeolocationHeadlessTask");
            // Any reflective failure, including a missing class or a constructor that can't be
            // reached, lands in the catch and is only logged.
            EventBus.getDefault().register(headlessTask.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            TSLog.logger.debug("No headless task: " + e);
        }
    }

    /**
     * Tracking off: location updates removed.
     */
    public void stop(TSCallback callback) {
        // The service is stopped before the enabled setting is cleared, and the callback always
        // reports success.
        TrackingService.stop(context);
        TSConfig.getInstance(context).setEnabled(false);
        callback.onSuccess();
    }

    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // Pace can only change while tracking is enabled; otherwise the stored flag is left as it
        // was.
        if (!config.getEnabled()) {
            callback.onFailure("changePace: tracking is off");
            return;
        }
        // Only the stored flag changes here; TSLocation reads it each time it builds a record.
        config.setIsMoving(isMoving);
        callback.onSuccess();
    }

    public void startSchedule() {
        TSConfig.getInstance(context).setSchedulingEnabled(true);
    }

    public void stopSchedule() {
        TSConfig.getInstance(context).setSchedulingEnabled(false);
    }

    public void addGeofence(TSGeofence geofence) {
        GeofenceDAO.getInstance(context).add(geofence);
    }

    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        // A geofence that fails to serialize is skipped by the DAO, and the callback still reports
        // success.
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        if (GeofenceDAO.getInstance(context).remove(identifier)) {
            callback.onSuccess();
        } else {
            callback.onFailure("No geofence: " + identifier);
        }
    }

    /**
     * Removes the geofences with these identifiers; an empty list removes all.
     */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        if (identifiers.isEmpty()) {
            dao.removeAll();
        }
        for (String identifier : identifiers) {
            // Unknown identifiers are ignored here, unlike in removeGeofence, so this callback
            // always succeeds.
            dao.remove(identifier);
        }
        callback.onSuccess();
    }

    public void destroyLog(TSCallback callback) {
        LocationDatabase.getInstance(context).clearLog();
        callback.onSuccess();
    }

    /**
     * POSTs the stored locations, with the params setting, to the url setting; a 2xx answer deletes them.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Settings are read when the task runs, not when sync is called, so changes made
                // in between apply.
                TSConfig config = TSConfig.getInstance(context);
                String url = config.getUrl();
                if (url.isEmpty()) {
                    callback.onFailure("sync: no url");
                    return;
                }
                LocationDatabase database = LocationDatabase.getInstance(context);
                // The records are captured before the request, so only these are deleted
                // afterwards; locations stored while the request is in flight wait for the next
                // sync.
                List<LocationModel> records = database.getLocations();
                try {
                    JSONArray locations = new JSONArray();
                    for (LocationModel record : records) {
                        locations.put(record.json);
                    }
                    // Params are merged in after the array, so a params key named "location"
                    // replaces it. Example: params {"user":7} and two records give
                    // {"location":[r1,r2],"user":7}.
                    JSONObject body = new JSONObject().put("location", locations);
                    JSONObject params = config.getParams();
                    Iterator<String> keys = params.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        body.put(key, params.get(key));
                    }
                    // A network failure throws IOException here, which skips the events and the
                    // deletion, so the records stay stored.
                    HttpEvent response = HttpEvent.post(url, body.toString());
                    // Both events are posted whatever the status, before the callback runs.
                    EventBus.getDefault().post(response);
                    EventBus.getDefault().post(new HeadlessEvent(context, EVENT_HTTP, response));
                    if (response.isSuccess()) {
                        // Records are deleted only on a 2xx status; any other status keeps them
                        // and reports "status text", such as "500 Server Error".
                        database.remove(records);
                        callback.onSuccess(records);
                    } else {
                        callback.onFailure(response.getStatus() + " " + response.getResponseText());
                    }
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
