/*
 * Wraps an ExoPlayer SimpleExoPlayer behind a smaller player API, with optional Mux playback
 * statistics. The expected call order is: construct on a thread with a Looper, setContext,
 * optionally change the buffering, adaptation and logging settings, then init or initWithMux, then
 * add listeners, setSurface and prepare, then the playback controls, and finally release. One
 * bandwidth meter is built in the constructor and shared by the HTTP data source, the adaptive
 * track selection and this class. Its samples arrive in onBandwidthSample, which stores the latest
 * estimate and can warn the event handler when the estimate is below a minimum. A static cookie
 * manager is installed once, for the whole process, when the class loads.
 */
package com.solvevan.android.exoplayerbridge;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.mux.stats.sdk.core.model.CustomerPlayerData;
import com.mux.stats.sdk.core.model.CustomerVideoData;
import com.solvevan.android.exoplayerbridge.muxstats.MuxPlaybackEventSender;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * [Internal class]
 * Glue layer to bridge our video player interface to ExoPlayer SDK.
 */
@TargetApi(Build.VERSION_CODES.Q)
public class ExoMediaPlayer implements BandwidthMeter.EventListener {
    private static final String TAG = "ExoMediaPlayer";
    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    private Context mContext;
    private SimpleExoPlayer mMediaPlayer;
    private String mContentUrl;
    private MediaEventHandler mEventHandler;
    private DataSource.Factory mMediaDataSourceFactory;
    private DefaultTrackSelector mTrackSelector;

    /**
     * The cookie manager is shared by all instances and accepts cookies only from the original
     * server. It is installed as the default handler when the class loads.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();
    static {
        // The handler is set as the JVM-wide default, so it replaces any default CookieHandler set
        // elsewhere, and java.net HTTP connections made anywhere in the process use it.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
    }

    private Handler mMainHandler;
    private TVRBandwidthMeter mBandwidthMeter;
    /**
     * Stays 0 until the first bandwidth sample arrives.
     */
    private long mEstimatedBitrate = 0;
    /**
     * -1 means no minimum is set, and onBandwidthSample then skips the speed-drop check.
     */
    private long mRequiredNetworkSpeed = -1;

    // Options to control the event logging.
    private boolean mEnableEventLogging = false;
    /**
     * These buffer and adaptation values are read only inside init, so a setter called after init
     * does not change the player that already exists.
     */
    private long mMinBufferMs;
    private long mMaxBufferMs ;
    private long mBufferForPlaybackMs;
    private long mBufferForPlaybackAfterRebufferMs;
    private int mMaxInitialBitrate;
    private int mMinDurationForQualityIncreaseMs;
    private int mMaxDurationForQualityDecreaseMs;
    private int mMinDurationToRetainAfterDiscardMs;
    private float mBandwidthFraction;

    // MUX related attributes
    private String mMuxStatsKey;
    private String mMuxStatsTitle;
    private String mPlayerName;
    private CustomerPlayerData mCustomerPlayerData;
    private CustomerVideoData mCustomerVideoData;
    public String mContentType;
    public String mPlayerSourceType;

    /**
     * Stays null unless initWithMux has run, which is why buildMediaSource and release check it
     * for null.
     */
    public MuxPlaybackEventSender mPlaybackEventSender;

    /**
     * Handler() binds to the calling thread's Looper, so the constructor must run on a Looper
     * thread such as the main thread. The meter is given this handler and this object as its
     * listener.
     */
    public ExoMediaPlayer() {
        // The defaults are a 3 s minimum and 30 s maximum buffer, with 2 s of media needed to
        // start and 5 s to resume after a rebuffer.
        mMinBufferMs = 3000;
        mMaxBufferMs = 30000;
        mBufferForPlaybackMs = 2000;
        mBufferForPlaybackAfterRebufferMs = 5000;
        mMaxInitialBitrate = 800000;
        mMinDurationForQualityIncreaseMs = 3000;
        mMaxDurationForQualityDecreaseMs = 8000;
        mMinDurationToRetainAfterDiscardMs = 8000;
        mBandwidthFraction = 0.95f;

        // Empty until initWithMux supplies the Mux key and title.
        mMuxStatsKey = "";
        mMuxStatsTitle = "";
        mPlayerName = "MUX-Player-Name";
        mCustomerPlayerData = new CustomerPlayerData();
        mCustomerVideoData = new CustomerVideoData();
        mContentType = "DEFAULT_NULL";
        mPlayerSourceType = "DEFAULT_NULL";

        mMainHandler = new Handler();
        mBandwidthMeter = new TVRBandwidthMeter(mMainHandler, this);
    }

    /**
     * Build Media Source based on media type.
     * @param uri URI to access the media
     * @param overrideExtension If specified, this will override the extension in uri
     * @return the media source for the inferred content type
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The type comes from a file extension. For example, an override of "m3u8" becomes ".m3u8"
        // and gives TYPE_HLS, while an empty override falls back to the URI's last path segment,
        // so "clip.mp4" gives TYPE_OTHER.
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : uri.getLastPathSegment());

        // MUX
        if (mPlaybackEventSender !=  null)
            mPlaybackEventSender.setStreamType(type);

        switch (type) {
            case Util.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(uri);
            case Util.TYPE_HLS:
                return new HlsMediaSource.Factory(mMediaDataSourceFactory).createMediaSource(uri);
            default:
                // DASH and SmoothStreaming types end up here, so only progressive files and HLS
                // can be played.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * If no context is set, init only logs and returns, leaving the player, the event handler and
     * the URL all null.
     */
    public void init(String contentUrl) {
        if (mContext == null) {
            Log.e(TAG, "The context should be set before initializing.");
            return;
        }

        // Produces DataSource instances through which media data is loaded.
        mMediaDataSourceFactory = new DefaultDataSourceFactory(mContext, mBandwidthMeter /* bandwidthMeter */,
                (new DefaultHttpDataSourceFactory(Util.getUserAgent(mContext, "ExoMediaPlayer"), mBandwidthMeter /* bandwidthMeter */)));

        // Adaptive selection uses the same meter, so its quality switches follow the same
        // estimates reported by onBandwidthSample.
        TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(
                mBandwidthMeter, mMinDurationForQualityIncreaseMs, mMaxDurationForQualityDecreaseMs,
                mMinDurationToRetainAfterDiscardMs, mBandwidthFraction);
        mTrackSelector = new DefaultTrackSelector(trackSelectionFactory);
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(mContext);
        // The buffer sizes are cast from long to int, so a value above Integer.MAX_VALUE would
        // wrap around.
        LoadControl loadControl = new TVRLoadControl((int)mMinBufferMs, (int)mMaxBufferMs,
                mBufferForPlaybackMs, mBufferForPlaybackAfterRebufferMs);

        mMediaPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, mTrackSelector, loadControl);

        // Listeners can only be attached after this handler exists, so calling addListener or the
        // set*Listener methods before init has no effect.
        mEventHandler = new MediaEventHandler();
        mMediaPlayer.addAnalyticsListener(mEventHandler);
        // The logging flag is read only here, so setEnableEventLogging must be called before init.
        if (mEnableEventLogging) {
            this.mMediaPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));
        }

        // The URL is only stored here. It is parsed and inspected later by prepare and
        // setMuxCustomerPlayerData.
        mContentUrl = contentUrl;
    }


    /****************************************************
     *
     * This inits player with MUX stats SDK
     *
     ****************************************************/
    public void initWithMux(String contentUrl, String muxStatsKey, String muxStatsTitle ) {

        // Init player the usual way with the provided context
        this.init(contentUrl);

        // MUX Specific init
        mMuxStatsKey = muxStatsKey;
        mMuxStatsTitle = muxStatsTitle;

        // Both customer data objects are filled before the sender is built, because the sender
        // receives them in its constructor.
        mCustomerPlayerData.setEnvironmentKey(mMuxStatsKey);
        mCustomerVideoData.setVideoTitle(mMuxStatsTitle);

        // This relies on init having stored mContentUrl, which happens only when a context was set
        // beforehand.
        setMuxCustomerPlayerData();

        mPlaybackEventSender = new MuxPlaybackEventSender(mContext, this.mMediaPlayer, mPlayerName, mCustomerPlayerData, mCustomerVideoData);
        // The event handler gets the sender so that player events also reach Mux.
        mEventHandler.setMuxPlaybackEventSender(mPlaybackEventSender);

    }

    public void setMuxCustomerPlayerData () {
        //now I need to determine if its HLS or MP4
        if (mContentUrl.contains(".m3u8")) {
            mContentType = "HLS";
        }
        else if (mContentUrl.contains(".mp4")) {
            mContentType = "MP4";
        }
        else {
            mContentType = "OTHER";
        }

        mCustomerVideoData.setVideoSourceUrl(mContentUrl);

        mCustomerVideoData.setVideoStreamType(mContentType);
        // The full URL is used as the variant name as well as the source URL.
        mCustomerVideoData.setVideoVariantName(mContentUrl); // this is the name of the stream being played
    }



    /**
     * The Mux sender is released first, while the player it was given still exists. Nulling the
     * event handler makes the listener setters no-ops afterwards, while the playback methods
     * dereference the null player.
     */
    public void release() {
        if (mPlaybackEventSender !=  null)
            mPlaybackEventSender.release();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mTrackSelector = null;
            mEventHandler = null;
        }
    }

    /**
     * Adds a listener for summary events through the event handler.
     */
    public void addListener(Listener listener) {
        if (mEventHandler != null) {
            mEventHandler.addListener(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (mEventHandler != null) {
            mEventHandler.removeListener(listener);
        }
    }

    public void setInternalErrorListener(InternalErrorListener listener) {
        if (mEventHandler != null) {
            mEventHandler.setInternalErrorListener(listener);
        }
    }

    public void setInfoListener(InfoListener listener) {
        if (mEventHandler != null) {
            mEventHandler.setInfoListener(listener);
        }
    }

    public void setMetadataListener(Id3MetadataListener listener) {
        if (mEventHandler != null) {
            mEventHandler.setMetadataListener(listener);
        }
    }

    /**
     * This and the other playback methods below need init to have created mMediaPlayer.
     */
    public void setSurface(Surface surface) {
        mMediaPlayer.setVideoSurface(surface);
    }

    // Will create a media source based on the content Url, and prepare
    // the media player with that media source.
    public void prepare() {
        // An empty override makes buildMediaSource infer the type from the URL's last path
        // segment.
        MediaSource mediaSource = buildMediaSource(Uri.parse(mContentUrl), "");
        mMediaPlayer.prepare(mediaSource);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mMediaPlayer.setPlayWhenReady(playWhenReady);
    }

    public void setVolume(float volume) {
        mMediaPlayer.setVolume(volume);
    }

    public void seekTo(long position) {
        mMediaPlayer.seekTo(position);
    }

    public long getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mMediaPlayer.getDuration();
    }

    public int getBufferedPercentage() {
        return mMediaPlayer.getBufferedPercentage();
    }

    public long getBufferedPosition() {
        return mMediaPlayer.getBufferedPosition();
    }

    public boolean getPlayWhenReady() {
        return mMediaPlayer.getPlayWhenReady();
    }

    public void seekToDefaultPosition() {
        mMediaPlayer.seekToDefaultPosition();
    }

    public void setPlaybackSpeed(float speed) {
        // Only the speed changes, and the pitch stays at 1.0.
        mMediaPlayer.setPlaybackParameters(new PlaybackParameters(speed, 1.0f));
    }

    public boolean isCurrentWindowDynamic() {
        return mMediaPlayer.isCurrentWindowDynamic();
    }

    public boolean isCurrentWindowSeekable() {
        return mMediaPlayer.isCurrentWindowSeekable();
    }

    public long getEstimatedBitrate() {
        // Returns the last bitsPerSecond received in onBandwidthSample, or 0 before any sample has
        // arrived.
        return mEstimatedBitrate;
    }

    public void setMinimalNetworkSpeed(long speed) {
        // A speed of -1 turns the drop check back off.
        mRequiredNetworkSpeed = speed;
    }

    public void setMinBufferMs(long minBufferMs) {
        this.mMinBufferMs = minBufferMs;
        Log.d(TAG, "setMinBufferMs(): " + this.mMinBufferMs);
    }

    public void setMaxBufferMs(long maxBufferMs) {
        this.mMaxBufferMs = maxBufferMs;
        Log.d(TAG, "setMaxBufferMs(): " + this.mMaxBufferMs);
    }

    public void setBufferForPlaybackMs(long bufferForPlaybackMs) {
        this.mBufferForPlaybackMs = bufferForPlaybackMs;
        Log.d(TAG, "setBufferForPlaybackMs(): " + this.mBufferForPlaybackMs);
    }

    /**
     * Despite the Us suffix, the value is stored as milliseconds and passed to the load control in
     * init.
     */
    public void setBufferForPlaybackAfterRebufferUs(long bufferForPlaybackAfterRebufferMs) {
        this.mBufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
        Log.d(TAG, "setBufferForPlaybackAfterRebufferUs(): " + this.mBufferForPlaybackAfterRebufferMs);
    }

    public void setMaxInitialBitrate(int maxInitialBitrate) {
        this.mMaxInitialBitrate = maxInitialBitrate;
    }

    public void setMinDurationForQualityIncreaseUs(int minDurationForQualityIncreaseMs) {
        this.mMinDurationForQualityIncreaseMs = minDurationForQualityIncreaseMs;
    }

    public void setMaxDurationForQualityDecreaseUs(int maxDurationForQualityDecreaseMs) {
        this.mMaxDurationForQualityDecreaseMs = maxDurationForQualityDecreaseMs;
    }

    public void setMinDurationToRetainAfterDiscardUs(int minDurationToRetainAfterDiscardMs) {
        this.mMinDurationToRetainAfterDiscardMs = minDurationToRetainAfterDiscardMs;
    }

    public void setBandwidthFraction(float bandwidthFraction) {
        this.mBandwidthFraction = bandwidthFraction;
    }
    
    /**
     * Prefers the player's current video Format. If there is no format, or its bitrate is not
     * positive (Format.NO_VALUE is -1), it falls back to the value held statically by
     * MediaEventHandler.
     */
    public int getCurrentVideoBitrate() {
        Format f = mMediaPlayer.getVideoFormat();
        if (f != null && f.bitrate  > 0) {
            return f.bitrate;
        }
        return MediaEventHandler.getCurrentVideoBitrate();
    }

    public int getVideoWidth() {
        Format f = mMediaPlayer.getVideoFormat();
        // Follows the same fallback rule as the bitrate getter, applied to the width.
        if (f != null && f.width> 0) {
            return f.width;
        }
        return MediaEventHandler.getVideoWidth();
    }

    public int getVideoHeight() {
        Format f = mMediaPlayer.getVideoFormat();
        // Follows the same fallback rule, applied to the height.
        if (f != null && f.height> 0) {
            return f.height;
        }
        return MediaEventHandler.getVideoHeight();
    }

    public float getVideoFrameRate() {
        Format f = mMediaPlayer.getVideoFormat();
        // Follows the same fallback rule, applied to the frame rate, which the format reports as a
        // float.
        if (f != null && f.frameRate> 0) {
            return f.frameRate;
        }
        return MediaEventHandler.getVideoFrameRate();
    }

    public void setEnableEventLogging(boolean enabled) {
        mEnableEventLogging = enabled;
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitsPerSecond) {
        Log.d(TAG, "onBandwidthSample(): elasedMs=" + elapsedMs + ", bytes=" + bytes + ", bitrate=" + bitsPerSecond);
        mEstimatedBitrate = bitsPerSecond;
        // The handler check matters because mEventHandler is null before init and after release.
        if (mEventHandler != null && mRequiredNetworkSpeed != -1 && mEstimatedBitrate < mRequiredNetworkSpeed) {
            mEventHandler.onNetworkSpeedDropped(mRequiredNetworkSpeed, mEstimatedBitrate);
        }
    }

    /**
     * Implement this interface to be notified of summary changes about the player.
     */
    public interface Listener {
        void onError(Exception e);
        /**
         * playWhenReady and playbackState are delivered together, so a receiver can tell a pause
         * apart from a buffering state.
         */
        void onStateChanged(boolean playWhenReady, int playbackState);
        void onVideoSizeChanged(int width, int height,
                int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }


    /**
     * Implement this interface to be notified of detail changes about the player.
     */
    public interface InfoListener {
        void onAudioFormatChanged(String mimeType, int bitrate, int channelCount);
        void onVideoFormatChanged(String mimeType, int bitrate, int width, int height, float frameRate);
        void onDecoderInitialized(String decoderName, long initializedTimestampMs,
                long initializationDurationMs);
        void onDroppedFrames(int count, long elapsed);
        void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
        void onLoadStarted(int sourceId, long mediaStartTimeMs, int type, int trigger,
                Format format, long mediaStartTimeMs2, long mediaEndTimeMs, String userAgent);
        void onLoadCompleted(int sourceId, long bytesLoaded,
                int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs,
                long elapsedMs, long loadDurationMs, String userAgent);
        void onTimelineChanged(long timeline, long duration, long bufferedDurationMs, boolean isLive, boolean isMuxed);
        /**
         * The parameters match what onBandwidthSample passes to the event handler's
         * onNetworkSpeedDropped, meaning the threshold first and then the estimate.
         */
        void onNetworkSpeedDropped(long requiredSpeed, long estimatedBitrate);
    }

    /**
     * Implement this interface to be notified of internal error/warning about the player.
     */
    public interface InternalErrorListener {
        void onLoadError(int sourceId, IOException e);
        void onRendererInitializationError(Exception e);
        void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs,
                long elapsedSinceLastFeedMs);
        void onDecoderInitializationError(MediaCodecRenderer.DecoderInitializationException e);
        void onCryptoError(MediaCodec.CryptoException e);
        void onDrmSessionManagerError(Exception e);
    }

    /**
     * Implement this interface to be notified of user-defined text metadata produced by
     * the media player.
     */
    public interface Id3MetadataListener {
        /**
         * The callback receives a description, an id and a value for each user-defined text
         * metadata entry.
         */
        void onUserDefinedTextMetadata(String description, String id, String value);
    }

}
