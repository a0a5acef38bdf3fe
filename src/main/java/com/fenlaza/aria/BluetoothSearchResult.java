/*
 * Receives the collection of Bluetooth devices that a search found.
 */
package com.fenlaza.aria;

import android.bluetooth.BluetoothDevice;

import java.util.Collection;

public interface BluetoothSearchResult {
    void onDevicesFound(Collection<BluetoothDevice> devices);
}
