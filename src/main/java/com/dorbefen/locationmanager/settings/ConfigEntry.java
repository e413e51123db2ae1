package com.dorbefen.locationmanager.settings;

/**
 * One setting of Config. Types: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class ConfigEntry {
    public String key;
    /**
     * One of the type codes 0 to 6 listed above.
     */
    public int type;
    public Object defaultValue;
    public String methodName;
    public Object minValue;
    public boolean readOnly;
    public boolean alwaysWrite;
}
