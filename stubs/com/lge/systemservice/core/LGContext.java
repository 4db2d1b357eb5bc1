/*
 * Stand-in for the device's LGContext (the system, not rebuilt): its power manager helper only logs
 * each boost.
 */
package com.lge.systemservice.core;

import android.content.Context;
import android.util.Log;

import com.lge.loader.power.ILGPowerManagerLoader;

public class LGContext {
    public LGContext(Context context) {
    }

    public Object getLGSystemService(String name) {
        if ("lgpowermanagerhelper".equals(name)) {
            return (ILGPowerManagerLoader) id -> Log.d("LGPowerManagerLoader", "boost(" + id + ")");
        }
        return null;
    }
}
