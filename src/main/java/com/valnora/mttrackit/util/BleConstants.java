/*
 * Holds the shared AES key and the GATT service, characteristic and descriptor UUIDs used when
 * talking to the device.
 */
package com.valnora.mttrackit.util;

import java.util.Arrays;
import java.util.UUID;

public class BleConstants {
    /**
     * copyOfRange always yields exactly 16 bytes, an AES-128 key length: a longer encoding is cut
     * and a shorter one is zero-filled.
     */
    public static byte[] aesKey = Arrays.copyOfRange("YOUR_AES_KEY_16B".getBytes(), 0, 16);

    public static final UUID SERVICE_UUID = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID NOTIFY_UUID = UUID.fromString("7f280002-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_SERVICE_UUID = UUID.fromString("a3c87500-8ed3-4bdf-8a39-a01bebede295");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("a3c87504-8ed3-4bdf-8a39-a01bebede295");

    /**
     * These use the Bluetooth SIG base UUID form, unlike the custom 128-bit ones above.
     */
    public static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002A26-0000-1000-8000-00805f9b34fb");
}
