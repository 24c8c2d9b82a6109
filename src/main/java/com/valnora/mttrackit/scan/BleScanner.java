/*
 * Runs Bluetooth LE scanning through BluetoothLeScanner as one shared instance and hands each
 * advertisement to a single ScanResultListener. Settings are fixed once in the constructor,
 * startScan looks up the adapter and scanner afresh, and stopScan needs the same callback object
 * to end the scan. Batched and single results are forwarded the same way, as device, RSSI and raw
 * record bytes.
 */
package com.valnora.mttrackit.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BleScanner {
    /**
     * Replaced on every startScan and null while no scanner is available, in which case stopScan
     * does nothing.
     */
    public BluetoothLeScanner scanner;//低功耗蓝牙扫描实例
    private BluetoothAdapter adapter;//蓝牙适配器
    /**
     * Never filled, and an empty filter list reports every advertisement seen.
     */
    private List<ScanFilter> filters = new ArrayList<>();//扫描过滤器列表
    private ScanSettings scanSettings;//扫描设置
    private boolean batchingSupported;//是否支持批量扫描
    private static BleScanner instance;// 创建单例
    private static Context context;//context上下文
    private ScanResultListener listener;

    //单例模式
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static BleScanner getInstance(Context context) {
        // Only the first caller's context is kept; later arguments are ignored.
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    instance = new BleScanner(context);
                    BleScanner.context = context;
                }
            }
        }
        return instance;
    }

    private BleScanner(Context c) {
        //初始化设备是否支持批量扫描
        context = c;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager.getAdapter();
        // A missing adapter counts as unsupported, so the settings below still build.
        batchingSupported = adapter != null && adapter.isOffloadedScanBatchingSupported();
        ScanSettings.Builder builder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);//高性能模式
        // A 600 ms delay, used only above Android P with offload support, queues results for
        // onBatchScanResults; a delay of 0 sends each result to onScanResult.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && batchingSupported) {//批量扫描
            builder.setReportDelay(600);
        } else {
            builder.setReportDelay(0);//不延迟，逐条回调扫描结果
        }
        scanSettings = builder.build();
    }

    public void startScan() {
        if (adapter == null) {
            adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();//重新获取scanner，避免scanner获取为null造成异常
        if (scanner != null) {
            scanner.startScan(filters, scanSettings, scanCallback);
        }
    }

    public void stopScan() {
        // Skipped unless the adapter reports it is on.
        if (adapter != null && adapter.isEnabled() && adapter.getState() == BluetoothAdapter.STATE_ON) {
            if (scanner != null && scanCallback != null) {
                scanner.stopScan(scanCallback);
            }
        }
    }

    //扫描回调
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback = new ScanCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            //处理未开启批量扫描设备的扫描结果
            if(listener!=null && result.getScanRecord()!=null){
                // Reached only when a listener is set and a scan record exists; other results are
                // dropped, so the listener never gets null bytes from here.
                listener.onDeviceFound(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
            }

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            //处理批量扫描的扫描结果
            for (int i = 0; i < results.size(); i++) {
                ScanResult result = results.get(i);
                if(listener!=null && result.getScanRecord()!=null){
                    listener.onDeviceFound(result.getDevice(),result.getRssi(),result.getScanRecord().getBytes());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The error code is not forwarded, so the listener cannot see a failed start.
            super.onScanFailed(errorCode);
        }
    };

    /**
     * Only one listener is held; null stops delivery but not the scan.
     */
    public void setListener(ScanResultListener listener) {
        this.listener = listener;
    }
}
