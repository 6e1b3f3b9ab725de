// Stand-in for ExoPlayer 2.8's Format: the fields this project reads and two of its factories.
package com.google.android.exoplayer2;

import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;

    private Format(String sampleMimeType, int bitrate, int width, int height, float frameRate, int channelCount) {
        this.sampleMimeType = sampleMimeType;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
    }

    /**
     * Keeps only the sample mime type, bitrate, size and frame rate; ExoPlayer's Format also keeps
     * the id, codecs and the other arguments.
     */
    public static Format createVideoContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int width, int height, float frameRate, List<byte[]> initializationData,
            int selectionFlags) {
        return new Format(sampleMimeType, bitrate, width, height, frameRate, NO_VALUE);
    }

    public static Format createAudioContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int channelCount, int sampleRate, List<byte[]> initializationData,
            int selectionFlags, String language) {
        return new Format(sampleMimeType, bitrate, NO_VALUE, NO_VALUE, NO_VALUE, channelCount);
    }
}
