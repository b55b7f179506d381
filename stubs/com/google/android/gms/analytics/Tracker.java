// Stand-in for Google's analytics Tracker: it keeps the hits it is sent and logs them; no network.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hits are stored and logged, not sent, unlike the real Tracker, which dispatches them and has no
 * getHits.
 */
public class Tracker {

    private final String mTrackingId;
    private String mScreenName;
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> kept = new HashMap<String, String>(hit);
        if (mScreenName != null) {
            kept.put("screen", mScreenName);
        }
        mHits.add(kept);
        Log.d("Tracker", mTrackingId + " " + kept);
    }

    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
