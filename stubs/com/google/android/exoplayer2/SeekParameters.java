/*
 * Stand-in for ExoPlayer 2's SeekParameters: each value names the MediaPlayer seek mode it maps to.
 */
package com.google.android.exoplayer2;

import android.media.MediaPlayer;

public final class SeekParameters {
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters(MediaPlayer.SEEK_CLOSEST_SYNC);

    final int mediaPlayerSeekMode;

    private SeekParameters(int mediaPlayerSeekMode) {
        this.mediaPlayerSeekMode = mediaPlayerSeekMode;
    }
}
