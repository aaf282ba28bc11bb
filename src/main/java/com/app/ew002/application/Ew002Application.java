package com.app.ew002.application;

import android.app.Application;

/**
 * Process-wide singleton holder; the flags below live in memory only, so a new process starts with
 * these defaults.
 */
public class Ew002Application extends Application {
    private static Ew002Application instance;

    private boolean logEnabled = false;

    private boolean ready = true;

    public static Ew002Application getInstance() {
        return instance;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set only here, so getInstance() returns null until the application's onCreate has run.
        instance = this;
    }
}
