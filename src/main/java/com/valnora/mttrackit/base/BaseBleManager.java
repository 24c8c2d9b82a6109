/*
 * Keeps one GATT connection per device address and forwards its callbacks to a GattListener,
 * feeding characteristic reads and writes and descriptor writes through a queue for each address.
 * connect must come first, because it creates the queue; enqueue ignores a request for an address
 * that has no queue. A read, write or descriptor-write callback pops the head of the queue and
 * starts the next request, and disconnect discards both the queue and the connection. The queues
 * map is guarded by this object's monitor; gattMap is a concurrent map that other code reads
 * directly.
 */
package com.valnora.mttrackit.base;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Opens one BluetoothGatt per device and hands its events to a {@link GattListener}.
 * Android refuses a read or write while another is in flight, so each device's requests wait in a
 * queue and are carried out one at a time, in call order: the next starts when the callback of the
 * one before arrives. A request that can't start (no such service or characteristic) is passed over.
 */
public class BaseBleManager {
    /**
     * 已打开的BluetoothGatt，以mac地址为键。
     */
    public static final Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    private static BaseBleManager instance;
    /**
     * Requests of each open device; the head is the one in flight.
     */
    private final HashMap<String, LinkedList<Request>> queues = new HashMap<>();

    /**
     * Creates the instance on the first call, checking again under the class lock before creating
     * it, so that racing first callers share a single instance.
     */
    public static BaseBleManager getInttance() {
        if (instance == null) {
            synchronized (BaseBleManager.class) {
                if (instance == null) {
                    instance = new BaseBleManager();
                }
            }
        }
        return instance;
    }

    public void connect(Context context, String address, final GattListener listener) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // With autoConnect false, Android tries a direct connection now instead of waiting for the
        // device to appear later.
        BluetoothGatt gatt = bluetoothManager.getAdapter().getRemoteDevice(address).connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                listener.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                listener.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // The copy is taken before onAnswered, because onAnswered may start the next
                // request, which can put a new value on this same characteristic.
                BluetoothGattCharacteristic answer = copyOf(characteristic);
                onAnswered(gatt.getDevice().getAddress());
                listener.onCharacteristicRead(gatt, answer, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // An answered write frees the queue before the listener hears of it, so the next
                // request is already under way when the listener runs.
                onAnswered(gatt.getDevice().getAddress());
                listener.onCharacteristicWrite(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // A notification is not the answer to a queued request, so it leaves the queue
                // alone; it is copied for the same reason as a read.
                listener.onCharacteristicChanged(gatt, copyOf(characteristic));
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Descriptor reads are never queued here, so their answer does not pop the queue.
                listener.onDescriptorRead(gatt, descriptor, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Descriptor writes come from writeDescriptorToDevice and wait in the queue like
                // other requests, so their answer starts the next one.
                onAnswered(gatt.getDevice().getAddress());
                listener.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // RSSI reads do not go through the queue and leave it untouched.
                listener.onReadRemoteRssi(gatt, rssi, status);
            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                listener.onReliableWriteCompleted(gatt, status);
            }
        });
        // The entry is stored only after connectGatt returns, and any earlier entry for this
        // address is replaced. Requests made before this point are ignored, and answers that
        // arrive first find no queue.
        synchronized (this) {
            gattMap.put(address, gatt);
            queues.put(address, new LinkedList<Request>());
        }
    }

    public void readData(String address, UUID service, UUID characteristic) {
        // A null value marks the request as a read in Request.start.
        enqueue(address, new Request(service, characteristic, null, null));
    }

    public void writeDataToDevice(String address, UUID service, UUID characteristic, byte[] value) {
        enqueue(address, new Request(service, characteristic, null, value));
    }

    public void writeDescriptorToDevice(String address, UUID service, UUID characteristic, UUID descriptor, byte[] value) {
        enqueue(address, new Request(service, characteristic, descriptor, value));
    }

    /**
     * The queue is removed first, so answers still arriving find no queue and start nothing;
     * disconnect is followed by close so the client is released.
     */
    public synchronized void disconnect(String address) {
        queues.remove(address);
        BluetoothGatt gatt = gattMap.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    private synchronized void enqueue(String address, Request request) {
        LinkedList<Request> queue = queues.get(address);
        if (queue != null) {
            queue.add(request);
            // A size of 1 means the queue was empty and nothing is in flight; otherwise the head's
            // answer will start this request later.
            if (queue.size() == 1) {
                startHead(address, queue);
            }
        }
    }

    /**
     * The request in flight is answered: start the next.
     */
    private synchronized void onAnswered(String address) {
        LinkedList<Request> queue = queues.get(address);
        // poll returns null when an answer comes with nothing queued, for example for an operation
        // started outside this queue; then nothing is started.
        if (queue != null && queue.poll() != null) {
            startHead(address, queue);
        }
    }

    private void startHead(String address, LinkedList<Request> queue) {
        // A request that Android refuses, or whose service or characteristic is missing, is
        // dropped without any callback, and the next one is tried. For example, a head with an
        // unknown service followed by a valid write leaves only the write in flight.
        while (!queue.isEmpty() && !queue.peek().start(gattMap.get(address))) {
            queue.poll();
        }
    }

    /**
     * The listener reads the value later, when the characteristic may already hold the next one.
     */
    private static BluetoothGattCharacteristic copyOf(BluetoothGattCharacteristic characteristic) {
        // The copy takes the UUID, properties, permissions and value, but not the descriptors or
        // the owning service.
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        copy.setValue(characteristic.getValue());
        return copy;
    }

    private static class Request {
        final UUID service;
        final UUID characteristic;
        final UUID descriptor;
        /**
         * null for a read
         */
        final byte[] value;

        Request(UUID service, UUID characteristic, UUID descriptor, byte[] value) {
            this.service = service;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }

        /**
         * Returns whether Android accepted the request; false makes startHead drop it.
         */
        boolean start(BluetoothGatt gatt) {
            BluetoothGattService gattService = gatt.getService(service);
            BluetoothGattCharacteristic gattCharacteristic = gattService == null ? null : gattService.getCharacteristic(characteristic);
            if (gattCharacteristic == null) {
                return false;
            }
            if (descriptor != null) {
                BluetoothGattDescriptor gattDescriptor = gattCharacteristic.getDescriptor(descriptor);
                // The chain stops at the first failure, so a missing descriptor returns false
                // without any write.
                return gattDescriptor != null && gattDescriptor.setValue(value) && gatt.writeDescriptor(gattDescriptor);
            }
            if (value == null) {
                return gatt.readCharacteristic(gattCharacteristic);
            }
            gattCharacteristic.setValue(value);
            // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite reports
            // the device's reply before the queue moves on.
            gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            return gatt.writeCharacteristic(gattCharacteristic);
        }
    }
}
