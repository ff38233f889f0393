// Stand-in for the Baidu trace SDK's track listener: distance answers.
package com.baidu.trace;

import java.util.Map;

public abstract class OnTrackListener {
    public abstract void onQueryDistanceCallback(String message);

    /** No history query is made through the stand-in. */
    public void onQueryHistoryTrackCallback(String message) {
    }

    public abstract void onRequestFailedCallback(String message);

    /**
     * Never called here; the SDK asks it for track attributes.
     */
    public abstract Map<String, String> onTrackAttrCallback();
}
