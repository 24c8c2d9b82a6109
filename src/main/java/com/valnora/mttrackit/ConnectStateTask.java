/*
 * Turns a link-state callback into the next handshake step or a terminal outcome. A successful
 * connection records STATE_CONNECTED and starts service discovery, which continues in
 * ServiceDiscoverTask. Any disconnection, and any non-success status, is sorted by the stored
 * state: an address in STATE_COMPLET gets the disconnect outcome (6200), and any other address,
 * including one no longer in the map, gets the connect-fail outcome (6201). New states other than
 * connected or disconnected are ignored when the status is success.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;

import com.valnora.mttrackit.util.TrackerLog;

class ConnectStateTask implements Runnable{

    final GattCallback callback;
    final int status;
    final int newState;
    final BluetoothGatt gatt;

    ConnectStateTask(GattCallback callback, int status, int newState, BluetoothGatt gatt){
        this.callback = callback;
        this.status = status;
        this.newState = newState;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {//连接成功
            if (newState == BluetoothGatt.STATE_CONNECTED) {//已连接状态
                callback.manager.connectionStateMap.put(gatt.getDevice().getAddress(), callback.manager.STATE_CONNECTED);
                // The result arrives through GattCallback.onServicesDiscovered as a
                // ServiceDiscoverTask.
                gatt.discoverServices();
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                //断开连接的状态
                Integer state = callback.manager.connectionStateMap.get(gatt.getDevice().getAddress());
                // Example: after disconnect(tracker) has already removed the address, the state is
                // null. That routes to setTrackerConnectFail, which finds no tracker in
                // connectionMap and so notifies nobody.
                if (state != null && state == callback.manager.STATE_COMPLET)
                    callback.manager.setTrackerDisConnect(gatt.getDevice().getAddress(),
                            new TrackerException(6200, "disconnect"));
                else
                    callback.manager.setTrackerConnectFail(gatt.getDevice().getAddress(),
                            new TrackerException(6201, "connect fail"));
            }
        } else {
            //连接失败
            TrackerLog.logError("STATE_CONNECTFAILED " + callback.manager.connectionStateMap.get(gatt.getDevice().getAddress()));
            Integer state = callback.manager.connectionStateMap.get(gatt.getDevice().getAddress());
            // The same completion test applies to error statuses, so a dropped link after the
            // handshake is reported as a disconnect, not a failure.
            if (state != null && state == callback.manager.STATE_COMPLET) {//已连接完成，此时是断开连接通知
                TrackerLog.logDebug("onConnectStateChange disconnect" + status + "  fail " + gatt.getDevice().getAddress() + "  " +
                        callback.manager.connectionStateMap.get(gatt.getDevice().getAddress()));
                callback.manager.setTrackerDisConnect(gatt.getDevice().getAddress(),
                        new TrackerException(6200, "disconnect"));
            }else{//还没连接完成，此时是连接失败通知
                callback.manager.setTrackerConnectFail(gatt.getDevice().getAddress(),
                        new TrackerException(6201, "connect fail"));
            }
        }
    }
}
