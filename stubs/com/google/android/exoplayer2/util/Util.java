// Stand-in for ExoPlayer 2.8's Util: content type inference and the user agent.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class Util {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private Util() {
    }

    public static int inferContentType(String fileName) {
        fileName = fileName.toLowerCase(Locale.US);
        if (fileName.endsWith(".mpd")) {
            return TYPE_DASH;
        } else if (fileName.endsWith(".m3u8")) {
            return TYPE_HLS;
        } else if (fileName.matches(".*\\.ism(l)?(/manifest(\\(.+\\))?)?")) {
            return TYPE_SS;
        }
        return TYPE_OTHER;
    }

    public static String getUserAgent(Context context, String applicationName) {
        // ExoPlayer also puts the app's version name after applicationName, read through the
        // context.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/2.8";
    }
}
