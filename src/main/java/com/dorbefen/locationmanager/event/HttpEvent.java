/*
 * Sends a JSON POST with HttpURLConnection and reduces the reply to its status code and body text,
 * which sync checks and posts to subscribers.
 */
package com.dorbefen.locationmanager.event;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * The answer to an HTTP request of the library: its status and response text.
 */
public class HttpEvent {
    private final int status;
    private final String responseText;

    public HttpEvent(int status, String responseText) {
        this.status = status;
        this.responseText = responseText;
    }

    /**
     * POSTs the JSON body to the url and gives back the answer.
     */
    public static HttpEvent post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Writing the body starts the request; getResponseCode below waits for the answer.
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null; a
            // null stream leaves the text empty.
            InputStream in = (status < 400) ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (in != null) {
                // The \A delimiter matches only at the start of input, so one token holds the
                // whole body; an empty body gives "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                text = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
            return new HttpEvent(status, text);
        } finally {
            // Runs even when the request throws, releasing the connection.
            connection.disconnect();
        }
    }

    public boolean isSuccess() {
        // Only 2xx counts as success; a 3xx that reaches here, such as 304, does not.
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getResponseText() {
        return responseText;
    }
}
