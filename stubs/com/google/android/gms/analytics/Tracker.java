// Stand-in for Google Analytics' Tracker: takes hits and sends them nowhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public Tracker() {
    }

    /** There is no analytics service: the hit is dropped. */
    public void send(Map<String, String> hit) {
    }
}
