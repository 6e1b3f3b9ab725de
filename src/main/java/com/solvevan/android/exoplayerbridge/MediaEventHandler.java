/*
 * Receives ExoPlayer analytics callbacks and fans each one out to the bridge's listener types. The
 * Listener list gets state, error and video-size events. The single InfoListener gets format,
 * decoder, load, bandwidth and timeline details. The single InternalErrorListener gets renderer,
 * load, audio-underrun and DRM failures, and the Id3MetadataListener gets user-defined text
 * frames. Every single-listener slot is checked for null on each call, so events that arrive
 * before a setter runs, or after it is given null, are dropped without error. The static video
 * values are written by whichever instance last saw a video decoder input format.
 */
package com.solvevan.android.exoplayerbridge;

import android.media.MediaCodec;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.solvevan.android.exoplayerbridge.muxstats.MuxPlaybackEventSender;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * [Internal class]
 * Forwards the player's events to the listeners registered through ExoMediaPlayer, and state
 * changes and errors to the Mux sender when one is set. The last video decoder input format is
 * kept statically for ExoMediaPlayer's format getters.
 */
public class MediaEventHandler implements AnalyticsListener {
    /**
     * Shared by all instances and never reset here, so with two players the getters report
     * whichever one decoded video most recently; they read 0 until the first video format arrives.
     */
    private static int sCurrentVideoBitrate;
    private static int sVideoWidth;
    private static int sVideoHeight;
    private static float sVideoFrameRate;

    /**
     * Copy-on-write so a listener can add or remove listeners while an event is being delivered:
     * each loop iterates a snapshot and never throws ConcurrentModificationException, and a
     * removal takes effect from the next event.
     */
    private final CopyOnWriteArrayList<ExoMediaPlayer.Listener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Single slots rather than lists: calling a setter again replaces the previous listener, and
     * passing null turns that channel off.
     */
    private ExoMediaPlayer.InfoListener mInfoListener;
    private ExoMediaPlayer.InternalErrorListener mInternalErrorListener;
    private ExoMediaPlayer.Id3MetadataListener mMetadataListener;
    /**
     * Null unless Mux reporting is set up, in which case state changes and errors go only to the
     * bridge listeners.
     */
    private MuxPlaybackEventSender mMuxPlaybackEventSender;

    public void addListener(ExoMediaPlayer.Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ExoMediaPlayer.Listener listener) {
        mListeners.remove(listener);
    }

    public void setInfoListener(ExoMediaPlayer.InfoListener listener) {
        mInfoListener = listener;
    }

    public void setInternalErrorListener(ExoMediaPlayer.InternalErrorListener listener) {
        mInternalErrorListener = listener;
    }

    public void setMetadataListener(ExoMediaPlayer.Id3MetadataListener listener) {
        mMetadataListener = listener;
    }

    public void setMuxPlaybackEventSender(MuxPlaybackEventSender sender) {
        mMuxPlaybackEventSender = sender;
    }

    public static int getCurrentVideoBitrate() {
        return sCurrentVideoBitrate;
    }

    public static int getVideoWidth() {
        return sVideoWidth;
    }

    public static int getVideoHeight() {
        return sVideoHeight;
    }

    public static float getVideoFrameRate() {
        return sVideoFrameRate;
    }

    /**
     * Not an AnalyticsListener callback; it is called from outside this class. For example, with a
     * minimum of 100000 and a 5000-byte transfer over 1000 ms, the listener receives (100000,
     * 40000).
     */
    public void onNetworkSpeedDropped(long requiredSpeed, long estimatedBitrate) {
        if (mInfoListener != null) {
            mInfoListener.onNetworkSpeedDropped(requiredSpeed, estimatedBitrate);
        }
    }

    @Override
    public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
        // Maps ExoPlayer's states to the bridge's own constants; any value other than buffering,
        // ready or ended, including idle, becomes STATE_IDLE.
        int state = playbackState == Player.STATE_BUFFERING ? ExoMediaPlayer.STATE_BUFFERING
                : playbackState == Player.STATE_READY ? ExoMediaPlayer.STATE_READY
                : playbackState == Player.STATE_ENDED ? ExoMediaPlayer.STATE_ENDED : ExoMediaPlayer.STATE_IDLE;
        for (ExoMediaPlayer.Listener listener : mListeners) {
            listener.onStateChanged(playWhenReady, state);
        }
        if (mMuxPlaybackEventSender != null) {
            // The Mux sender receives the raw ExoPlayer state, not the mapped one, because it
            // compares against Player.STATE_* values.
            mMuxPlaybackEventSender.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        // Every error reaches the general listeners and Mux first, and the typed internal callback
        // fires afterwards, so a listener registered on both sees onError before the specific
        // call.
        for (ExoMediaPlayer.Listener listener : mListeners) {
            listener.onError(error);
        }
        if (mMuxPlaybackEventSender != null) {
            mMuxPlaybackEventSender.onPlayerError(error);
        }
        // Only renderer errors are classified further; other types reach just onError and Mux.
        // Decoder initialization and crypto failures get their own callbacks, and any other
        // renderer cause, such as an IllegalStateException, falls through to
        // onRendererInitializationError.
        if (mInternalErrorListener != null && error.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = error.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                mInternalErrorListener.onDecoderInitializationError(
                        (MediaCodecRenderer.DecoderInitializationException) cause);
            } else if (cause instanceof MediaCodec.CryptoException) {
                mInternalErrorListener.onCryptoError((MediaCodec.CryptoException) cause);
            } else {
                mInternalErrorListener.onRendererInitializationError(cause);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(EventTime eventTime, int width, int height, int unappliedRotationDegrees,
            float pixelWidthHeightRatio) {
        for (ExoMediaPlayer.Listener listener : mListeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onDecoderInputFormatChanged(EventTime eventTime, int trackType, Format format) {
        // Only video and audio decoder formats are reported; other track types are ignored, and
        // audio changes never touch the static video fields.
        if (trackType == C.TRACK_TYPE_VIDEO) {
            // The statics are updated even when no InfoListener is set, so the format getters work
            // without any listener; an 800000 bps, 1280x720, 30 fps format makes the getters
            // return exactly those values.
            sCurrentVideoBitrate = format.bitrate;
            sVideoWidth = format.width;
            sVideoHeight = format.height;
            sVideoFrameRate = format.frameRate;
            if (mInfoListener != null) {
                mInfoListener.onVideoFormatChanged(format.sampleMimeType, format.bitrate, format.width,
                        format.height, format.frameRate);
            }
        } else if (trackType == C.TRACK_TYPE_AUDIO && mInfoListener != null) {
            mInfoListener.onAudioFormatChanged(format.sampleMimeType, format.bitrate, format.channelCount);
        }
    }

    @Override
    public void onDecoderInitialized(EventTime eventTime, int trackType, String decoderName,
            long initializationDurationMs) {
        if (mInfoListener != null) {
            // The trackType is not passed on, so this call alone does not tell the listener
            // whether an audio or a video decoder was initialized.
            mInfoListener.onDecoderInitialized(decoderName, eventTime.realtimeMs, initializationDurationMs);
        }
    }

    @Override
    public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
        if (mInfoListener != null) {
            mInfoListener.onDroppedFrames(droppedFrames, elapsedMs);
        }
    }

    @Override
    public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded,
            long bitrateEstimate) {
        if (mInfoListener != null) {
            mInfoListener.onBandwidthSample(totalLoadTimeMs, totalBytesLoaded, bitrateEstimate);
        }
    }

    @Override
    public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (mInfoListener != null) {
            mInfoListener.onLoadStarted(mediaLoadData.trackType, mediaLoadData.mediaStartTimeMs,
                    mediaLoadData.dataType, mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                    mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs, null);
        }
    }

    @Override
    public void onLoadCompleted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        if (mInfoListener != null) {
            // The byte count comes from the load event and the media times from the load data;
            // loading a 3000-byte file yields one completion with 3000 as its second argument.
            mInfoListener.onLoadCompleted(mediaLoadData.trackType, loadEventInfo.bytesLoaded,
                    mediaLoadData.dataType, mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                    mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                    loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, null);
        }
    }

    @Override
    public void onLoadError(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
            IOException error, boolean wasCanceled) {
        // Load errors go only to the internal error listener, whether or not the load was
        // canceled, and wasCanceled is not forwarded. For a missing local file the track type is
        // -1 and the error is a FileNotFoundException.
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onLoadError(mediaLoadData.trackType, error);
        }
    }

    @Override
    public void onTimelineChanged(EventTime eventTime, int reason) {
        if (mInfoListener != null) {
            // Fills a fresh Window on each call so no state is shared between calls; the window's
            // duration and dynamic flag are reported together with the event's buffered duration.
            Timeline.Window window = eventTime.timeline.getWindow(eventTime.windowIndex, new Timeline.Window());
            mInfoListener.onTimelineChanged(eventTime.windowIndex, window.getDurationMs(),
                    eventTime.totalBufferedDurationMs, window.isDynamic, false);
        }
    }

    @Override
    public void onAudioUnderrun(EventTime eventTime, int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onAudioTrackUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
        }
    }

    @Override
    public void onDrmSessionManagerError(EventTime eventTime, Exception error) {
        if (mInternalErrorListener != null) {
            mInternalErrorListener.onDrmSessionManagerError(error);
        }
    }

    @Override
    public void onMetadata(EventTime eventTime, Metadata metadata) {
        // Without a metadata listener the entries are not even scanned.
        if (mMetadataListener == null) {
            return;
        }
        for (int i = 0; i < metadata.length(); i++) {
            Metadata.Entry entry = metadata.get(i);
            // Only ID3 TXXX text frames pass, and other frames such as TIT2 are skipped; a TXXX
            // frame with description cue and value 42 reaches the listener as (cue, TXXX, 42).
            if (entry instanceof TextInformationFrame && "TXXX".equals(((TextInformationFrame) entry).id)) {
                TextInformationFrame frame = (TextInformationFrame) entry;
                mMetadataListener.onUserDefinedTextMetadata(frame.description, frame.id, frame.value);
            }
        }
    }
}
