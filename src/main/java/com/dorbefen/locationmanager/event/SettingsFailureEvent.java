package com.dorbefen.locationmanager.event;

/**
 * A failed settings check, for the app to show.
 */
public class SettingsFailureEvent {
    public final String title;
    public final String message;

    /**
     * Both fields are final and are set only here.
     */
    public SettingsFailureEvent(String title, String message) {
        this.title = title;
        this.message = message;
    }
}
