/*
 * Records the application context at startup in a static field and builds the analytics tracker
 * lazily on first request.
 */
package com.ralrelix.replyme.supports;

import android.app.Application;
import android.content.Context;

import com.ralrelix.replyme.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's Application: hands out analytics trackers and keeps the application context for
 * SupportData's helpers that take no context.
 */
public class GoogleAnalyticsSupport extends Application {

    public enum TrackerName {
        GLOBAL_TRACKER
    }

    /**
     * Static so helpers without a context can reach it. It is null until onCreate runs and then
     * holds the context for the life of the process.
     */
    static Context appContext;

    Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * The tracker is made once, from its XML configuration, and reused afterwards.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // synchronized keeps two threads that call at the same time from each building a tracker.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
