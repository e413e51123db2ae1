/*
 * Robolectric tests for the app module: MainActivity is driven to the resumed state, the headless
 * background-fetch task is run for a normal and a timed-out task, and a sync against a local
 * TestServer is checked for the stopTimeout it stores. The fetch test looks for the finish lines
 * that the fetch library logs, through TestServer.logged. The sync test changes the server answer
 * between two syncs on the same server and reads the stored config after each.
 */
package com.seldatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.tsbackgroundfetch.BGTask;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mainActivityStartsAndResumes() {
        // setup runs the activity through create, start, post-create, resume and visible.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().isResumed());
        assertEquals("com.seldatix.app", controller.get().getPackageName());
    }

    @Test
    public void backgroundFetchFinishesTheTask() {
        // Both the normal and the timed-out task must be finished by their own id, each logging
        // its own finish line.
        new BackgroundFetchHeadlessTask().onFetch(context, new BGTask("fetch-1", false));
        new BackgroundFetchHeadlessTask().onFetch(context, new BGTask("fetch-2", true));
        assertTrue(TestServer.logged("finish fetch-1"));
        assertTrue(TestServer.logged("finish fetch-2"));
    }

    @Test
    public void headlessTaskSetsStopTimeoutFromSyncAnswer() throws Exception {
        // With water true in the sync answer, the stored stopTimeout is expected to become 10.
        try (TestServer server = new TestServer(200, "{\"water\":true}")) {
            // The url is set inside the try, while the server is open, so each sync reaches it.
            TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("url", server.url()));
            sync();
            assertEquals(10, TestServer.storedConfig(context).getLong("stopTimeout"));

            // Same server, new answer: with water false the stored stopTimeout is expected to drop
            // to 0.
            server.answer = "{\"water\":false}";
            sync();
            assertEquals(0, TestServer.storedConfig(context).getLong("stopTimeout"));
        }
    }

    private void sync() throws Exception {
        // The callbacks are left empty because the test checks the stored config, not the synced
        // locations.
        BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
            @Override
            public void onSuccess(List<LocationModel> locations) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
        // Lets the sync finish before the caller reads the stored config.
        TestServer.settle();
    }
}
