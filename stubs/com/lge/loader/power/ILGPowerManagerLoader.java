/*
 * Stand-in for the device's power manager helper (a device feature, not rebuilt).
 */
package com.lge.loader.power;

public interface ILGPowerManagerLoader {
    void boost(int id);
}
