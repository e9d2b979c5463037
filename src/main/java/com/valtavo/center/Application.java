package com.valtavo.center;

import android.content.Context;

/**
 * Holds what the panel sent for this run of the app, and the Context that ProfileManager uses.
 */
public class Application extends android.app.Application {

    public static String message;
    public static String remaining;
    public static String expire;
    public static String buy;
    public static String version;
    public static String update_url;

    /**
     * Set in onCreate, which runs before any activity or service starts. getContext is therefore
     * set while the app runs.
     */
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
