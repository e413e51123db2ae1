/*
 * Receives headless events on the main thread through EventBus and, for HTTP events, checks
 * whether the response text contains "water":true. When that differs from the last state seen, it
 * commits a new stop timeout to TSConfig: 10 when on water and 0 otherwise. onTheWater holds the
 * last state for each instance and starts as false.
 */
package com.seldatix.app;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.event.HeadlessEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundGeolocationHeadlessTask {

  boolean onTheWater = false;

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onHeadlessTask(HeadlessEvent headlessEvent) {

    BackgroundGeolocation.getInstance(headlessEvent.getContext());
    if (headlessEvent.getName().equals(BackgroundGeolocation.EVENT_HTTP)) {

      boolean onWater = headlessEvent.getHttpEvent().getResponseText().contains("\"water\":true");

      if (onTheWater != onWater) {

        TSConfig tsConfig = TSConfig.getInstance(headlessEvent.getContext());
        if (onWater) {
          onTheWater = true;
          tsConfig
              .updateWithBuilder()
              .setStopTimeout(10L)
              .commit();
        } else {
          onTheWater = false;
          tsConfig
              .updateWithBuilder()
              .setStopTimeout(0L)
              .commit();

        }

      }

    }

  }

}
