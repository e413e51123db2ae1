// Stand-in for the background-fetch library.
package com.dorbefen.tsbackgroundfetch;

import android.content.Context;

public class BackgroundFetch {
    private static BackgroundFetch instance;

    public static synchronized BackgroundFetch getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundFetch();
        }
        return instance;
    }

    /**
     * Only logs here. The library's finish ends the task.
     */
    public void finish(String taskId) {
        android.util.Log.d("TSBackgroundFetch", "finish " + taskId);
    }
}
