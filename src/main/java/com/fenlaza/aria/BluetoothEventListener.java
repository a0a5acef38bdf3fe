/*
 * Receives a device's start, stop and timed hit events.
 */
package com.fenlaza.aria;

public interface BluetoothEventListener {
    void onHit(int target, int seconds, int hundredths);
    void onStart();
    void onStop();
}
