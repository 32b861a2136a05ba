package ru.allaro.rlrpg.app;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application class; holds the one analytics tracker the screens report to.
 */
public class Analytics extends Application {

    private static Tracker tracker;

    /**
     * Created on first use and shared afterwards.
     */
    public static synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
