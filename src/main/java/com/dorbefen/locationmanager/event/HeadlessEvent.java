/*
 * Carries an event name, the application context and an HTTP result to a headless task; sync posts
 * one on EventBus after each request.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

/**
 * An event handed to the app's headless task.
 */
public class HeadlessEvent {
    private final Context context;
    private final String name;
    private final HttpEvent httpEvent;

    public HeadlessEvent(Context context, String name, HttpEvent httpEvent) {
        this.context = context;
        this.name = name;
        this.httpEvent = httpEvent;
    }

    public Context getContext() {
        return context;
    }

    public String getName() {
        return name;
    }

    public HttpEvent getHttpEvent() {
        return httpEvent;
    }
}
