/*
 * Stand-in for the system's KeyguardStateMonitor (the system, not rebuilt): keeps the registered
 * keyguard state callbacks, and lets the system side say whether it is ready and report the
 * keyguard's showing and lockscreen-wallpaper states to them. The callbacks are reached by
 * reflection on their own classes, since the platform's IKeyguardStateCallback of this host has
 * other signatures than the device's.
 */
package com.lge.systemservice.core;

import android.content.Context;

import com.android.internal.policy.IKeyguardStateCallback;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class KeyguardStateMonitor {
    private static final Set<IKeyguardStateCallback> sListeners = new LinkedHashSet<>();
    private static boolean sReady = true;

    public KeyguardStateMonitor(Context context) {
    }

    public static boolean isReady() {
        return sReady;
    }

    public void registerListener(IKeyguardStateCallback callback) {
        if (callback != null) sListeners.add(callback);
    }

    public void unregisterListener(IKeyguardStateCallback callback) {
        sListeners.remove(callback);
    }

    /** The system side: whether the monitor accepts listeners. */
    public static void setReady(boolean ready) {
        sReady = ready;
    }

    /** The system side: the keyguard is shown or hidden. */
    public static void reportShowing(boolean showing) {
        report("onShowingStateChanged", showing);
    }

    /** The system side: a separate lockscreen wallpaper is set or cleared. */
    public static void reportHasLockscreenWallpaper(boolean hasLockscreenWallpaper) {
        report("onHasLockscreenWallpaperChanged", hasLockscreenWallpaper);
    }

    private static void report(String methodName, boolean value) {
        for (IKeyguardStateCallback callback : new ArrayList<>(sListeners)) {
            try {
                Method method = callback.getClass().getMethod(methodName, boolean.class);
                method.setAccessible(true);
                method.invoke(callback, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(methodName, e);
            }
        }
    }
}
