/*
 * Serializes bridge commands so that only one runs at a time. enqueue parses each command into an
 * action string and an optional payload, adds it to a shared static FIFO list and starts
 * processQueue when no command is in flight. processQueue takes the head, binds it to a
 * ResultCallback and submits it to the BackgroundGeolocation thread pool, where run dispatches on
 * the action. Each handler must end by calling onSuccess or onError exactly once. That callback
 * re-enters processQueue, so the next command starts only after the previous one has finished.
 */
package com.dorbefen.locationmanager.command;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.tslocationmanager.Application;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue of commands, each given as a JSON array [action, payload].
 * Commands are run one at a time on the BackgroundGeolocation thread pool;
 * the next command starts when the previous one reports success or error.
 */
public class BridgeCommand implements Runnable {
    public static final String tag = Application.decode("");
    private static final String label = Application.decode("");

    /**
     * FIFO of parsed commands not yet started; every read and write happens while holding this
     * list's own monitor.
     */
    private static final List<BridgeCommand> pendingCommands = new ArrayList<>();
    /**
     * True from the moment a caller wins the compareAndSet in enqueue until processQueue finds the
     * list empty. While it is set, enqueue only appends and leaves starting the next command to
     * the running one's callback.
     */
    private static final AtomicBoolean processing = new AtomicBoolean(false);

    /**
     * Set in execute and held weakly, so a queued command does not keep the context alive;
     * requireContext turns a cleared reference into a CommandException.
     */
    private WeakReference<Context> contextRef;
    private final String action;
    /**
     * Second element of the command array, or null when the array has only one element; its
     * runtime class is checked per action by checkPayloadType.
     */
    private Object payload = null;

    /**
     * Set in execute just before submission; each handler reports through it exactly once to
     * release the queue.
     */
    private ResultCallback callback;

    /**
     * Entry point used by the ResultCallback created in processQueue to move on to the next
     * command.
     */
    static void drainQueue(Context context) {
        processQueue(context);
    }

    /**
     * Enqueue a single command or an array of commands, and start processing if idle.
     */
    public static void enqueue(Context context, JSONArray params) {
        // A leading element that is itself a JSONArray marks a batch. For example, [["a", true],
        // ["b"]] enqueues two commands, while ["a", true] enqueues one. If a batch element is not
        // an array, the JSONException stops the loop, but commands already added stay queued.
        synchronized (pendingCommands) {
            try {
                if (params.get(0).getClass() == JSONArray.class) {
                    for (int i=0,len=params.length();i<len;i++) {
                        JSONArray cmd = params.getJSONArray(i);
                        enqueueArray(cmd);
                    }
                } else {
                    enqueueArray(params);
                }

            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(Application.decode("")+ e.getMessage()));
            }
        }
        // This runs even if parsing failed. With nothing queued, processQueue simply resets the
        // flag.
        if (processing.compareAndSet(false, true)) {
            processQueue(context);
        }
    }

    /**
     * Called with the pendingCommands lock held; it only stores the context and callback and hands
     * the work to the pool, so the lock is not held while the command runs.
     */
    private void execute(Context context, ResultCallback callback) {
        contextRef = new WeakReference<>(context);
        this.callback = callback;
        BackgroundGeolocation.getThreadPool().execute(this);
    }

    /**
     * A malformed command is logged and dropped instead of aborting the rest of a batch.
     */
    private static void enqueueArray(JSONArray params) {
        try {
            BridgeCommand command = new BridgeCommand(params);

            pendingCommands.add(command);
        } catch (CommandException e) {
            TSLog.logger.error(TSLog.error(e.toString()), e);
        }
    }

    /**
     * An array without a string-convertible first element fails with CommandException; any
     * elements after index 1 are ignored.
     */
    private BridgeCommand(JSONArray params) throws CommandException {
        try {
            action = params.getString(0);
            if (params.length() > 1) {
                payload = params.get(1);
            }
        } catch (JSONException e) {
            throw new CommandException(Application.decode(""));
        }
    }

    private static void processQueue(final Context context) {
        synchronized (pendingCommands) {
            // Clearing the flag inside the lock means a concurrent enqueue either sees its command
            // taken here or wins compareAndSet itself.
            if (pendingCommands.isEmpty()) {
                processing.set(false);
                return;
            }
            BridgeCommand command = pendingCommands.remove(0);

            // Success and error both continue the queue, so one failing command never blocks those
            // behind it.
            command.execute(context, new ResultCallback() {
                @Override
                public void onSuccess() {
                    drainQueue(context);
                }
                @Override
                public void onError(CommandException error) {
                    TSLog.logger.error(TSLog.error(error.toString() + Application.decode("")), error);
                    drainQueue(context);
                }
            });
        }
    }

    /**
     * Logs the action and payload, then selects a handler by comparing the action
     * case-insensitively against decoded names; the first match wins.
     */
    @Override
    public void run() {
        TSLog.logger.info(Application.decode("") + action + Application.decode("") + payload + Application.decode(""));

        try {
            if (action.equalsIgnoreCase(Application.decode(""))) {
                stopTracking();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                changeTrackingMode(1);
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                changeTrackingMode(0);
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                startSchedule();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                stopSchedule();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                changePace();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                updateConfig();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                addGeofence();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                addGeofences();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofence();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                removeGeofences();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                uploadLog();
            } else if (action.equalsIgnoreCase(Application.decode(""))) {
                destroyLog();
            } else {
                // An unknown action is reported as an error that carries the action text, which
                // lets the queue advance.
                callback.onError(new CommandException(Application.decode("") + action));
            }
        } catch (CommandException e) {
            // Any CommandException thrown synchronously by a handler (wrong payload type, cleared
            // context) is routed to the callback here.
            callback.onError(e);
        }
    }

    /**
     * Compares exact runtime classes rather than using instanceof. For example, a payload of
     * Integer 1 is rejected where Boolean is required, and a null payload is always rejected.
     */
    private void checkPayloadType(Class<?> clazz) throws CommandException {
        if (payload == null) {
            throw new CommandException(action + Application.decode("") + clazz + Application.decode(""));
        } else if (payload.getClass() != clazz) {
            throw new CommandException(action + Application.decode("") + clazz + Application.decode("") + payload.getClass().toString());
        }
    }

    /**
     * Throws rather than returning null, so every handler that needs a context fails through the
     * normal onError path.
     */
    private Context requireContext() throws CommandException {
        Context context = contextRef.get();
        if (context == null) {
            throw new CommandException(Application.decode(""));
        }
        return context;
    }


    /**
     * Reports success as soon as startSchedule returns, without waiting for any asynchronous
     * result.
     */
    private void startSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(requireContext()).startSchedule();
        callback.onSuccess();
    }

    /**
     * Completion is tied to the stop callback, so the next command waits until stopping has
     * finished or failed.
     */
    private void stopTracking() throws CommandException {
        BackgroundGeolocation.getInstance(requireContext()).stop(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    private void stopSchedule() throws CommandException {
        BackgroundGeolocation.getInstance(requireContext()).stopSchedule();
        callback.onSuccess();
    }

    private void changePace() throws CommandException {
        checkPayloadType(Boolean.class);

        Context context = requireContext();
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(context);
        TSConfig config = TSConfig.getInstance(context);

        // Unboxing is safe here because checkPayloadType has already required a non-null Boolean.
        boolean isMoving = (boolean)payload;
        // When the configured moving state already equals the request, no call is made. For
        // example, a payload of true while getIsMoving() is true succeeds at once.
        if (config.getIsMoving() != isMoving) {
            // A failed pace change is not reported; the queue simply moves on.
            bgService.changePace(isMoving, new TSCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFailure(String error) {
                    callback.onSuccess();
                }
            });
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Applies the JSON object to the configuration synchronously and then reports success.
     */
    private void updateConfig() throws CommandException {
        checkPayloadType(JSONObject.class);
        TSConfig config = TSConfig.getInstance(requireContext());
        config.updateWithJSONObject((JSONObject)payload);
        callback.onSuccess();
    }

    /**
     * Building and adding happen synchronously. Parse or builder errors become onError, while a
     * wrong payload type is thrown and reported by run.
     */
    private void addGeofence() throws CommandException {
        checkPayloadType(JSONObject.class);
        try {
            BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(requireContext());
            bgService.addGeofence(buildGeofence((JSONObject)payload));
            callback.onSuccess();
        } catch (JSONException | TSGeofence.Exception e) {
            callback.onError(new CommandException(e.getMessage()));
        }
    }

    /**
     * Every geofence is built before any is added. For example, if the entry at index 1 of three
     * is not a JSON object, the error is reported and none of them reach addGeofences.
     */
    private void addGeofences() throws CommandException {
        checkPayloadType(JSONArray.class);
        JSONArray data = (JSONArray)payload;
        List<TSGeofence> geofences = new ArrayList<>();
        for(int i=0,len=data.length();i<len;i++) {
            try {
                JSONObject jsonGeofence = data.getJSONObject(i);
                TSGeofence geofence = buildGeofence(jsonGeofence);
                geofences.add(geofence);
            } catch (JSONException | TSGeofence.Exception e) {
                callback.onError(new CommandException(e.getMessage()));
                return;
            }
        }
        // An empty array reaches this point and passes an empty list.
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(requireContext());
        bgService.addGeofences(geofences, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * The identifier must arrive as a JSON string; a numeric identifier fails the type check.
     */
    private void removeGeofence() throws CommandException {
        checkPayloadType(String.class);

        Context context = requireContext();
        String identifier = String.valueOf(payload);
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(context);

        bgService.removeGeofence(identifier, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                // A removal failure is reported as success, so the queue continues without an
                // error log.
                callback.onSuccess();
            }
        });
    }

    private void removeGeofences() throws CommandException {
        // A missing payload is replaced by an empty array so that the type check below passes.
        if (payload == null) { payload = new JSONArray(); }
        checkPayloadType(JSONArray.class);

        List<String> identifiers = new ArrayList<>();
        try {
            JSONArray data = (JSONArray) payload;
            for (int i = 0, len = data.length(); i < len; i++) {
                // Elements are converted with toString, so a number 42 becomes the identifier
                // "42".
                identifiers.add(data.get(i).toString());
            }
        } catch (JSONException e) {
            throw new CommandException(e.getMessage());
        }
        BackgroundGeolocation bgService = BackgroundGeolocation.getInstance(requireContext());
        bgService.removeGeofences(identifiers, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onSuccess();
            }
        });
    }

    /**
     * The enabled flag and the previous mode are read before setTrackingMode overwrites the mode;
     * read afterwards, modeChanged would always be false.
     */
    private void changeTrackingMode(final int trackingMode) throws CommandException {
        Context context = requireContext();
        TSConfig config = TSConfig.getInstance(context);
        boolean enabled = config.getEnabled();
        boolean modeChanged = config.getTrackingMode() != trackingMode;
        config.setTrackingMode(trackingMode);

        TSLocationCallback locationCallback = new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                callback.onSuccess();
            }
            @Override
            public void onError(Integer errorCode) {
                callback.onError(new CommandException(errorCode.toString()));
            }
        };
        // Example: the current mode is 0, tracking is enabled and 1 is requested, so the mode is
        // switched in place. If the mode is unchanged or tracking is disabled, the service is
        // started instead. The command completes on the first location or error callback.
        if (modeChanged && enabled) {
            TrackingService.changeTrackingMode(context, trackingMode, locationCallback);
        } else {
            TrackingService.start(context, locationCallback);
        }
    }

    /**
     * Uploads log entries selected by a default SQLQuery to the URL carried in the String payload,
     * finishing when the upload callback fires.
     */
    private void uploadLog() throws CommandException {
        checkPayloadType(String.class);

        String url = String.valueOf(payload);
        SQLQuery query = SQLQuery.create();
        TSLog.uploadLog(requireContext(), url, query, new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Completion waits for destroyLog's callback, and a failure is passed on as a
     * CommandException.
     */
    private void destroyLog() throws CommandException {
        BackgroundGeolocation.getInstance(requireContext()).destroyLog(new TSCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }
            @Override
            public void onFailure(String error) {
                callback.onError(new CommandException(error));
            }
        });
    }

    /**
     * Copies only the keys present in the JSON object onto the builder, so absent fields keep the
     * builder's defaults. A present key of the wrong type throws JSONException, and radius is
     * narrowed from double to float.
     */
    private static TSGeofence buildGeofence(JSONObject params) throws TSGeofence.Exception, JSONException {
        TSGeofence.Builder builder = new TSGeofence.Builder();

        if (params.has(Application.decode(""))) {
            builder.setIdentifier(params.getString(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setLatitude(params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setLongitude(params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setRadius((float)params.getDouble(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnEntry(params.getBoolean(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnExit(params.getBoolean(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setNotifyOnDwell(params.getBoolean(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setLoiteringDelay(params.getInt(Application.decode("")));
        }
        if (params.has(Application.decode(""))) {
            builder.setExtras(params.getJSONObject(Application.decode("")));
        }
        // build can reject the collected values with TSGeofence.Exception, which the callers
        // report through onError.
        return builder.build();
    }

    /**
     * Completion contract for a single command: exactly one of these must be called, or processing
     * stays true and the queue stops.
     */
    interface ResultCallback {
        void onSuccess();
        void onError(CommandException error);
    }
    /**
     * Keeps its message in its own field, and toString prefixes it with a decoded label for the
     * log lines written by processQueue and enqueueArray.
     */
    static class CommandException extends Exception {
        private final String message;
        CommandException(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return Application.decode("") + message;
        }
    }
}
