/*
 * Shows a title and its details as one long Toast, with the title on the first line. For the Toast
 * to work, run must execute on a thread with a Looper, such as the main thread.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a failed check to the user.
 */
public class ErrorNotifyTask implements Runnable {
    private final Context context;
    private final String title;
    private final String details;

    public ErrorNotifyTask(Context context, String title, String details) {
        this.context = context;
        this.title = title;
        this.details = details;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + details, Toast.LENGTH_LONG).show();
    }
}
