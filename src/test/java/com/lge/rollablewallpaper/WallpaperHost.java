package com.lge.rollablewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManagerGlobal;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.DisplayInfo;
import android.view.WindowManager;

import com.lge.systemservice.core.KeyguardStateMonitor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for a wallpaper service: the device (GLES version, media framework,
 * display size) and the wallpaper manager (bind, attach an engine on display 0, show, hide,
 * destroy).
 */
public class WallpaperHost<S extends WallpaperService> {
    /** The clip's length, as the device's media framework reports it. */
    public static final int CLIP_MS = 22000;

    public final S service;
    private final ServiceController<S> controller;
    public IWallpaperEngine engine;
    private boolean destroyed;
    /** Every MediaPlayer the device created, the newest last. */
    public final List<MediaPlayer> players = new ArrayList<>();

    /** A device as {@link #device} gives, with the service bound and an engine attached on display 0. */
    public static <S extends WallpaperService> WallpaperHost<S> start(Class<S> serviceClass, int reqGlEsVersion,
            int width) throws Exception {
        device(reqGlEsVersion, width);
        return new WallpaperHost<>(serviceClass).attach();
    }

    /** The device: reports this GLES version, knows the clip and shows a panel this wide. */
    public static void device(int reqGlEsVersion, int width) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = reqGlEsVersion;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setDeviceConfigurationInfo(info);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        KeyguardStateMonitor.setReady(true);
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w" + width + "dp-h2428dp-mdpi");
        setDisplay(width);
    }

    /** The display, switched on, at this width. */
    private static void setDisplay(int width) {
        DisplayInfo displayInfo = DisplayManagerGlobal.getInstance().getDisplayInfo(Display.DEFAULT_DISPLAY);
        displayInfo.logicalWidth = width;
        displayInfo.appWidth = width;
        displayInfo.committedState = Display.STATE_ON;
        ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "changeDisplay",
                ReflectionHelpers.ClassParameter.from(int.class, Display.DEFAULT_DISPLAY),
                ReflectionHelpers.ClassParameter.from(DisplayInfo.class, displayInfo));
    }

    /** Binds the service as the wallpaper manager does, which creates it. */
    public WallpaperHost(Class<S> serviceClass) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildService(serviceClass).create();
        service = controller.get();
    }

    /** Attaches an engine on display 0 and lets it create its surface. */
    public WallpaperHost<S> attach() throws Exception {
        return attach(Display.DEFAULT_DISPLAY, false);
    }

    /** Attaches an engine on this display, for the wallpaper picker's preview or as the live wallpaper. */
    public WallpaperHost<S> attach(int displayId, boolean preview) throws Exception {
        IWallpaperService wallpaperService = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        wallpaperService.attach(new IWallpaperConnection.Stub() {
            @Override
            public void attachEngine(IWallpaperEngine attached, int displayId) {
                engine = attached;
            }

            @Override
            public void engineShown(IWallpaperEngine shown) {
            }

            @Override
            public ParcelFileDescriptor setWallpaper(String name) {
                return null;
            }

            @Override
            public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) {
            }

            @Override
            public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors,
                    int displayId) {
            }
        }, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 0, 0, new Rect(),
                displayId, WallpaperManager.FLAG_SYSTEM, null);
        idle();
        return this;
    }

    /** The wallpaper picker previews the wallpaper on display 0 and closes the preview again. */
    public void previewAndClose() throws Exception {
        IWallpaperEngine live = engine;
        attach(Display.DEFAULT_DISPLAY, true).engine.destroy();
        idle();
        engine = live;
    }

    public void setVisibility(boolean visible) throws Exception {
        engine.setVisibility(visible);
        idle();
    }

    /** The panel rolls to a new width: the display changes and the wallpaper window is resized. */
    public void resize(int width) {
        setDisplay(width);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(engine, "mEngine"), "updateSurface",
                ReflectionHelpers.ClassParameter.from(boolean.class, true),
                ReflectionHelpers.ClassParameter.from(boolean.class, false),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        idle();
    }

    /** Tears the engine down, then the service, once. */
    public void destroy() throws Exception {
        if (destroyed) return;
        destroyed = true;
        if (engine != null) engine.destroy();
        idle();
        controller.destroy();
    }

    /** A private field of the service, or of its engine on display 0 with "engine." before it. */
    @SuppressWarnings("unchecked")
    public <T> T field(String name) {
        if (!name.startsWith("engine.")) return ReflectionHelpers.getField(service, name);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "mEngine"), name.substring(7));
    }

    public MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
