/*
 * Robolectric tests for the database-backed log: records are written through TSLog.logger,
 * uploaded to a local TestServer with an empty SQLQuery, and removed. The logLevel set in TSConfig
 * decides which records end up in the upload, so the first test sets it before logging. The upload
 * callback adds one outcome word to results per call, in call order, and the first test checks
 * both words after its two uploads. The second test expects lowering logMaxDays to prune too-old
 * rows during the config update itself.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorbefen.locationmanager.TestServer;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder callback; the first test expects exactly success then failure.
     */
    private final List<String> results = new ArrayList<>();

    private final TSCallback callback = TestServer.recorder(results);

    /**
     * Row count of a default SQLQuery on the readable database, used as the log size; the cursor
     * is closed after counting.
     */
    private int logSize() {
        Cursor cursor = SQLQuery.create().run(LocationDatabase.getInstance(context).getReadableDatabase());
        int size = cursor.getCount();
        cursor.close();
        return size;
    }

    @Test
    public void recordsAtTheLogLevelAreUploadedAndDestroyed() throws Exception {
        // With logLevel 3 the test expects the info record in the upload and the debug record left
        // out.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("logLevel", 3));
        TSLog.logger.debug("debug-record");
        TSLog.logger.info("info-record");
        // try-with-resources keeps the server open for both uploads and closes it afterwards.
        try (TestServer server = new TestServer(200, "")) {
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), callback);
            // Called after each upload so the body and callback result are in place before they
            // are read.
            TestServer.settle();
            assertTrue(server.bodies.get(0).contains("info-record"));
            assertFalse(server.bodies.get(0).contains("debug-record"));

            // Same server, new status, so the second upload is the failure case.
            server.status = 500;
            TSLog.uploadLog(context, server.url(), SQLQuery.create(), callback);
            TestServer.settle();
        }
        assertEquals(Arrays.asList("success", "failure"), results);

        // destroyLog must leave the table empty, whatever rows the uploads left.
        BackgroundGeolocation.getInstance(context).destroyLog(callback);
        assertEquals(0, logSize());
    }

    @Test
    public void recordsOlderThanMaxHistoryAreDropped() throws Exception {
        TSConfig.getInstance(context);
        ContentValues old = new ContentValues();
        // Three days back in milliseconds: 3 * 24 * 3600 * 1000 = 259,200,000; the long literal
        // makes the subtraction use long.
        old.put("timestamp", System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        old.put("message", "old-record");
        // Inserted directly into the log table, bypassing TSLog.logger, so the timestamp can be
        // set in the past.
        LocationDatabase.getInstance(context).getWritableDatabase().insert(LocationDatabase.TABLE_LOG, null, old);
        TSLog.logger.info("new-record");
        int before = logSize();

        // With logMaxDays 2 the three-day-old row is past the limit and the new one is not, so
        // exactly one row must go.
        TSConfig.getInstance(context).updateWithJSONObject(new JSONObject().put("logMaxDays", 2));
        assertEquals(before - 1, logSize());
    }
}
