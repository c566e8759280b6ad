package com.brilaRia.aghanimasnawa;

import android.app.Application;

/**
 * The app's start: hands the application Context to ConnectivityChecker.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs once per process before any activity starts, so every screen
        // finds ConnectivityChecker already set up.
        ConnectivityChecker.init(this);
    }
}
