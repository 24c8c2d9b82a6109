/*
 * Receives the Bluetooth callbacks for every tracker connection and posts each relevant one to the
 * manager's handler as a task object. That way all handshake and reply processing, and the
 * connection maps it reads and writes, run on that handler's thread rather than on the thread that
 * delivered the callback. Each task gets this callback, which gives it access to the manager's
 * maps and state constants. Descriptor and reliable-write callbacks are ignored.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.valnora.mttrackit.util.TrackerLog;
import com.valnora.mttrackit.base.GattListener;

import java.util.Arrays;

class GattCallback implements GattListener {

    /**
     * This is the single manager whose connectionMap, connectionStateMap and listeners every task
     * reads and writes.
     */
    final MTTrackerManager manager;

    GattCallback(MTTrackerManager trackerManager){
        manager = trackerManager;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        TrackerLog.logError("onConnectStateChange status = " + status + "  newState = " + newState + "  " + manager.connectionStateMap.get(gatt.getDevice().getAddress()));
        // The state shown in the log is read here, before the posted task changes it.
        manager.mHandler.post(new ConnectStateTask(this,status,newState,gatt));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        TrackerLog.logDebug("onServiceDiscover " + gatt.getDevice().getAddress() + " " + status);
        manager.mHandler.post(new ServiceDiscoverTask(this,status,gatt));
    }

    /**
     * Descriptor results are ignored, so the handshake never waits on the notification-enable
     * write.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final String address = gatt.getDevice().getAddress();
        TrackerLog.logDebug("onCharacterWrite " + address + " " + Arrays.toString(characteristic.getValue()) + " " + status);
        // The task reads the characteristic's UUID later to decide whether this was a key write, a
        // command write or a config write.
        manager.mHandler.post(new CharacterWriteTask(this,status,characteristic,address));//开启一个异步任务
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        final String address = gatt.getDevice().getAddress();
        TrackerLog.logDebug("onCharacterRead " + address + " " + status);
        manager.mHandler.post(new CharacterReadTask(this,status,characteristic,address,gatt));//开启一个异步任务
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        TrackerLog.logDebug("onCharacterChanged " + Arrays.toString(characteristic.getValue()));
        final String address = gatt.getDevice().getAddress();
        final MTTracker tracker = manager.connectionMap.get(address);
        // Notifications from addresses no longer in connectionMap are dropped here, so a removed
        // or failed tracker gets no reply handling.
        if (tracker == null) return;//如果该设备已经断开连接，则不接收任何通知
        manager.mHandler.post(new CharacterChangedTask(this,characteristic,tracker,address));//开启一个异步任务
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI results are posted unfiltered; RssiUpdateTask skips failed reads and unknown
        // addresses.
        manager.mHandler.post(new RssiUpdateTask(this,status, gatt, rssi));//rssi变化的异步任务
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

    }
}
