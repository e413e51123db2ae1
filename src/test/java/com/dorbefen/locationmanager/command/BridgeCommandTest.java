/*
 * Tests that BridgeCommand runs queued commands one after another and logs an unknown command name
 * as an error. It also tests that a new command is accepted once the queue has drained. The
 * command with an empty name turns tracking off, as the checks on enabled show.
 */
package com.dorbefen.locationmanager.command;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.adapter.TSConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void commandsRunInTurnAndUnknownOnesAreReported() throws Exception {
        TSConfig config = TSConfig.getInstance(context);
        config.updateWithJSONObject(new JSONObject().put("enabled", true));

        // A batch of two commands: the empty-named one, after which enabled is false, and "bogus",
        // whose name must appear in an error log.
        BridgeCommand.enqueue(context, new JSONArray("[[\"\"], [\"bogus\"]]"));
        TestServer.settle();
        assertFalse(config.getEnabled());
        assertTrue(TestServer.logged(Log.ERROR, "bogus"));

        // The queue is idle again: a single command starts it anew.
        config.updateWithJSONObject(new JSONObject().put("enabled", true));
        // A single command is passed as a flat array rather than as an array of arrays.
        BridgeCommand.enqueue(context, new JSONArray("[\"\"]"));
        TestServer.settle();
        assertFalse(config.getEnabled());
    }
}
