/*
 * Stand-in for the tracker device's side of the GATT link: a Robolectric shadow of BluetoothGatt that
 * offers the tracker's services and hands each request to its SimulatedTracker. Like Android's stack
 * it answers each request on the main looper after the call returns, and refuses a read or write
 * made while its last one is unanswered.
 */
package com.valnora.mttrackit.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.valnora.mttrackit.util.BleConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowTrackerGatt extends ShadowBluetoothGatt {
    private static final int GATT_CONN_TIMEOUT = 8;

    @RealObject
    private BluetoothGatt gatt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SimulatedTracker tracker;
    private boolean connected;
    private boolean busy;

    void open(SimulatedTracker tracker) {
        this.tracker = tracker;
        BluetoothGattCharacteristic notify = characteristic(BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        notify.addDescriptor(new BluetoothGattDescriptor(BleConstants.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        allowCharacteristicNotification(notify);
        characteristic(BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONFIG_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(BleConstants.DEVICE_INFO_SERVICE_UUID, BleConstants.FIRMWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
        connected = true;
        handler.post(() -> getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private BluetoothGattCharacteristic characteristic(UUID service, UUID uuid, int properties) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        gattService.addCharacteristic(characteristic);
        addDiscoverableService(gattService);
        return characteristic;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        handler.post(super::discoverServices);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Android's readCharacteristic returns false for a characteristic without PROPERTY_READ;
        // this stub checks no properties and always answers with GATT_SUCCESS.
        return request(() -> {
            byte[] value = tracker.read(characteristic.getUuid());
            characteristic.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS);
        });
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue().clone();
        // As with reads, no PROPERTY_WRITE check is made, and GATT_SUCCESS is reported even when
        // the tracker ignores the frame and notifies nothing.
        return request(() -> {
            byte[] answer = tracker.write(characteristic.getUuid(), value);
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (answer != null) {
                notifyValue(answer);
            }
        });
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Android's writeDescriptor sends the value to the remote device, but here the value is
        // dropped and only success is reported, so notifications arrive whether or not the client
        // configuration was written.
        return request(() -> getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        if (!connected) {
            return false;
        }
        handler.post(() -> getGattCallback().onReadRemoteRssi(gatt, tracker.rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (connected) {
            connected = false;
            handler.post(() -> {
                if (!isClosed()) {
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            });
        }
    }

    /**
     * Refuses a read or write while the last one is unanswered; else answers it later on the main looper.
     */
    private boolean request(Runnable answer) {
        if (!connected || busy) {
            return false;
        }
        busy = true;
        handler.post(() -> {
            busy = false;
            answer.run();
        });
        return true;
    }

    /**
     * A notification on NOTIFY_UUID, later on the main looper.
     */
    void notifyValue(byte[] value) {
        handler.post(() -> {
            if (connected && !isClosed()) {
                BluetoothGattCharacteristic characteristic = gatt.getService(BleConstants.SERVICE_UUID).getCharacteristic(BleConstants.NOTIFY_UUID);
                characteristic.setValue(value);
                getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /**
     * The link is lost, as when the tracker goes out of range.
     */
    void drop() {
        connected = false;
        handler.post(() -> getGattCallback().onConnectionStateChange(gatt, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED));
    }
}
