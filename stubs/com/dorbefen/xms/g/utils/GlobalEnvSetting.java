// Stand-in for the Google/Huawei location services adapter's environment check.
package com.dorbefen.xms.g.utils;

public class GlobalEnvSetting {
    public static boolean isGms() {
        return false;
    }

    public static boolean isHms() {
        return false;
    }
}
