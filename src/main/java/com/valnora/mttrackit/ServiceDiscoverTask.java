/*
 * Runs after service discovery. It checks the device for the tracker service and its notify
 * characteristic, enables notifications on it, and starts the key read that CharacterReadTask
 * handles. A missing service is reported as a disconnect (6200), a missing characteristic as a
 * connect failure (6203), and a non-success discovery status is ignored.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.base.BaseBleManager;

class ServiceDiscoverTask implements Runnable{

    final GattCallback callback;
    final int status;
    final BluetoothGatt gatt;

    ServiceDiscoverTask(GattCallback callback, int status, BluetoothGatt gatt){
        this.callback = callback;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService service;
            if ((service = gatt.getService(BleConstants.SERVICE_UUID)) == null) {
                callback.manager.setTrackerDisConnect(gatt.getDevice().getAddress(), new TrackerException(6200, "disconnect"));
                return;
            }
            BluetoothGattCharacteristic chat;
            if ((chat = service.getCharacteristic(BleConstants.NOTIFY_UUID)) == null) {
                callback.manager.setTrackerConnectFail(gatt.getDevice().getAddress(), new TrackerException(6203, "initialize characteristic error"));
                return;
            }
            // Notifications are enabled locally; when the config descriptor exists, its write goes
            // to the device so that replies arrive through onCharacteristicChanged.
            gatt.setCharacteristicNotification(chat, true);//开启Notification服务
            BluetoothGattDescriptor descriptor;
            if ((descriptor = chat.getDescriptor(BleConstants.CLIENT_CONFIG_UUID)) != null) {//开启数据返回监听服务
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                BaseBleManager.getInttance().writeDescriptorToDevice(gatt.getDevice().getAddress(), BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, BleConstants.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            // The state is set before the read is issued, because CharacterReadTask handles the
            // notify-characteristic read only in STATE_READDEVICEKEY.
            callback.manager.connectionStateMap.put(gatt.getDevice().getAddress(), callback.manager.STATE_READDEVICEKEY);
            //读取devicekey
            BaseBleManager.getInttance().readData(gatt.getDevice().getAddress(), BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID);
        }
    }
}
