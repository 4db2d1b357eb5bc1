/*
 * Stand-in for ExoPlayer 2's MediaSource: what SimpleExoPlayer opens to read the media.
 */
package com.google.android.exoplayer2.source;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

public interface MediaSource {
    AssetFileDescriptor open() throws IOException;
}
