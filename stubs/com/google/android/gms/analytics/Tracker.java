// Stand-in for play-services-analytics Tracker: it keeps the hits sent to it, in order
// (getSentHits), instead of sending them to Google's servers.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> mSentHits = Collections.synchronizedList(new ArrayList<>());

    Tracker() {
    }

    /** The stand-in keeps no sessions. */
    public void setSessionTimeout(long sessionTimeoutSeconds) {
    }

    public void send(Map<String, String> params) {
        mSentHits.add(new HashMap<>(params));
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        return mSentHits;
    }
}
