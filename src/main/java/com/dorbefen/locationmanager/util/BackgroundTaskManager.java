package com.dorbefen.locationmanager.util;

import android.content.Context;

import com.dorbefen.locationmanager.logger.TSLog;

/**
 * Ends the library's background tasks. Nothing in this project starts one, so ending one is logged.
 */
public class BackgroundTaskManager {
    private static final BackgroundTaskManager instance = new BackgroundTaskManager();

    public static BackgroundTaskManager getInstance() {
        return instance;
    }

    /**
     * Only logs; tests look for "BackgroundTask stopped: <id>" in the log.
     */
    public void stopBackgroundTask(Context context, int taskId) {
        TSLog.logger.debug("BackgroundTask stopped: " + taskId);
    }
}
