/*
 * Describes a circular region with its notification flags and app extras, immutable once built.
 * The Builder is the only way to create one, and its build() checks identifier, coordinates and
 * radius, so every instance has passed those checks. toJson and fromJson convert to and from the
 * JSON stored by GeofenceDAO, and fromJson goes back through the same Builder checks.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular geofence to monitor; built, and checked, by its Builder.
 */
public class TSGeofence {
    private final String identifier;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    private TSGeofence(Builder builder) {
        identifier = builder.identifier;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        notifyOnEntry = builder.notifyOnEntry;
        notifyOnExit = builder.notifyOnExit;
        notifyOnDwell = builder.notifyOnDwell;
        loiteringDelay = builder.loiteringDelay;
        extras = builder.extras;
    }

    public String getIdentifier() {
        return identifier;
    }

    public JSONObject getExtras() {
        return extras;
    }

    public JSONObject toJson() throws JSONException {
        // Extras are stored as given; with org.json, a null extras leaves that key out.
        return new JSONObject()
                .put("identifier", identifier)
                .put("latitude", latitude)
                .put("longitude", longitude)
                .put("radius", radius)
                .put("notifyOnEntry", notifyOnEntry)
                .put("notifyOnExit", notifyOnExit)
                .put("notifyOnDwell", notifyOnDwell)
                .put("loiteringDelay", loiteringDelay)
                .put("extras", extras);
    }

    /**
     * Exception here is the nested TSGeofence.Exception. Every field except extras is required: a
     * missing one throws JSONException, and out-of-range values throw from build().
     */
    public static TSGeofence fromJson(JSONObject json) throws JSONException, Exception {
        return new Builder()
                .setIdentifier(json.getString("identifier"))
                .setLatitude(json.getDouble("latitude"))
                .setLongitude(json.getDouble("longitude"))
                .setRadius((float) json.getDouble("radius"))
                .setNotifyOnEntry(json.getBoolean("notifyOnEntry"))
                .setNotifyOnExit(json.getBoolean("notifyOnExit"))
                .setNotifyOnDwell(json.getBoolean("notifyOnDwell"))
                .setLoiteringDelay(json.getInt("loiteringDelay"))
                .setExtras(json.optJSONObject("extras"))
                .build();
    }

    public static class Builder {
        private String identifier;
        /**
         * NaN as the default means a latitude or longitude that was never set fails build(), since
         * every comparison with NaN is false.
         */
        private double latitude = Double.NaN;
        private double longitude = Double.NaN;
        /**
         * Defaults to 0, which build() rejects, so a radius must be set.
         */
        private float radius;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private JSONObject extras;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public Builder setNotifyOnEntry(boolean notifyOnEntry) {
            this.notifyOnEntry = notifyOnEntry;
            return this;
        }

        public Builder setNotifyOnExit(boolean notifyOnExit) {
            this.notifyOnExit = notifyOnExit;
            return this;
        }

        public Builder setNotifyOnDwell(boolean notifyOnDwell) {
            this.notifyOnDwell = notifyOnDwell;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            this.loiteringDelay = loiteringDelay;
            return this;
        }

        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        /**
         * @throws Exception when the geofence can't be monitored
         */
        public TSGeofence build() throws Exception {
            // Checked first, so the later messages can name the geofence.
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("geofence has no identifier");
            }
            // Written as a negated range so NaN is rejected too. Example: 91 or NaN throws, while
            // 90 and -90 pass.
            if (!(latitude >= -90 && latitude <= 90)) {
                throw new Exception("geofence " + identifier + " has an invalid latitude: " + latitude);
            }
            if (!(longitude >= -180 && longitude <= 180)) {
                throw new Exception("geofence " + identifier + " has an invalid longitude: " + longitude);
            }
            // The radius must be strictly positive; 0, negative values and NaN throw.
            if (!(radius > 0)) {
                throw new Exception("geofence " + identifier + " has an invalid radius: " + radius);
            }
            // Flags, loitering delay and extras are not checked.
            return new TSGeofence(this);
        }
    }

    /**
     * This name shadows java.lang.Exception everywhere inside TSGeofence, so its throws clauses
     * refer to this type.
     */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }
}
