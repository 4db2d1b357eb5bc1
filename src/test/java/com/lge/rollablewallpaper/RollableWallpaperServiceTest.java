/*
 * Runs the dream1 RollableWallpaperService under Robolectric through WallpaperHost. It checks the
 * renderer choice, the MediaPlayer segments, keyguard and unlock handling, panel rolls,
 * broadcasts, the keyguard service binding and teardown. The action and position constants and the
 * broadcast, roll, registeredActions and assertSegment helpers are shared with the
 * MediaPlayer-base test. Each event is delivered and then the looper is idled, so handlers have
 * run before assertions, while runFor advances playback time.
 */
package com.lge.rollablewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.display.RDInfo;
import android.hardware.display.RollableDisplayManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.Surface;

import com.android.internal.policy.IKeyguardService;
import com.lge.provider.signboard.SignboardProvider;
import com.lge.seamlesswallpaper.rollable.dream1.R;
import com.lge.seamlesswallpaper.rollable.dream1.RollableWallpaperService;
import com.lge.systemservice.core.KeyguardStateMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dream1 wallpaper, run as the wallpaper manager runs it. */
@RunWith(RobolectricTestRunner.class)
public class RollableWallpaperServiceTest {
    static final String UNLOCK = "com.lge.seamlesswallpaper.action.SUCCESS_TO_UNLOCK";
    static final String READY = "com.lge.android.intent.action.LGSYSTEMSERVER_READY";
    static final String TRANSACTION = "com.lge.displayArea.TRANSACTION_APPLY";
    static final int COLLAPSE = RollableDisplayManager.DISPLAYPANEL_POSITION_COLLAPSE;
    static final int EXPAND = RollableDisplayManager.DISPLAYPANEL_POSITION_EXPAND;
    /**
     * Used as the current position paired with a different target when a roll is reported.
     */
    static final int MOVING = 1300;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A wildcard type so that subclasses such as ClipLessWallpaperService fit too.
     */
    private WallpaperHost<? extends RollableWallpaperService> host;

    private WallpaperHost<?> start(int glEs, int width) throws Exception {
        host = WallpaperHost.start(RollableWallpaperService.class, glEs, width);
        return host;
    }

    private WallpaperHost<?> shown(int width) throws Exception {
        start(0x30000, width).setVisibility(true);
        return host;
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.destroy();
    }

    /**
     * Idles after sending, so receivers have run when this returns.
     */
    static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        WallpaperHost.idle();
    }

    /**
     * Reports the position and target through RollableDisplayManager and idles so listeners have
     * reacted.
     */
    static void roll(int position, int target) {
        RollableDisplayManager.getInstance(RuntimeEnvironment.getApplication())
                .reportInfo(new RDInfo(position, target));
        WallpaperHost.idle();
    }

    /** The newest player plays from seekMs and stops, released, pauseMs later. */
    static void assertSegment(WallpaperHost<?> host, int seekMs, int pauseMs) {
        MediaPlayer player = host.player();
        assertTrue(player.isPlaying());
        assertEquals(seekMs, player.getCurrentPosition());
        // Runs to one millisecond before the end, while the player must still play, and then the
        // last millisecond. For example, with seekMs 0 and pauseMs 3950 the player covers 0 to
        // 3950 ms and is then in END.
        WallpaperHost.runFor(pauseMs - 1);
        assertTrue(player.isPlaying());
        WallpaperHost.runFor(1);
        assertEquals(State.END, shadowOf(player).getState());
    }

    /**
     * Flattens the actions of every registered receiver, so an action that is registered twice
     * appears twice.
     */
    static List<String> registeredActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            wrapper.getIntentFilter().actionsIterator().forEachRemaining(actions::add);
        }
        return actions;
    }

    @Test
    public void startRegistersAndEngineBuildsGles30RendererAndPreparesClip() throws Exception {
        // Maps file descriptors to text by offset only. A freshly opened descriptor of the same
        // raw resource therefore compares equal to the player's source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
        start(0x30000, COLLAPSE);

        assertEquals("com.lge.rollableservice/.MainService",
                shadowOf(app).getNextStartedService().getComponent().flattenToShortString());
        assertTrue(registeredActions().containsAll(Arrays.asList(UNLOCK, READY, TRANSACTION,
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_PACKAGE_CHANGED)));
        // A 0x30000 device gets the GLES 3.0 renderer, and 0x20000 below gets the GLES 2.0 one.
        assertTrue(host.field("engine.renderer") instanceof GLES30WallpaperRenderer);
        assertEquals(1, host.players.size());
        AssetFileDescriptor clip = app.getResources().openRawResourceFd(R.raw.all);
        assertEquals(DataSource.toDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength()),
                shadowOf(host.player()).getDataSource());
    }

    @Test
    public void gles20DeviceGetsGles20Renderer() throws Exception {
        start(0x20000, COLLAPSE);
        assertTrue(host.field("engine.renderer") instanceof GLES20WallpaperRenderer);
    }

    /** A wallpaper app on the GL base that has no clip. */
    public static class ClipLessWallpaperService extends RollableWallpaperService {
        @Override
        protected int[] getAssetFilesIds() {
            // Returning null ids means the wallpaper has no clip.
            return null;
        }
    }

    @Test
    public void wallpaperWithoutClipShowsWithoutPlayer() throws Exception {
        host = WallpaperHost.start(ClipLessWallpaperService.class, 0x30000, COLLAPSE);
        host.setVisibility(true);
        // Showing a wallpaper without a clip must create no player at all.
        assertTrue(host.players.isEmpty());
    }

    @Test
    public void shownNarrowPlaysDopSegmentThenPausesAndReleases() throws Exception {
        shown(COLLAPSE);
        // The collapsed home segment plays from 0 for 3950 ms.
        assertSegment(host, 0, 3950);
        // Once the segment ends, the engine drops its player reference.
        assertNull(host.field("engine.mediaPlayer"));
    }

    @Test
    public void shownWidePlaysFullSegmentAndHidingPauses() throws Exception {
        shown(EXPAND);
        // The expanded home segment plays from 6000 for 5950 ms.
        assertSegment(host, 6000, 5950);

        host.setVisibility(false);
        host.setVisibility(true);
        MediaPlayer player = host.player();
        host.setVisibility(false);
        // A hide, a show and another hide end with the player released.
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void keyguardShowingReplaysLockPath() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);

        // With the keyguard showing, the lock path replays from 0.
        KeyguardStateMonitor.reportShowing(true);
        WallpaperHost.idle();
        assertTrue(host.<Boolean>field("mIsKeyguard"));
        assertSegment(host, 0, 3950);
    }

    @Test
    public void closingPreviewLeavesLiveEngineOnKeyguard() throws Exception {
        shown(COLLAPSE);
        // Closing the preview must leave the live engine reacting to the keyguard.
        host.previewAndClose();
        WallpaperHost.runFor(3950);

        KeyguardStateMonitor.reportShowing(true);
        WallpaperHost.idle();
        assertNotNull(host.field("engine.mediaPlayer"));
        assertSegment(host, 0, 3950);
    }

    @Test
    public void unlockReplaysAndClearsKeyguardUnlessLockscreenWallpaper() throws Exception {
        shown(COLLAPSE);
        KeyguardStateMonitor.reportShowing(true);
        KeyguardStateMonitor.reportHasLockscreenWallpaper(true);
        WallpaperHost.runFor(3950);
        // Recorded so the first unlock can be shown to create no player.
        int players = host.players.size();

        broadcast(UNLOCK);
        assertEquals(players, host.players.size());
        // With a lock-screen wallpaper reported, the keyguard flag stays set after unlock.
        assertTrue(host.<Boolean>field("mIsKeyguard"));

        KeyguardStateMonitor.reportHasLockscreenWallpaper(false);
        broadcast(UNLOCK);
        // Without a lock-screen wallpaper, unlock clears the flag and replays the 0 to 3950
        // segment.
        assertFalse(host.<Boolean>field("mIsKeyguard"));
        assertSegment(host, 0, 3950);
    }

    @Test
    public void rollingPlaysExpandOrCollapseSegment() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);

        roll(MOVING, EXPAND);
        assertTrue(host.<Boolean>field("engine.wideMode"));
        // Expanding plays from 4000 for 7950 ms.
        assertSegment(host, 4000, 7950);

        roll(EXPAND, EXPAND);
        roll(MOVING, COLLAPSE);
        assertFalse(host.<Boolean>field("engine.wideMode"));
        // Collapsing plays from 12000 for 9950 ms.
        assertSegment(host, 12000, 9950);

        roll(COLLAPSE, COLLAPSE);
        // A 16:9 target counts as wide, like expanded.
        roll(MOVING, RollableDisplayManager.DISPLAYPANEL_POSITION_16_9);
        assertTrue(host.<Boolean>field("engine.wideMode"));
        assertSegment(host, 4000, 7950);
    }

    @Test
    public void rollingWhileHiddenOnlyChangesWideMode() throws Exception {
        // Started but not shown, so a roll may only flip wideMode.
        start(0x30000, COLLAPSE);
        int players = host.players.size();

        roll(MOVING, EXPAND);
        assertTrue(host.<Boolean>field("engine.wideMode"));
        assertEquals(players, host.players.size());
    }

    @Test
    public void repeatedPositionAndResizeDuringSegmentDoNotRestartIt() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);
        roll(MOVING, EXPAND);
        MediaPlayer player = host.player();
        WallpaperHost.runFor(1000);

        roll(MOVING, EXPAND);
        host.resize(EXPAND);
        assertSame(player, host.player());
        // 5000 is the 4000 start plus the 1000 ms run, so the repeated roll and the resize did not
        // seek.
        assertEquals(5000, player.getCurrentPosition());
        // 6950 more ms reaches 11950, which is 4000 plus 7950 and the segment's planned end.
        WallpaperHost.runFor(6950);
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void surfaceChangeResizesRendererAndReplaysHomePath() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);
        GLWallpaperRenderer renderer = host.field("engine.renderer");
        // On the collapsed panel the x scale is 1600/1080, so the video reaches past the screen
        // sides.
        assertEquals(1600f / 1080f, renderer.mvpMatrix[0], 1e-4f);

        host.resize(EXPAND);
        // After expanding, the x scale drops to 1, so the width now fits the screen.
        assertEquals(1f, renderer.mvpMatrix[0], 1e-4f);
        assertSegment(host, 0, 3950);
    }

    @Test
    public void playerErrorRebuildsPlayerAndReplays() throws Exception {
        shown(COLLAPSE);
        // The screen goes off and on at once: the visibility changes reach the playing player.
        host.engine.setVisibility(false);
        host.engine.setVisibility(true);
        WallpaperHost.idle();
        MediaPlayer broken = host.player();
        WallpaperHost.runFor(1000);

        // Simulates the media server dying. The engine must build a new player and replay from 0.
        shadowOf(broken).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        WallpaperHost.idle();
        assertNotSame(broken, host.player());
        assertSegment(host, 0, 3950);
    }

    @Test
    public void setupWizardChangeResetsAodGradientOnce() throws Exception {
        // Registers the provider under its authority so the service's writes reach this instance.
        SignboardProvider provider = Robolectric.setupContentProvider(SignboardProvider.class,
                "com.lge.provider.signboard");
        start(0x30000, COLLAPSE);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.other")));
        WallpaperHost.idle();
        // A package change from any other package leaves the gradient untouched.
        assertNull(provider.gradationColors);

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.android.LGSetupWizard")));
        WallpaperHost.idle();
        assertEquals(Arrays.asList(app.getColor(R.color.gradationColor_1), app.getColor(R.color.gradationColor_2)),
                provider.gradationColors);
        assertEquals("TOP_BOTTOM", provider.gradationOrientation);
        // The receiver unregisters after handling the setup wizard change once.
        assertFalse(registeredActions().contains(Intent.ACTION_PACKAGE_CHANGED));
    }

    @Test
    public void bootCompletedStartsRollableServiceOnce() throws Exception {
        start(0x30000, COLLAPSE);
        // Clears the start that start() recorded, so only boot-triggered starts count.
        shadowOf(app).clearStartedServices();

        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("com.lge.rollableservice/.MainService",
                shadowOf(app).getNextStartedService().getComponent().flattenToShortString());
        // The second boot broadcast starts nothing more.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void keyguardListenerWaitsForSystemServerReady() throws Exception {
        WallpaperHost.device(0x30000, COLLAPSE);
        KeyguardStateMonitor.setReady(false);
        // Attaches directly instead of using start, while the keyguard monitor reports not ready.
        host = new WallpaperHost<>(RollableWallpaperService.class).attach();
        KeyguardStateMonitor.reportShowing(true);
        // Before the system server is ready, keyguard reports do not reach the service.
        assertFalse(host.<Boolean>field("mIsKeyguard"));

        KeyguardStateMonitor.setReady(true);
        // The READY broadcast lets the service register its listener, so the next report sets the
        // flag.
        broadcast(READY);
        KeyguardStateMonitor.reportShowing(true);
        assertTrue(host.<Boolean>field("mIsKeyguard"));
    }

    @Test
    public void keyguardServiceConnectionAddsCallbackAndDisconnectionClears() throws Exception {
        start(0x30000, COLLAPSE);
        List<Object> callbacks = new ArrayList<>();
        Binder binder = new Binder();
        // A proxy that records the callback passed to addStateMonitorCallback and returns the
        // binder from asBinder.
        IKeyguardService keyguard = (IKeyguardService) Proxy.newProxyInstance(IKeyguardService.class.getClassLoader(),
                new Class<?>[]{IKeyguardService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addStateMonitorCallback")) callbacks.add(args[0]);
                    return method.getName().equals("asBinder") ? binder : null;
                });
        // Attaching the interface lets the service get this proxy back from the binder locally.
        binder.attachInterface(keyguard, "com.android.internal.policy.IKeyguardService");

        host.service.onServiceConnected(null, binder);
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0) instanceof IBinder);
        host.service.onServiceDisconnected(null);
        // Disconnection clears the stored keyguard service.
        assertNull(host.field("mService"));
    }

    @Test
    public void transactionApplyChangesNothing() throws Exception {
        shown(COLLAPSE);
        MediaPlayer player = host.player();

        // On a collapsed panel, a transaction must neither replace the player nor disturb its
        // segment.
        broadcast(TRANSACTION);
        assertSame(player, host.player());
        assertSegment(host, 0, 3950);
    }

    @Test
    public void destroyReleasesPlayerAndGlViewAndUnregistersAll() throws Exception {
        shown(COLLAPSE);
        MediaPlayer player = host.player();
        // The inner engine, read before destroy so its GL view field can be checked afterwards.
        Object engine = ReflectionHelpers.getField(host.engine, "mEngine");

        host.destroy();
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(ReflectionHelpers.getField(engine, "mGlSurfaceView"));
        List<String> actions = registeredActions();
        for (String action : Arrays.asList(UNLOCK, READY, TRANSACTION, Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_PACKAGE_CHANGED)) {
            assertFalse(action, actions.contains(action));
        }
        // After destroy, rolls and keyguard reports must no longer change any state.
        roll(MOVING, EXPAND);
        KeyguardStateMonitor.reportShowing(true);
        assertFalse(host.<Boolean>field("wideMode"));
        assertFalse(host.<Boolean>field("mIsKeyguard"));
    }

    @Test
    public void rendererHandsPlayerASurfaceAndDrawsVideoCoveringScreen() throws Exception {
        shown(COLLAPSE);
        GLWallpaperRenderer renderer = host.field("engine.renderer");
        assertSame(host.field("engine.mediaPlayer"), ReflectionHelpers.getField(renderer, "player"));

        // What the GL thread runs on the device.
        renderer.onSurfaceCreated(null, null);
        // The surface is created with the collapsed width and a height of 2428.
        renderer.onSurfaceChanged(null, COLLAPSE, 2428);
        renderer.onDrawFrame(null);
        assertTrue(ReflectionHelpers.<Surface>getField(renderer, "surface").isValid());
        assertEquals(1600f / 1080f, renderer.mvpMatrix[0], 1e-4f);
        // A y scale of 1 means the height fits while the width overreaches.
        assertEquals(1f, renderer.mvpMatrix[5], 1e-4f);
    }
}
