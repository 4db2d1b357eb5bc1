/*
 * Plays a short video clip as a live wallpaper on a rollable display. ExoPlayer frames are drawn
 * through an OpenGL surface, and playback seeks to a different segment depending on screen width,
 * lock state and rolling direction. The service holds shared state (wide mode, keyguard showing,
 * lockscreen wallpaper flag, resize in progress) that broadcast receivers, a keyguard state
 * callback and a rollable display listener update, and these post message codes to the display-0
 * engine's handler. Each engine builds its GL view and renderer when its surface appears, but only
 * the display-0 engine prepares the player. A playback message seeks to one of four
 * subclass-supplied times, plays, then schedules MSG_PAUSE, which stops GL rendering and releases
 * the player.
 */
package com.lge.rollablewallpaper;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.RDInfo;
import android.hardware.display.RollableDisplayManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.LGContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractRollableGLWallpaperService extends WallpaperService
        implements ServiceConnection {
    /**
     * Passed to Util.getUserAgent when the data source factory is built in initMediaPlayer.
     */
    public abstract String getName();

    public abstract String getTag();

    /**
     * Colors copied in order into the gradient list that resetAodGradient sends to the content
     * provider.
     */
    public abstract int[] getColorData();

    /**
     * Must hold at least four entries: [0] and [1] build the GLES 2.0 renderer, [2] and [3] the
     * GLES 3.0 renderer, as chosen in createGLSurfaceView.
     */
    protected abstract int[] getShaderIndexes();

    /**
     * Only element [0] is played; a null or empty array makes initMediaPlayer return without
     * creating a player.
     */
    protected abstract int[] getAssetFilesIds();

    /**
     * Must hold at least four positions in milliseconds: [0] for the DOP segment, [1] expand, [2]
     * full, [3] collapse.
     */
    protected abstract int[] getSeekTimeValues();

    /**
     * Delay in milliseconds, from the seek to MSG_PAUSE, for the collapse segment (seek index 3).
     */
    public abstract int getTimeToPauseAfterShrink();

    /**
     * Delay in milliseconds before MSG_PAUSE for the expand segment (seek index 1).
     */
    public abstract int getTimeToPauseAfterExpand();

    /**
     * Delay in milliseconds before MSG_PAUSE for the DOP segment (seek index 0).
     */
    public abstract int getTimeToPauseBeforeUnlock();

    /**
     * Delay in milliseconds before MSG_PAUSE for the full segment (seek index 2).
     */
    public abstract int getTimeToPauseBeforeUnlockExpand();

    /**
     * Set in onServiceConnected and cleared to null in onServiceDisconnected.
     */
    private IKeyguardService mService;
    private BroadcastReceiver mUnlockReceiver;
    private BroadcastReceiver mPackageStatusReceiver;
    private BroadcastReceiver mLGSystemServerReadyReceiver;
    private IKeyguardStateCallback mKeyguardStateCallback;
    private KeyguardStateMonitor mKeyguardStateMonitor;
    private BroadcastReceiver mTransactionReceiver;
    private BroadcastReceiver mBootReceiver;

    /**
     * Last position string seen by mRDInfoListener, used to drop repeated notifications;
     * notifySurfaceCreated seeds it as "EXPAND" or "COLLAPSE" from the surface width.
     */
    private String oldRDState;
    /**
     * Service-level copy of the wide state; every writer also copies it into the display-0
     * engine's wideMode, which picks FULL versus DOP.
     */
    private boolean wideMode;
    /**
     * Updated only by onHasLockscreenWallpaperChanged; while true, handleMedia sends MSG_PLAY_HOME
     * even on the keyguard, and the unlock broadcast is ignored.
     */
    private boolean mHasLockscreenWallpaper;
    /**
     * True while the keyguard is showing; set by onShowingStateChanged and cleared by the unlock
     * broadcast when there is no lockscreen wallpaper.
     */
    private boolean mIsKeyguard;
    /**
     * True from the moment a rolling animation message is posted until MSG_PAUSE runs; while set,
     * onSurfaceChanged does not restart media, so the resize itself does not replace the expand or
     * collapse segment.
     */
    private boolean mIsChangingSize;

    /**
     * One engine per display id; a second engine registered for the same id replaces the first,
     * unless it is a preview and a live engine holds the display. Playback is always driven
     * through the engine for display 0.
     */
    private HashMap<Integer, VideoEngine> engineMap = new HashMap<Integer, VideoEngine>();

    private VideoEngine getVideoEngine(int displayId) {
        return engineMap.get(displayId);
    }

    /**
     * Lets engines register themselves and report surface creation so the service can track them
     * by display id.
     */
    public interface EngineController {
        void registerEngine(VideoEngine engine);
        void unregisterEngine(VideoEngine engine);
        void notifySurfaceCreated(SurfaceHolder holder);
    }

    public EngineController engineController = new EngineController() {
        @Override
        public void registerEngine(VideoEngine engine) {
            // A preview engine does not take the place of the live engine on its display.
            if (!engine.isPreview() || !engineMap.containsKey(engine.getEngineDisplayId())) {
                engineMap.put(engine.getEngineDisplayId(), engine);
            }
        }

        @Override
        public void unregisterEngine(VideoEngine engine) {
            engineMap.remove(engine.getEngineDisplayId(), engine);
        }

        @Override
        public void notifySurfaceCreated(SurfaceHolder holder) {
            Log.i(getTag(), "notifySurfaceCreated");
            // Only the display-0 engine seeds the wide state; surfaces on other displays change
            // nothing here.
            VideoEngine videoEngine = getVideoEngine(0);
            if (videoEngine == null) return;

            // Wide mode holds only when the surface width equals the expand-position constant; any
            // other width means collapsed.
            wideMode = holder.getSurfaceFrame().width() == RollableDisplayManager.DISPLAYPANEL_POSITION_EXPAND;
            oldRDState = wideMode ? "EXPAND" : "COLLAPSE";

            Log.i(getTag(), "wideMode change to = " + wideMode);
            videoEngine.wideMode = wideMode;
            // Both engine flags start out equal to the surface-derived state.
            videoEngine.expanded = wideMode;
        }
    };

    /**
     * Turns rolling motion into playback: only a MOVING position with a known target starts an
     * animation segment on display 0.
     */
    RollableDisplayManager.RDInfoListener mRDInfoListener = new RollableDisplayManager.RDInfoListener(){

        public void onInfoChanged(RDInfo rdInfo){
            String newPosition = RollableDisplayManager.positionToString(rdInfo.getPosition());
            String targetPosition = RollableDisplayManager.positionToString(rdInfo.getTargetPosition());

            // Repeated notifications with the same position are ignored. When the engine is
            // missing, the early return also leaves oldRDState unchanged, so the same position is
            // handled again later.
            if(!newPosition.equals(oldRDState)){
                Log.d(getTag(),"receive onInfoChanged. info: "+rdInfo);
                boolean shouldHandleMedia;

                VideoEngine videoEngine = getVideoEngine(0);
                if (videoEngine == null) {
                    Log.w(getTag(), "playShrink() - videoEngine null");
                    return;
                }

                // Example: position MOVING, target COLLAPSE clears wide mode and posts
                // MSG_PLAY_COLLAPSE, which seeks to getSeekTimeValues()[3] and pauses after
                // getTimeToPauseAfterShrink(); an invisible engine only gets the flag change.
                if ("MOVING".equals(newPosition) && "COLLAPSE".equals(targetPosition)) {
                    Log.d(getTag(), "Go COLLAPSE");
                    wideMode = false;
                    videoEngine.wideMode = wideMode;
                    Log.i(getTag(), "wideMode change to = " + wideMode);

                    shouldHandleMedia = videoEngine.isVisible();
                    if (!shouldHandleMedia) Log.d(getTag(), "ignore unVisible onInfoChanged");
                    else {
                        mIsChangingSize = true;
                        videoEngine.sendMsg(MSG_PLAY_COLLAPSE);
                    }
                } else if ("MOVING".equals(newPosition) && "EXPAND".equals(targetPosition)) {
                    Log.d(getTag(), "Go EXPAND");
                    wideMode = true;
                    videoEngine.wideMode = wideMode;
                    Log.i(getTag(), "wideMode change to = " + wideMode);

                    shouldHandleMedia = videoEngine.isVisible();
                    if (!shouldHandleMedia) Log.d(getTag(), "ignore unVisible onInfoChanged");
                    else {
                        mIsChangingSize = true;
                        videoEngine.sendMsg(MSG_PLAY_EXPAND);
                    }
                } else if ("MOVING".equals(newPosition) && "16_9".equals(targetPosition)) {
                    Log.d(getTag(), "Go EXPAND (16_9)");
                    wideMode = true;
                    videoEngine.wideMode = wideMode;
                    Log.i(getTag(), "wideMode change to = " + wideMode);

                    shouldHandleMedia = videoEngine.isVisible();
                    if (!shouldHandleMedia) Log.d(getTag(), "ignore unVisible onInfoChanged");
                    else {
                        mIsChangingSize = true;
                        videoEngine.sendMsg(MSG_PLAY_EXPAND);
                    }
                }

                // Every new position is recorded, including ones that matched no branch (for
                // example a settled EXPAND), so the next MOVING notification is compared against
                // it.
                oldRDState = newPosition;
            }
        }
    };

    /**
     * Message codes handled by VideoEngine.handleMessage; the PLAY_* codes for animations first
     * resume the GL view.
     */
    protected static final int MSG_PAUSE = 102;
    protected static final int MSG_PLAY = 103;
    protected static final int MSG_PLAY_HOME = 104;
    protected static final int MSG_PLAY_LOCK = 105;
    protected static final int MSG_PLAY_DOP = 106;
    protected static final int MSG_PLAY_EXPAND = 107;
    protected static final int MSG_PLAY_FULL = 108;
    protected static final int MSG_PLAY_COLLAPSE = 109;

    /**
     * Holds the engine weakly so queued or delayed messages do not keep a discarded engine
     * reachable; a message arriving after the engine is collected is dropped.
     */
    static class PlayerHandler extends Handler {
        private final WeakReference<VideoEngine> mReference;

        public PlayerHandler(VideoEngine videoEngine) {
            mReference = new WeakReference<>(videoEngine);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEngine videoEngine = mReference.get();
            if (videoEngine != null) {
                videoEngine.handleMessage(msg);
            }
        }
    }

    /**
     * One wallpaper engine per display. It owns a GL view, a renderer and, on display 0 only, an
     * ExoPlayer whose output the renderer draws.
     */
    private class VideoEngine extends Engine {
        /**
         * wideMode selects the FULL or DOP segment in playSeekToHome and playSeekToLock; expanded
         * is only written here.
         */
        public boolean wideMode;
        public boolean expanded;
        private final Context mContext;

        private SimpleExoPlayer mediaPlayer = null;
        private MediaSource videoSource = null;

        private GLWallpaperRenderer renderer = null;

        /**
         * Fixed frame size handed to the renderer with rotation 0; it is not read from the clip.
         */
        private int videoWidth = 1600;
        private int videoHeight = 2428;
        /**
         * All playback steps go through this handler, and most of them clear its queue first, so
         * at most one pending step (often a delayed MSG_PAUSE) survives.
         */
        private Handler mPlayerHandler;
        protected GLWallpaperSurfaceView mGlSurfaceView = null;

        public VideoEngine(Context context) {
            super();
            Log.i(getTag(), "New VideoEngine");
            this.mContext = context;
            mPlayerHandler = new PlayerHandler(this);
        }

        /**
         * Every message is dropped while there is no GL view, meaning before onSurfaceCreated or
         * after onSurfaceDestroyed.
         */
        public void handleMessage(Message msg) {
            if (mGlSurfaceView == null) {
                Log.w(getTag(), "fail " + msg.what + "/ mSurface: " + mGlSurfaceView);
                return;
            }
            switch (msg.what) {
                // Full stop: pauses, halts GL rendering and releases the player, so the next seek
                // message rebuilds it through initMediaPlayer. Clearing mIsChangingSize lets
                // surface changes drive media again.
                case MSG_PAUSE:
                    mIsChangingSize = false;
                    playPause();
                    Log.d(getTag(), "MSG_PAUSE::mGlSurfaceView.onPause()");
                    if (mGlSurfaceView != null) {
                        mGlSurfaceView.onPause();
                    }
                    if (mediaPlayer != null) {
                        Log.d(getTag(), "MSG_PAUSE::releaseMediaPlayer()");
                        releaseMediaPlayer();
                    }
                    break;
                // Not posted by the code shown; it resumes playback without seeking.
                case MSG_PLAY:
                    playStart();
                    break;
                case MSG_PLAY_HOME:
                    Log.d(getTag(), "MSG_PLAYSEEKTOHOME");
                    playSeekToHome();
                    break;
                case MSG_PLAY_LOCK:
                    Log.d(getTag(), "MSG_PLAYSEEKTOLOCK");
                    playSeekToLock();
                    break;
                // The GL view is resumed before seeking because an earlier MSG_PAUSE paused it,
                // and the segment would not be drawn otherwise.
                case MSG_PLAY_DOP:
                    Log.d(getTag(), "mGlSurfaceView.onResume()");
                    mGlSurfaceView.onResume();
                    playSeekToDop();
                    break;
                case MSG_PLAY_EXPAND:
                    Log.d(getTag(), "mGlSurfaceView.onResume()");
                    mGlSurfaceView.onResume();
                    playSeekToExpand();
                    break;
                case MSG_PLAY_FULL:
                    Log.d(getTag(), "mGlSurfaceView.onResume()");
                    mGlSurfaceView.onResume();
                    playSeekToFull();
                    break;
                case MSG_PLAY_COLLAPSE:
                    Log.d(getTag(), "mGlSurfaceView.onResume()");
                    mGlSurfaceView.onResume();
                    playSeekToCollapse();
                    break;
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.d(getTag(), "VideoEngine.onCreate() - DisplayId: " + getEngineDisplayId());

            // Registration must happen before onSurfaceCreated, whose notifySurfaceCreated looks
            // up display 0 in engineMap.
            engineController.registerEngine(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Log.d(getTag(), "VideoEngine.onDestroy() - DisplayId: " + getEngineDisplayId());

            engineController.unregisterEngine(this);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.i(getTag(), "onSurfaceCreated: " + getEngineDisplayId());
            super.onSurfaceCreated(holder);
            // Runs before this engine builds its renderer, so the wide state is already set when
            // playback is first requested.
            engineController.notifySurfaceCreated(holder);

            createGLSurfaceView();
            int screenWidth = holder.getSurfaceFrame().width();
            int screenHeight = holder.getSurfaceFrame().height();

            // The renderer exists only after createGLSurfaceView, so this call must stay after it.
            renderer.setScreenSize(screenWidth, screenHeight);

            // Only the main display gets a player; engines on other displays render without a
            // video source.
            if (getEngineDisplayId() == 0) {
                initMediaPlayer();

            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // The orientation is read only for the log line.
            Configuration configuration = getBaseContext().getResources().getConfiguration();
            int orientation = configuration.orientation;
            Log.d(getTag(), "onSurfaceChanged rotate = " + orientation);

            Log.i(getTag(), "onSurfaceChanged: width = " + width + " | height = " + height);
            // Keeps the renderer's viewport in step with resizes, for example during a roll.
            renderer.setScreenSize(width, height);

            // Outside a rolling animation, a surface change restarts the home or lock segment;
            // during one, the animation segment already posted is left to finish.
            if (!mIsChangingSize) handleMedia(true);
            else Log.d(getTag(), "onSurfaceChanged ignore during changing size");
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.i(getTag(), "onSurfaceDestroyed: " + getEngineDisplayId());
            super.onSurfaceDestroyed(holder);

            // The player is released before the GL view is destroyed. Nulling the view afterwards
            // makes handleMessage drop anything still queued.
            if (mediaPlayer != null) {
                releaseMediaPlayer();
            }
            mGlSurfaceView.onDestroy();
            mGlSurfaceView = null;
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            Log.d(getTag(), "============================================");
            Log.d(getTag(), "onVisibilityChanged - visible = " + visible + ", mIsKeyguard = " + mIsKeyguard);
            Log.d(getTag(), "Engine Info. - DisplayId : " + getEngineDisplayId() + ", isVisible: " + isVisible());
            Log.d(getTag(), "============================================");

            // Display 1 never drives playback; its engine ignores visibility.
            if (getEngineDisplayId() == 1) {
                Log.d(getTag(), "onVisibilityChanged - Skip Cover on Rollable");
                return;
            }
            // When the reported visibility disagrees with isVisible(), the call is skipped.
            if (this.isVisible() != visible) {
                Log.d(getTag(), "onVisibilityChanged - Skip firstLaunch");
                return;
            }

            // The error listener is attached to the player that exists now; a player rebuilt later
            // by initMediaPlayer carries none until the next visibility change. On error it
            // rebuilds the player and replays for the same visibility.
            if (mediaPlayer != null) {
                mediaPlayer.addListener(new Player.EventListener() {
                    @Override
                    public void onPlayerError(ExoPlaybackException error) {
                        Log.d(getTag(), "MediaPlayer onError : " + error);

                        initMediaPlayer();
                        if (mediaPlayer == null) return;
                        handleMedia(visible);
                    }
                });
            }

            handleMedia(visible);
        }

        /**
         * Chooses the segment to start (shouldPlay) or a pause, and posts it to the handler. It
         * does nothing if the GL view is missing or disabled.
         */
        private void handleMedia(boolean shouldPlay) {
            if (mGlSurfaceView == null || !mGlSurfaceView.isEnabled()) {
                Log.d(getTag(), "handleMedia - Surface is Not Valid.");
                return;
            }

            if (shouldPlay) {
                // Clearing the queue first drops any delayed MSG_PAUSE from an earlier segment so
                // it cannot cut the new one short.
                mPlayerHandler.removeCallbacksAndMessages(null);

                // On the keyguard without a lockscreen wallpaper the lock path is taken; otherwise
                // the home path. Both then pick FULL or DOP from wideMode.
                if (mIsKeyguard && !mHasLockscreenWallpaper) {
                    mPlayerHandler.sendEmptyMessage(MSG_PLAY_LOCK);
                } else {
                    mPlayerHandler.sendEmptyMessage(MSG_PLAY_HOME);
                }
            } else {
                mPlayerHandler.removeCallbacksAndMessages(null);

                // Keyguard or not, hiding posts MSG_PAUSE, which also releases the player.
                mPlayerHandler.sendEmptyMessage(MSG_PAUSE);
            }
        }

        /**
         * Rebuilds the player from scratch, releasing any existing one first so at most one player
         * is alive. With no asset ids, mediaPlayer stays null after the release.
         */
        private void initMediaPlayer() {
            releaseMediaPlayer();

            Log.d(getTag(), "initMediaPlayer");

            int[] assetFilesIds = getAssetFilesIds();
            try {
                if (assetFilesIds == null || assetFilesIds.length == 0) {
                    Log.d(getTag(), "initMediaPlayer return");
                    return;
                }

                mediaPlayer = new SimpleExoPlayer.Builder(mContext).build();
                // CLOSEST_SYNC lets seeks land on the nearest sync frame instead of the exact
                // time, trading precision for speed.
                mediaPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                // With repeat off, each segment plays once. Only the scheduled MSG_PAUSE, or the
                // clip's end, stops it.
                mediaPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext,
                        Util.getUserAgent(mContext, getName()));

                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(
                        RawResourceDataSource.buildRawResourceUri(assetFilesIds[0]));

                Log.i(getTag(), "get Video width :" + videoWidth + ", height :" + videoHeight);

                int surfaceWidth = getSurfaceHolder().getSurfaceFrame().width();
                int surfaceHeight = getSurfaceHolder().getSurfaceFrame().height();

                // The renderer receives the fixed frame size and the current surface size before
                // the player is attached as its frame source.
                renderer.setVideoSizeAndRotation(videoWidth, videoHeight, 0);
                renderer.setScreenSize(surfaceWidth, surfaceHeight);
                renderer.setSourcePlayer(mediaPlayer);

                // prepare only loads the source; frames advance once playStart sets playWhenReady.
                mediaPlayer.prepare(videoSource);
            } catch (Exception ex) {
                Log.e(getTag(), "MediaPlayer create failed:", ex);
            }
        }

        private void releaseMediaPlayer() {
            Log.d(getTag(), "releaseMediaPlayer::mediaPlayer = " + mediaPlayer);
            if (mediaPlayer != null) {
                // An explicit stop is issued only if the player was set to play; release runs in
                // every case.
                if (mediaPlayer.getPlayWhenReady()) {
                    Utils.debug(getTag(), "Player stopping");
                    mediaPlayer.setPlayWhenReady(false);
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // The source is cleared even when no player existed, leaving both fields null
            // together.
            videoSource = null;
        }

        /**
         * Pauses only a player that is both set to play and in STATE_READY; in any other state the
         * call changes nothing.
         */
        private void playPause() {
            Log.d(getTag(), "playPause");
            if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()
                    && mediaPlayer.getPlaybackState() == Player.STATE_READY) {
                Log.d(getTag(), "playPause - current pos=" + mediaPlayer.getCurrentPosition());

                mediaPlayer.setPlayWhenReady(false);
            }
        }

        /**
         * Sets playWhenReady, so playback begins once the player reaches the ready state.
         */
        private void playStart() {
            Log.d(getTag(), "playStart");
            if (mediaPlayer != null) {
                Log.d(getTag(), "playStart - current pos=" + mediaPlayer.getCurrentPosition());

                mediaPlayer.setPlayWhenReady(true);
            }
        }

        /**
         * Stops the current segment, clears the queue, then posts MSG_PLAY_FULL if wide or
         * MSG_PLAY_DOP otherwise. Example: wideMode true leads to seek index 2 and a pause after
         * getTimeToPauseBeforeUnlockExpand().
         */
        private void playSeekToHome() {
            Log.d(getTag(), "playSeekToHome :: wideMode = " + wideMode);
            playPause();
            mPlayerHandler.removeCallbacksAndMessages(null);
            if (wideMode) {
                Log.d(getTag(), "sendMsg(MSG_PLAY_FULL)");
                sendMsg(MSG_PLAY_FULL);
            } else {
                Log.d(getTag(), "sendMsg(MSG_PLAY_DOP)");
                sendMsg(MSG_PLAY_DOP);
            }
        }

        /**
         * Follows the same path as playSeekToHome: it stops the current segment and posts FULL or
         * DOP by wideMode.
         */
        private void playSeekToLock() {
            Log.d(getTag(), "playSeekToLock :: wideMode = " + wideMode);
            playPause();
            mPlayerHandler.removeCallbacksAndMessages(null);
            if (wideMode) {
                Log.d(getTag(), "sendMsg(MSG_PLAY_FULL)");
                sendMsg(MSG_PLAY_FULL);
            } else {
                Log.d(getTag(), "sendMsg(MSG_PLAY_DOP)");
                sendMsg(MSG_PLAY_DOP);
            }
        }

        /**
         * Rebuilds the player if MSG_PAUSE released it, seeks to getSeekTimeValues()[0], plays,
         * and schedules the stop. Example: a seek value of 2000 with a 1500 ms delay plays roughly
         * 2.0 s to 3.5 s of the clip.
         */
        private void playSeekToDop() {
            Log.d(getTag(), "playSeekToDop");
            if (mediaPlayer == null) {
                initMediaPlayer();
                if (mediaPlayer == null) return;
            }
            playPause();
            // Clearing the queue before scheduling makes the MSG_PAUSE below the only stop pending
            // for this segment.
            mPlayerHandler.removeCallbacksAndMessages(null);

            mediaPlayer.seekTo(getSeekTimeValues()[0]);
            playStart();

            mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseBeforeUnlock());
        }

        /**
         * Rebuilds if needed, seeks to index 1 and plays; the stop comes after
         * getTimeToPauseAfterExpand().
         */
        private void playSeekToExpand() {
            Log.d(getTag(), "playSeekToExpand");
            if (mediaPlayer == null) {
                initMediaPlayer();
                if (mediaPlayer == null) return;
            }
            playPause();
            mPlayerHandler.removeCallbacksAndMessages(null);

            mediaPlayer.seekTo(getSeekTimeValues()[1]);
            playStart();

            mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseAfterExpand());
        }

        /**
         * Rebuilds if needed, seeks to index 2 and plays; the stop comes after
         * getTimeToPauseBeforeUnlockExpand().
         */
        private void playSeekToFull() {
            Log.d(getTag(), "playSeekToFull");
            if (mediaPlayer == null) {
                initMediaPlayer();
                if (mediaPlayer == null) return;
            }
            playPause();
            mPlayerHandler.removeCallbacksAndMessages(null);

            mediaPlayer.seekTo(getSeekTimeValues()[2]);
            playStart();

            mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseBeforeUnlockExpand());
        }

        /**
         * Rebuilds if needed, seeks to index 3 and plays; the stop comes after
         * getTimeToPauseAfterShrink(). Its MSG_PAUSE also clears mIsChangingSize.
         */
        private void playSeekToCollapse() {
            Log.d(getTag(), "playSeekToCollapse");
            if (mediaPlayer == null) {
                initMediaPlayer();
                if (mediaPlayer == null) return;
            }
            playPause();
            mPlayerHandler.removeCallbacksAndMessages(null);

            mediaPlayer.seekTo(getSeekTimeValues()[3]);
            playStart();

            mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseAfterShrink());
        }

        /**
         * Read from the engine's display context; it serves as the key for engineMap.
         */
        public int getEngineDisplayId() {
            return getDisplayContext().getDisplay().getDisplayId();
        }

        /**
         * Replaces whatever is queued, including a delayed MSG_PAUSE, with a single immediate
         * message.
         */
        public void sendMsg(int msg) {
            mPlayerHandler.removeCallbacksAndMessages(null);
            mPlayerHandler.sendEmptyMessage(msg);
        }

        /**
         * Builds a new GL view and renderer, destroying any earlier view first so only one GL
         * thread draws to the surface.
         */
        private void createGLSurfaceView() {
            if (mGlSurfaceView != null) {
                mGlSurfaceView.onDestroy();
                mGlSurfaceView = null;
            }
            Log.d(getTag(), "createGLSurfaceView");
            mGlSurfaceView = new GLWallpaperSurfaceView(mContext);

            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if(am == null) throw new RuntimeException("Cannot get ActivityManager");

            // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x30000 is GLES 3.0
            // and 0x20000 is GLES 2.0. The newest supported renderer is chosen.
            int reqGLESVer = am.getDeviceConfigurationInfo().reqGlEsVersion;
            if (reqGLESVer >= 0x30000) {
                Utils.debug(getTag(), "Support GLESv3");

                mGlSurfaceView.setEGLContextClientVersion(3);
                this.renderer = new GLES30WallpaperRenderer(mContext, getShaderIndexes()[2], getShaderIndexes()[3]);
            } else if (reqGLESVer >= 0x20000) {
                Utils.debug(getTag(), "Fallback to GLESv2");

                mGlSurfaceView.setEGLContextClientVersion(2);
                this.renderer = new GLES20WallpaperRenderer(mContext, getShaderIndexes()[0], getShaderIndexes()[1]);
            } else {
                Toast.makeText(mContext,"Needs to support GLESv2 or higher version!", Toast.LENGTH_LONG).show();

                // Without GLES 2.0 the engine cannot render; a toast is shown and creation fails.
                throw new RuntimeException("Needs GLESv2 or higher");
            }

            // Keeping the EGL context across onPause lets the MSG_PAUSE/resume cycle avoid
            // recreating GL resources.
            mGlSurfaceView.setPreserveEGLContextOnPause(true);
            mGlSurfaceView.setRenderer(this.renderer);
            // Renders continuously so video frames appear without explicit render requests.
            mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        }

        /**
         * Points GLSurfaceView at the wallpaper engine's surface holder in place of a
         * window-attached surface.
         */
        private class GLWallpaperSurfaceView extends GLSurfaceView {
            public GLWallpaperSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return VideoEngine.this.getSurfaceHolder();
            }

            void onDestroy() {
                // Runs the detach teardown, which stops the GL thread because this view is never
                // in a window.
                super.onDetachedFromWindow();
            }
        }

    }

    @Override
    public Engine onCreateEngine() {
        Log.d(getTag(), "onCreateEngine()");
        // Every display gets its own engine; engines register by display id in their onCreate.
        return new VideoEngine(this);
    }

    /**
     * Starts keyguard tracking, the broadcast receivers and the rolling listener, then launches
     * the rollable service. Each step is undone in onDestroy except the service start.
     */
    public void onCreate() {
        super.onCreate();
        bindToKeyguard();
        registerReceiver();
        registerUnlockReceiver();
        registerTransactionReceiver();
        registerBootReceiver();
        registerRollableManager();
        startRollableService();
    }

    @Override
    public void onDestroy() {
        // Boot and transaction receivers are unregistered here; the boot receiver may already have
        // removed itself.
        unregisterUnlockReceiver();
        unregisterReceiver();
        unbindToKeyguard();
        unregisterTransactionReceiver();
        unregisterBootReceiver();
        unregisterRollableManager();
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(getTag(), "onConfigurationChanged(): " + newConfig);
    }

    /**
     * Wraps the binder as IKeyguardService and logs if its process dies. The state callback it
     * registers changes nothing; keyguard state reaches this class only through
     * registerKeyguardStateMonitor.
     */
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IKeyguardService.Stub.asInterface(service);
        try {
            mService.asBinder().linkToDeath(() -> Log.e(getTag(), "Keyguard binder died!"), 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(getTag(), e.toString());
        }

        try {
            mService.addStateMonitorCallback(new IKeyguardStateCallback.Stub() {
                @Override
                public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {

                }

                @Override
                public void onShowingStateChanged(boolean showing) throws RemoteException {

                }

                @Override
                public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {

                }

                @Override
                public void onTrustedChanged(boolean trusted) {

                }

                @Override
                public void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) {

                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(getTag(), e.toString());
        }
    }

    /**
     * Clears the interface so it is no longer used after the connection drops.
     */
    public void onServiceDisconnected(ComponentName name) {
        Log.d(getTag(), "onServiceDisconnected!");
        mService = null;
    }

    /**
     * Returns true unless the named component reports PackageManager's disabled state; an
     * exception while querying yields false.
     */
    private boolean isComponentEnabled() {
        boolean isEnabled = false;
        try {
            isEnabled = (PackageManager.COMPONENT_ENABLED_STATE_DISABLED != this.getPackageManager().getComponentEnabledSetting(
                    new ComponentName("com.android.LGSetupWizard",
                            "com.android.LGSetupWizard.SetupHomeInit")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * Boxes getColorData() into an Integer list and sends it with a top-to-bottom orientation and
     * empty category and facetype through the provider's setGradationClock method.
     */
    private void resetAodGradient() {
        ArrayList<Integer> gradientColorList = new ArrayList<>();
        int[] colors = getColorData();
        for (int i = 0; i < colors.length; i++) {
            gradientColorList.add(colors[i]);
        }

        Bundle bundle = new Bundle();
        bundle.putString("category", "");
        bundle.putString("facetype", "");
        bundle.putString("gradationOrientation", GradientDrawable.Orientation.TOP_BOTTOM.toString());
        bundle.putIntegerArrayList("gradationColors", gradientColorList);
        getContentResolver().call(Uri.parse("content://com.lge.provider.signboard/signboard?notify=true"),
                "setGradationClock", null, bundle);
        Log.d(getTag(), "ContentProvider.call(), setGradationClock gradientColorList = " + gradientColorList);
    }

    /**
     * Creates the monitor once. It also listens for the system-server-ready broadcast, since
     * registration is skipped while KeyguardStateMonitor.isReady() is false.
     */
    private void bindToKeyguard() {
        if (mKeyguardStateMonitor == null) {
            mKeyguardStateMonitor = new KeyguardStateMonitor(getBaseContext());
            Log.d(getTag(), "mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }

        registerLGSystemServerReady();
        registerKeyguardStateMonitor();
    }

    private void unbindToKeyguard() {
        unregisterKeyguardStateMonitor();
        unregisterLGSystemServerReady();
    }

    /**
     * Registers only while the named component is enabled and no receiver exists. It acts once:
     * the first PACKAGE_CHANGED for that package resets the gradient and unregisters the receiver.
     */
    private void registerReceiver() {
        if (isComponentEnabled() && mPackageStatusReceiver == null) {
            mPackageStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String strPackageName = intent.getDataString();
                    Log.i(getTag(),
                            "received action = " + intent.getAction() + ", packageName = " + strPackageName);
                    if ("package:com.android.LGSetupWizard".equals(strPackageName)) {
                        resetAodGradient();
                        unregisterReceiver();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_CHANGED");
            intentFilter.addDataScheme("package");
            getBaseContext().registerReceiver(mPackageStatusReceiver, intentFilter);
        }
    }

    /**
     * The one-argument unregisterReceiver below is the Context method, not this no-argument
     * helper.
     */
    private void unregisterReceiver() {
        Log.d(getTag(), "unregisterReceiver()");
        if (mPackageStatusReceiver != null) {
            unregisterReceiver(mPackageStatusReceiver);
            mPackageStatusReceiver = null;
        }
    }

    /**
     * On the unlock broadcast, with no lockscreen wallpaper, display 0 replays through the lock
     * path and the keyguard flag is cleared; otherwise nothing changes.
     */
    private void registerUnlockReceiver() {
        if (mUnlockReceiver == null) {
            mUnlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(getTag(), "Received: " + action);

                    if (action == null) return;
                    if (action.equals("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK")) {
                        if(!mHasLockscreenWallpaper) {
                            VideoEngine videoEngine = engineMap.get(0);
                            if (videoEngine != null) videoEngine.sendMsg(MSG_PLAY_LOCK);
                            mIsKeyguard = false;
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK");

            getBaseContext().registerReceiver(mUnlockReceiver, intentFilter);
        }
    }

    private void unregisterUnlockReceiver() {
        Log.d(getTag(), "unregisterUnlockReceiver()");
        if (mUnlockReceiver != null) {
            unregisterReceiver(mUnlockReceiver);
            mUnlockReceiver = null;
        }
    }

    /**
     * Retries keyguard monitoring when the system server announces readiness, covering a service
     * created before the monitor could accept listeners.
     */
    private void registerLGSystemServerReady() {
        Log.d(getTag(), "registerLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);

        if (mLGSystemServerReadyReceiver == null) {
            mLGSystemServerReadyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(getTag(), "RECEIVED: " + action);
                    if ("com.lge.android.intent.action.LGSYSTEMSERVER_READY".equals(action)) {
                        registerKeyguardStateMonitor();
                    }
                }
            };
            getBaseContext().registerReceiver(mLGSystemServerReadyReceiver,
                    new IntentFilter("com.lge.android.intent.action.LGSYSTEMSERVER_READY"));
        }
    }

    private void unregisterLGSystemServerReady() {
        Log.d(getTag(), "unregisterLGSystemServerReady(), mLGSystemServerReadyReceiver: " + mLGSystemServerReadyReceiver);

        if (mLGSystemServerReadyReceiver != null) {
            getBaseContext().unregisterReceiver(mLGSystemServerReadyReceiver);
            mLGSystemServerReadyReceiver = null;
            Log.d(getTag(), "unregisterLGSystemServerReady: " + mLGSystemServerReadyReceiver);
        }
    }

    /**
     * The callback is created once and reused on later calls; registration happens only when the
     * monitor exists and reports ready, and is otherwise only logged.
     */
    private void registerKeyguardStateMonitor() {
        Log.d(getTag(), "registerKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor
                + ", mKeyguardStateCallback: " + mKeyguardStateCallback);

        if (mKeyguardStateMonitor != null && KeyguardStateMonitor.isReady()) {
            if (mKeyguardStateCallback == null) {
                mKeyguardStateCallback = new IKeyguardStateCallback.Stub() {
                    @Override
                    public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
                        Log.d(getTag(), "onSimSecureStateChanged: " + simSecure);
                    }

                    @Override
                    public void onShowingStateChanged(boolean showing) throws RemoteException {
                        // Showing the keyguard immediately replays through the lock path on
                        // display 0; hiding it only records the flag.
                        mIsKeyguard = showing;
                        if (showing) {
                            VideoEngine videoEngine = engineMap.get(0);
                            if (videoEngine != null) videoEngine.sendMsg(MSG_PLAY_LOCK);
                        }
                        Log.d(getTag(), "onShowingStateChanged: " + showing + ", mIsKeyguard = " + mIsKeyguard);
                    }

                    @Override
                    public void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException {
                        Log.d(getTag(), "onInputRestrictedStateChanged: " + inputRestricted);
                    }

                    @Override
                    public void onTrustedChanged(boolean trusted) {
                        Log.d(getTag(), "onTrustedChanged: " + trusted);
                    }

                    @Override
                    public void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) {
                        Log.d(getTag(), "onHasLockscreenWallpaperChanged: " + hasLockscreenWallpaper);
                        // Read by handleMedia and the unlock receiver to choose between the lock
                        // path and the home path.
                        mHasLockscreenWallpaper = hasLockscreenWallpaper;
                    }
                };
            }

            mKeyguardStateMonitor.registerListener(mKeyguardStateCallback);
            Log.d(getTag(), "mKeyguardStateMonitor.registerListener(): " + mKeyguardStateCallback);
        } else {
            Log.i(getTag(), "KeyguardStateMonitor is not ready. mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        }
    }

    /**
     * Nulling the callback makes the next registerKeyguardStateMonitor build a fresh one.
     */
    private void unregisterKeyguardStateMonitor() {
        Log.d(getTag(), "unregisterKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        if (mKeyguardStateMonitor != null) {
            mKeyguardStateMonitor.unregisterListener(mKeyguardStateCallback);
            mKeyguardStateCallback = null;
            Log.d(getTag(), "mKeyguardStateMonitor.unregisterListener(): " + mKeyguardStateCallback);
        }
    }

    /**
     * Acts once: on boot completion it starts the rollable service again and removes itself.
     */
    private void registerBootReceiver() {
        mBootReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(getTag(), "registerBootReceiver()");
                if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                    startRollableService();
                    unregisterBootReceiver();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(mBootReceiver, filter);
    }

    private void unregisterBootReceiver() {
        if (mBootReceiver != null) {
            unregisterReceiver(mBootReceiver);
            mBootReceiver = null;
        }
    }

    /**
     * The receiver reacts to TRANSACTION_APPLY only by logging.
     */
    private void registerTransactionReceiver() {
        Log.d(getTag(), "registerTransactionReceiver()");

        mTransactionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.lge.displayArea.TRANSACTION_APPLY".equals(intent.getAction())) {
                    Log.d(getTag(), "TRANSACTION READY");
                    if (!wideMode) {
                        Log.d(getTag(), "Not execute doDisplayChanged!!");
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.lge.displayArea.TRANSACTION_APPLY");
        registerReceiver(mTransactionReceiver, intentFilter);
    }

    private void unregisterTransactionReceiver() {
        unregisterReceiver(mTransactionReceiver);
    }

    /**
     * The rolling listener is registered on the manager singleton obtained with the application
     * context, matching the unregister call.
     */
    private void registerRollableManager() {
        new LGContext(this).getLGSystemService("lgpowermanagerhelper");

        RollableDisplayManager.getInstance(getApplicationContext()).registerRDInfoListener(mRDInfoListener);
    }

    private void unregisterRollableManager() {
        RollableDisplayManager.getInstance(getApplicationContext()).unregisterRDInfoListener(mRDInfoListener);
    }

    /**
     * Starts the service by explicit component name as a foreground service; it runs from onCreate
     * and again after boot completes.
     */
    private void startRollableService() {
        Log.d(getTag(), "startRollableService()");
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.lge.rollableservice", "com.lge.rollableservice.MainService"));
        startForegroundService(intent);
    }

}
