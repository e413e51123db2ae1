package com.dorbefen.locationmanager.service;

import com.dorbefen.xms.g.location.DetectedActivity;

/**
 * The motion activity last reported by activity recognition.
 */
public class ActivityRecognitionService {
    /**
     * Starts as UNKNOWN with confidence 100.
     */
    private static DetectedActivity mostProbableActivity = new DetectedActivity(DetectedActivity.getUNKNOWN(), 100);

    public static DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }
}
