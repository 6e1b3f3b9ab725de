// Stand-in for ExoPlayer 2.8's BaseMediaSource: the URI and the data source factory the stand-in player loads from.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public abstract class BaseMediaSource implements MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;

    /**
     * ExoPlayer's BaseMediaSource has no URI or factory fields.
     */
    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }
}
