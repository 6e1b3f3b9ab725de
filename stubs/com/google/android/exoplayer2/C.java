// Stand-in for ExoPlayer 2.8's C (no registry here serves ExoPlayer 2): the constants this project uses.
package com.google.android.exoplayer2;

public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final int TRACK_TYPE_UNKNOWN = -1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int DATA_TYPE_MEDIA = 1;
    public static final int SELECTION_REASON_UNKNOWN = 0;

    private C() {
    }
}
