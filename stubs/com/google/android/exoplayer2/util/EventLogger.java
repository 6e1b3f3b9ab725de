// Stand-in for ExoPlayer 2.8's EventLogger: logs what it hears with android.util.Log.
package com.google.android.exoplayer2.util;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;

/**
 * Only four events are logged here; ExoPlayer's EventLogger logs most AnalyticsListener events and
 * uses the track selector to log tracks.
 */
public class EventLogger implements AnalyticsListener {
    private static final String TAG = "EventLogger";

    public EventLogger(DefaultTrackSelector trackSelector) {
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        Log.d(TAG, "state [" + eventTime.realtimeMs + ", " + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        Log.d(TAG, "timelineChanged [" + eventTime.realtimeMs + ", reason=" + reason + "]");
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
            IOException error, boolean wasCanceled) {
        Log.e(TAG, "loadError [" + loadEventInfo.dataSpec.uri + "]", error);
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        Log.e(TAG, "playerFailed [" + eventTime.realtimeMs + "]", error);
    }
}
