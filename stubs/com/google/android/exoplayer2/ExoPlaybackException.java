/*
 * Stand-in for ExoPlayer 2's ExoPlaybackException (ExoPlayer 2 is not served by the registries
 * here): the error that SimpleExoPlayer hands to its listeners when MediaPlayer reports one.
 */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message) {
        super(message);
    }
}
