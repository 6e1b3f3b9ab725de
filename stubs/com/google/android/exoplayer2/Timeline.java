// Stand-in for ExoPlayer 2.8's Timeline: a single window.
package com.google.android.exoplayer2;

public final class Timeline {
    private final long durationUs;
    private final boolean isSeekable;
    private final boolean isDynamic;

    public Timeline(long durationUs, boolean isSeekable, boolean isDynamic) {
        this.durationUs = durationUs;
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
    }

    /**
     * Any index gives the one window; ExoPlayer's single-window timeline rejects other indexes.
     */
    public Window getWindow(int windowIndex, Window window) {
        window.durationUs = durationUs;
        window.isSeekable = isSeekable;
        window.isDynamic = isDynamic;
        return window;
    }

    public static final class Window {
        public long durationUs;
        public boolean isSeekable;
        public boolean isDynamic;

        public long getDurationMs() {
            return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        }
    }
}
