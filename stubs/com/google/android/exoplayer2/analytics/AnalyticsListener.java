// Stand-in for ExoPlayer 2.8's AnalyticsListener: the events this project hears, as no-op defaults.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;

import java.io.IOException;

public interface AnalyticsListener {

    /**
     * Lacks the mediaPeriodId and eventPlaybackPositionMs fields that ExoPlayer's EventTime
     * carries.
     */
    final class EventTime {
        public final long realtimeMs;
        public final Timeline timeline;
        public final int windowIndex;
        public final long currentPlaybackPositionMs;
        public final long totalBufferedDurationMs;

        public EventTime(long realtimeMs, Timeline timeline, int windowIndex, long currentPlaybackPositionMs,
                long totalBufferedDurationMs) {
            this.realtimeMs = realtimeMs;
            this.timeline = timeline;
            this.windowIndex = windowIndex;
            this.currentPlaybackPositionMs = currentPlaybackPositionMs;
            this.totalBufferedDurationMs = totalBufferedDurationMs;
        }
    }

    default void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {}

    default void onTimelineChanged(EventTime eventTime, int reason) {}

    default void onPlayerError(EventTime eventTime, ExoPlaybackException error) {}

    default void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {}

    default void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
            IOException error, boolean wasCanceled) {}

    default void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
            long bitrateEstimate) {}

    default void onMetadata(EventTime eventTime, Metadata metadata) {}

    default void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName,
            long initializationDurationMs) {}

    default void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {}

    default void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

    default void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {}

    default void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {}

    default void onDrmSessionManagerError(EventTime eventTime, Exception error) {}
}
