/*
 * Routes the library's log messages through an SLF4J logger whose level checks all read one shared
 * numeric level. Each accepted record goes to logcat and, once setContext has supplied a Context,
 * also to the log table of LocationDatabase. error, warn, header and boxRow only shape message
 * text, which callers then pass to logger. setMaxHistory does nothing until a Context is set.
 * uploadLog reads records back through a query on the library's thread pool, posts them as JSON
 * and reports the outcome to a callback.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;
import com.dorbefen.locationmanager.event.HttpEvent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The library's log: each record goes to logcat and, once a Context is known, to the log table of LocationDatabase.
 * Log levels: 0 off, 1 error, 2 warn, 3 info, 4 debug, 5 verbose.
 */
public class TSLog {
    private static final String TAG = "TSLocationManager";
    private static final String LINE = "+------------------------------------------------------------\n";

    /**
     * Starts at 5, so every level down to trace passes the enabled checks until setLogLevel lowers
     * it. A value of 0 fails all five checks. The field is volatile so a change made on one thread
     * is seen by loggers on other threads.
     */
    private static volatile int logLevel = 5;
    /**
     * Null until setContext is called; while it is null, write sends records to logcat only.
     */
    private static volatile Context context;

    public static final org.slf4j.Logger logger = new LegacyAbstractLogger() {
        @Override
        public boolean isTraceEnabled() {
            return logLevel >= 5;
        }

        @Override
        public boolean isDebugEnabled() {
            return logLevel >= 4;
        }

        @Override
        public boolean isInfoEnabled() {
            return logLevel >= 3;
        }

        @Override
        public boolean isWarnEnabled() {
            return logLevel >= 2;
        }

        @Override
        public boolean isErrorEnabled() {
            return logLevel >= 1;
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(Level level, Marker marker, String pattern, Object[] arguments, Throwable throwable) {
            // SLF4J's formatter fills each {} in the pattern with the next argument, so "id {}"
            // with [7] gives "id 7".
            String message = MessageFormatter.basicArrayFormat(pattern, arguments);
            if (throwable != null) {
                message += "\n" + Log.getStackTraceString(throwable);
            }
            write(level, message);
        }
    };

    private static void write(Level level, String message) {
        // Maps SLF4J levels to logcat priorities; TRACE, and any level not named here, falls
        // through to VERBOSE.
        int priority = (level == Level.ERROR) ? Log.ERROR : (level == Level.WARN) ? Log.WARN
                : (level == Level.INFO) ? Log.INFO : (level == Level.DEBUG) ? Log.DEBUG : Log.VERBOSE;
        Log.println(priority, TAG, message);
        // Reads the volatile field once, so the null check and the database call see the same
        // Context even if setContext runs at the same time.
        Context current = context;
        if (current != null) {
            try {
                LocationDatabase.getInstance(current).log(level.toString(), message);
            } catch (RuntimeException e) {
                // The log must never break its caller: the record stays in logcat alone.
                Log.w(TAG, e.toString());
            }
        }
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setMaxHistory(int days) {
        Context current = context;
        if (current != null) {
            // Pruning is delegated to the database with days passed through unchanged; without a
            // Context the call does nothing.
            LocationDatabase.getInstance(current).pruneLog(days);
        }
    }

    public static String error(String message) {
        // The prefix marks severity in the text itself: "!! " for errors here and "! " in warn.
        return "!! " + message;
    }

    public static String warn(String message) {
        return "! " + message;
    }

    public static String header(String title) {
        // Builds a boxed title block: a leading newline, a rule line, "| title", then a second
        // rule line. boxRow adds body rows in the same style.
        return "\n" + LINE + "| " + title + "\n" + LINE;
    }

    public static String boxRow(String text) {
        return "| " + text + "\n";
    }

    /**
     * POSTs the log records that the query selects to the url, as a JSON array.
     */
    public static void uploadLog(final Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The work runs on a pool thread, so the callback is invoked there rather than on the
        // caller's thread.
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONArray records = new JSONArray();
                try {
                    // The query decides which records are read and in what order. Each row must
                    // have timestamp, level and message columns, or getColumnIndexOrThrow throws.
                    Cursor cursor = query.run(LocationDatabase.getInstance(context).getReadableDatabase());
                    try {
                        while (cursor.moveToNext()) {
                            records.put(new JSONObject()
                                    .put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")))
                                    .put("level", cursor.getString(cursor.getColumnIndexOrThrow("level")))
                                    .put("message", cursor.getString(cursor.getColumnIndexOrThrow("message"))));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even when building a JSON
                        // object fails.
                        cursor.close();
                    }
                    // The request is sent even when no rows matched, with the body "[]".
                    HttpEvent response = HttpEvent.post(url, records.toString());
                    if (response.isSuccess()) {
                        callback.onSuccess();
                    } else {
                        // The failure text joins the status and the response body, for example
                        // "500 down".
                        callback.onFailure(response.getStatus() + " " + response.getResponseText());
                    }
                } catch (IOException | JSONException e) {
                    // Both I/O and JSON errors reach onFailure with the exception's text.
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
