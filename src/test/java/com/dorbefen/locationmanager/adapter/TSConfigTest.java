/*
 * Tests that TSConfig keeps its settings in storage, so a new instance reads them back. Also tests
 * that shouldPersist uses the persist mode to decide whether a plain location and a location tied
 * to a geofence are kept. Settings are applied both from a JSON object and through the builder's
 * commit.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.location.Location;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsSurviveANewConfig() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject().put("url", "http://127.0.0.1:9/locations")
                .put("params", new JSONObject().put("device", "d1")).put("autoSync", false));
        // Builder changes take effect on commit. The stored JSON is read directly to check
        // stopTimeout as a long.
        config.updateWithBuilder().setStopTimeout(7L).commit();

        // A new TSConfig reads back what the shared instance wrote, so url, params and autoSync
        // come from storage.
        TSConfig reloaded = new TSConfig(context);
        assertEquals("http://127.0.0.1:9/locations", reloaded.getUrl());
        assertEquals("d1", reloaded.getParams().getString("device"));
        assertFalse(reloaded.getAutoSync());
        assertEquals(7, TestServer.storedConfig(context).getLong("stopTimeout"));
    }

    @Test
    public void shouldPersistFollowsThePersistMode() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        TSLocation plain = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getMostProbableActivity());
        TSLocation fenced = new TSLocation(context, new Location("gps"), ActivityRecognitionService.getMostProbableActivity());
        // Setting a geofence is what makes this location count as a geofence record for the
        // persist mode.
        fenced.setGeofence(new JSONObject().put("identifier", "home"));

        int[] modes = {TSConfig.PERSIST_MODE_ALL, TSConfig.PERSIST_MODE_LOCATION, TSConfig.PERSIST_MODE_GEOFENCE, TSConfig.PERSIST_MODE_NONE};
        // Expected results follow the order of modes: ALL keeps both, LOCATION keeps only plain,
        // GEOFENCE keeps only fenced, and NONE keeps neither.
        boolean[] plainKept = {true, true, false, false};
        boolean[] fencedKept = {true, false, true, false};
        for (int i = 0; i < modes.length; i++) {
            config.updateWithJSONObject(new JSONObject().put("persistMode", modes[i]));
            assertEquals("mode " + modes[i], plainKept[i], config.shouldPersist(plain));
            assertEquals("mode " + modes[i], fencedKept[i], config.shouldPersist(fenced));
        }
    }
}
