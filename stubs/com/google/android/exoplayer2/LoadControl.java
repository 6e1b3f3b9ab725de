// Stand-in for ExoPlayer 2.8's LoadControl: the two decisions that a load control makes.
package com.google.android.exoplayer2;

public interface LoadControl {
    boolean shouldContinueLoading(long bufferedDurationUs, float playbackSpeed);

    boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering);
}
