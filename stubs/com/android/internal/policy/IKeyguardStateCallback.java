/*
 * Stand-in for the rollable device's IKeyguardStateCallback, so that the code compiles against the
 * device's version. At run time the platform's own copy is loaded in its place (see README).
 */
package com.android.internal.policy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IKeyguardStateCallback extends IInterface {
    void onShowingStateChanged(boolean showing) throws RemoteException;

    void onSimSecureStateChanged(boolean simSecure) throws RemoteException;

    void onInputRestrictedStateChanged(boolean inputRestricted) throws RemoteException;

    void onTrustedChanged(boolean trusted) throws RemoteException;

    void onHasLockscreenWallpaperChanged(boolean hasLockscreenWallpaper) throws RemoteException;

    abstract class Stub extends Binder implements IKeyguardStateCallback {
        private static final String DESCRIPTOR = "com.android.internal.policy.IKeyguardStateCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
