/*
 * Keeps process-wide state on the Application object: a static self-reference reachable through
 * getInstance, and two flags with plain accessors, headset connection (starts false) and left
 * voice assistant (starts true).
 */
package com.app.ew002.application;

import android.app.Application;

public class Ew002Application extends Application {
    private static Ew002Application instance;

    private boolean headsetConnected = false;

    private boolean leftVoiceAssistant = true;

    /**
     * Returns null until the framework has run onCreate, which is where instance is assigned.
     */
    public static Ew002Application getInstance() {
        return instance;
    }

    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    public void setHeadsetConnected(boolean headsetConnected) {
        this.headsetConnected = headsetConnected;
    }

    public boolean isLeftVoiceAssistant() {
        return leftVoiceAssistant;
    }

    public void setLeftVoiceAssistant(boolean leftVoiceAssistant) {
        this.leftVoiceAssistant = leftVoiceAssistant;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
