/*
 * A HandlerThread that calls an optional listener from onLooperPrepared, on the new thread, just
 * before its message loop starts. Set the listener before start() or the call can be missed.
 */
package com.app.ew002.services;

import android.os.HandlerThread;

public class LooperThread extends HandlerThread{
    private OnLooperPreparedListener listener;

    public LooperThread(String name) {
        super(name);
    }

    public void setListener(OnLooperPreparedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        if (listener != null) {
            listener.onPrepared();
        }
    }

    interface OnLooperPreparedListener {
        void onPrepared();
    }
}
