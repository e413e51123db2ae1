package com.dorbefen.locationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/**
 * A local HTTP server on 127.0.0.1 for tests: keeps each request body and answers with the set status and text.
 */
public class TestServer implements AutoCloseable {
    /**
     * Copy-on-write because the server thread adds while the test thread reads.
     */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * Status and answer are read on each request, so a test may change them between requests.
     */
    public volatile int status;
    public volatile String answer;
    private final HttpServer server;

    public TestServer(int status, String answer) throws IOException {
        this.status = status;
        this.answer = answer;
        // Port 0 lets the system pick a free port; url() reports which one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = this.answer.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the answer, not its character count.
            exchange.sendResponseHeaders(this.status, out.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(out);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Waits for the library's thread pool, then runs what it posted to the main thread; a few rounds. */
    public static void settle() throws Exception {
        // Several rounds because pool work may post to the main thread, which may submit to the
        // pool again; four rounds cover chains that deep.
        for (int i = 0; i < 4; i++) {
            BackgroundGeolocation.getThreadPool().submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a log record of the given priority (0: any) contains the message. */
    public static boolean logged(int priority, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((priority == 0 || item.type == priority) && item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    public static boolean logged(String message) {
        return logged(0, message);
    }

    /** The settings as TSConfig stores them. */
    public static JSONObject storedConfig(Context context) throws JSONException {
        // Saved settings are the "config" string in the "TSLocationManager" preferences; "{}" when
        // nothing is saved yet.
        return new JSONObject(context.getSharedPreferences("TSLocationManager", Context.MODE_PRIVATE).getString("config", "{}"));
    }

    /** A callback that adds "success" or "failure" to the results. */
    public static TSCallback recorder(final List<String> results) {
        return new TSCallback() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailure(String error) {
                // The error text is dropped; only the outcome is recorded.
                results.add("failure");
            }
        };
    }
}
