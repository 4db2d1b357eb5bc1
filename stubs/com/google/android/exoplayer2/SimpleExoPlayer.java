/*
 * Stand-in for ExoPlayer 2's SimpleExoPlayer (not served by the registries here): a small player
 * that hands the real work on to android.media.MediaPlayer. prepare opens the source and
 * prepares synchronously; playWhenReady starts and pauses; MediaPlayer's errors reach the
 * listeners' onPlayerError.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final List<EventListener> listeners = new ArrayList<>();
    private SeekParameters seekParameters;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    private SimpleExoPlayer() {
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            reportError("MediaPlayer error " + what + "/" + extra);
            return true;
        });
        mediaPlayer.setOnCompletionListener(mp -> playbackState = STATE_ENDED);
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters;
    }

    public void setRepeatMode(int repeatMode) {
        mediaPlayer.setLooping(repeatMode != REPEAT_MODE_OFF);
    }

    public void setVideoSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    /**
     * Unlike ExoPlayer, whose prepare returns at once and reaches STATE_READY later on its
     * playback thread, this stub prepares synchronously, so the state is already READY, or IDLE
     * after an error has gone to the listeners, when it returns.
     */
    public void prepare(MediaSource mediaSource) {
        mediaPlayer.reset();
        try (AssetFileDescriptor afd = mediaSource.open()) {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mediaPlayer.prepare();
            playbackState = STATE_READY;
            if (playWhenReady) mediaPlayer.start();
        } catch (IOException | RuntimeException e) {
            reportError(e.toString());
        }
    }

    private void reportError(String message) {
        playbackState = STATE_IDLE;
        ExoPlaybackException error = new ExoPlaybackException(message);
        for (EventListener listener : new ArrayList<>(listeners)) {
            listener.onPlayerError(error);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (playbackState != STATE_READY) return;
        if (playWhenReady) mediaPlayer.start();
        else mediaPlayer.pause();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getCurrentPosition() {
        return playbackState == STATE_IDLE ? 0 : mediaPlayer.getCurrentPosition();
    }

    /**
     * A seek in STATE_IDLE is dropped in this stub, whereas ExoPlayer keeps the position for the
     * next prepare.
     */
    public void seekTo(long positionMs) {
        if (playbackState == STATE_IDLE) return;
        if (playbackState == STATE_ENDED) playbackState = STATE_READY;
        int mode = seekParameters == null ? MediaPlayer.SEEK_CLOSEST : seekParameters.mediaPlayerSeekMode;
        mediaPlayer.seekTo(positionMs, mode);
    }

    public void stop() {
        if (playbackState != STATE_IDLE) mediaPlayer.stop();
        playbackState = STATE_IDLE;
    }

    public void release() {
        mediaPlayer.release();
        playbackState = STATE_IDLE;
        listeners.clear();
    }
}
