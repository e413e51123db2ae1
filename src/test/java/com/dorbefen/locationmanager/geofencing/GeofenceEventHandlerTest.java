/*
 * Robolectric tests of GeofenceEventHandler. An entry transition for a stored geofence should be
 * stored, posted on the EventBus as a location and a GeofenceEvent, synced when a url is set and
 * autoSync is on, and should end by stopping its background task. The test object subscribes to
 * the EventBus itself and collects what is posted, in order. Other cases cover an unknown
 * identifier, autoSync turned off, and a PersistEvent subscriber that receives nothing.
 */
package com.dorbefen.locationmanager.geofencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.xms.g.location.Geofence;
import com.dorbefen.xms.g.location.GeofencingEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEventHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    public final List<Object> posted = new ArrayList<>();

    @Subscribe
    public void onLocation(TSLocation location) {
        posted.add(location);
    }

    @Subscribe
    public void onGeofence(GeofenceEvent event) {
        posted.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Registered here and unregistered after each test, so events from one test never reach
        // another test's list. The stored "home" geofence carries extras {"zone":1}, which later
        // transitions echo back.
        EventBus.getDefault().register(this);
        BackgroundGeolocation.getInstance(context).addGeofence(new TSGeofence.Builder().setIdentifier("home")
                .setLatitude(45.5).setLongitude(-73.6).setRadius(200).setExtras(new JSONObject().put("zone", 1)).build());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds an ENTER event at the geofence's centre for the given identifier and passes it to the
     * handler with a task id. Constructing the handler is enough to start the handling.
     */
    private void enter(String identifier, int taskId) throws Exception {
        Location location = new Location("gps");
        location.setLatitude(45.5);
        location.setLongitude(-73.6);
        new GeofenceEventHandler(context, new GeofencingEvent(Geofence.getGEOFENCE_TRANSITION_ENTER(),
                Collections.singletonList(new Geofence(identifier)), location), taskId);
        TestServer.settle();
        // Advances the main looper clock by 2 seconds so any delayed steps of the handler run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void transitionIsStoredPostedSyncedAndStopped() throws Exception {
        try (TestServer server = new TestServer(200, "{}")) {
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url()));
            enter("home", 7);

            // The synced body carries the geofence identifier, the action ENTER, and the extras
            // set in setUp.
            JSONObject geofence = new JSONObject(server.bodies.get(0)).getJSONArray("location").getJSONObject(0).getJSONObject("geofence");
            assertEquals("home", geofence.getString("identifier"));
            assertEquals("ENTER", geofence.getString("action"));
            assertEquals(1, geofence.getJSONObject("extras").getInt("zone"));
            // Exactly two posts, in order: the location first, then the GeofenceEvent.
            assertEquals(2, posted.size());
            assertTrue(posted.get(0) instanceof TSLocation);
            assertEquals("home", ((GeofenceEvent) posted.get(1)).getLocation().getGeofence().getString("identifier"));
            // The synced record is removed from storage, and task id 7 appears in
            // BackgroundTaskManager's debug log.
            assertTrue(LocationDatabase.getInstance(context).getLocations().isEmpty());
            assertTrue(TestServer.logged("BackgroundTask stopped: 7"));
        }
    }

    @Test
    public void unknownGeofenceIsLoggedAndSkipped() throws Exception {
        enter("nowhere", 8);
        // For an unknown identifier only the location is posted, with no GeofenceEvent, and
        // nothing is stored.
        assertEquals(1, posted.size());
        assertTrue(TestServer.logged(Log.ERROR, "nowhere"));
        assertTrue(LocationDatabase.getInstance(context).getLocations().isEmpty());
        assertTrue(TestServer.logged("BackgroundTask stopped: 8"));
    }

    @Test
    public void storedWithoutAutoSyncIsStopped() throws Exception {
        // With autoSync off, the transition stays stored as a single row.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("autoSync", false));
        enter("home", 10);
        assertEquals(1, LocationDatabase.getInstance(context).getLocations().size());
        assertTrue(TestServer.logged("BackgroundTask stopped: 10"));
    }

    /**
     * A separate subscriber that listens only for PersistEvent, registered for just one test.
     */
    public static class PersistSubscriber {
        public final List<PersistEvent> events = new ArrayList<>();

        @Subscribe
        public void onPersist(PersistEvent event) {
            events.add(event);
        }
    }

    @Test
    public void persistSubscriberWithoutPluginKeyIsRefused() throws Exception {
        PersistSubscriber subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        try {
            // The finally block unregisters the subscriber even if enter throws, so it can't leak
            // into later tests.
            enter("home", 9);
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        assertTrue(subscriber.events.isEmpty());
        // A warning with the "! " prefix from TSLog.warn is expected, while the event list stays
        // empty and nothing is stored.
        assertTrue(TestServer.logged(Log.WARN, "! "));
        assertTrue(LocationDatabase.getInstance(context).getLocations().isEmpty());
        assertTrue(TestServer.logged("BackgroundTask stopped: 9"));
    }
}
