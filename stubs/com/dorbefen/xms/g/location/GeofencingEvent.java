// Stand-in for the Google/Huawei location services adapter's geofencing event.
package com.dorbefen.xms.g.location;

import android.location.Location;
import java.util.List;

public class GeofencingEvent {
    private final int transition;
    private final List<Geofence> geofences;
    private final Location location;

    public GeofencingEvent(int transition, List<Geofence> geofences, Location location) {
        this.transition = transition;
        this.geofences = geofences;
        this.location = location;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
