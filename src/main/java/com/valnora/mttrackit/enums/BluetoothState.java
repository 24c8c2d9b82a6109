/*
 * The results of checkBluetoothState: on, off, or no Bluetooth LE support.
 */
package com.valnora.mttrackit.enums;

public enum BluetoothState {
    BluetoothStatePowerOn,
    BluetoothStatePowerOff,
    BluetoothStateNotSupported
}
