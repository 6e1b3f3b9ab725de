// Stand-in for ExoPlayer 2.8's SimpleExoPlayer (an engine and renderer, not rebuilt here). It keeps its
// state and tells its AnalyticsListeners of it; prepare() reads the source's URI once through a data source
// of the source's factory and reports a one-window timeline. It decodes nothing: no formats, video sizes,
// metadata or frames come from it, and the duration is unknown.
package com.google.android.exoplayer2;

import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaSourceEventListener.MediaLoadData;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer {
    private final LoadControl loadControl;
    private final List<AnalyticsListener> listeners = new CopyOnWriteArrayList<>();
    private Timeline timeline;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private float volume = 1f;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
    private Surface surface;

    SimpleExoPlayer(LoadControl loadControl) {
        this.loadControl = loadControl;
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        listeners.add(listener);
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Runs the whole load on the calling thread and reports READY only after the last byte is
     * read, while ExoPlayer prepares on its own playback thread and posts these events later.
     */
    public void prepare(MediaSource mediaSource) {
        BaseMediaSource source = (BaseMediaSource) mediaSource;
        setState(playWhenReady, Player.STATE_BUFFERING);
        DataSpec dataSpec = new DataSpec(source.uri);
        MediaLoadData mediaLoadData = new MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_UNKNOWN, null,
                C.SELECTION_REASON_UNKNOWN, 0, C.TIME_UNSET);
        long startMs = SystemClock.elapsedRealtime();
        notifyListeners(l -> l.onLoadStarted(eventTime(), new LoadEventInfo(dataSpec, startMs, 0, 0), mediaLoadData));
        DataSource dataSource = source.dataSourceFactory.createDataSource();
        byte[] buffer = new byte[8192];
        long bytesLoaded = 0;
        try {
            try {
                dataSource.open(dataSpec);
                for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
                    bytesLoaded += read;
                }
            } finally {
                dataSource.close();
            }
        } catch (IOException e) {
            LoadEventInfo info = loadEventInfo(dataSpec, startMs, bytesLoaded);
            notifyListeners(l -> l.onLoadError(eventTime(), info, mediaLoadData, e, false));
            ExoPlaybackException error = ExoPlaybackException.createForSource(e);
            notifyListeners(l -> l.onPlayerError(eventTime(), error));
            setState(playWhenReady, Player.STATE_IDLE);
            return;
        }
        LoadEventInfo info = loadEventInfo(dataSpec, startMs, bytesLoaded);
        notifyListeners(l -> l.onLoadCompleted(eventTime(), info, mediaLoadData));
        timeline = new Timeline(C.TIME_UNSET, true, false);
        notifyListeners(l -> l.onTimelineChanged(eventTime(), 0 /* TIMELINE_CHANGE_REASON_PREPARED */));
        setState(playWhenReady, Player.STATE_READY);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Only stores the position; no listener hears of a seek, unlike ExoPlayer's seek events.
     */
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public void seekToDefaultPosition() {
        positionMs = 0;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    /**
     * Gives the playback position, as nothing is buffered ahead here.
     */
    public long getBufferedPosition() {
        return positionMs;
    }

    public int getBufferedPercentage() {
        return 0; // the duration is unknown
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    public boolean isCurrentWindowDynamic() {
        return timeline != null && timeline.getWindow(0, new Timeline.Window()).isDynamic;
    }

    public boolean isCurrentWindowSeekable() {
        return timeline != null && timeline.getWindow(0, new Timeline.Window()).isSeekable;
    }

    public Format getVideoFormat() {
        return null;
    }

    /**
     * Only drops the listeners and resets the state, without telling them; ExoPlayer also frees
     * its renderers and threads.
     */
    public void release() {
        listeners.clear();
        playbackState = Player.STATE_IDLE;
    }

    private void setState(boolean playWhenReady, int playbackState) {
        if (playWhenReady != this.playWhenReady || playbackState != this.playbackState) {
            this.playWhenReady = playWhenReady;
            this.playbackState = playbackState;
            notifyListeners(l -> l.onPlayerStateChanged(eventTime(), playWhenReady, playbackState));
        }
    }

    private EventTime eventTime() {
        return new EventTime(SystemClock.elapsedRealtime(), timeline, 0, positionMs, 0);
    }

    private static LoadEventInfo loadEventInfo(DataSpec dataSpec, long startMs, long bytesLoaded) {
        long nowMs = SystemClock.elapsedRealtime();
        return new LoadEventInfo(dataSpec, nowMs, nowMs - startMs, bytesLoaded);
    }

    private void notifyListeners(Consumer<AnalyticsListener> event) {
        for (AnalyticsListener listener : listeners) {
            event.accept(listener);
        }
    }
}
