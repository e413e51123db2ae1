/*
 * Decides whether the host app is licensed by hashing a service key, chosen by which platform
 * classes can be loaded, together with the package name, and comparing the result with a string
 * read from the manifest meta-data. isLicensed is the entry point: on its first call, and again
 * after any failure in a non-debuggable app, it runs checkServices. checkServices reads the meta
 * value, marks the check as done and tries the hash first on the full package name and then on the
 * name without a known final component. Results live in static fields shared by all callers. A
 * failed check goes to the error log and is posted as an ErrorNotifyTask on the main thread. A
 * debuggable app is always reported as licensed.
 */
package com.dorbefen.locationmanager.license;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.ErrorNotifyTask;
import com.dorbefen.tslocationmanager.Application;
import com.dorbefen.xms.g.utils.GlobalEnvSetting;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

/*
 * Verifies the license key stored in the application's manifest meta-data against a hash
 * of the package name, and reports a failed check to the log and the user.
 */
public class LicenseVerifier {
    private static final String lookupKey1 = Application.decode("");
    private static final String lookupKey2 = Application.decode("");
    private static final String lookupKey3 = Application.decode("");
    private static final String lookupKey4 = Application.decode("");
    private static final String lookupKey5 = Application.decode("");
    private static final String lookupKey6 = Application.decode("");
    private static final String lookupKey7 = Application.decode("");
    private static final String lookupKey8 = Application.decode("");
    private static final String lookupKey9 = Application.decode("");
    private static final String lookupKey10 = Application.decode("");
    private static final String lookupKey11 = Application.decode("");
    private static final String lookupKey12 = Application.decode("");
    private static final String lookupKey13 = Application.decode("");
    private static final String lookupKey14 = Application.decode("");
    private static final String lookupKey15 = Application.decode("");
    private static final String lookupKey16 = Application.decode("");
    private static final String lookupKey17 = Application.decode("");
    private static final String lookupKey18 = Application.decode("");
    private static final String lookupKey19 = Application.decode("");
    private static final String lookupKey20 = Application.decode("");
    private static final String lookupKey21 = Application.decode("");
    private static final String lookupKey22 = Application.decode("");
    private static final String lookupKey23 = Application.decode("");
    /**
     * Final package-name components that checkServices may strip before it hashes the name a
     * second time.
     */
    private static final List<String> knownSuffixes = Arrays.asList(
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode(""),
            Application.decode("")
    );

    /**
     * Set by markChecked before the hash is compared, and cleared again after a failure unless the
     * app is debuggable, so a failing release build rechecks, and logs and notifies again, on
     * every isLicensed call.
     */
    private static boolean checked = false;
    /**
     * Set once readMetaValue finds a non-null value and never cleared afterwards.
     */
    private static boolean hasMetaKey = false;
    private static boolean licensed = false;
    /**
     * Created lazily by getHandler.
     */
    private static Handler handler;

    /**
     * Picks one decoded string according to the first class group that loads, using the same order
     * as checkServices but without its GlobalEnvSetting.isHms test first.
     */
    static public String getStatus() {
        String status = Application.decode(
                hasGmsClasses() ? "" :
                hasHmsClasses() ? "" :
                hasOtherClasses() ? "" :
                hasExtraClass() ? "" :
                hasFallbackClass() ? "" :
                "");

        return status;
    }

    private static String readMetaValue(Context context) {
        PackageManager pm = context.getPackageManager();
        String hash = null;

        try {
            ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;

            // Meta-data is only read under a GMS or HMS environment setting; under any other
            // setting hash stays null and the method returns null without setting hasMetaKey.
            if (metaData != null) {
                if (GlobalEnvSetting.isGms()) {
                    // Two keys are accepted under GMS, and the first one present wins.
                    if (metaData.containsKey(Application.decode(""))) {
                        hash = metaData.getString(Application.decode(""));
                    } else if (metaData.containsKey(Application.decode(""))) {
                        hash = metaData.getString(Application.decode(""));
                    }
                } else if (GlobalEnvSetting.isHms()) {
                    if (metaData.containsKey(Application.decode(""))) {
                        hash = metaData.getString(Application.decode(""));
                    }
                }
            }

            if (hash == null) {
                return null;
            }

            hasMetaKey = true;

        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is logged and shown to the user, and the check is then treated
            // like an absent key.
            String msg = e.getMessage();
            logError(context, Application.decode(""), msg);
            return null;
        }

        return hash;
    }

    /**
     * Concatenates the parts with the delimiter only between them, so a, b, c with delimiter d
     * gives adbdc, and an empty list gives an empty string.
     */
    private static String join(List<String> components, String delimiter) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;

        for (String part : components) {

            if (first) {
                first = false;
            } else {
                sb.append(delimiter);
            }

            sb.append(part);
        }

        return sb.toString();
    }

    private static void logError(Context context, String title, String details) {
        StringBuffer msg = new StringBuffer();
        String packageName = context.getPackageName();
        // The header combines the title and the package name; the details go in a row beneath it.
        msg.append(TSLog.header(title + Application.decode("") + packageName));

        msg.append(TSLog.boxRow(details));

        // An extra row is added only for debuggable builds.
        if (isDebuggable(context)) {
            msg.append(TSLog.boxRow(Application.decode("")));
        }

        msg.append(Application.decode(""));
        String errorMsg = msg.toString();
        Log.e(Application.decode(""), errorMsg);
        // The notification is posted to the main-looper handler, so ErrorNotifyTask runs on the
        // main thread whatever thread calls logError.
        getHandler().post(new ErrorNotifyTask(context, title, details));
    }

    private static boolean isClassPresent(String className) {
        try {
            // Class.forName also initializes the class it finds; only ClassNotFoundException is
            // turned into false.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * The digest input is the key, the package name and decoded separators, concatenated in a
     * fixed order; metaHash must match the formatted digest to pass.
     */
    private static boolean checkHash(String packageName, String googleKey, String metaHash) {
        byte[] digest = digest(googleKey + Application.decode("") + packageName + Application.decode("")
                + Application.decode(""));

        if (digest != null) {
            // hex string padded to twice the digest length
            String expectedHash = String.format(Application.decode("") + (digest.length * 2) + Application.decode(""), new BigInteger(1, digest));
            return expectedHash.equalsIgnoreCase(metaHash);
        } else {
            return false;
        }

    }

    /**
     * Lazily creates one handler bound to the main looper.
     */
    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    private static boolean isDebuggable(Context context) {
        boolean debuggableApk = false;
        PackageManager manager = context.getPackageManager();
        String pkgName = context.getPackageName();

        try {
            ApplicationInfo appInfo = manager.getApplicationInfo(pkgName, 0);

            try {
                // The flag bit is looked up by name through reflection, and its integer value is
                // then tested against appInfo.flags.
                Field debug = ApplicationInfo.class.getDeclaredField(Application.decode(""));
                int debugValue = debug.getInt(debug);
                int flags = appInfo.flags;

                if ((flags & debugValue) != 0) {
                    debuggableApk = true;
                }

            } catch (NoSuchFieldException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));

            } catch (IllegalAccessException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

        return debuggableApk;
    }

    /**
     * Returns null on any failure, so checkHash reports a mismatch instead of throwing.
     */
    private static byte[] digest(String message) {
        try {
            // digest class and methods are resolved reflectively
            Class<?> digestClass = Class.forName(Application.decode(""));
            Method getDigest = digestClass.getMethod(Application.decode(""), String.class);
            Method digestMethod = digestClass.getMethod(Application.decode(""), byte[].class);
            Object messageDigestInstance = getDigest.invoke(digestClass, Application.decode(""));
            byte[] digest = (byte[]) digestMethod.invoke(messageDigestInstance, message.getBytes(Application.decode("")));
            return digest;
        } catch (ClassNotFoundException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (NoSuchMethodException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (IllegalAccessException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        } catch (Exception e) {
            Log.e(Application.decode(""), Application.decode("") + e.getMessage());
            return null;
        }
    }

    private static boolean hasGmsClasses() {
        return isClassPresent(Application.decode(""))
                || isClassPresent(Application.decode(""));
    }

    private static boolean hasHmsClasses() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * A debuggable build passes regardless of the stored result; otherwise all three flags must be
     * true, and after a successful checkServices they all are.
     */
    public static boolean isLicensed(Context context) {
        if (!checked) {
            licensed = checkServices(context);
        }

        return isDebuggable(context) || (checked && licensed && hasMetaKey);
    }

    public static void checkLicense(Context context) {
        isLicensed(context);
    }

    private static boolean hasOtherClasses() {
        return isClassPresent(Application.decode(""))
                || isClassPresent(Application.decode(""));
    }

    private static boolean hasExtraClass() {
        return isClassPresent(Application.decode(""))
                || isClassPresent(Application.decode(""));
    }

    private static boolean hasFallbackClass() {
        return isClassPresent(Application.decode(""));
    }

    /**
     * The key comes from the first matching case, in a fixed order: the HMS environment setting,
     * then each class group in turn, ending with a default. serviceType is only logged.
     */
    private static boolean checkServices(Context context) {

        String key;
        int serviceType;

        if (GlobalEnvSetting.isHms()) {
            key = Application.decode("");
            serviceType = 4;
        } else if (hasGmsClasses()) {
            key = Application.decode("");
            serviceType = 3;
        } else if (hasHmsClasses()) {
            key = Application.decode("");
            serviceType = 4;
        } else if (hasOtherClasses()) {
            key = Application.decode("");
            serviceType = 1;
        } else if (hasExtraClass()) {
            key = Application.decode("");
            serviceType = 2;
        } else if (hasFallbackClass()) {
            key = Application.decode("");
            serviceType = -1;
        } else {
            key = Application.decode("");
            serviceType = -2;
        }

        TSLog.logger.debug(Application.decode("") + serviceType);

        String pkgName = context.getPackageName();
        String metaValue = readMetaValue(context);
        boolean debuggable = isDebuggable(context);

        // Marked before the outcome is known; each failure path below undoes it for non-debuggable
        // apps.
        markChecked();

        if (metaValue == null) {
            // The message text has a placeholder replaced by one of two decoded strings, depending
            // on whether the HMS setting is active.
            logError(context, Application.decode(""),
                    Application.decode("").replace(Application.decode(""),
                            Application.decode(GlobalEnvSetting.isHms() ? "" : "")));
            if (!debuggable) {
                checked = false;
            }

            return false;
        }

        try {
            if (checkHash(pkgName, key, metaValue)) {
                return true;
            }

            // retry without a known trailing package suffix
            String[] components = pkgName.split(Application.decode(""));
            String suffix = components[components.length - 1];

            // With components p, q, r and r a known suffix, the retry hashes p and q rejoined; if
            // the only component is itself a known suffix, the retry hashes an empty name.
            if (knownSuffixes.contains(suffix) && checkHash(join(Arrays.asList(Arrays.copyOf(components, components.length - 1)), Application.decode("")), key, metaValue)) {
                return true;
            }
        } catch (Exception e) {
            // Exceptions from hashing are only logged, and then fall through to the mismatch error
            // below.
            String msg = TSLog.error(Application.decode("") + e.getMessage());
            Log.e(Application.decode(""), msg);
        }

        // The rejected meta value is included in the error that is logged and shown.
        String errMsg = Application.decode("") + metaValue;
        logError(context, Application.decode(""), errMsg);

        if (!debuggable) {
            checked = false;
        }

        return false;
    }

    private static void markChecked() {
        checked = true;
    }
}
