package com.solvevan.android.exoplayerbridge;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * [Internal class]
 * Counts the bytes transferred from the first open transfer to the end of the last one, and posts
 * each sample, with its bits per second, to the listener on the handler.
 */
public class TVRBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private final Handler mEventHandler;
    private final EventListener mEventListener;
    /**
     * Counts the transfers open at once. A sample runs from the first start until the last open
     * transfer ends, and sums the bytes of all of them.
     */
    private int mStreamCount;
    private long mSampleStartTimeMs;
    private long mSampleBytesTransferred;
    /**
     * Stays NO_ESTIMATE until a sample lasting at least 1 ms has ended.
     */
    private long mBitrateEstimate = NO_ESTIMATE;

    public TVRBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return mBitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        if (mStreamCount++ == 0) {
            mSampleStartTimeMs = SystemClock.elapsedRealtime();
            mSampleBytesTransferred = 0;
        }
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        mSampleBytesTransferred += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (--mStreamCount > 0) {
            return;
        }
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - mSampleStartTimeMs);
        final long bytes = mSampleBytesTransferred;
        // A transfer within the same millisecond gives no rate.
        if (elapsedMs > 0) {
            // For example, 5000 bytes over 1000 ms gives 5000 * 8000 / 1000 = 40000 bits per
            // second. Integer division drops any fraction.
            final long bitrate = bytes * 8000 / elapsedMs;
            mBitrateEstimate = bitrate;
            // The listener runs later on the handler's thread, outside this lock, with the values
            // captured here.
            mEventHandler.post(() -> mEventListener.onBandwidthSample(elapsedMs, bytes, bitrate));
        }
    }
}
