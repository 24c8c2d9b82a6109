/*
 * Stand-in for the tracker device (the BLE tag), which can't be had here. Not part of the library:
 * it advertises to the scan callbacks and plays the tag's side of the protocol over ShadowTrackerGatt.
 */
package com.valnora.mttrackit.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import com.valnora.mttrackit.util.BleConstants;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SimulatedTracker {
    private static final SecureRandom random = new SecureRandom();

    public final String mac;
    public final String password;
    private final byte[] deviceKey = new byte[8];
    /**
     * The MAC that the key frame names: its own, unless a test makes it another device's.
     */
    public String keyMac;
    public int battery = 87;
    public int txPower = 4;
    /**
     * 0 F4S, 1 F3S, 2 F5, 3 F6; -1 for the older Finder, whose advert has no model byte.
     */
    public int model = 0;
    public String firmware = "1.0.72";
    public int rssi = -65;

    // what the tracker has been sent
    public boolean bellOn;
    public boolean lossAlert;
    public int alarmDelayMs;
    public int ring;
    public boolean moveAlarm;
    public int sensitivityCode = 0x0D;
    public Byte rangeByte;
    public boolean unbound;

    private byte[] token;
    private boolean verified;
    private ShadowTrackerGatt link;

    /**
     * Puts a tracker in range: a connectGatt to its address reaches it.
     */
    public SimulatedTracker(String mac, String password) {
        this.mac = mac;
        this.keyMac = mac;
        this.password = password;
        random.nextBytes(deviceKey);
        ShadowBluetoothDevice device = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        device.setGattConnectionInterceptor(gatt -> {
            link = Shadow.extract(gatt);
            token = null;
            verified = false;
            link.open(this);
        });
    }

    /**
     * Service data E1 FF A1 0B|0C, battery, its MAC, tx power and (but on the Finder) the model.
     */
    public void advertise() {
        byte[] serviceData = new byte[model < 0 ? 12 : 13];
        serviceData[0] = (byte) 0xE1;
        serviceData[1] = (byte) 0xFF;
        serviceData[2] = (byte) 0xA1;
        serviceData[3] = model < 0 ? (byte) 0x0B : (byte) 0x0C;
        serviceData[4] = (byte) battery;
        System.arraycopy(macBytes(mac), 0, serviceData, 5, 6);
        serviceData[11] = (byte) txPower;
        if (model >= 0) {
            serviceData[12] = (byte) model;
        }
        byte[] record = new byte[5 + serviceData.length];
        System.arraycopy(new byte[]{0x02, 0x01, 0x06, (byte) (serviceData.length + 1), 0x16}, 0, record, 0, 5);
        System.arraycopy(serviceData, 0, record, 5, serviceData.length);
        advertise(mac, record, rssi);
    }

    /**
     * Hands an advertising record from mac to every active scan, new and legacy.
     */
    public static void advertise(String mac, byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
            // Every registered callback gets the result as CALLBACK_TYPE_ALL_MATCHES, with no
            // ScanFilter or ScanSettings applied, whereas Android delivers only results that match
            // the scan's filters.
            for (ScanCallback callback : new ArrayList<>(((ShadowBluetoothLeScanner) Shadow.extract(scanner)).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(((ShadowBluetoothAdapter) Shadow.extract(adapter)).getLeScanCallbacks())) {
            // Legacy callbacks also get every record, ignoring any service UUIDs given to
            // startLeScan, which Android would use to filter them.
            callback.onLeScan(device, rssi, record);
        }
    }

    public void pressButton() {
        link.notifyValue(answer((byte) 0x0D, (byte) 0x00));
    }

    public void dropLink() {
        link.drop();
    }

    /**
     * A read of one of its characteristics.
     */
    byte[] read(UUID characteristic) {
        if (BleConstants.FIRMWARE_REVISION_UUID.equals(characteristic)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        }
        byte[] keyFrame = new byte[16];
        System.arraycopy(macBytes(keyMac), 0, keyFrame, 0, 6);
        System.arraycopy(deviceKey, 0, keyFrame, 6, 8);
        return aes(Cipher.ENCRYPT_MODE, BleConstants.aesKey, keyFrame);
    }

    /**
     * A write to one of its characteristics.
     *
     * @return the frame it notifies in answer, or null
     */
    byte[] write(UUID characteristic, byte[] value) {
        if (BleConstants.CONFIG_CHARACTERISTIC_UUID.equals(characteristic)) {
            rangeByte = value[0];
            return null;
        }
        if (token == null) {
            // [MAC][app key][00 00] under aesKey: the app key completes the token
            byte[] keyFrame = aes(Cipher.DECRYPT_MODE, BleConstants.aesKey, value);
            if (Arrays.equals(Arrays.copyOf(keyFrame, 6), macBytes(mac))) {
                token = new byte[16];
                System.arraycopy(deviceKey, 0, token, 0, 8);
                System.arraycopy(keyFrame, 6, token, 8, 8);
            }
            return null;
        }
        byte[] frame = aes(Cipher.DECRYPT_MODE, token, value);
        return answer(frame[2], carryOut(frame));
    }

    /**
     * @return byte 3 of the answer: 0x00 for success, or the queried value
     */
    private byte carryOut(byte[] frame) {
        byte argument = frame[3];
        if (frame[2] == 0x13) {
            verified = password.equals(new String(frame, 3, frame[1] - 1, StandardCharsets.UTF_8));
            return verified ? (byte) 0x00 : (byte) 0x01;
        }
        if (!verified) {
            return 0x01;
        }
        if (frame[2] >= 0x25 && frame[2] <= 0x28 && "1.0.71".equals(firmware)) {
            // no move alarm before 1.0.72 (the library queries it from that version on)
            return 0x01;
        }
        switch (frame[2]) {
            case 0x05:
                bellOn = argument == 0x00;
                return 0x00;
            case 0x14:
                unbound = true;
                return 0x00;
            case 0x1E:
                lossAlert = argument == 0x00;
                return 0x00;
            case 0x20:
                alarmDelayMs = (argument & 0xff) | (frame[4] & 0xff) << 8;
                return 0x00;
            case 0x23:
                ring = argument;
                return 0x00;
            case 0x24:
                return (byte) ring;
            case 0x25:
                moveAlarm = argument == 0x01;
                return 0x00;
            case 0x26:
                return moveAlarm ? (byte) 0x01 : (byte) 0x00;
            case 0x27:
                sensitivityCode = argument;
                return 0x00;
            case 0x28:
                return (byte) sensitivityCode;
            default:
                return 0x01;
        }
    }

    private byte[] answer(byte command, byte value) {
        byte[] frame = new byte[16];
        random.nextBytes(frame);
        frame[0] = 0x00;
        frame[1] = 0x02;
        frame[2] = command;
        frame[3] = value;
        return aes(Cipher.ENCRYPT_MODE, token, frame);
    }

    private static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
