// Stand-in for the Mux core SDK's MuxStats client (an analytics service, not rebuilt here): it logs each
// playback event it is given, with the environment key, the video title and the stream type.
package com.mux.stats.sdk.muxstats;

import android.util.Log;

import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;

public class MuxStats {
    private static final String TAG = "MuxStats";
    private final String playerName;
    private final CustomerPlayerData customerPlayerData;
    private final CustomerVideoData customerVideoData;

    public MuxStats(String playerName, CustomerPlayerData customerPlayerData, CustomerVideoData customerVideoData) {
        this.playerName = playerName;
        this.customerPlayerData = customerPlayerData;
        this.customerVideoData = customerVideoData;
    }

    public void dispatch(String eventType, long playheadTimeMs, int streamType) {
        Log.i(TAG, eventType + " player=" + playerName + " key=" + customerPlayerData.getEnvironmentKey()
                + " title=" + customerVideoData.getVideoTitle() + " streamType=" + streamType
                + " playhead=" + playheadTimeMs);
    }

    public void release() {
        Log.i(TAG, "release player=" + playerName);
    }
}
