package com.valnora.mttrackit.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Listener of one device's GATT events, one method per BluetoothGattCallback event.
 */
public interface GattListener {
    /**
     * connection state changed
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    /**
     * services discovered
     */
    void onServicesDiscovered(BluetoothGatt gatt, int status);

    /**
     * characteristic read
     */
    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * characteristic written
     */
    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * characteristic changed (notification)
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * descriptor read
     */
    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * descriptor written
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * remote RSSI read
     */
    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);

    /**
     * reliable write completed
     */
    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
