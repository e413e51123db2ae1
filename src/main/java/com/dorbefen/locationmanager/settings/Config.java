/*
 * Holds the location manager's settings as public static fields, described by a registry of
 * ConfigEntry records, each with a key, a type code, a default, an optional setter name, an
 * optional minimum and some flags. A JSON config goes through loadFromJson: each entry's value is
 * read and coerced by readJsonValue, passed through an optional setter found by reflection,
 * assigned to the static field whose name equals the key, and written to SharedPreferences.
 * saveDefaults runs the same path with defaults, and buildJsonFromPrefs goes the other way to
 * rebuild JSON from stored preferences. The class also checks a license by comparing a digest
 * built from the package name against a manifest meta-data value, and reports a mismatch through
 * the log and an EventBus event. The shared prefs field must be assigned before any of these run,
 * and every entry key must name a declared field of this class.
 */
package com.dorbefen.locationmanager.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.dorbefen.locationmanager.event.SettingsFailureEvent;
import com.dorbefen.locationmanager.license.LicenseVerifier;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.location.DetectedActivity;
import com.dorbefen.xms.g.location.LocationRequest;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    /**
     * Read by isStarted and isReadyToStart; setStarted is its only writer here.
     */
    private static boolean started = false;
    /**
     * Set to true by markResetPending once verifySignature has obtained a digest, and read by
     * refreshConfig to decide whether to skip restoring defaults.
     */
    private static boolean resetPending = false;
    private static boolean warningShown = false;
    /**
     * Chooses the branch in refreshConfig: when true, the signature is checked again instead of
     * defaults being restored.
     */
    private static boolean cachedSetup = false;
    /**
     * Becomes true only when getMetaDataKey finds a non-null manifest value, and is one of the
     * three conditions refreshConfig tests.
     */
    private static boolean hasMetaDataKey = false;
    /**
     * Updated at the start of every verifySignature call; reportFailure reads it to swap in
     * different title and message text for debuggable builds.
     */
    private static boolean isDebuggable = false;

    public static final int MODE_NONE = 0;
    public static final int MODE_INVALID = -1;
    public static final int MODE_SINGLE = 1;

    public static final float DEFAULT_RADIUS = 100f;

    public static final boolean DEFAULT_DEBUG = false;
    public static final boolean DEFAULT_STOP_ON_TERMINATE = true;
    public static final boolean DEFAULT_START_ON_BOOT = false;
    public static final boolean DEFAULT_FOREGROUND_SERVICE = false;
    public static final boolean DEFAULT_PERSIST = true;
    public static final boolean DEFAULT_HEADLESS = false;
    public static final boolean DEFAULT_SCHEDULE_USE_ALARM = false;
    public static final int DEFAULT_MAX_RECORDS = -1;
    public static final boolean DEFAULT_DISABLE_ELASTICITY = false;
    public static final int DEFAULT_LOG_LEVEL = 5;
    public static final int DEFAULT_MAX_HISTORY = 3;
    public static final int DEFAULT_DISTANCE_FILTER = 0;
    public static final long DEFAULT_FASTEST_INTERVAL_MS = 1000L;
    public static final long DEFAULT_LOCATION_INTERVAL_MS = 10000L;
    public static final long DEFAULT_UPDATE_INTERVAL_MS = 1000L;
    public static final boolean DEFAULT_STOP_DETECTION = true;
    public static final boolean DEFAULT_LOW_POWER_MODE = false;
    public static final long DEFAULT_DEFER_TIME = 0L;
    public static final int DEFAULT_STATIONARY_RADIUS = 25;

    /**
     * Whether the config has been loaded from JSON.
     */
    private static boolean loaded = false;

    /**
     * Only delegates to LicenseVerifier.checkLicense with the given context; it starts nothing
     * itself.
     */
    public static void startTrackingService(Context context) {
        LicenseVerifier.checkLicense(context);
    }

    /**
     * Returns whatever LicenseVerifier.isLicensed reports for the context.
     */
    public static boolean isTrackingServiceRunning(Context context) {
        return LicenseVerifier.isLicensed(context);
    }

    public static final String LOOKUP_KEY = Application.decode("");
    public static final String LOOKUP_KEY_ALT = Application.decode("");
    public static final String LOOKUP_KEY_EXTRA = Application.decode("");
    public static final String LOOKUP_KEY_FALLBACK = Application.decode("");

    public static String licenseKey;
    public static Boolean configured;
    public static String accountId;
    public static String deviceId;
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_LABEL = "";
    public static final String ENCODED_TEXT = Application.decode("");
    public static final String EMPTY_VALUE = "";
    public static final String EMPTY_NAME = "";

    public static final String ENCODED_LABEL = Application.decode("");
    private static final String ENCODED_VALUE = Application.decode("");
    public static final String ENCODED_TITLE = Application.decode("");
    public static final String EMPTY_TITLE = "";
    public static final String EMPTY_MESSAGE = "";
    public static final String ENCODED_MESSAGE = Application.decode("");

    public static String notificationTitle;
    public static String notificationText;

    public static Long activityStartTime;
    public static Integer retryLimit;
    public static ArrayList<Integer> activityTypeIds;
    public static Boolean headlessEnabled;
    public static Integer activityInterval;
    public static Long lastLocationTime;
    public static Boolean stopOnTerminate;
    public static Boolean periodicEnabled;
    public static Integer desiredAccuracy;
    public static Integer periodicInterval;
    public static Integer distanceFilter;
    public static Boolean heartbeatEnabled;
    public static Integer stopTimeout;
    public static JSONObject extrasJson;
    public static JSONObject geofenceJson;
    public static JSONObject configJson;
    public static String platformName;
    public static Integer maxRecords;
    public static Long lastHeartbeatTime;
    public static Boolean schedulingEnabled;
    public static Boolean syncEnabled;
    public static Boolean autoStart;
    public static Integer stationaryRadius;
    public static Boolean locationEnabled;
    public static Boolean batteryOptimized;
    public static Boolean persistent;
    public static Boolean logging;
    public static Boolean foregroundService;
    public static Boolean requestingPermission;
    public static Integer heartbeatInterval;
    public static Boolean notificationChannelEnabled;
    public static Integer syncInterval;
    public static String endpoint;
    public static String serverUrl;
    public static String hostName;
    public static String fallbackToken;
    public static String primaryToken;
    public static String sessionId;
    public static JSONArray routeJson;
    public static String userId;
    public static Boolean firstRun;
    public static String deviceToken;
    public static Integer batteryThreshold;
    public static Boolean stopDetection;
    public static Boolean periodicSyncEnabled;
    public static String environment;
    public static Boolean autoStartEnabled;
    public static Float minimumSpeed;
    public static Float baseRadius;
    public static Integer stationaryTimeout;
    public static Float maxDisplacement;
    public static Long lastSyncTime;
    public static Long lastUpdateTime;
    public static Integer motionTimeout;
    public static Long lastStopTime;
    public static Boolean lowPowerMode;
    public static Float speedFactor;
    public static Boolean trackingActive;

    /**
     * Backing store for every persisted setting; readPreference, writePreference, the persisting
     * setters, saveDefaults and buildJsonFromPrefs all dereference it, so it must be assigned
     * before any of them runs.
     */
    private static SharedPreferences prefs;

    public static final long DEFAULT_TIMEOUT_MS = 10000L;

    public static final Float DEFAULT_ACCURACY_METERS = DEFAULT_RADIUS;
    public static final Float DEFAULT_MIN_DISPLACEMENT = 10f;
    public static final Integer DEFAULT_INTERVAL_S = 60;
    public static final Float DEFAULT_SCALE = 1f;
    public static final int DEFAULT_BATTERY_LEVEL = 75;
    public static final Integer DEFAULT_SPEED = 25;
    public static final Boolean DEFAULT_ENABLED = false;
    public static final Integer DEFAULT_ZERO = 0;
    public static final Integer DEFAULT_STATE_CODE = DEFAULT_ZERO;
    public static final String DEFAULT_NULL_STRING = null;
    public static final Integer DEFAULT_DELAY_MS = 60000;

    public static final boolean DEFAULT_MOCK_ALLOWED = false;

    /**
     * Initialised from the shared boxed false constant, so isVerbose can unbox it even before any
     * config is loaded.
     */
    public static Boolean verbose = DEFAULT_ENABLED;
    /**
     * Starts at the same value as DEFAULT_LOG_LEVEL and is pushed into TSLog at the end of
     * loadFromJson.
     */
    public static Integer logLevel = 5;
    /**
     * Starts at the same value as DEFAULT_MAX_HISTORY and is pushed into TSLog.setMaxHistory at
     * the end of loadFromJson.
     */
    public static Integer maxHistory = 3;

    public static final long DEFAULT_BATCH_SIZE = 5L;

    public static final int UNSET_INT = -1;

    /**
     * Registry walked in order by loadFromJson, saveDefaults and buildJsonFromPrefs; each entry's
     * key doubles as the SharedPreferences key and the name of the static field that setFieldValue
     * assigns.
     */
    public static ArrayList<ConfigEntry> configEntries = new ArrayList<>();
    /**
     * Rebuilt by each loadFromJson call to hold just the keys the last JSON config contained, and
     * queried by isKeyLoaded.
     */
    public static ArrayList<String> configKeys = new ArrayList<>();

    private static boolean isSchedulingEnabled() {
        return schedulingEnabled;
    }

    private static long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    private static String getAccountId() {
        // An empty account id is reported as null, so callers can test one condition for "not
        // set".
        return (!accountId.isEmpty()) ? accountId : null;
    }

    private static JSONObject getGeofenceJson() {
        return geofenceJson;
    }

    private static String getUserId() {
        return userId;
    }

    private static Integer getHeartbeatInterval() {
        return heartbeatInterval;
    }

    private static String getDeviceId() {
        // Falls back to a fixed constant when no device id has been assigned, so this never
        // returns null.
        return deviceId == null ? Application.decode("") : deviceId;
    }

    private static String getNotificationTitle() {
        return notificationTitle;
    }

    private static Integer getMaxRecords() {
        return maxRecords;
    }

    private static boolean isPeriodicSyncEnabled() {
        return periodicSyncEnabled;
    }

    private static String getNotificationText() {
        return (!notificationText.isEmpty() ? notificationText : null);
    }

    private static Integer getMotionTimeout() {
        return motionTimeout;
    }

    private static long getLastSyncTime() {
        return lastSyncTime;
    }

    private static String getPlatformName() {
        // Accepts only two platform names, compared case-insensitively; any other value is logged
        // as a warning and overwritten in the field, so the correction sticks for later calls.
        if (!platformName.equalsIgnoreCase(Application.decode("")) && !platformName.equalsIgnoreCase(Application.decode(""))) {
            TSLog.logger.warn(TSLog.warn(Application.decode("") + platformName));
            platformName = Application.decode("");
        }
        return platformName;
    }

    private static int getLogLevel() {
        return logLevel;
    }

    private static int getMaxHistory() {
        return maxHistory;
    }

    private static int getStopTimeout() {
        return stopTimeout;
    }

    private static int getDesiredAccuracy() {
        return desiredAccuracy;
    }

    private static Integer getPeriodicInterval() {
        return periodicInterval;
    }

    private static Integer getRetryLimit() {
        return retryLimit;
    }

    private static String getHostName() {
        return hostName;
    }

    private static String getFallbackToken() {
        return fallbackToken;
    }

    private static String getSessionId() {
        return sessionId;
    }

    private static Integer getSyncInterval() {
        return syncInterval;
    }

    private static String getPrimaryToken() {
        // An empty primary token falls back to fallbackToken, which may itself be null.
        return !primaryToken.isEmpty() ? primaryToken : fallbackToken;
    }

    /**
     * Returns baseRadius unchanged for a non-positive distance or in low-power mode; otherwise it
     * rounds distance/5 to the nearest whole step and grows the radius by baseRadius * speedFactor
     * per step.
     */
    private static float scaleDisplacement(float distance) {
        if (distance <= 0 || isLowPowerMode()) return baseRadius;

        double value = 5.0;
        // floor(x / 5 + 0.5) rounds to the nearest step, and the trailing * 5 / 5 cancels out.
        // With distance 12, 12 / 5 + 0.5 = 2.9, floor gives 2, and with baseRadius 100 and
        // speedFactor 1 the result is 100 + 100 * 1 * 2 = 300.
        double v = Math.floor(distance / value + 0.5) * value / value;
        if (v < 0) { v = 0; }

        return (float) (baseRadius + (baseRadius * speedFactor *(float) v));
    }

    private static long getActivityStartTime() {
        return activityStartTime;
    }

    /**
     * True only if the key was present in the JSON passed to the most recent loadFromJson.
     */
    private static Boolean isKeyLoaded(String key) {
        return configKeys.contains(key);
    }

    // Entry types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray
    private static Object readPreference(ConfigEntry entry) {
        // Reads the entry's stored value with the getter that matches its type code and uses the
        // entry default when the key is absent; an unknown type code yields null.
        Object out = null;
        try {
            switch (entry.type) {
                case 0:
                    // A null default is passed through as null instead of being turned into the
                    // text "null".
                    out = prefs.getString(entry.key, (entry.defaultValue != null) ? entry.defaultValue.toString() : null);
                    break;
                case 1:
                    out = prefs.getInt(entry.key, (Integer) entry.defaultValue);
                    break;
                case 2:
                    out = prefs.getFloat(entry.key, (Float) entry.defaultValue);
                    break;
                case 3:
                    out = prefs.getBoolean(entry.key, (Boolean) entry.defaultValue);
                    break;
                case 4:
                    out = prefs.getLong(entry.key, (Long) entry.defaultValue);
                    break;
                case 5:
                    try {
                        // JSON types are stored as strings, so the default's toString is parsed
                        // when the key is missing; unparsable text is logged and replaced by an
                        // empty object.
                        out = new JSONObject(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        out = new JSONObject();
                        e.printStackTrace();
                    }
                    break;
                case 6:
                    try {
                        // Same handling as the object case: an unparsable stored array becomes an
                        // empty JSONArray instead of failing the read.
                        out = new JSONArray(prefs.getString(entry.key, entry.defaultValue.toString()));
                    } catch (JSONException e) {
                        TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
                        out = new JSONArray();
                        e.printStackTrace();
                    }
                    break;
            }
        } catch (ClassCastException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+ entry.key + Application.decode("")));
            out = entry.defaultValue;
        }
        return out;
    }

    /**
     * Chooses the value, falling back to the default when value is null, and passes it through the
     * static method named by entry.methodName if there is one. A void setter leaves the value as
     * it was, while a setter that returns something replaces it with its return. A missing method
     * or a failed call returns null, and setFieldValue then stores that null.
     */
    private static Object invokeSetter(Object value, ConfigEntry entry) {
        Object result = (value != null) ? value : entry.defaultValue;
        if (entry.methodName == null) return result;

        Method method = null;
        try {
            switch (entry.type) {
                case 0:
                    // The setter is looked up by name with the boxed parameter type for the
                    // entry's type code, so a method that takes a primitive parameter is not
                    // matched by this lookup.
                    method = Config.class.getDeclaredMethod(entry.methodName, String.class);
                    break;
                case 1:
                    method = Config.class.getDeclaredMethod(entry.methodName, Integer.class);
                    break;
                case 2:
                    method = Config.class.getDeclaredMethod(entry.methodName, Float.class);
                    break;
                case 3:
                    method = Config.class.getDeclaredMethod(entry.methodName, Boolean.class);
                    break;
                case 4:
                    method = Config.class.getDeclaredMethod(entry.methodName, Long.class);
                    break;
                case 5:
                    method = Config.class.getDeclaredMethod(entry.methodName, JSONObject.class);
                    break;
                case 6:
                    method = Config.class.getDeclaredMethod(entry.methodName, JSONArray.class);
                    break;
            }
        } catch (NoSuchMethodException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }

        try {
            if (method != null) {
                // The setters are static, so the receiver passed to invoke is ignored by
                // reflection.
                Object returned = method.invoke(Config.class, result);
                result = (method.getReturnType() == void.class) ? result : returned;
            } else {
                // Reached only for a type code outside 0 to 6, where no method was looked up.
                result = entry.defaultValue;
            }
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        } catch (InvocationTargetException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            e.printStackTrace();
            return null;
        }
        return result;
    }


    /**
     * Throws JSONException when the key is missing, so callers first check config.has. A JSON null
     * maps to the entry default, because JSONObject.NULL reports itself equal to null.
     */
    private static Object readJsonValue(JSONObject config, ConfigEntry entry) throws JSONException {
        Object value = config.get(entry.key);
        if (value.equals(null)) {
            return entry.defaultValue;
        }

        // Only numeric and boolean types are coerced here; strings, objects and arrays keep the
        // raw value from config.get. A value that cannot be coerced, such as the text "abc" for an
        // Integer entry, is logged and replaced by the default.
        try {
            switch (entry.type) {
                case 1:
                    value = config.getInt(entry.key);
                    break;
                case 2:
                    value = (float) config.getDouble(entry.key);
                    break;
                case 3:
                    value = config.getBoolean(entry.key);
                    break;
                case 4:
                    value = config.getLong(entry.key);
                    break;
            }
        } catch (NumberFormatException | JSONException e) {
            TSLog.logger.warn(TSLog.warn(Application.decode("")+ entry.key + Application.decode("")+ value + Application.decode("") + entry.defaultValue + Application.decode("")));
            return entry.defaultValue;
        }

        // Values below the entry minimum are raised to it and logged: with a minimum of 1000 and
        // an input of 500, 1000 is returned. Boolean and non-numeric types are never clamped.
        if (entry.minValue != null) {
            Object storedValue = null;
            switch (entry.type) {
                case 1:
                    storedValue = ((Integer) value < (Integer) entry.minValue) ? entry.minValue : null;
                    break;
                case 2:
                    storedValue = ((Float) value < (Float) entry.minValue) ? entry.minValue : null;
                    break;
                case 4:
                    storedValue = ((Long) value < (Long) entry.minValue) ? entry.minValue : null;
                    break;
            }
            if (storedValue != null) {
                TSLog.logger.warn(TSLog.warn(Application.decode("") + entry.key + Application.decode("") + value + Application.decode("") + storedValue));
                value = storedValue;
            }
        }
        return value;
    }

    /**
     * Updates the field and queues its persistence under a fixed key; apply() writes
     * asynchronously, so the field is current before storage is.
     */
    private static void setLastHeartbeatTime(long time) {
        lastHeartbeatTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Application.decode(""), lastHeartbeatTime);
        editor.apply();
    }

    /**
     * Keeps the field and its stored preference in step; like the other persisting setters, it
     * commits its own editor with apply().
     */
    private static void setPeriodicSyncEnabled(Boolean enabled) {
        SharedPreferences.Editor editor = prefs.edit();
        periodicSyncEnabled = enabled;
        editor.putBoolean(Application.decode(""), periodicSyncEnabled);
        editor.apply();
    }
    private static void setMinimumSpeed(Float speed) {
        minimumSpeed = speed;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(Application.decode(""), minimumSpeed);
        editor.apply();
    }

    /**
     * Unlike its neighbours, this only changes the field and does not persist it.
     */
    private static void setActivityInterval(Integer interval) {
        activityInterval = interval;
    }

    /**
     * Store a value in SharedPreferences.
     *
     * @param value your value
     * @param entry ConfigEntry entry
     * @param editor SharedPreferences.Editor
     */
    private static void writePreference(Object value, ConfigEntry entry, SharedPreferences.Editor editor) {
        // Writes through the caller's editor without applying it, so loadFromJson and saveDefaults
        // can collect all entries into one apply(). Object and array types are stored as their
        // JSON text, which readPreference parses back.
        switch (entry.type) {
            case 0:
                editor.putString(entry.key, (value != null) ? value.toString() : null);
                break;
            case 1:
                editor.putInt(entry.key, (Integer) value);
                break;
            case 3:
                editor.putBoolean(entry.key, (Boolean) value);
                break;
            case 2:
                editor.putFloat(entry.key, (Float) value);
                break;
            case 4:
                editor.putLong(entry.key, (Long) value);
                break;
            case 5:
            case 6:
                editor.putString(entry.key, value.toString());
                break;
        }
    }

    /**
     * Forces the flag to true on API 26 and above; on older versions it returns whatever value the
     * field already holds.
     */
    private static boolean isNotificationChannelSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelEnabled = true;
        }
        return notificationChannelEnabled;
    }

    /**
     * For debuggable builds, the given title and message are replaced by fixed texts before
     * anything is shown.
     */
    private static void reportFailure(String title, String message) {
        if (isDebuggable) {
            title = Application.decode("");
            message = Application.decode("");
        }
        // Formats the message as a boxed block with TSLog, logs it at info level, then posts a
        // SettingsFailureEvent carrying the same title and message on the default EventBus.
        String text = new StringBuffer().append(TSLog.header(title)).append(TSLog.boxRow(message)).toString();
        Log.i(Application.decode(""), text);
        SettingsFailureEvent event = new SettingsFailureEvent(title, message);
        EventBus.getDefault().post(event);
    }

    /**
     * Applies one JSON config: each writable entry whose key is present goes through
     * readJsonValue, invokeSetter and setFieldValue, and is queued for storage. Keys missing from
     * the JSON leave their fields and stored values as they were.
     */
    private static void loadFromJson(JSONObject config) {
        configKeys.clear();

        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0; i<configEntries.size(); i++) {
            ConfigEntry entry = configEntries.get(i);
            // Read-only entries are skipped even when the JSON contains their key, and they are
            // not recorded in configKeys.
            if (entry.readOnly) continue;
            if (config.has(entry.key)) {
                try {
                    // The key is recorded before parsing, so it counts as loaded even if
                    // readJsonValue then throws.
                    configKeys.add(entry.key);
                    Object value = readJsonValue(config, entry);
                    setFieldValue(invokeSetter(value, entry), entry);
                    // The coerced value is stored, not the setter's result, so a setter that
                    // returns a modified value changes the field but not what is persisted.
                    writePreference(value, entry, editor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs after the loop, so TSLog picks up any logLevel or maxHistory that the JSON just
        // assigned.
        TSLog.setLogLevel(getLogLevel());
        TSLog.setMaxHistory(getMaxHistory());

        // All changes queued during the loop are applied once, here, after the fields have been
        // updated.
        editor.apply();
        loaded = true;
    }

    private static void setStarted(boolean value) {
        started = value;
    }

    private static boolean isSignatureValid(Context appContext) {
        return verifySignature(appContext);
    }

    private static String getServerUrl() {
        return serverUrl;
    }

    /**
     * Maps accuracy codes to LocationRequest priorities: 0, -1 and -2 give high accuracy, 10 gives
     * balanced, 100 low power, and 1000 or 3000 no power. Any other value, for example 50, gets
     * balanced.
     */
    private static Integer toLocationPriority(Integer desiredAccuracy) {
        switch (desiredAccuracy) {
            case 0:
            case -1:
            case -2:
                return LocationRequest.getPRIORITY_HIGH_ACCURACY();
            case 10:
                return LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
            case 100:
                return LocationRequest.getPRIORITY_LOW_POWER();
            case 1000:
            case 3000:
                return LocationRequest.getPRIORITY_NO_POWER();
            default:
                return LocationRequest.getPRIORITY_BALANCED_POWER_ACCURACY();
        }
    }

    /**
     * Every branch, including the default, returns the input unchanged.
     */
    private static Integer toNotificationPriority(Integer priority) {
        switch (priority) {
            case -2:
                return -2;
            case -1:
                return -1;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                return priority;
        }
    }

    private static void setBaseRadius(float radius) {
        baseRadius = radius;
    }

    /**
     * Re-verifies the signature, or otherwise restores the default values unless the app is debuggable
     * or the signature check has already passed its setup steps.
     *
     * @param applicationContext context
     */
    private static void refreshConfig(Context applicationContext) {
        // With cachedSetup set, only the signature check runs and defaults are left untouched.
        // Otherwise defaults are restored, except for debuggable apps and except when all three
        // license flags are already set.
        if (cachedSetup) {
            verifySignature(applicationContext);
        } else {
            if (isAppDebuggable(applicationContext)) return;
            if(resetPending && warningShown && hasMetaDataKey) return;
            saveDefaults();
        }
    }

    /**
     * The target static field is found by the entry's key, so renaming a field without updating
     * its entry makes this log an error and return without assigning. A static field ignores the
     * receiver argument passed to set.
     */
    private static void setFieldValue(Object value, ConfigEntry entry) {
        Field field = null;
        try {
            field = Config.class.getDeclaredField(entry.key);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
            return;
        }

        try {
            field.set(field, value);
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(Application.decode("") + entry.key));
            e.printStackTrace();
        }
    }

    private static void setEnvironment(String value) {
        environment = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Application.decode(""), environment);
        editor.apply();
    }

    private static void setStopDetection(boolean value) {
        stopDetection = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean isTrackingActive() {
        return trackingActive;
    }

    private static String getEndpoint() {
        return endpoint;
    }

    /**
     * Reads the license key from the application's manifest meta-data.
     * @param applicationContext context
     * @return the key, or null when absent
     */
    private static String getMetaDataKey(Context applicationContext) {
        // hasMetaDataKey is set only on success; a missing package or key leaves it at its current
        // value.
        try {
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(
                    applicationContext.getPackageName(),
                    PackageManager.GET_META_DATA
            );

            String key = info.metaData.getString(Application.decode(""));
            if (key == null) return null;
            hasMetaDataKey = true;
            return key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static void setLicenseKey(String value) {
        licenseKey = value;
    }

    private static void markResetPending() {
        resetPending = true;
    }

    /**
     * Has an empty body, so calling it changes nothing.
     */
    private static void resetState() {
    }

    private static void setAutoStartEnabled(boolean value) {
        autoStartEnabled = value;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Application.decode(""), value);
        editor.apply();
    }

    private static boolean isReadyToStart() {
        // Requires configured to be non-null, since it is unboxed here; true only when
        // configuration is done and start has not been recorded.
        return configured && !started;
    }

    private static Float getMinimumSpeed() {
        return minimumSpeed;
    }

    private static Integer getDistanceFilter() {
        return distanceFilter;
    }

    /**
     * Parses a list of activity names into DetectedActivity type ids.
     *
     * @param csList list of activity names
     * @return ArrayList<Integer>
     */
    private static ArrayList<Integer> parseActivityTypes(String csList) {
        // Strips the characters matched by a pattern, splits on a separator, and maps each item
        // case-insensitively to a DetectedActivity type id. Unknown items are logged and skipped,
        // so an input with no recognised names yields an empty list rather than an error.
        ArrayList<Integer> result = new ArrayList<>();
        String sanitizedCSV = csList.replaceAll(Application.decode(""), "");
        List<String> items = Arrays.asList(sanitizedCSV.split(Application.decode("")));
        for(String item : items) {
            int resultType;
            if (item.equalsIgnoreCase(Application.decode(""))) {
                resultType = DetectedActivity.getIN_VEHICLE();
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                resultType = DetectedActivity.getON_BICYCLE();
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                resultType = DetectedActivity.getON_FOOT();
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                resultType = DetectedActivity.getRUNNING();
            } else if (item.equalsIgnoreCase(Application.decode(""))) {
                resultType = DetectedActivity.getWALKING();
            } else {
                TSLog.logger.warn(TSLog.error(Application.decode("") + item));
                continue;
            }
            result.add(resultType);
        }
        return result;
    }

    private static ArrayList<Integer> getActivityTypeIds()
    {
        return activityTypeIds;
    }

    /**
     * Reads a static int flag constant from ApplicationInfo by reflection and tests it against the
     * app's flags. Any lookup failure is treated as not debuggable.
     */
    private static boolean isAppDebuggable(Context applicationContext) {
        String packageName = applicationContext.getPackageName();
        try {
            Field field = ApplicationInfo.class.getDeclaredField(Application.decode(""));
            int flags = applicationContext.getPackageManager().getApplicationInfo(packageName, 0).flags;
            // The field is static, so the receiver passed to getInt is ignored.
            int value = field.getInt(field);
            return ((flags & value) != 0);
        } catch (NoSuchFieldException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (IllegalAccessException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static JSONObject getExtrasJson() {
        return extrasJson;
    }

    private static boolean isHeartbeatEnabled() {
        return heartbeatEnabled;
    }

    private static boolean isPeriodicActive() {
        // Periodic mode counts as active only when it is enabled and its interval is non-zero.
        return periodicEnabled && periodicInterval != 0;
    }

    private static Integer getBatteryThreshold() {
        return batteryThreshold;
    }

    private static JSONArray getRouteJson() {
        return routeJson;
    }

    private static String getDeviceToken() {
        return deviceToken;
    }
    private static boolean verifySignature(Context context)
    {
        // Refreshed first, so reportFailure below uses the debuggable state of this call's
        // context.
        isDebuggable = isAppDebuggable(context);

        String title;
        String packageName = context.getPackageName();
        String metaDataKey = getMetaDataKey(context);
        // Without a manifest key there is nothing to compare, so the failure is reported with a
        // fixed title and a fixed replacement for the package name.
        if (metaDataKey == null) {
            title = Application.decode("");
            packageName = Application.decode("");
        } else {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance(Application.decode(""));
            } catch (Exception e) {
                // reported as a failure below
            }
            if (digest != null) {
                markResetPending();
                try {
                    // Hashes the package name joined with two constant suffixes, then formats the
                    // digest as an unsigned BigInteger, with a width of twice the digest's byte
                    // count written into the format string.
                    byte[] aBytes = digest.digest((
                                                  packageName +
                                                  Application.decode("")+
                                                  Application.decode("")
                                                  ).getBytes(Application.decode("")));
                    BigInteger i = new BigInteger(1, aBytes);
                    String signature = String.format(
                            Application.decode("")+ aBytes.length * 2 +
                                    Application.decode(""), i);

                    // The comparison ignores case; a match returns true at once and skips the
                    // failure report.
                    if (signature.equalsIgnoreCase(metaDataKey)) return true;
                } catch (Exception e) {
                    TSLog.logger.error(TSLog.error(Application.decode("")));
                }
            }
            // Reached on a digest mismatch, a hashing error or a missing digest algorithm; all of
            // them end in the same failure report.
            title = Application.decode("");
        }
        reportFailure(title, packageName);
        return false;
    }

    private static boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    private static boolean isVerbose() {
        return verbose;
    }

    private static boolean isAutoStart() {
        return autoStart;
    }

    private static long getLastStopTime() {
        return lastStopTime;
    }

    /**
     * Rebuilds a JSON object from only those entries that have a stored preference, so keys that
     * were never written are left out.
     */
    private static JSONObject buildJsonFromPrefs() {
        JSONObject json = new JSONObject();
        for (int i=0; i<configEntries.size(); i++) {
            ConfigEntry entry = configEntries.get(i);
            if (prefs.contains(entry.key)) {
                Object value = readPreference(entry);
                if (entry.type == 2) {
                    // Floats are turned into Double through their text form, so a stored 0.1f is
                    // emitted as 0.1 and not as 0.10000000149011612.
                    value = Double.valueOf(value.toString());
                }
                try {
                    json.put(entry.key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TSLog.logger.error(TSLog.error(Application.decode("") + entry.key + Application.decode("")), e);
                }
            }
        }
        return json;
    }

    private static Integer getStationaryTimeout() {
        return stationaryTimeout;
    }

    private static Integer getActivityInterval()
    {
        return activityInterval;
    }

    private static float getMaxDisplacement() {
        return maxDisplacement;
    }

    private static Integer getStationaryRadius() {
        return stationaryRadius;
    }

    private static boolean isStarted() {
        return started;
    }

    private static boolean isStopOnTerminate() {
        return stopOnTerminate;
    }

    private static boolean isLowPowerMode() {
        return lowPowerMode;
    }

    private static boolean isSyncEnabled() {
        return syncEnabled;
    }

    private static boolean isHeadlessEnabled() {
        return headlessEnabled;
    }

    private static long getLastLocationTime() {
        return lastLocationTime;
    }
    private static float getBaseRadius() {
        return baseRadius;
    }

    private static String getEnvironment() {
        return environment;
    }
    private static float getSpeedFactor() {
        return speedFactor;
    }

    private static boolean isFirstRun() {
        return firstRun;
    }

    private static String getLicenseKey() {
        return licenseKey;
    }

    private static boolean isStopDetection() {
        return stopDetection;
    }

    private static JSONObject getConfigJson() {
        return configJson;
    }

    public static boolean isLoaded() { return loaded; }

    private static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    private static boolean isTestEnvironment() {
        return environment.equalsIgnoreCase(Application.decode(""));
    }

    private static boolean isLogging() {
        return logging;
    }

    private static void logSettings() {
        // Builds a header, the stored settings as JSON indented by two spaces, and a closing line,
        // then logs the whole block at info level. A JSON formatting failure leaves only the
        // header and the closing line.
        StringBuffer sb = new StringBuffer(4096);
        sb.append(TSLog.header(Application.decode("")));
        try {
            sb.append(buildJsonFromPrefs().toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sb.append(Application.decode(""));
        TSLog.logger.info(sb.toString());
    }

    private static boolean isPersistent() {
        return persistent;
    }

    /**
     * Resets every entry to its default through the same setter, field and editor path as
     * loadFromJson, applied once at the end.
     */
    private static void saveDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i=0; i<configEntries.size(); i++) {
            ConfigEntry entry = configEntries.get(i);
            // Entries that already have a stored value and are flagged alwaysWrite keep both their
            // field and their stored value; every other entry is overwritten, even when a value is
            // already stored.
            if (prefs.contains(entry.key) && entry.alwaysWrite) continue;
            Object defaultValue = invokeSetter(entry.defaultValue, entry);
            setFieldValue(defaultValue, entry);
            // The raw default is persisted, not the setter's result.
            writePreference(entry.defaultValue, entry, editor);
        }
        editor.apply();
    }

    private static boolean isForegroundService() {
        return foregroundService;
    }

    private static boolean isLocationEnabled() {
        return locationEnabled;
    }

    private static boolean isBatteryOptimized() {
        return batteryOptimized;
    }

    private static boolean isRequestingPermission() {
        return requestingPermission;
    }
}
