// Stand-in for ExoPlayer 2.8's data sources: reads a URI through java.net.URL (sending the user agent,
// where one is given) and reports the transfer to its listener.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class UrlDataSource implements DataSource {
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private Uri uri;
    private InputStream stream;

    public UrlDataSource(String userAgent, TransferListener<? super DataSource> listener) {
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        URLConnection connection = new URL(uri.toString()).openConnection();
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        stream = connection.getInputStream();
        listener.onTransferStart(this, dataSpec);
        // Gives -1 when the length is unknown, the same value as ExoPlayer's C.LENGTH_UNSET.
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = stream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        listener.onBytesTransferred(this, read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            try {
                stream.close();
            } finally {
                stream = null;
                listener.onTransferEnd(this);
            }
        }
    }
}
