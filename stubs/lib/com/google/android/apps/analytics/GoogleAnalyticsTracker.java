// Stand-in for the Google Analytics SDK v1 (not served): a tracker that sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    public static GoogleAnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void start(String accountId, Context context) {
    }

    public void trackPageView(String page) {
    }

    public boolean dispatch() {
        // Always false; the SDK returns true when a dispatch starts.
        return false;
    }

    public void stop() {
    }
}
