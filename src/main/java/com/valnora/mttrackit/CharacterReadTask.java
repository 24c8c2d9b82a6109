/*
 * Handles a completed characteristic read on the manager's handler. It drives two steps of the
 * connection. While the address is in STATE_READDEVICEKEY, a read of the notify characteristic
 * yields the device key. That read is decrypted with the shared key, checked against the MAC,
 * stored, and followed by writeKeyAndMac, which hands off to CharacterWriteTask. A read of the
 * firmware revision string records the tracker's firmware version, and for some versions it starts
 * movement-feature queries. Failed reads either end the connection attempt or mark the firmware
 * version as unknown.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;

import com.valnora.mttrackit.util.AesCipher;
import com.valnora.mttrackit.util.TrackerLog;
import com.valnora.mttrackit.util.ByteUtils;
import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.enums.FinderVersionEnum;

import java.util.Arrays;

class CharacterReadTask implements Runnable{

    final GattCallback callback;
    final int status;
    final BluetoothGattCharacteristic characteristic;
    final String address;
    final BluetoothGatt gatt;

    CharacterReadTask(GattCallback callback, int status, BluetoothGattCharacteristic characteristic, String address, BluetoothGatt gatt){
        this.callback = callback;
        this.status = status;
        this.characteristic = characteristic;
        this.address = address;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        MTTracker tracker;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(BleConstants.NOTIFY_UUID)) {//读
                Integer state = callback.manager.connectionStateMap.get(address);
                // Notify-characteristic reads count only during the key step; in any other state
                // the result is ignored.
                if (state == callback.manager.STATE_READDEVICEKEY) {//读取devicekey
                    byte[] keyData;
                    try {
                        keyData = characteristic.getValue();
                        // This step uses the fixed BleConstants.aesKey, not the tracker token used
                        // for later command frames.
                        keyData = AesCipher.decrypt(BleConstants.aesKey, keyData);
                        TrackerLog.logDebug("onCharacterRead " + address);
                    } catch (Exception ex) {
                        callback.manager.setTrackerConnectFail(address, new TrackerException(6205, "descrypt device key error"));
                        return;
                    }
                    // The decrypted key frame must be at least 14 bytes: bytes 0–5 echo the MAC
                    // and bytes 6–13 are the 8-byte device key. A shorter frame fails with 6206.
                    if (keyData != null && keyData.length >= 14) {
                        byte[] deviceKey = Arrays.copyOfRange(keyData, 6, 14);
                        String deviceKeyText = ByteUtils.toHex(keyData);
                        TrackerLog.logDebug("read deviceKey");
                        // Example: for address "AA:BB:CC:DD:EE:FF" the colons are removed to give
                        // "aabbccddeeff", so the first 12 hex characters of the decrypted frame
                        // (its first 6 bytes) must be AA BB CC DD EE FF, ignoring case. Otherwise
                        // the attempt fails with 6207.
                        if (address.toLowerCase().replaceAll(":", "").equals(deviceKeyText.substring(0, 12).toLowerCase())) {
                            callback.manager.connectionMap.get(address).setDeviceKey(deviceKey);
                            // The state moves to STATE_WRITEAPPKEY before the write is issued,
                            // because CharacterWriteTask recognises the app-key write
                            // acknowledgement only in that state.
                            callback.manager.connectionStateMap.put(address, callback.manager.STATE_WRITEAPPKEY);
                            callback.manager.writeKeyAndMac(gatt);
                        } else {
                            callback.manager.setTrackerConnectFail(address, new TrackerException(6207, "match device key error"));
                        }
                    } else {
                        callback.manager.setTrackerConnectFail(address, new TrackerException(6206, "descrypt device key error"));
                    }
                }

            } else if (characteristic.getUuid().equals(BleConstants.FIRMWARE_REVISION_UUID)) {
                //read firmware version
                tracker = callback.manager.connectionMap.get(address);
                // The whole value is decoded as a string from offset 0 and compared exactly
                // against the known version names.
                String firmware = characteristic.getStringValue(0);
                TrackerLog.logError("onCharacterRead firmware version: " + firmware);
                if (tracker != null) {
                    // An empty or unknown version records VERSION_NONE. Only 1.0.72 and 1.0.73
                    // also query the movement alarm and sensitivity settings.
                    if (TextUtils.isEmpty(firmware)) {
                        tracker.setFirmwareVersion(FinderVersionEnum.VERSION_NONE);
                    } else if (firmware.equals(FinderVersionEnum.VERSION1_0_71.getVersionName())) {//1.0.71版本的固件
                        tracker.setFirmwareVersion(FinderVersionEnum.VERSION1_0_71);
                    } else if (firmware.equals(FinderVersionEnum.VERSION1_0_72.getVersionName())) {//1.0.72版本的固件
                        tracker.setFirmwareVersion(FinderVersionEnum.VERSION1_0_72);
                        tracker.queryMoveAlarm();//查询当前移动报警功能
                        tracker.queryMoveSensitivity();//查询当前移动感应器灵敏度
                    } else if (firmware.equals(FinderVersionEnum.VERSION1_0_73.getVersionName())) {//1.0.73版本的固件
                        tracker.setFirmwareVersion(FinderVersionEnum.VERSION1_0_73);
                        tracker.queryMoveAlarm();//查询当前移动报警功能
                        tracker.queryMoveSensitivity();//查询当前移动感应器灵敏度
                    } else {//未知版本的固件
                        tracker.setFirmwareVersion(FinderVersionEnum.VERSION_NONE);
                    }
                }
            }

        } else {//read error

            if (characteristic.getUuid().equals(BleConstants.NOTIFY_UUID)) {//读
                Integer state = callback.manager.connectionStateMap.get(address);
                if (state == callback.manager.STATE_READDEVICEKEY) {//读取devicekey
                    // A failed key read ends the connection attempt with 6204. Failed reads in
                    // other states are ignored.
                    callback.manager.setTrackerConnectFail(address, new TrackerException(6204, "read device key error"));
                }
            } else if (characteristic.getUuid().equals(BleConstants.FIRMWARE_REVISION_UUID)) {
                tracker = callback.manager.connectionMap.get(address);
                TrackerLog.logError(address + " hasn't firmware version");
                if (tracker != null) {
                    // A failed firmware read leaves the connection in place and only marks the
                    // version as VERSION_NONE.
                    tracker.setFirmwareVersion(FinderVersionEnum.VERSION_NONE);
                }
            }
        }
    }
}
