package com.dorbefen.locationmanager.data;

import org.json.JSONObject;

/**
 * One stored location: its row id and its JSON.
 */
public class LocationModel {
    /**
     * Row id in the locations table; remove deletes rows by this id.
     */
    public final long id;
    public final JSONObject json;

    public LocationModel(long id, JSONObject json) {
        this.id = id;
        this.json = json;
    }
}
