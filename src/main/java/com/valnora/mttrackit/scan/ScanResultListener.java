/*
 * Receives each advertisement found by either scanner, with raw record bytes.
 */
package com.valnora.mttrackit.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanResultListener {
    //设备扫描发现回调
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord);
}
