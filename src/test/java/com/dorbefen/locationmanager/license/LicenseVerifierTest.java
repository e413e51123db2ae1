/*
 * Robolectric tests checking that, in a fresh test application where no license key is expected,
 * the location library refuses to run. The first test expects LicenseVerifier to report
 * unlicensed, the tracking service not to be running, and a toast for the refused check and
 * another for a refused start. The second test expects AvailabilityChecker to record the plugin
 * event id in TSConfig, ensureLoaded to refuse, and each named plugin class to fail loading with a
 * logged ClassNotFoundException.
 */
package com.dorbefen.locationmanager.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.plugin.AvailabilityChecker;
import com.dorbefen.locationmanager.settings.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseVerifierTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAKeyTheLicenceIsRefusedAndShown() {
        assertFalse(LicenseVerifier.isLicensed(context));
        assertFalse(Config.isTrackingServiceRunning(context));
        // Idling the paused main looper runs queued work, such as a posted toast, before the
        // toasts are counted.
        shadowOf(Looper.getMainLooper()).idle();
        int shown = ShadowToast.shownToastCount();
        assertTrue(shown > 0);

        // A refused start must add exactly one toast (e.g. 1 before gives 2 after), leave the
        // status empty and leave the config unloaded.
        Config.startTrackingService(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("", LicenseVerifier.getStatus());
        assertFalse(Config.isLoaded());
    }

    @Test
    public void pluginCheckRecordsThePluginAndRefusesWithoutAKey() throws Exception {
        AvailabilityChecker checker = AvailabilityChecker.getInstance();
        checker.handleEvent(context, AvailabilityChecker.PLUGIN_EVENT_ID);
        // After handleEvent, TSConfig is expected to return the plugin event id for the empty
        // event name.
        assertEquals(AvailabilityChecker.PLUGIN_EVENT_ID, TSConfig.getInstance(context).getPluginForEvent(""));
        assertFalse(checker.ensureLoaded(context));

        // Both entries name the same plugin id, so loading is expected once per entry rather than
        // once per distinct value.
        checker.loadPlugins(context, new JSONObject().put("first", AvailabilityChecker.PLUGIN_EVENT_ID).put("second", AvailabilityChecker.PLUGIN_EVENT_ID));
        int notLoaded = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            notLoaded += item.msg.contains("ClassNotFoundException") ? 1 : 0;
        }
        // 2 means each of the two entries logged exactly one ClassNotFoundException line and no
        // other log line mentioned it.
        assertEquals(2, notLoaded);
    }
}
