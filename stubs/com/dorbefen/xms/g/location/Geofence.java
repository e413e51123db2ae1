// Stand-in for the Google/Huawei location services adapter's geofence.
package com.dorbefen.xms.g.location;

public class Geofence {
    private final String requestId;

    public Geofence(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }

    public static int getGEOFENCE_TRANSITION_ENTER() {
        return 1;
    }

    public static int getGEOFENCE_TRANSITION_EXIT() {
        return 2;
    }

    public static int getGEOFENCE_TRANSITION_DWELL() {
        return 4;
    }
}
