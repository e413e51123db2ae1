package com.seldatix.app;

import android.content.Context;
import android.util.Log;

import com.dorbefen.tsbackgroundfetch.BGTask;
import com.dorbefen.tsbackgroundfetch.BackgroundFetch;

/**
 * Handles background fetch events while the app runs headless.
 */
public class BackgroundFetchHeadlessTask {

  public void onFetch(Context context, BGTask bgTask) {
    BackgroundFetch backgroundFetch = BackgroundFetch.getInstance(context);
    String taskId = bgTask.getTaskId();

    Log.d("MyHeadlessTask",
        "BackgroundFetchHeadlessTask onFetch -- CUSTOM IMPLEMENTATION: " + taskId);

    // A timed-out task must be finished immediately without doing other work.
    if (bgTask.getTimedOut()) {
      backgroundFetch.finish(taskId);
      return;
    }

    backgroundFetch.finish(taskId);

  }

}
