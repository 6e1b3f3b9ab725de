// Stand-in for ExoPlayer 2.8's MediaCodecRenderer: only its decoder initialization error.
package com.google.android.exoplayer2.mediacodec;

import com.google.android.exoplayer2.Format;

public abstract class MediaCodecRenderer {

    public static class DecoderInitializationException extends Exception {
        /**
         * ExoPlayer's exception also has mimeType and decoderName fields.
         */
        public DecoderInitializationException(Format format, Throwable cause, boolean secureDecoderRequired,
                int errorCode) {
            super("Decoder init failed: [" + errorCode + "], " + format.sampleMimeType, cause);
        }
    }
}
