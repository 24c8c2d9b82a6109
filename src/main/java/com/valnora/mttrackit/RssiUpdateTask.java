/*
 * Applies the result of a periodic RSSI read that rssiRunnable requested for a connected tracker.
 * On a successful read for an address still in connectionMap, it stores the RSSI. It then gives
 * the manager listener the entire bindTrackers list and gives the tracker's own listener the
 * updated tracker. Failed reads and removed addresses are ignored.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;

import com.valnora.mttrackit.interfaces.MTTrackerListener;

class RssiUpdateTask implements Runnable{

    final GattCallback callback;
    final int status;
    final BluetoothGatt gatt;
    final int rssi;

    RssiUpdateTask(GattCallback callback, int status, BluetoothGatt gatt, int rssi){
        this.callback = callback;
        this.status = status;
        this.gatt = gatt;
        this.rssi = rssi;
    }

    @Override
    public void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MTTracker tracker = callback.manager.connectionMap.get(gatt.getDevice().getAddress());
            if (tracker != null) {
                tracker.setRssi(rssi);
                //信号发生变化
                if (callback.manager.mTrackerManangerListener != null) {
                    // The whole bound list is delivered, not just the tracker whose signal
                    // changed.
                    callback.manager.mTrackerManangerListener.onUpdateBindTrackers(callback.manager.bindTrackers);
                }

                MTTrackerListener trackerListener = tracker.getTrackerListener();
                if (trackerListener != null) {
                    trackerListener.onUpdateTracker(tracker);
                }
            }
        }
    }
}
