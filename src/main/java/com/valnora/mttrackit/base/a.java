package com.valnora.mttrackit.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Listener of one device's GATT events, one method per BluetoothGattCallback event.
 */
public interface a {
    /**
     * connection state changed
     */
    void a(BluetoothGatt gatt, int status, int newState);

    /**
     * services discovered
     */
    void a(BluetoothGatt gatt, int status);

    /**
     * characteristic read
     */
    void a(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * characteristic written
     */
    void b(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * characteristic changed (notification)
     */
    void a(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * descriptor read
     */
    void a(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * descriptor written
     */
    void b(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * remote RSSI read
     */
    void b(BluetoothGatt gatt, int rssi, int status);

    /**
     * reliable write completed
     */
    void b(BluetoothGatt gatt, int status);
}
