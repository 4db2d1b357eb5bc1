package com.lge.seamlesswallpaper.rollable.dream1;

import com.lge.rollablewallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the dream1 wallpaper as Android's wallpaper manager does, on a device that
 * reports GLES 3.0 and shows the collapsed panel, and prints the wallpaper's log. Run it with
 * the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        WallpaperHost<RollableWallpaperService> host =
                WallpaperHost.start(RollableWallpaperService.class, 0x30000, 1080);
        host.setVisibility(true);
        WallpaperHost.runFor(5000);
        host.setVisibility(false);
        host.destroy();
    }
}
