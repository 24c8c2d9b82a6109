/*
 * Scans for Bluetooth LE devices with the older BluetoothAdapter.startLeScan call as one shared
 * instance and passes each result straight to a single ScanResultListener. The adapter is looked
 * up again on every start and stop, and stopping requires the same callback object that started
 * the scan.
 */
package com.valnora.mttrackit.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class LegacyBleScanner {
    private static LegacyBleScanner instance;// 创建单例
    private static Context context;//context上下文
    private ScanResultListener listener;
    //单例模式
    public static LegacyBleScanner getInstance(Context context) {
        // The constructor takes no context, so the static context comes from the first caller and
        // later arguments are ignored.
        if (instance == null) {
            synchronized (LegacyBleScanner.class) {
                if (instance == null) {
                    instance = new LegacyBleScanner();
                    LegacyBleScanner.context = context;
                }
            }
        }
        return instance;
    }

    //开始扫描
    public void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(adapter!=null){
            adapter.startLeScan(scanCallback);
        }

    }

    //停止扫描
    public void stopScan() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(adapter!=null && scanCallback!=null){
            adapter.stopLeScan(scanCallback);
        }
    }
    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Unlike BleScanner, the scan record is forwarded without a null check.
            if(listener!=null)
                listener.onDeviceFound(device,rssi,scanRecord);
        }
    };

    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }
}
