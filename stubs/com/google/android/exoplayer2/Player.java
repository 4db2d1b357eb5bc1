/*
 * Stand-in for ExoPlayer 2's Player: the constants and the listener that the wallpaper uses.
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;

    interface EventListener {
        void onPlayerError(ExoPlaybackException error);
    }
}
