// Stand-in for the Google/Huawei location services adapter's detected activity.
package com.dorbefen.xms.g.location;

public class DetectedActivity {
    private final int type;
    private final int confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }

    public static int getIN_VEHICLE() {
        return 0;
    }

    public static int getON_BICYCLE() {
        return 1;
    }

    public static int getON_FOOT() {
        return 2;
    }

    public static int getUNKNOWN() {
        return 4;
    }

    public static int getWALKING() {
        return 7;
    }

    public static int getRUNNING() {
        return 8;
    }
}
