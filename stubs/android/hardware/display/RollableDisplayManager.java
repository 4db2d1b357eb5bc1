/*
 * Stand-in for the rollable device's RollableDisplayManager (a device, not rebuilt): a position is
 * the panel's width in pixels, and the device side reports each change with reportInfo.
 */
package android.hardware.display;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class RollableDisplayManager {
    public static final int DISPLAYPANEL_POSITION_COLLAPSE = 1080;
    public static final int DISPLAYPANEL_POSITION_EXPAND = 1600;
    /** The 16:9 width of the 2428-pixel-high panel. */
    public static final int DISPLAYPANEL_POSITION_16_9 = 1366;

    public interface RDInfoListener {
        void onInfoChanged(RDInfo info);
    }

    private static RollableDisplayManager sInstance;
    private final List<RDInfoListener> listeners = new ArrayList<>();

    private RollableDisplayManager() {
    }

    public static synchronized RollableDisplayManager getInstance(Context context) {
        if (sInstance == null) sInstance = new RollableDisplayManager();
        return sInstance;
    }

    public static String positionToString(int position) {
        switch (position) {
            case DISPLAYPANEL_POSITION_COLLAPSE:
                return "COLLAPSE";
            case DISPLAYPANEL_POSITION_EXPAND:
                return "EXPAND";
            case DISPLAYPANEL_POSITION_16_9:
                return "16_9";
            default:
                return "MOVING";
        }
    }

    public void registerRDInfoListener(RDInfoListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterRDInfoListener(RDInfoListener listener) {
        listeners.remove(listener);
    }

    /** The device side: the panel reports where it is and where it is going. */
    public void reportInfo(RDInfo info) {
        for (RDInfoListener listener : new ArrayList<>(listeners)) {
            listener.onInfoChanged(info);
        }
    }
}
