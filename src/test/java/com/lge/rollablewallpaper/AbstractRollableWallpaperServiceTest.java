/*
 * Runs ExampleWallpaperService under Robolectric through WallpaperHost, which is started with a
 * GLES version and a panel width. The tests feed in visibility changes, keyguard reports, unlock
 * broadcasts, panel rolls and display-area transactions. After each one they check which of the
 * four assets the MediaPlayer holds, whether it plays, and at which position. Time is driven with
 * WallpaperHost.runFor or idle, and tearDown destroys whichever host the last start created.
 */
package com.lge.rollablewallpaper;

import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.COLLAPSE;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.EXPAND;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.MOVING;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.TRANSACTION;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.UNLOCK;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.broadcast;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.registeredActions;
import static com.lge.rollablewallpaper.RollableWallpaperServiceTest.roll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.Surface;

import com.lge.systemservice.core.KeyguardStateMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/** The MediaPlayer base, through a wallpaper app like the README's example. */
@RunWith(RobolectricTestRunner.class)
public class AbstractRollableWallpaperServiceTest {
    private WallpaperHost<ExampleWallpaperService> host;

    private WallpaperHost<ExampleWallpaperService> start(int width) throws Exception {
        // 0x30000 is the GLES version value that the GL-base tests pair with the GLES 3.0
        // renderer.
        host = WallpaperHost.start(ExampleWallpaperService.class, 0x30000, width);
        return host;
    }

    private WallpaperHost<ExampleWallpaperService> shown(int width) throws Exception {
        // Starts the host and then makes the engine visible, so playback begins.
        start(width).setVisibility(true);
        return host;
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) host.destroy();
    }

    /** Which of the four assets the player plays. */
    private int asset(MediaPlayer player) {
        // Compares the player's data source with every descriptor set the service recorded in
        // opened. It returns the index within the matching set, or -1 when nothing matches.
        DataSource source = shadowOf(player).getDataSource();
        for (AssetFileDescriptor[] files : host.service.opened) {
            for (int i = 0; i < files.length; i++) {
                if (source.equals(DataSource.toDataSource(files[i].getFileDescriptor(), files[i].getStartOffset(),
                        files[i].getLength()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void assertPlaying(int asset, int positionMs) {
        MediaPlayer player = host.player();
        // Checks the asset index, that the player is playing, and the exact position in
        // milliseconds.
        assertEquals(asset, asset(player));
        assertTrue(player.isPlaying());
        assertEquals(positionMs, player.getCurrentPosition());
    }

    @Test
    public void startRegistersFetchesPowerHelperAndStartsRollableService() throws Exception {
        // Started but never shown, so this checks only what starting the service does.
        start(COLLAPSE);

        assertEquals("com.lge.rollableservice/.MainService",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().flattenToShortString());
        assertTrue(registeredActions().containsAll(Arrays.asList(UNLOCK, TRANSACTION, Intent.ACTION_BOOT_COMPLETED,
                "com.lge.android.intent.action.LGSYSTEMSERVER_READY", Intent.ACTION_PACKAGE_CHANGED)));
        // Read by reflection, because the power helper field is not otherwise reachable.
        assertNotNull(host.field("mPowerManagerLoader"));
    }

    @Test
    public void surfacePreparesAssetByWidthOnDisplayZeroOnly() throws Exception {
        start(COLLAPSE);
        // A collapsed panel prepares the normal asset at index 0.
        assertEquals(0, asset(host.player()));
        host.destroy();

        start(EXPAND);
        // An expanded panel prepares the full asset at index 3.
        assertEquals(3, asset(host.player()));
        int players = host.players.size();
        // Attaching an engine on another display must create no further player.
        host.attach(ShadowDisplayManager.addDisplay("w1080dp-h2428dp"), false);
        assertEquals(players, host.players.size());
    }

    @Test
    public void shownPlaysOnHomeOrLockSequenceOnKeyguardAndHiddenParksOnHomeFrame() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);
        // 7950 equals the 4000 ms home entry time that the example returns, plus the 3950 ms run,
        // so home play began at 4000.
        assertPlaying(0, 7950);

        host.setVisibility(false);
        assertFalse(host.player().isPlaying());
        // Hiding pauses the player and parks it back on the 4000 ms home frame.
        assertEquals(4000, host.player().getCurrentPosition());

        KeyguardStateMonitor.reportShowing(true);
        // With the keyguard reported as showing, even a hide restarts asset 0 from 0 and leaves it
        // playing.
        host.setVisibility(false);
        assertPlaying(0, 0);
        host.setVisibility(true);
        assertPlaying(0, 0);
    }

    @Test
    public void closingPreviewLeavesLiveEngineRolling() throws Exception {
        shown(COLLAPSE);
        // Opens a preview engine and closes it again, leaving the live engine in place.
        host.previewAndClose();

        roll(MOVING, EXPAND);
        // Read through the live engine's own field, so a roll to expanded is shown to move that
        // player to the wide asset at index 1.
        assertEquals(1, asset(host.field("engine.mediaPlayer")));
    }

    @Test
    public void keyguardPlaysLockSequenceAndUnlockResumesUnlessLockscreenWallpaper() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);

        KeyguardStateMonitor.reportShowing(true);
        // Idles so the keyguard report has been handled before asserting.
        WallpaperHost.idle();
        assertPlaying(0, 0);
        WallpaperHost.runFor(3950);

        KeyguardStateMonitor.reportHasLockscreenWallpaper(true);
        broadcast(UNLOCK);
        // While a lock-screen wallpaper is reported, an unlock leaves the player paused.
        assertFalse(host.player().isPlaying());

        KeyguardStateMonitor.reportHasLockscreenWallpaper(false);
        broadcast(UNLOCK);
        // Without a lock-screen wallpaper, an unlock resumes at 3950. That is where the lock
        // sequence stopped after running 3950 ms from 0.
        assertPlaying(0, 3950);
    }

    @Test
    public void rollingReloadsCollapseWideAndFullAssets() throws Exception {
        shown(COLLAPSE);
        WallpaperHost.runFor(3950);

        roll(MOVING, EXPAND);
        // A roll toward expanded loads the wide asset at index 1 and plays it.
        assertEquals(1, asset(host.player()));
        assertTrue(host.player().isPlaying());
        // The power helper logs exactly once during the roll.
        assertEquals(1, ShadowLog.getLogsForTag("LGPowerManagerLoader").size());

        roll(EXPAND, EXPAND);
        // Settling at expanded switches to the full asset at index 3.
        assertEquals(3, asset(host.player()));

        KeyguardStateMonitor.reportShowing(true);
        roll(MOVING, COLLAPSE);
        // While the keyguard shows, a roll toward collapsed keeps the full asset.
        assertEquals(3, asset(host.player()));

        broadcast(UNLOCK);
        roll(COLLAPSE, COLLAPSE);
        roll(MOVING, COLLAPSE);
        // After unlock and settling at collapsed, another roll toward collapsed plays the collapse
        // transition asset at index 2 from 0.
        assertPlaying(2, 0);
    }

    @Test
    @Config(shadows = ShadowVideoMediaPlayer.class)
    public void transactionAfterCollapseReloadsNormalAssetOrDopReverseFirst() throws Exception {
        shown(EXPAND);
        int players = host.players.size();
        broadcast(TRANSACTION);
        // A transaction while expanded creates no new player.
        assertEquals(players, host.players.size());

        roll(MOVING, COLLAPSE);
        broadcast(TRANSACTION);
        // After a collapse, a transaction reloads the normal asset from 0.
        assertPlaying(0, 0);
        host.destroy();

        shown(EXPAND).service.dopReverse = true;
        roll(MOVING, COLLAPSE);
        broadcast(TRANSACTION);
        // With dopReverse set, the full asset plays first from 0.
        assertPlaying(3, 0);
        WallpaperHost.runFor(4000);
        // After the 4000 ms home entry time, playback moves on to the normal asset from 0.
        assertPlaying(0, 0);
        // Non-null here means a surface was set after the player's last reset.
        assertNotNull(Shadow.<ShadowVideoMediaPlayer>extract(host.player()).surface);
    }

    /** The device's player, which loses its video surface when it is reset. */
    @Implements(MediaPlayer.class)
    public static class ShadowVideoMediaPlayer extends ShadowMediaPlayer {
        Surface surface;

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            this.surface = surface;
        }

        @Override
        @Implementation
        protected void _reset() {
            super._reset();
            // Cleared after the base reset so that a stale surface never counts as set.
            surface = null;
        }
    }
}
