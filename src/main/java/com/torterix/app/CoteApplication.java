package com.torterix.app;

import android.app.Application;

/** Prepares Firebase whenever the app process starts (token + push-driven notifications). */
public class CoteApplication extends Application {
    /**
     * Runs once per process start, including a start caused only by an incoming push.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Does nothing until a Firebase config has been saved; see Push.init().
        Push.init(this);
    }
}
