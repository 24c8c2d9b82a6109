/*
 * Handles write acknowledgements from the Bluetooth stack on the manager's handler. On the notify
 * characteristic it completes the app-key step of the handshake. A successful write in
 * STATE_WRITEAPPKEY advances the state to STATE_PASSWORDVALIDATING and sends the password as an
 * encrypted 0x13 frame, whose reply CharacterChangedTask handles. Writes to the config
 * characteristic report their outcome straight to the tracker's operation callback. Command writes
 * on the notify characteristic outside that state are ignored, because their results arrive later
 * as notifications.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.valnora.mttrackit.util.AesCipher;
import com.valnora.mttrackit.util.TrackerLog;
import com.valnora.mttrackit.util.ByteUtils;
import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.interfaces.OperationCallback;

class CharacterWriteTask implements Runnable{

    final GattCallback callback;
    final int status;
    final BluetoothGattCharacteristic characteristic;
    final String address;

    CharacterWriteTask(GattCallback callback, int status, BluetoothGattCharacteristic characteristic, String address){
        this.callback = callback;
        this.status = status;
        this.characteristic = characteristic;
        this.address = address;
    }

    @Override
    public void run() {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleConstants.NOTIFY_UUID)) {
                //写
                Integer state = callback.manager.connectionStateMap.get(address);
                // An address already removed from the state map, after a failure or a disconnect,
                // is ignored.
                if (state == null) return;
                TrackerLog.logDebug("onCharacterWrite integer " + state.toString());
                // In this state the finished write is the MAC-plus-app-key block sent by
                // writeKeyAndMac.
                if (state == callback.manager.STATE_WRITEAPPKEY) {//写appkey
                    // The state advances before the bound frame is sent, so that the 0x13 reply
                    // passes CharacterChangedTask's STATE_PASSWORDVALIDATING check.
                    callback.manager.connectionStateMap.put(address, callback.manager.STATE_PASSWORDVALIDATING);//如果写完appkey,要校验bound
                    MTTracker tracker = callback.manager.connectionMap.get(address);
                    if (tracker != null) {
                        // A null or empty password fails with 62015 without sending anything. The
                        // state has already moved on, but setTrackerConnectFail removes it.
                        if (callback.manager.password == null || callback.manager.password.length() == 0) {
                            callback.manager.setTrackerConnectFail(address, new TrackerException(62015, "error password"));
                        } else {
                            // The password is trimmed, then converted to bytes with the platform
                            // default charset.
                            byte[] passkey = callback.manager.password.trim().getBytes();
                            TrackerLog.logDebug("send bound");
                            try {
                                byte[] data = ByteUtils.commandFrame((byte) 0x13, passkey);
                                // The frame is encrypted with the tracker's token, the same key
                                // that CharacterChangedTask uses to decrypt the reply.
                                byte[] encryptedData = AesCipher.encrypt(tracker.getToken(), data);
                                BaseBleManager.getInttance().writeDataToDevice(address, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedData);
                            } catch (Exception e) {
                                // Any exception while framing, encrypting or writing ends the
                                // attempt with 6201.
                                callback.manager.setTrackerConnectFail(address, new TrackerException(6201, "connect fail"));
                            }
                        }
                    }
                }
            } else if (characteristic.getUuid().equals(BleConstants.CONFIG_CHARACTERISTIC_UUID)) {
                // On the config characteristic, the write acknowledgement itself is the operation
                // result; no notification follows.
                MTTracker tracker = callback.manager.connectionMap.get(address);
                if (tracker != null) {
                    OperationCallback operationCallback = tracker.getOperationCallback();
                    if (operationCallback != null) {
                        operationCallback.onOperation(true, null);
                    }
                }
            }

        } else {//write error
            if (characteristic.getUuid().equals(BleConstants.NOTIFY_UUID)) {//写
                Integer state = callback.manager.connectionStateMap.get(address);
                // A failed notify write ends the connection only during the app-key step; failed
                // command writes in other states go unreported.
                if (state == callback.manager.STATE_WRITEAPPKEY) {//如果设备还没连接成功就返回connect error
                    callback.manager.setTrackerConnectFail(address, new TrackerException(6208, "write app key error"));
                }
            } else if (characteristic.getUuid().equals(BleConstants.CONFIG_CHARACTERISTIC_UUID)) {
                MTTracker tracker = callback.manager.connectionMap.get(address);
                if (tracker != null) {
                    OperationCallback operationCallback = tracker.getOperationCallback();
                    if (operationCallback != null) {
                        operationCallback.onOperation(false, new TrackerException(62013, "operation fail"));
                    }
                }
            }
        }
    }
}
