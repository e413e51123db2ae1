/*
 * Decides whether a plugin tied to an event id may be used, by hashing the plugin name with the
 * app's package name and comparing the result to a value stored in the app's manifest meta-data
 * under the plugin name. handleEvent records the plugin for an event in TSConfig and then calls
 * ensureLoaded. ensureLoaded maps the stored event id to a plugin name, runs verifyPackage and
 * caches the outcome in loaded; a debuggable app counts as loaded when verification fails.
 * Separately, loadPlugins resolves class names for event ids and starts each class through
 * reflection.
 */
package com.dorbefen.locationmanager.plugin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.tslocationmanager.Application;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class AvailabilityChecker {

    /**
     * The only event id acted on by handleEvent and ensureLoaded, and the only key in the
     * class-name map.
     */
    public static final int PLUGIN_EVENT_ID = 1;
    /**
     * Shared instance: getInstance reads it without a lock, and only its creation goes through the
     * synchronized createInstance.
     */
    private static AvailabilityChecker instance;

    private static final String encodedKeyOne = Application.ujBvejbwuJ("");
    private static final String encodedKeyTwo = Application.ujBvejbwuJ("");
    private static final String encodedKeyThree = Application.ujBvejbwuJ("");


    /**
     * Maps event ids to class names for loadPlugins; the static block fills it once with a single
     * entry.
     */
    private static final Map<Integer, String> pluginClassNames = new HashMap<>();
    /**
     * Final package-name segments that verifyPackage removes before its second hash attempt;
     * Arrays.asList makes this list fixed-size.
     */
    private static final List<String> trustedPackageSuffixes;
    static {
        trustedPackageSuffixes = Arrays.asList(
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ(""),
            Application.ujBvejbwuJ("")
        );
        pluginClassNames.put(PLUGIN_EVENT_ID, Application.ujBvejbwuJ(""));

    }

    /**
     * Cached verification result: once true, ensureLoaded returns at once, while false makes every
     * call verify again.
     */
    private Boolean loaded = false;
    /**
     * Tri-state cache for isDebuggable, where null means not yet computed.
     */
    private Boolean debuggable = null;

    public AvailabilityChecker() {}

    public static AvailabilityChecker getInstance() {
        if (AvailabilityChecker.instance == null) {
            AvailabilityChecker.instance = AvailabilityChecker.createInstance();
        }
        return AvailabilityChecker.instance;
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data bundle, or when the
     * key is absent.
     */
    private String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return null;
            }
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Puts delim only between items, so ["a","b","c"] with "." gives "a.b.c", and an empty list
     * gives "".
     */
    private static String join(List<String> list, String delim) {
        StringBuilder sb = new StringBuilder();

        boolean loopOnce = true;
        for (String item : list) {
            if (loopOnce) {
                loopOnce = false;
            } else {
                sb.append(delim);
            }

            sb.append(item);
        }

        return sb.toString();
    }

    /**
     * The logged text is key, then a fixed separator string, then packageName.
     */
    private void logError(String key, String packageName) {
        String msg = key + Application.ujBvejbwuJ("") + packageName;
        TSLog.logger.error(TSLog.error(msg));
    }

    /**
     * Digests pluginName, packageName and fixed strings, formats the digest as an unsigned
     * BigInteger with a width of twice the byte count (32 bytes give 64), and compares the result
     * with targetHash, ignoring case.
     */
    private boolean verifyHash(String packageName, String pluginName, String targetHash) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(Application.ujBvejbwuJ(""));
        } catch (Exception e) {
            logError(Application.ujBvejbwuJ("") + pluginName, packageName);
            return false;
        }

        try {
            // Any failure here, such as an unsupported charset, is logged and ends in false.
            byte[] digestBytes = md.digest((pluginName + Application.ujBvejbwuJ("") + packageName + Application.ujBvejbwuJ("") + Application.ujBvejbwuJ("")).getBytes(Application.ujBvejbwuJ("")));
            String hash = String.format(Application.ujBvejbwuJ("") + (digestBytes.length * 2) + Application.ujBvejbwuJ(""), new BigInteger(1, digestBytes));

            if (hash.equalsIgnoreCase(targetHash)) {
                return true;
            }
        } catch (Exception e) { TSLog.logger.error(TSLog.error(Application.ujBvejbwuJ(""))); }

        return false;
    }

    // lazy singleton loader
    private static synchronized AvailabilityChecker createInstance() {
        // A second null check inside the lock, so two threads racing through getInstance end up
        // with one instance.
        if (AvailabilityChecker.instance == null) {
            AvailabilityChecker.instance = new AvailabilityChecker();
        }

        return AvailabilityChecker.instance;
    }

    /**
     * Every failure is only logged, so an absent class or a null class name never throws to the
     * caller.
     */
    private void invokePlugin(Context context, String className) {
        Class<?> pluginClass;
        Method getMethod, setMethod;
        try {
            pluginClass = Class.forName(className);
            Class[] cArg = new Class[1];
            cArg[0] = Context.class;
            getMethod = pluginClass.getMethod(Application.ujBvejbwuJ(""), cArg );
            setMethod = pluginClass.getMethod(Application.ujBvejbwuJ(""));
            // Method.invoke ignores its target for static methods, so passing the Class object
            // works only when the factory is static; the object it returns then receives the
            // no-argument call.
            Object pluginInstance = getMethod.invoke(pluginClass, context);
            setMethod.invoke(pluginInstance);
        } catch (ClassNotFoundException e) {
            Log.e(Application.ujBvejbwuJ(""), e.toString());
        } catch (NoSuchMethodException e) {
            Log.e(Application.ujBvejbwuJ(""), e.toString());
        } catch (IllegalAccessException e) {
            Log.e(Application.ujBvejbwuJ(""), e.toString());
        } catch (InvocationTargetException e) {
            Log.e(Application.ujBvejbwuJ(""), e.toString());
        } catch (Exception e) {
            Log.e(Application.ujBvejbwuJ(""), e.toString());
        }
    }

    /**
     * Reads a flag mask from an ApplicationInfo field by reflection and tests it against this
     * app's flags, computing the result only once.
     */
    private boolean isDebuggable(Context ctx)
    {
        if (debuggable != null) {
            return debuggable;
        }

        // This local shadows the field; the field is written only at the end, so failures also
        // cache false.
        boolean debuggable = false;
        String packageName  = ctx.getPackageName();
        try {
            Class<?> cls = ApplicationInfo.class;
            Field debugFlag = cls.getDeclaredField(Application.ujBvejbwuJ(""));

            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            // Field.getInt ignores its object argument for a static field, so passing the Field
            // itself still reads the static mask.
            final int flags = debugFlag.getInt(debugFlag);
            debuggable = (0 != (appInfo.flags & flags));
        } catch (PackageManager.NameNotFoundException e) {
            // Retain default value of false;
        } catch (NoSuchFieldException e){
            Logger logger = TSLog.logger;
            logger.error(TSLog.error(e.getMessage()));
        } catch (IllegalAccessException e){
            Logger logger = TSLog.logger;
            logger.error(TSLog.error(e.getMessage()));
        }

        this.debuggable = debuggable;
        return debuggable;
    }

    /**
     * A missing meta-data value fails at once. Otherwise the full package name is tried first,
     * then the name without its last segment when that segment is in the suffix list.
     */
    private boolean verifyPackage(Context context, String pluginName) {
        String packageName = context.getPackageName();
        String targetHash = readMetaData(context, pluginName);

        if (targetHash == null) {
            logError(Application.ujBvejbwuJ("") + pluginName, Application.ujBvejbwuJ("") + pluginName + Application.ujBvejbwuJ(""));
            return false;
        }

        try {
            if (verifyHash(packageName, pluginName, targetHash) == true) {
                return true;
            }

            // Retry without a trailing platform suffix in the package name.
            String[] packageParts = packageName.split(Application.ujBvejbwuJ(""));
            // If split yields no parts, this index is -1 and the exception is caught below. With
            // parts [x, y, z] and z in the list, the retry uses x and y rejoined.
            String lastPackagePart = packageParts[packageParts.length - 1];

            if (trustedPackageSuffixes.contains(lastPackagePart)) {
                // packageName now holds the shortened name, and the final error log reports that
                // name.
                packageName = join(Arrays.asList(Arrays.copyOf(packageParts, packageParts.length - 1)), Application.ujBvejbwuJ(""));
                if (verifyHash(packageName, pluginName, targetHash) == true) {
                    return true;
                }
            }
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error(Application.ujBvejbwuJ("")));
        }

        logError(Application.ujBvejbwuJ("") + pluginName, packageName);
        return false;
    }

    /**
     * Any event id other than PLUGIN_EVENT_ID is ignored; a matching id is stored in TSConfig and
     * then checked immediately.
     */
    public void handleEvent(Context context, int eventId) {
        switch (eventId) {
            case PLUGIN_EVENT_ID:
                TSConfig.getInstance(context).setPluginForEvent(PLUGIN_EVENT_ID, Application.ujBvejbwuJ(""));
                ensureLoaded(context);
                break;
        }
    }

    /**
     * Each value must be an int event id. A non-int value is logged and skipped. An id missing
     * from the map gives a null class name, which invokePlugin logs.
     */
    public void loadPlugins(Context context, JSONObject pluginEvents) {
        Iterator<String> keys = pluginEvents.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Integer eventId = pluginEvents.getInt(key);
                String className = pluginClassNames.get(eventId);
                invokePlugin(context, className);
            } catch (JSONException e) {
                TSLog.logger.debug(e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    // returns true when the plugin is ready to be used
    public boolean ensureLoaded(Context context) {
        if (!loaded) {
            String pluginName = null;

            // Read the plugin configured for the event
            TSConfig config = TSConfig.getInstance(context);
            int pluginEventId = config.getPluginForEvent(Application.ujBvejbwuJ(""));

            // Sets plugin name according to event.
            if (pluginEventId > 0) {

                switch (pluginEventId) {
                    case PLUGIN_EVENT_ID:
                        pluginName = Application.ujBvejbwuJ("");
                        break;
                }

                if (pluginName != null) {
                    loaded = verifyPackage(context, pluginName);
                }
            }

            // The debuggable fallback applies only after verification failed or was skipped.
            if (!loaded && isDebuggable(context)) {
                // debuggable builds are always enabled
                loaded = true;
            }
        }

        return loaded;
    }
}
