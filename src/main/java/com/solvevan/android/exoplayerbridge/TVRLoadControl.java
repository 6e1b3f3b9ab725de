package com.solvevan.android.exoplayerbridge;

import com.google.android.exoplayer2.LoadControl;

/**
 * [Internal class]
 * Load control with the buffer sizes set through ExoMediaPlayer. All four values are milliseconds.
 */
public class TVRLoadControl implements LoadControl {
    private final long mMinBufferUs;
    private final long mMaxBufferUs;
    private final long mBufferForPlaybackUs;
    private final long mBufferForPlaybackAfterRebufferUs;
    private boolean mIsLoading;

    public TVRLoadControl(int minBufferMs, int maxBufferMs, long bufferForPlaybackMs,
            long bufferForPlaybackAfterRebufferMs) {
        // Multiplying by 1000L widens the value first. In int arithmetic, any value above 2 147
        // 483 ms would overflow.
        mMinBufferUs = minBufferMs * 1000L;
        mMaxBufferUs = maxBufferMs * 1000L;
        mBufferForPlaybackUs = bufferForPlaybackMs * 1000L;
        mBufferForPlaybackAfterRebufferUs = bufferForPlaybackAfterRebufferMs * 1000L;
    }

    @Override
    public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering) {
        // A 500 ms setting starts playback at 500 000 µs buffered, but not at 499 000 µs.
        return bufferedDurationUs >= (rebuffering ? mBufferForPlaybackAfterRebufferUs : mBufferForPlaybackUs);
    }

    /** Loads below the minimum, stops at the maximum, and keeps its last answer in between. */
    @Override
    public boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed) {
        // mIsLoading starts false, so a first call that falls between min and max answers false.
        if (bufferedDurationUs < mMinBufferUs) {
            mIsLoading = true;
        } else if (bufferedDurationUs >= mMaxBufferUs) {
            mIsLoading = false;
        }
        return mIsLoading;
    }
}
