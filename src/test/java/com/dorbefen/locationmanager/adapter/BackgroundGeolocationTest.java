/*
 * Robolectric tests of the library's adapter. They cover syncing stored locations to a local
 * TestServer, the record limit on storage, adding and removing geofences, geofence validation, and
 * starting, changing and stopping tracking. Each callback appends a short string to one results
 * list, and tests compare that list with the expected order. Before asserting, tests call
 * TestServer.settle to run work queued on the library's thread pool and the main looper.
 */
package com.dorbefen.locationmanager.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.service.TrackingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundGeolocationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared library instances; the tests read config's values after each call to see what
     * changed.
     */
    private final BackgroundGeolocation bgGeo = BackgroundGeolocation.getInstance(context);
    private final TSConfig config = TSConfig.getInstance(context);
    /**
     * Every callback below appends to this one list, so the order of outcomes across calls can be
     * checked in one comparison.
     */
    private final List<String> results = new ArrayList<>();

    private final TSCallback callback = TestServer.recorder(results);

    private final TSSyncCallback syncCallback = new TSSyncCallback() {
        @Override
        public void onSuccess(List<LocationModel> locations) {
            // Records how many locations the sync handed back, for example "synced 2".
            results.add("synced " + locations.size());
        }

        @Override
        public void onFailure(String error) {
            results.add("failure");
        }
    };

    private final TSLocationCallback locationCallback = new TSLocationCallback() {
        @Override
        public void onLocation(TSLocation location) {
            // Records the latitude read from the location's JSON, for example "location 48.1".
            results.add("location " + location.toJson().optJSONObject("coords").optDouble("latitude"));
        }

        @Override
        public void onError(Integer errorCode) {
            results.add("error " + errorCode);
        }
    };

    /**
     * Stores a location with only its latitude set straight into the database, bypassing tracking.
     * persist must return true.
     */
    private void storeLocation(double latitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        assertTrue(LocationDatabase.getInstance(context).persist(
                new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity())));
    }

    @Test
    public void syncPostsStoredLocationsWithParamsAndRemovesThem() throws Exception {
        try (TestServer server = new TestServer(200, "{}")) {
            config.updateWithJSONObject(new JSONObject().put("url", server.url()).put("params", new JSONObject().put("device", "d1")));
            storeLocation(10);
            storeLocation(20);
            bgGeo.sync(syncCallback);
            // Lets the upload run on the thread pool and the callback run on the main looper.
            TestServer.settle();

            // The posted body holds the configured params at top level next to a "location" array
            // in stored order. Index 1 is therefore the second stored fix, with latitude 20.
            JSONObject body = new JSONObject(server.bodies.get(0));
            assertEquals("d1", body.getString("device"));
            assertEquals(2, body.getJSONArray("location").length());
            assertEquals(20, body.getJSONArray("location").getJSONObject(1).getJSONObject("coords").getDouble("latitude"), 0);
            assertEquals(Collections.singletonList("synced 2"), results);
            // After a successful sync, the uploaded locations are gone from the table.
            assertTrue(LocationDatabase.getInstance(context).getLocations().isEmpty());
        }
    }

    @Test
    public void syncFailureKeepsLocations() throws Exception {
        // With no url configured, sync fails and nothing is sent.
        bgGeo.sync(syncCallback);
        TestServer.settle();
        assertEquals("no url", Collections.singletonList("failure"), results);

        try (TestServer server = new TestServer(500, "down")) {
            config.updateWithJSONObject(new JSONObject().put("url", server.url()));
            storeLocation(10);
            bgGeo.sync(syncCallback);
            TestServer.settle();
            assertEquals(Arrays.asList("failure", "failure"), results);
            // The server received the request and answered 500, and the location stays stored.
            assertEquals(1, server.bodies.size());
            assertEquals(1, LocationDatabase.getInstance(context).getLocations().size());
        }
    }

    @Test
    public void persistKeepsTheNewestMaxRecords() throws Exception {
        // With a limit of 2, storing three fixes drops the oldest: latitude 1 goes, and the first
        // remaining row has latitude 2.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 2));
        storeLocation(1);
        storeLocation(2);
        storeLocation(3);
        List<LocationModel> stored = LocationDatabase.getInstance(context).getLocations();
        assertEquals(2, stored.size());
        assertEquals(2, stored.get(0).json.getJSONObject("coords").getDouble("latitude"), 0);
    }

    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        // A valid geofence has an identifier, latitude and longitude in range, and a positive
        // radius. Each builder in the invalid list below breaks one of these rules.
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.5).setLongitude(-73.6).setRadius(200)
                .setNotifyOnEntry(true).build();
    }

    @Test
    public void geofencesAreAddedAndRemoved() throws Exception {
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        // addGeofence takes no callback, so results start with the outcome of addGeofences.
        bgGeo.addGeofence(geofence("home"));
        bgGeo.addGeofences(Arrays.asList(geofence("work"), geofence("gym")), callback);
        assertNotNull(dao.find("home"));
        assertNotNull(dao.find("gym"));

        bgGeo.removeGeofence("home", callback);
        // Removing an unknown identifier reports failure, the third entry in results.
        bgGeo.removeGeofence("nowhere", callback);
        assertNull(dao.find("home"));
        assertNotNull(dao.find("work"));

        // An empty list removes every remaining geofence, here work and gym.
        bgGeo.removeGeofences(new ArrayList<String>(), callback);
        assertNull(dao.find("work"));
        assertNull(dao.find("gym"));
        assertEquals(Arrays.asList("success", "success", "failure", "success"), results);
    }

    @Test
    public void invalidGeofencesFailToBuild() {
        // In order, these lack an identifier, lack a latitude, use latitude 91, use longitude
        // -181, and use radius 0.
        TSGeofence.Builder[] invalid = {
                new TSGeofence.Builder().setLatitude(1).setLongitude(1).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLongitude(1).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(91).setLongitude(1).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(-181).setRadius(100),
                new TSGeofence.Builder().setIdentifier("a").setLatitude(1).setLongitude(1).setRadius(0),
        };
        for (int i = 0; i < invalid.length; i++) {
            try {
                invalid[i].build();
                // Reaching this line means build accepted an invalid geofence.
                fail("geofence " + i + " was built");
            } catch (TSGeofence.Exception expected) {
                // refused
            }
        }
    }

    @Test
    public void trackingStartsChangesModeAndStops() throws Exception {
        // Grants the location permissions and turns GPS on, so start picks the GPS provider.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.1);

        TrackingService.start(context, locationCallback);
        // Delivers one fix to the registered listener; as the first fix since start, it reaches
        // locationCallback.
        shadowOf(locationManager).simulateLocation(location);
        TestServer.settle();
        assertTrue(config.getEnabled());

        // Changing the mode restarts tracking with a new listener, so the next fix counts as a
        // first again and adds a second "location 48.1".
        TrackingService.changeTrackingMode(context, 0, locationCallback);
        shadowOf(locationManager).simulateLocation(location);
        TestServer.settle();
        assertEquals(0, config.getTrackingMode());
        assertEquals(Arrays.asList("location 48.1", "location 48.1"), results);

        // changePace(true) succeeds while tracking is on and stop succeeds. After stop,
        // changePace(false) fails and isMoving stays true. These are results 2 to 4.
        bgGeo.changePace(true, callback);
        assertTrue(config.getIsMoving());
        bgGeo.stop(callback);
        assertFalse(config.getEnabled());
        bgGeo.changePace(false, callback);
        assertTrue(config.getIsMoving());
        assertEquals(Arrays.asList("success", "success", "failure"), results.subList(2, 5));

        bgGeo.startSchedule();
        // Scheduling state is checked in the stored settings JSON, under "schedulingEnabled".
        assertTrue(TestServer.storedConfig(context).getBoolean("schedulingEnabled"));
        bgGeo.stopSchedule();
        assertFalse(TestServer.storedConfig(context).getBoolean("schedulingEnabled"));
    }

    @Test
    public void trackingWithoutAProviderFails() {
        LocationManager locationManager = context.getSystemService(LocationManager.class);
        // With both providers off, start reports the error code and enabled stays false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TrackingService.start(context, locationCallback);
        assertEquals(Collections.singletonList("error " + TrackingService.LOCATION_ERROR_DISABLED), results);
        assertFalse(config.getEnabled());
    }
}
