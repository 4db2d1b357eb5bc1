/*
 * A live wallpaper that plays bundled video clips on display 0 and changes the clip and the
 * playback position as a rollable screen expands or collapses and as the keyguard is shown or
 * dismissed. onCreate registers broadcast receivers, a keyguard state callback and a
 * RollableDisplayManager listener, and onDestroy removes them. Those events set the shared flags
 * mIsKeyguard, mHasLockscreenWallpaper and wideMode. They then call doDisplayChanged or
 * playShrink, or post a message straight to the engine. Each VideoEngine adds itself to engineMap
 * through engineController, keyed by display id, and all playback goes through its PlayerHandler
 * queue into handleMessage. Subclasses supply the clips, gradient colors and two time offsets.
 */
package com.lge.rollablewallpaper;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.RDInfo;
import android.hardware.display.RollableDisplayManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.android.internal.policy.IKeyguardService;
import com.android.internal.policy.IKeyguardStateCallback;
import com.lge.loader.power.ILGPowerManagerLoader;
import com.lge.systemservice.core.KeyguardStateMonitor;
import com.lge.systemservice.core.LGContext;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Subclasses supply the clips and timing through the abstract methods, and can change clip
 * selection by overriding useDopReverseVideo and useFullVideo.
 */
public abstract class AbstractRollableWallpaperService extends WallpaperService implements ServiceConnection {
    public abstract String getTag();

    /**
     * Clip slots used by the engine: 0 normal, 1 wide, 2 the collapse transition, 3 fully
     * expanded, and the last slot for the reverse clip. Every load closes all descriptors in the
     * returned array, so each call must return freshly opened ones.
     */
    protected abstract AssetFileDescriptor[] getAssetFiles();

    /**
     * resetAodGradient sends these colors, in array order, as the gradation color list.
     */
    public abstract int[] getColorData();

    /**
     * Position in milliseconds that seekToHome seeks to. It is also the delay before MSG_PLAY_DOP
     * after a collapse-completed start.
     */
    public abstract int getTimeToEnterHome();

    /**
     * Delay in milliseconds after playSeekToLock restarts from zero before MSG_PAUSE stops
     * playback.
     */
    public abstract int getTimeToPauseBeforeUnlock();

    /**
     * Message codes posted to a VideoEngine's PlayerHandler and dispatched in
     * VideoEngine.handleMessage.
     */
    private static final int MSG_PAUSE = 102;
    private static final int MSG_START = 103;
    private static final int MSG_SEEKTOHOME = 104;
    private static final int MSG_PLAYSEEKTOLOCK = 105;
    private static final int MSG_PLAY_COLLAPSE_COMPLETED = 106;
    private static final int MSG_PLAY_DOP = 107;

    /**
     * Hint id passed to mPowerManagerLoader.boost before a display change reloads the player.
     */
    private static final int ID_APP_LAUNCH = 1;

    /**
     * Compared with RollableDisplayManager.positionToString results for the current and target
     * positions.
     */
    private static final String MOVING = "MOVING";
    private static final String EXPAND = "EXPAND";
    private static final String COLLAPSE = "COLLAPSE";

    private IKeyguardService mService;
    private IKeyguardStateCallback mKeyguardStateCallback;
    private KeyguardStateMonitor mKeyguardStateMonitor;
    private BroadcastReceiver mLGSystemServerReadyReceiver;
    private BroadcastReceiver mPackageStatusReceiver;
    private BroadcastReceiver mUnlockReceiver;
    private BroadcastReceiver mBootReceiver;
    private ILGPowerManagerLoader mPowerManagerLoader;

    /**
     * Updated by the keyguard state callback. When true, the unlock broadcast neither restarts
     * playback nor clears mIsKeyguard, and a visible engine does not replay the lock sequence.
     */
    private boolean mHasLockscreenWallpaper;
    /**
     * Set from onShowingStateChanged and cleared by the unlock receiver. While true, display
     * changes and hiding replay the lock sequence instead of parking at the home position.
     */
    private boolean mIsKeyguard;
    /**
     * Service-level wide flag, set when the panel starts moving and from the surface width in
     * notifySurfaceCreated. The transaction broadcast acts only while it is false.
     * doDisplayChanged's parameter of the same name shadows it.
     */
    private boolean wideMode;

    /**
     * Display id to engine; the service drives only the entry for display 0.
     */
    private HashMap<Integer, VideoEngine> engineMap = new HashMap<>();

    /**
     * Returns null when no engine has registered for that display yet.
     */
    private VideoEngine getVideoEngine(int displayId) {
        return engineMap.get(displayId);
    }

    @Override
    public Engine onCreateEngine() {
        Log.d(getTag(), "onCreateEngine()");
        return new VideoEngine();
    }

    @Override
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
        unregisterUnlockReceiver();
        unregisterReceiver();
        unbindToKeyguard();
        unregisterTransactionReceiver();
        unregisterRollableManager();
        unregisterBootReceiver();

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(getTag(), "onConfigurationChanged(): " + newConfig);
    }

    @Override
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

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(getTag(), "onServiceDisconnected!");
        // Drops the proxy so later code cannot call a disconnected binder.
        mService = null;
    }

    /**
     * Returns false only when the component is explicitly disabled or the lookup throws. The
     * default and enabled states both count as enabled.
     */
    private boolean isComponentEnabled() {
        try {
            int status = getPackageManager().getComponentEnabledSetting(
                    new ComponentName("com.android.LGSetupWizard",
                            "com.android.LGSetupWizard.SetupHomeInit"));
            if (PackageManager.COMPONENT_ENABLED_STATE_DISABLED == status) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // set default AOD Gradation
    private void resetAodGradient() {
        ArrayList<Integer> gradientColorList = new ArrayList<>();
        for (int color : getColorData()) {
            gradientColorList.add(color);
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
     * Creates the monitor once and tries to register the callback right away. The ready receiver
     * retries the registration when the ready broadcast arrives, in case the monitor was not ready
     * yet.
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
     * One-shot receiver, added only while the component is enabled and no receiver is held. A
     * package-changed broadcast for the matching package resets the gradient and then unregisters
     * the receiver, so the reset happens once.
     */
    private void registerReceiver() {
        if (isComponentEnabled() && mPackageStatusReceiver == null) {
            mPackageStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String packageName = intent.getDataString();
                    Log.i(getTag(), "received action = " + intent.getAction() + ", packageName = "
                            + packageName);
                    if ("package:com.android.LGSetupWizard".equals(packageName)) {
                        resetAodGradient();

                        unregisterReceiver();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intentFilter.addDataScheme("package");

            getBaseContext().registerReceiver(mPackageStatusReceiver, intentFilter);
        }
    }

    /**
     * Safe to call twice, because the field is cleared after unregistering.
     */
    private void unregisterReceiver() {
        Log.d(getTag(), "unregisterReceiver()");
        if (mPackageStatusReceiver != null) {
            unregisterReceiver(mPackageStatusReceiver);
            mPackageStatusReceiver = null;
        }
    }

    /**
     * Listens for the unlock-success broadcast, which resumes playback on display 0 after unlock.
     */
    private void registerUnlockReceiver() {
        if (mUnlockReceiver == null) {
            mUnlockReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(getTag(), "Received: " + action);

                    if (action != null) {
                        if (action.equals("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK")) {
                            // With a lockscreen wallpaper, playback is not restarted here and
                            // mIsKeyguard stays as the keyguard callback left it.
                            if (!mHasLockscreenWallpaper) {
                                VideoEngine videoEngine = engineMap.get(0);
                                if (videoEngine != null) {
                                    // sendMsg drops any pending MSG_PAUSE from the lock sequence
                                    // before starting.
                                    videoEngine.sendMsg(MSG_START);
                                }
                                mIsKeyguard = false;
                            }
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK");
            getBaseContext().registerReceiver(mUnlockReceiver, filter);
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
     * Registered once and kept until unregisterLGSystemServerReady, so every ready broadcast
     * repeats registerKeyguardStateMonitor.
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
            IntentFilter intentFilter = new IntentFilter("com.lge.android.intent.action.LGSYSTEMSERVER_READY");

            getBaseContext().registerReceiver(mLGSystemServerReadyReceiver, intentFilter);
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
     * Does nothing but log unless the monitor exists and KeyguardStateMonitor.isReady() is true.
     * The callback object is created once and reused until unregisterKeyguardStateMonitor clears
     * it.
     */
    private void registerKeyguardStateMonitor() {
        Log.d(getTag(), "registerKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor + ", mKeyguardStateCallback: " + mKeyguardStateCallback);
        if (mKeyguardStateMonitor != null && KeyguardStateMonitor.isReady()) {
            if (mKeyguardStateCallback == null) {
                mKeyguardStateCallback = new IKeyguardStateCallback.Stub() {
                    @Override
                    public void onSimSecureStateChanged(boolean simSecure) throws RemoteException {
                        Log.d(getTag(), "onSimSecureStateChanged: " + simSecure);
                    }

                    @Override
                    public void onShowingStateChanged(boolean showing) throws RemoteException {
                        // Hiding the keyguard only clears the flag here; playback resumes from the
                        // unlock broadcast or a visibility change.
                        mIsKeyguard = showing;
                        if (showing) {
                            VideoEngine videoEngine = getVideoEngine(0);
                            if (videoEngine != null) {
                                videoEngine.sendMsg(MSG_PLAYSEEKTOLOCK);
                            }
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
                        // Read by the unlock receiver and handleMedia to choose between the lock
                        // sequence and normal playback.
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

    private void unregisterKeyguardStateMonitor() {
        Log.d(getTag(), "unregisterKeyguardStateMonitor(), mKeyguardStateMonitor: " + mKeyguardStateMonitor);
        if (mKeyguardStateMonitor != null) {
            mKeyguardStateMonitor.unregisterListener(mKeyguardStateCallback);
            // Cleared so that the next registration builds a new callback.
            mKeyguardStateCallback = null;
            Log.d(getTag(), "mKeyguardStateMonitor.unregisterListener(): " + mKeyguardStateCallback);
        }
    }

    /**
     * One-shot: on boot completion it starts the rollable service and removes itself.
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
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(mBootReceiver, intentFilter);
    }

    private void unregisterBootReceiver() {
        if (mBootReceiver != null) {
            unregisterReceiver(mBootReceiver);
            mBootReceiver = null;
        }
    }

    /**
     * Receiver for the display-area transaction broadcast, registered in onCreate and removed in
     * onDestroy.
     */
    private BroadcastReceiver transactionReceiver;

    private void registerTransactionReceiver() {
        Log.d(getTag(), "registerTransactionReceiver()");

        transactionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.lge.displayArea.TRANSACTION_APPLY".equals(intent.getAction())) {
                    Log.d(getTag(), "TRANSACTION READY");
                    // Only a non-wide state is applied here: it reloads the normal clip, as in
                    // doDisplayChanged(false, false).
                    if (!wideMode) {
                        doDisplayChanged(false, false);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.lge.displayArea.TRANSACTION_APPLY");
        registerReceiver(transactionReceiver, filter);
    }

    private void unregisterTransactionReceiver() {
        unregisterReceiver(transactionReceiver);
    }

    private void registerRollableManager() {
        // The loader may come back null; doDisplayChanged checks for null before boosting.
        mPowerManagerLoader = (ILGPowerManagerLoader) new LGContext(this).getLGSystemService("lgpowermanagerhelper");
        RollableDisplayManager.getInstance(getApplicationContext()).registerRDInfoListener(mRDInfoListener);
    }

    private void unregisterRollableManager() {
        RollableDisplayManager.getInstance(getApplicationContext()).unregisterRDInfoListener(mRDInfoListener);
    }

    /**
     * Starts the service by explicit component as a foreground service.
     */
    private void startRollableService() {
        Log.d(getTag(), "startRollableService()");
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.lge.rollableservice", "com.lge.rollableservice.MainService"));
        startForegroundService(serviceIntent);
    }

    /**
     * Last position string seen by mRDInfoListener. It is seeded by notifySurfaceCreated so that
     * the first report of an unchanged state is ignored.
     */
    private String oldRDState;

    /**
     * Acts only when the current position string differs from oldRDState, so target changes while
     * the position stays the same are ignored. Example: MOVING toward EXPAND sets wideMode and
     * loads the wide clip. The next report, EXPAND toward EXPAND, then loads the expanded clip
     * when useFullVideo is true. MOVING toward COLLAPSE plays the transition clip; the later
     * non-wide reload comes from the transaction broadcast.
     */
    RollableDisplayManager.RDInfoListener mRDInfoListener = new RollableDisplayManager.RDInfoListener() {
        @Override
        public void onInfoChanged(RDInfo info) {
            String state = RollableDisplayManager.positionToString(info.getPosition());
            String targetState = RollableDisplayManager.positionToString(info.getTargetPosition());
            if (!state.equals(oldRDState)) {
                Log.d(getTag(), "receive onInfoChanged. info: " + info);
                if (MOVING.equals(state) && COLLAPSE.equals(targetState)) {
                    Log.d(getTag(), "Go COLLAPSE");
                    wideMode = false;
                    playShrink();
                } else if (MOVING.equals(state) && EXPAND.equals(targetState)) {
                    Log.d(getTag(), "Go EXPAND");
                    wideMode = true;
                    doDisplayChanged(true, false);
                } else if (useFullVideo()) {
                    if (EXPAND.equals(state) && EXPAND.equals(targetState)) {
                        Log.d(getTag(), "EXPAND COMPLETED");
                        doDisplayChanged(true, true);
                    }
                }
                oldRDState = state;
            }
        }
    };

    /**
     * Applies a display state to engine 0 and returns early without a registered engine or a valid
     * surface. It reloads the clip only when the engine's wide flag changes, or when it is already
     * wide and now expanded with useFullVideo. It then posts one playback command chosen from
     * mIsKeyguard, visibility and whether the reverse clip was loaded.
     */
    private void doDisplayChanged(boolean wideMode, boolean expanded) {
        boolean dopReverseLoaded = false;
        VideoEngine videoEngine = getVideoEngine(0);
        if (videoEngine == null) {
            Log.w(getTag(), "doDisplayChanged() - videoEngine null");
            return;
        } else if (!videoEngine.isSurfaceValid()) {
            Log.w(getTag(), "doDisplayChanged() - surface error");
            return;
        }
        // Set before initMediaPlayer runs, because clip selection reads expanded.
        videoEngine.expanded = expanded;

        if (mPowerManagerLoader != null) {
            Log.d(getTag(), "boost!!! - ID_APP_LAUNCH");
            mPowerManagerLoader.boost(ID_APP_LAUNCH);
        }
        Log.d(getTag(), "doDisplayChanged(): " + (wideMode ? "WIDE" : "NORMAL"));

        // Example: engine not wide, called with (true, false). The flag flips and initMediaPlayer
        // picks slot 1, since expanded is false. A later call with (true, true) skips this branch
        // and takes the next one, which picks slot 3.
        if (videoEngine.wideMode != wideMode) {
            Log.d(getTag(), "doDisplayChanged() - change wideMode");
            videoEngine.wideMode = wideMode;
            if (!wideMode && useDopReverseVideo()) {
                Log.d(getTag(), "doDisplayChanged() - set DOP reverse wallpaper");
                // The reverse clip is the last slot of getAssetFiles. A collapse-completed start
                // follows, and it later switches to slot 0.
                videoEngine.initMediaPlayerSpecificIndex(getAssetFiles().length - 1);
                dopReverseLoaded = true;
            } else {
                videoEngine.initMediaPlayer();
            }
            // Reattaches the stored surface to the player that was just reset.
            videoEngine.changeSurface();
        } else if (useFullVideo() && videoEngine.wideMode && videoEngine.expanded) {
            Log.d(getTag(), "doDisplayChanged() - change expanded");
            videoEngine.initMediaPlayer();
            videoEngine.changeSurface();
        }
        // Keyguard takes priority: the lock sequence restarts from zero whether or not the engine
        // is visible.
        if (mIsKeyguard) {
            Log.d(getTag(), "doDisplayChanged() MSG_PLAYSEEKTOLOCK.");
            videoEngine.sendMsg(MSG_PLAYSEEKTOLOCK);
        } else {
            if (videoEngine.isVisible()) {
                if (dopReverseLoaded) {
                    Log.d(getTag(), "doDisplayChanged() MSG_PLAY_COLLAPSE_COMPLETED.");
                    videoEngine.sendMsg(MSG_PLAY_COLLAPSE_COMPLETED);
                } else {
                    Log.d(getTag(), "doDisplayChanged() MSG_START.");
                    videoEngine.sendMsg(MSG_START);
                }
            } else {
                Log.d(getTag(), "doDisplayChanged() MSG_SEEKTOHOME.");
                videoEngine.sendMsg(MSG_SEEKTOHOME);
            }
        }
    }

    /**
     * Runs only when the keyguard is off and engine 0 is visible with a valid surface. It loads
     * slot 2, the transition clip, and starts it. Visibility is checked again after the blocking
     * prepare, so an engine hidden in the meantime does not start.
     */
    private void playShrink() {
        VideoEngine videoEngine = getVideoEngine(0);
        Log.d(getTag(), "playShrink()");
        if (videoEngine == null) {
            Log.w(getTag(), "playShrink() - videoEngine null");
            return;
        } else if (!videoEngine.isSurfaceValid()) {
            Log.w(getTag(), "playShrink() - surface error");
            return;
        }
        if (!mIsKeyguard && videoEngine.isVisible()) {
            videoEngine.initMediaPlayer(true);
            if (videoEngine.isVisible()) {
                Log.d(getTag(), "playShrink() MSG_START.");
                videoEngine.changeSurface();
                videoEngine.sendMsg(MSG_START);
            }
        }
    }

    /**
     * Holds the engine weakly so queued messages do not keep it alive; messages for a collected
     * engine are dropped. It is built without a Looper argument, so it runs on the thread that
     * created the engine.
     */
    static class PlayerHandler extends Handler {
        private final WeakReference<VideoEngine> mReference;

        public PlayerHandler(VideoEngine engine) {
            mReference = new WeakReference<VideoEngine>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEngine engine = mReference.get();
            if (engine != null) {
                engine.handleMessage(msg);
            }
        }
    }

    /**
     * Default false: collapsing reloads the normal clip rather than the last-slot reverse clip.
     */
    public boolean useDopReverseVideo() {
        return false;
    }

    /**
     * Default true: enables the expanded clip in slot 3 and the EXPAND completion handling in
     * mRDInfoListener.
     */
    public boolean useFullVideo() {
        return true;
    }

    /**
     * One wallpaper engine per display. Its player is loaded only for display 0, and its playback
     * state changes only through messages on mPlayerHandler.
     */
    private class VideoEngine extends Engine {
        private Handler mPlayerHandler;
        private MediaPlayer mediaPlayer;
        private Surface mSurface;
        /**
         * Written by the service. initMediaPlayer reads both flags to choose the clip slot.
         */
        public boolean wideMode;
        public boolean expanded;

        public VideoEngine() {
            super();
            Log.i(getTag(), "New VideoEngine");
            mPlayerHandler = new PlayerHandler(this);
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            Log.d(getTag(), "VideoEngine.onCreate() - DisplayId: " + getEngineDisplayId());
            // Registration needs the display id, which is available only once the engine is
            // created.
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
            engineController.notifySurfaceCreated(holder);

            // initialize MediaPlayer when Surface is created
            if (getEngineDisplayId() == 0) {
                initMediaPlayer();
            }

            if (mediaPlayer != null) {
                mSurface = holder.getSurface();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.i(getTag(), "onSurfaceDestroyed: " + getEngineDisplayId());

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        /**
         * Skips display 1, and skips calls where the visible argument disagrees with isVisible().
         * Before handling playback it installs an error listener that reloads the clip and reruns
         * handleMedia with the same visibility. The listener reports the error as unhandled if no
         * player exists after the reload.
         */
        public void onVisibilityChanged(boolean visible) {
            Log.d(getTag(), "============================================");
            Log.d(getTag(), "onVisibilityChanged - visible = " + visible + ", mIsKeyguard = " + mIsKeyguard);
            Log.d(getTag(), "Engine Info. - DisplayId : " + getEngineDisplayId() + ", isVisible: " + isVisible());
            Log.d(getTag(), "============================================");

            if (getEngineDisplayId() == 1) {
                Log.d(getTag(), "onVisibilityChanged - Skip Cover on Rollable");
                return;
            }

            if (isVisible() != visible) {
                Log.d(getTag(), "onVisibilityChanged - Skip firstLaunch");
                return;
            }

            // mediaplayer has error, restart it
            if (mediaPlayer != null) {
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    Log.d(getTag(), "MediaPlayer onError + what: " + what + ", extra: " + extra);
                    initMediaPlayer();
                    if (mediaPlayer == null) {
                        return false;
                    }
                    handleMedia(visible);
                    return true;
                });
            }
            handleMedia(visible);
        }

        private void handleMedia(boolean visible) {
            // Orientation is checked only when becoming visible: playback starts only in portrait.
            int currentOrientation = getBaseContext().getResources().getConfiguration().orientation;
            if (mSurface == null || !mSurface.isValid()) {
                Log.d(getTag(), "handleMedia - Surface is Not Valid.");
                return;
            }

            if (mediaPlayer != null) {
                mediaPlayer.setSurface(mSurface);
            }
            if (visible) {
                if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                    return;
                }
                // Clears pending commands, such as the delayed MSG_PAUSE, so that only the new one
                // runs.
                mPlayerHandler.removeCallbacksAndMessages(null);
                // The lock screen gets the lock sequence from the start; the home screen plays on
                // from where it was parked.
                if (mIsKeyguard && !mHasLockscreenWallpaper) {
                    mPlayerHandler.sendEmptyMessage(MSG_PLAYSEEKTOLOCK);
                } else {
                    mPlayerHandler.sendEmptyMessage(MSG_START);
                }
            } else {
                // Hidden home parks at the home position; hidden keyguard restarts the lock
                // sequence.
                mPlayerHandler.removeCallbacksAndMessages(null);
                if (mIsKeyguard) {
                    mPlayerHandler.sendEmptyMessage(MSG_PLAYSEEKTOLOCK);
                } else {
                    mPlayerHandler.sendEmptyMessage(MSG_SEEKTOHOME);
                }
            }
        }

        /**
         * Loads one clip by slot: the last slot for the reverse clip, and slot 0 from
         * MSG_PLAY_DOP. On failure it logs and leaves the player reset without a source, so later
         * start calls act on an unprepared player.
         */
        private void initMediaPlayerSpecificIndex(int index) {
            releaseMediaPlayer();

            Log.d(getTag(), "initMediaPlayerSpecificIndex()::index = " + index);
            AssetFileDescriptor[] afdList = getAssetFiles();
            if (afdList != null && afdList.length != 0) {
                try {
                    AssetFileDescriptor afd = afdList[index];
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                            afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    mediaPlayer.prepare();
                } catch (IOException | IllegalArgumentException | SecurityException
                        | IllegalStateException ie) {
                    Log.e(getTag(), "MediaPlayer create failed:", ie);
                } finally {
                    // close all AssetFileDescriptor, whether the clip loaded or not
                    closeAssetFiles(afdList);
                }
            }
        }

        private void initMediaPlayer() {
            initMediaPlayer(false);
        }

        /**
         * Chooses the slot as follows. transit gives 2. useFullVideo with expanded and wide gives
         * 3. Otherwise wide gives 1 and normal gives 0. Example: wideMode true, expanded false,
         * transit false gives slot 1. prepare blocks until the clip is ready.
         */
        private void initMediaPlayer(boolean transit) {
            releaseMediaPlayer();

            Log.d(getTag(), "initMediaPlayer");
            AssetFileDescriptor[] afdList = getAssetFiles();
            if (afdList != null && afdList.length != 0) {
                try {
                    AssetFileDescriptor afd;
                    if (transit) {
                        afd = afdList[2];
                    } else if (useFullVideo() && expanded && wideMode) {
                        afd = afdList[3];
                    } else {
                        afd = afdList[wideMode ? 1 : 0];
                    }
                    mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                    mediaPlayer.prepare();
                } catch (IOException | IllegalArgumentException | SecurityException
                        | IllegalStateException ie) {
                    Log.e(getTag(), "MediaPlayer create failed:", ie);
                } finally {
                    // close all AssetFileDescriptor, whether the clip loaded or not
                    closeAssetFiles(afdList);
                }
            }
        }

        /**
         * A failure to close one descriptor is logged and the loop goes on to the rest.
         */
        private void closeAssetFiles(AssetFileDescriptor[] afdList) {
            for (AssetFileDescriptor afd : afdList) {
                try {
                    afd.close();
                } catch (IOException ie) {
                    Log.e(getTag(), "AssetFileDescriptor close failed:", ie);
                }
            }
        }

        /**
         * Reuses an existing player by stopping and resetting it to the idle state, or creates one
         * if there is none. Either way mediaPlayer is set afterwards, ready for setDataSource.
         */
        private void releaseMediaPlayer() {
            if (mediaPlayer != null) {
                Log.d(getTag(), "releaseMediaPlayer");
                mediaPlayer.stop();
                mediaPlayer.reset();
            } else {
                mediaPlayer = new MediaPlayer();
            }
        }

        /**
         * Used by the service to skip display changes while the surface is missing or destroyed.
         */
        public boolean isSurfaceValid() {
            return mSurface != null && mSurface.isValid();
        }

        /**
         * Needed after each reload, because reset detaches the surface.
         */
        private void changeSurface() {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(mSurface);
            }
        }

        /**
         * Pauses only while the player is playing.
         */
        private void playPause() {
            Log.d(getTag(), "playPause");
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }

        private void playStart() {
            Log.d(getTag(), "playStart");
            mediaPlayer.start();
        }

        /**
         * Pauses, then seeks to the closest frame at getTimeToEnterHome, leaving the home frame on
         * screen.
         */
        private void seekToHome() {
            Log.d(getTag(), "seekToHome");
            playPause();
            mediaPlayer.seekTo(getTimeToEnterHome(), MediaPlayer.SEEK_CLOSEST);
        }

        /**
         * Replays from zero and schedules a pause after getTimeToPauseBeforeUnlock. Any later
         * sendMsg or handleMedia call cancels that pause.
         */
        private void playSeekToLock() {
            Log.d(getTag(), "playSeekToLock");
            playPause();
            mediaPlayer.seekTo(0);
            playStart();
            mPlayerHandler.sendEmptyMessageDelayed(MSG_PAUSE, getTimeToPauseBeforeUnlock());
        }

        public int getEngineDisplayId() {
            return getDisplayContext().getDisplayId();
        }

        /**
         * Removes every pending message, including delayed pause and clip-switch messages, before
         * posting, so that only the latest command takes effect.
         */
        public void sendMsg(int what) {
            mPlayerHandler.removeCallbacksAndMessages(null);
            mPlayerHandler.sendEmptyMessage(what);
        }

        /**
         * Drops the message when no surface is stored or no player exists, which covers engines on
         * other displays and the time after the surface is destroyed.
         */
        public void handleMessage(Message msg) {
            if (mSurface == null || mediaPlayer == null) {
                Log.w(getTag(), "fail " + msg.what + "/ mSurface: " + mSurface + ", mediaPlayer: " + mediaPlayer);
                return;
            }

            switch (msg.what) {
                case MSG_START:
                    playStart();
                    break;
                case MSG_PAUSE:
                    playPause();
                    break;
                case MSG_SEEKTOHOME:
                    seekToHome();
                    break;
                case MSG_PLAYSEEKTOLOCK:
                    playSeekToLock();
                    break;
                // Starts the loaded reverse clip and, after getTimeToEnterHome, switches to slot 0
                // through MSG_PLAY_DOP.
                case MSG_PLAY_COLLAPSE_COMPLETED:
                    playStart();
                    mPlayerHandler.sendEmptyMessageDelayed(MSG_PLAY_DOP, getTimeToEnterHome());
                    break;
                case MSG_PLAY_DOP:
                    Log.d(getTag(), "case MSG_PLAY_DOP");
                    // Loads slot 0, reattaches the surface and plays it.
                    initMediaPlayerSpecificIndex(0);
                    changeSurface();
                    playStart();
                    break;
            }
        }
    }

    /**
     * Links engine lifecycle events to the service's engineMap and wide-mode state.
     */
    public interface EngineController {
        void registerEngine(VideoEngine engine);
        void unregisterEngine(VideoEngine engine);
        void notifySurfaceCreated(SurfaceHolder holder);
    }

    public EngineController engineController = new EngineController() {
        @Override
        public void registerEngine(VideoEngine engine) {
            // Engines are keyed by display id, so a new engine on the same display replaces the
            // old entry, unless it is a preview and a live engine holds the display.
            if (!engine.isPreview() || !engineMap.containsKey(engine.getEngineDisplayId())) {
                engineMap.put(engine.getEngineDisplayId(), engine);
            }
        }

        @Override
        public void unregisterEngine(VideoEngine engine) {
            // Removes the entry only if it maps to this engine, so destroying an unregistered
            // preview leaves the live engine in place.
            engineMap.remove(engine.getEngineDisplayId(), engine);
        }

        @Override
        public void notifySurfaceCreated(SurfaceHolder holder) {
            Log.i(getTag(), "notifySurfaceCreated");

            VideoEngine mainEngine = getVideoEngine(0);
            if (mainEngine == null) {
                return;
            }

            wideMode = RollableDisplayManager.DISPLAYPANEL_POSITION_COLLAPSE !=
                        holder.getSurfaceFrame().width();
            oldRDState = (wideMode ? EXPAND : COLLAPSE);

            mainEngine.wideMode = wideMode;
            mainEngine.expanded = wideMode;
        }
    };
}
