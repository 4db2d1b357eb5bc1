/*
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory: opens raw resource Uris from the
 * application's resources.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.IOException;

public final class DefaultDataSourceFactory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
    }

    /**
     * Only rawresource Uris open here; ExoPlayer's factory also reads files, assets and network
     * Uris.
     */
    public AssetFileDescriptor open(Uri uri) throws IOException {
        if (!RawResourceDataSource.RAW_RESOURCE_SCHEME.equals(uri.getScheme())) {
            throw new IOException("Unsupported Uri: " + uri);
        }
        return context.getResources().openRawResourceFd(Integer.parseInt(uri.getLastPathSegment()));
    }
}
