/*
 * Coordinates scanning, connecting and binding for trackers. Scan results go to
 * mScanResultListener. Known bound trackers there get their battery updated and a connection
 * started; other valid trackers are collected into scannedTrackers and delivered by scanRunnable
 * once per second. A connection is keyed by MAC in connectionMap and advances through the integer
 * states in connectionStateMap, driven by GattCallback's tasks on mHandler. It ends in
 * setTrackerConnected, setTrackerConnectFail or setTrackerDisConnect; the last two remove the
 * address from both maps. Once a tracker reaches STATE_COMPLET, rssiRunnable polls its RSSI every
 * three seconds.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.valnora.mttrackit.util.ByteUtils;
import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.base.GattListener;
import com.valnora.mttrackit.enums.BluetoothState;
import com.valnora.mttrackit.enums.ConnectionState;
import com.valnora.mttrackit.enums.TrackerModel;
import com.valnora.mttrackit.interfaces.ConnectionStateCallback;
import com.valnora.mttrackit.interfaces.MTTrackerListener;
import com.valnora.mttrackit.interfaces.OperationCallback;
import com.valnora.mttrackit.interfaces.ScanTrackerCallback;
import com.valnora.mttrackit.interfaces.TrackerManagerListener;
import com.valnora.mttrackit.scan.BleScanner;
import com.valnora.mttrackit.scan.LegacyBleScanner;
import com.valnora.mttrackit.scan.ScanResultListener;
import com.valnora.mttrackit.util.AesCipher;
import com.valnora.mttrackit.util.ScanRecordParser;
import com.valnora.mttrackit.util.ServiceDataValidator;
import com.valnora.mttrackit.util.TrackerLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MTTrackerManager is a singleton class. This manager can scan trackers,
 * and connect these trackers.this manager provide callbacks for connecting & disconnecting event.
 * And,the manager also provide {@link TrackerManagerListener} interface for callbacks.
 */
public class MTTrackerManager {

    /**
     * 正在连接及已连接的设备集合，以mac地址为键。
     */
    HashMap<String, MTTracker> connectionMap = new HashMap<String, MTTracker>();
    /**
     * This maps a MAC to its handshake state. The handshake normally runs 1, 2, 3, 4, 5, 6, and
     * the tasks compare against these values to decide which reply they expect. An address missing
     * from the map has either no attempt or a finished one.
     */
    HashMap<String, Integer> connectionStateMap = new HashMap<String, Integer>();
    private static MTTrackerManager manager;
    /**
     * This single shared slot is overwritten by each unBindMTTracker call and read by
     * CharacterChangedTask's 0x14 case.
     */
    OperationCallback mDeleteCallback;
    TrackerManagerListener mTrackerManangerListener;
    private static Context mContext;
    private ConnectionStateCallback mConnectionStateCallback;
    private ScanTrackerCallback mScanTrackerCallback;
    /**
     * 连接设备时校验用的密码，通过setPassword()设置
     */
    String password;

    /**
     * 扫描到的未绑定蓝牙设备的集合
     */
    public LinkedList<MTTracker> scannedTrackers = new LinkedList<>();

    /**
     * 已绑定设备的集合,
     * bindTrackers只有在bindMTTracker(String)方法调用之后才会添加数据
     */
    public ArrayList<MTTracker> bindTrackers = new ArrayList<>();
    private final Queue<MTTracker> connectQueue = new LinkedList<>();
    /**
     * The handler is bound to the Looper of the thread that creates the manager. Every GATT task,
     * scan delivery and addDevice runs there one at a time.
     */
    Handler mHandler = new Handler();
    /**
     * 蓝牙当前状态
     */
    public BluetoothState state;

    //连接过程中的标识
    private int CONNECT_STATE = 0;

    /**
     * The positive codes follow the handshake order. STATE_COMPLET (6) alone enables RSSI polling
     * and makes a later link loss count as a disconnect. The negative codes are written just
     * before the address is removed from the map.
     */
    private int STATE_CONNECTTING = 1;  //连接中
    int STATE_CONNECTED = 2;   //已连接
    int STATE_READDEVICEKEY = 3;  //读取操作key
    int STATE_WRITEAPPKEY = 4;  //写用户key
    int STATE_PASSWORDVALIDATING = 5;  //验证password
    int STATE_COMPLET = 6;  //连接接口处理完成
    private int STATE_DISCONNECTED = -1;  //已断开连接
    private int STATE_CONNECT_FAIL = -2;  //连接失败

    /**
     * This is a static MAC index over scannedTrackers. It lets addDevice update an already-seen
     * tracker instead of adding it again, and startScan clears it together with the list.
     */
    private static HashMap<String, MTTracker> scannedTrackersMap = new HashMap<>();

    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mScanTrackerCallback != null) {
                mScanTrackerCallback.onScannedTracker(scannedTrackers);
            }
            // The loop reschedules itself every 1000 ms and delivers the whole list each time,
            // until stopScan removes it.
            mHandler.postDelayed(scanRunnable, 1000);
        }
    };

    /*********************************
     * 轮询检测所有已连接设备的rssi
     *********************************/
    protected Handler rssiHandler = new Handler();
    protected Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt gatt;
            for (String s : connectionMap.keySet()) {
                int state = connectionStateMap.get(s);
                // Only fully connected trackers that still have a GATT object in
                // BaseBleManager.gattMap are polled. Results come back through GattCallback as
                // RssiUpdateTask.
                if (state == STATE_COMPLET && (gatt = BaseBleManager.gattMap.get(s)) != null) {
                    gatt.readRemoteRssi();
                }
            }
            // The first run is posted to mHandler by the constructor, and later runs repeat on
            // rssiHandler every 3000 ms for the life of the manager.
            rssiHandler.postDelayed(rssiRunnable, 3000);
        }
    };

    /******************
     * 所有蓝牙设备对象的回调接口
     ******************/
    private GattListener bluetoothListener = new GattCallback(this);

    private ScanResultListener mScanResultListener = new ScanResultListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e("onScanResult", device.getAddress());

            boolean isBind = false;
            // Each bound tracker with a case-insensitive MAC match gets its battery refreshed and
            // a connection attempt. connect() does nothing if the address is already in
            // connectionMap.
            for (MTTracker mtTracker : bindTrackers) {
                if (device.getAddress().equalsIgnoreCase(mtTracker.getMacAddress())) {
                    //发现已绑定设备
                    JSONObject jsonObject = ScanRecordParser.parseToJson(scanRecord);
                    // A record that cannot be parsed ends the whole callback, so the device is
                    // neither connected nor added to the scan list.
                    if (jsonObject == null) return;
                    String serviceData = null;
                    try {
                        serviceData = jsonObject.getString("serviceData");
                    } catch (JSONException e) {
                    }
                    if (serviceData != null && serviceData.length() >= 10) {//广播包中没有获取到电池电量信息，不更新
                        try {
                            // serviceData is a hex string, and characters 8–9 are its fifth byte.
                            // For example, "0102030464…" gives "64", which is 100. A string
                            // shorter than 10 characters, or with bad hex, leaves the battery
                            // unchanged.
                            int batteryValue = Integer.parseInt(serviceData.substring(8, 10), 16);
                            mtTracker.setBattery(batteryValue);//设置最新的电池电量信息
                        } catch (NumberFormatException ex) {
                        }
                    }
                    isBind = true;
                    //如果设备已绑定，则尝试连接
                    connect(mtTracker);
                }
            }

            // Only devices that match no bound tracker go to the scanned list.
            if (!isBind) {
                addDevice(device, rssi, scanRecord);
            }
        }
    };

    public static MTTrackerManager getInstance(Context context) {
        if (manager == null) {
            synchronized (MTTrackerManager.class) {
                if (manager == null) {
                    manager = new MTTrackerManager();
                    // The context is captured only on the first call; later calls with a different
                    // context keep the first one.
                    mContext = context;
                }
            }
        }

        return manager;
    }

    private MTTrackerManager() {
        mHandler.post(rssiRunnable);
    }

    /**
     * This starts a connection for a tracker not already in connectionMap. It registers the
     * tracker in both maps before connecting, so GATT callbacks find it. It is skipped while an
     * attempt or connection for that MAC exists.
     */
    private void connect(MTTracker tracker) {
        if (!connectionMap.containsKey(tracker.getMacAddress())) {
            connectionStateMap.put(tracker.getMacAddress(), STATE_CONNECTTING);
            tracker.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
            connectionMap.put(tracker.getMacAddress(), tracker);
            BaseBleManager.getInttance().connect(mContext, tracker.getMacAddress(), bluetoothListener);
        }
    }

    private void disconnectDevice(String address) {
        BaseBleManager.getInttance().disconnect(address);
    }

    private synchronized void connectDevice(final MTTracker tracker) {
        connectQueue.add(tracker);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MTTracker connectTracker = connectQueue.peek();
                connect(connectTracker);
                Log.e("onScanResult", "connectDevice " + tracker.getMacAddress());
            }
        });
    }

    private void addDevice(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The work is posted to mHandler, so scannedTrackers and scannedTrackersMap change only on
        // the handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();
                if (!scannedTrackersMap.containsKey(address)) {//未扫描到该设备
                    // Only advertisements accepted by ServiceDataValidator create a tracker; the
                    // device is recorded only at the end of this block. Any early return below
                    // leaves it unrecorded, so a later advertisement is evaluated from scratch.
                    boolean result = ServiceDataValidator.isTrackerAdvertisement(scanRecord);
                    if (result) {//Finder设备
                        Log.e("tetete", "address true: " + address);

                        MTTracker tracker = new MTTracker();
                        tracker.setRssi(rssi);
                        tracker.setMacAddress(device.getAddress());
                        //根据广播包更新设备的电池信息、发射功率信息
                        JSONObject jsonObject = ScanRecordParser.parseToJson(scanRecord);
                        if (jsonObject == null) return;
                        String serviceData = null;
                        try {
                            serviceData = jsonObject.getString("serviceData");
                        } catch (JSONException e) {
                        }
                        // A new tracker needs at least 24 hex characters. Characters 8–9 give the
                        // battery and characters 22–23 give the transmit power; for example, a
                        // value "0C" at 22–23 stores 12.
                        if (serviceData == null || serviceData.length() < 24) return;
                        int batteryValue;
                        int radioTxpower;
                        try {
                            batteryValue = Integer.parseInt(serviceData.substring(8, 10), 16);
                            radioTxpower = Integer.parseInt(serviceData.substring(22, 24), 16);
                        } catch (NumberFormatException ex) {
                            return;
                        }
                        tracker.setRadioTxpower(radioTxpower);
                        tracker.setBattery(batteryValue);
                        // With 26 or more characters, characters 24–25 select the model: 0 gives
                        // F4S, 1 gives F3S, 2 gives F5 and 3 gives F6. Any other value, or bad hex
                        // (turned into -1), leaves the name unset. Shorter data means
                        // MODEL_Finder.
                        if (serviceData.length() >= 26) {//是新设备
                            String trackerModel = serviceData.substring(24, 26);
                            int modelValue;
                            try {
                                modelValue = Integer.parseInt(trackerModel, 16);
                            } catch (NumberFormatException ex) {
                                modelValue = -1;
                            }
                            switch (modelValue) {
                                case 0:
                                    tracker.setName(TrackerModel.MODEL_F4S);
                                    break;
                                case 1:
                                    tracker.setName(TrackerModel.MODEL_F3S);
                                    break;
                                case 2:
                                    tracker.setName(TrackerModel.MODEL_F5);
                                    break;
                                case 3:
                                    tracker.setName(TrackerModel.MODEL_F6);
                                    break;
                            }
                        } else {//是旧设备
                            tracker.setName(TrackerModel.MODEL_Finder);
                        }
                        scannedTrackers.add(tracker);

                        scannedTrackersMap.put(address, tracker);//添加该设备
                    }
                } else {//已扫描到该设备
                    Log.e("tetete", "address: " + address);
                    // For a device seen before, only RSSI, battery and transmit power are
                    // refreshed, using the same character positions as above; the model is not
                    // read again.
                    MTTracker tracker = scannedTrackersMap.get(address);
                    tracker.setRssi(rssi);
                    //根据广播包更新设备的电池信息、发射功率信息
                    JSONObject jsonObject = ScanRecordParser.parseToJson(scanRecord);
                    if (jsonObject == null) return;
                    String serviceData = null;
                    try {
                        serviceData = jsonObject.getString("serviceData");
                    } catch (JSONException e) {
                    }
                    if (serviceData != null && serviceData.length() >= 24) {
                        try {
                            int batteryValue = Integer.parseInt(serviceData.substring(8, 10), 16);
                            int radioPower = Integer.parseInt(serviceData.substring(22, 24), 16);

                            tracker.setBattery(batteryValue);
                            tracker.setRadioTxpower(radioPower);
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
        });
    }


    /*******************
     * 执行写操作，连接设备时的写app Key!
     ******************/
    final void writeKeyAndMac(BluetoothGatt gatt) {
        /***************************************************
         * 写入的数据为： [ MAC + APP KEY + 两个补零字节 ]，加密后写入
         ***************************************************/
        TrackerLog.logDebug(gatt.getDevice().getAddress() + " write key");
        // The colon-free MAC gives 6 bytes. Together with 8 random app-key bytes and 2 zero bytes
        // this makes a 16-byte block, which is encrypted with the shared aesKey.
        byte[] macBytes = ByteUtils.fromHex(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] appKey = ByteUtils.randomBytes(8);
        // The app key is stored on the tracker before the write, because the tracker in
        // connectionMap owns the key for the session.
        connectionMap.get(gatt.getDevice().getAddress()).setAppkey(appKey);
        //拼接mac地址 与 AppKey
        byte[] macAppKey = ByteUtils.concat(macBytes, appKey);
        //添加尾位两个字节
        byte[] returnKey = ByteUtils.concat(macAppKey, new byte[2]);
        byte[] write = new byte[0];
        try {
            write = AesCipher.encrypt(BleConstants.aesKey, returnKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The write acknowledgement arrives as a CharacterWriteTask while the state is
        // STATE_WRITEAPPKEY, and that task then sends the password frame.
        BaseBleManager.getInttance().writeDataToDevice(gatt.getDevice().getAddress(),
                BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, write);
    }

    /*******************
     * 连接成功的处理
     ******************/
    final void setTrackerConnected(String address) {
        TrackerLog.logError(address + " connect successfully");

        // STATE_COMPLET is set before the listeners are called, so RSSI polling and the
        // disconnect-versus-fail split see the tracker as connected.
        connectionStateMap.put(address, STATE_COMPLET);
        MTTracker tracker = connectionMap.get(address);
        if (tracker != null) {
            tracker.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
            //如果是绑定状态客户端
            if (tracker.isBind) {
                tracker.setConnectionState(ConnectionState.DeviceLinkStatus_Connected);
                if (mTrackerManangerListener != null) {
                    mTrackerManangerListener.onUpdateConnectionState(tracker, ConnectionState.DeviceLinkStatus_Connected);
                }

                MTTrackerListener trackerListener = tracker.getTrackerListener();
                if (trackerListener != null) {
                    trackerListener.onUpdateConnectionState(ConnectionState.DeviceLinkStatus_Connected);
                }

            } else {
                //非绑定状态的客户端
                if (mConnectionStateCallback != null) {
                    mConnectionStateCallback.onUpdateConnectionState(true, null);
                }
            }
        }
    }

    /*******************
     * 连接失败的处理
     ******************/
    final void setTrackerConnectFail(String address, TrackerException e) {
        TrackerLog.logError("connectfail " + e.getMsg() + "  " + e.getErrorCode());

        connectionStateMap.put(address, STATE_CONNECT_FAIL);
        // Disconnecting first and removing both map entries last means later callbacks for this
        // address find no state, and a new connect() or bindingVerify can start fresh.
        disconnectDevice(address);

        MTTracker tracker = connectionMap.get(address);
        if (tracker != null) {
            // Pending requests are discarded so they are not sent on a dead link.
            tracker.mQueue.clear();//清除所有队列中的请求
            if (tracker.isBind) {
                tracker.setConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);

                if (mTrackerManangerListener != null) {
                    mTrackerManangerListener.onUpdateConnectionState(tracker, ConnectionState.DeviceLinkStatus_ConnectFailed);
                }

                MTTrackerListener trackerListener = tracker.getTrackerListener();
                if (trackerListener != null) {
                    trackerListener.onUpdateConnectionState(ConnectionState.DeviceLinkStatus_ConnectFailed);
                }
            } else {
                //非绑定状态的客户端
                if (mConnectionStateCallback != null) {
                    mConnectionStateCallback.onUpdateConnectionState(false, e);
                }
            }
        }
        connectionMap.remove(address);
        connectionStateMap.remove(address);
    }

    /*******************
     * 断开连接后的处理
     ******************/
    final void setTrackerDisConnect(String address, TrackerException e) {
        TrackerLog.logError("disconnect " + e.getMsg() + "  " + e.getErrorCode());
        // This mirrors setTrackerConnectFail, except that it reports DeviceLinkStatus_Disconnect
        // to bound trackers. Both map entries are removed at the end, so a later scan match can
        // reconnect.
        connectionStateMap.put(address, STATE_DISCONNECTED);
        disconnectDevice(address);

        MTTracker tracker = connectionMap.get(address);
        if (tracker != null) {
            tracker.mQueue.clear();//清除所有队列中的请求
            if (tracker.isBind) {
                tracker.setConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);

                if (mTrackerManangerListener != null) {
                    mTrackerManangerListener.onUpdateConnectionState(tracker, ConnectionState.DeviceLinkStatus_Disconnect);
                }

                MTTrackerListener trackerListener = tracker.getTrackerListener();
                if (trackerListener != null) {
                    trackerListener.onUpdateConnectionState(ConnectionState.DeviceLinkStatus_Disconnect);
                }
            } else {
                //非绑定状态的客户端
                if (mConnectionStateCallback != null) {
                    mConnectionStateCallback.onUpdateConnectionState(false, e);
                }
            }
        }
        connectionMap.remove(address);
        connectionStateMap.remove(address);
    }

    public BluetoothState checkBluetoothState() {
        // The result is BluetoothStateNotSupported when the device lacks the Bluetooth LE feature;
        // otherwise it reports whether the adapter is enabled.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        }
        if (mContext == null) return BluetoothState.BluetoothStatePowerOff;
        BluetoothManager mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mAdapter = mBluetoothManager.getAdapter();
        if (mAdapter.isEnabled()) {
            return BluetoothState.BluetoothStatePowerOn;
        } else {
            return BluetoothState.BluetoothStatePowerOff;
        }
    }

    /******
     * 设置操作密钥
     ******/
    protected String getPassword() {
        return password;
    }

    /**
     * set the password of tracker.
     *
     * @param password
     */
    public void setPassword(final String password) {
        // CharacterWriteTask reads the password while a connection is in progress, so it must be
        // set before connecting. A null or empty value fails the handshake with 62015.
        this.password = password;
    }

    /**
     * set callback for changing of bind state of tracker.
     *
     * @param listener
     */
    public void setTrackerManangerListener(TrackerManagerListener listener) {
        mTrackerManangerListener = listener;
    }

    /**
     * start scanning trackers.This method is asynchronous call.The callback will notify by {@link ScanTrackerCallback} returned.
     *
     * @param scanTrackerCallback
     */
    public void startScan(ScanTrackerCallback scanTrackerCallback) {
        // Scan results are delivered from the next handler turn and then every second. The same
        // listener serves both the legacy and the newer scanner, chosen by SDK level.
        mHandler.post(scanRunnable);

        mScanTrackerCallback = scanTrackerCallback;
        scannedTrackers.clear();
        scannedTrackersMap.clear();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LegacyBleScanner mScanner = LegacyBleScanner.getInstance(mContext);
            mScanner.startScan();
            mScanner.setListener(mScanResultListener);
        } else {
            BleScanner mScanner = BleScanner.getInstance(mContext);
            mScanner.startScan();
            mScanner.setListener(mScanResultListener);
        }
    }

    /**
     * stop scanning trackers.
     */
    public void stopScan() {
        // Removing the runnable stops the periodic delivery; the scanned list itself is kept until
        // the next startScan.
        mHandler.removeCallbacks(scanRunnable);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            LegacyBleScanner mScanner = LegacyBleScanner.getInstance(mContext);
            mScanner.stopScan();
        } else {
            BleScanner mScanner = BleScanner.getInstance(mContext);
            mScanner.stopScan();
        }
    }

    /**
     * disconnect the specific tracker and force remove it form bound tracker list.
     *
     * @param mtTracker
     */
    public void disconnect(MTTracker mtTracker) {
        Log.e("disconnect", "disconnect() + " + mtTracker.getMacAddress());
        // The maps are cleared before the link is closed. The resulting disconnect callback then
        // finds no state and reports through setTrackerConnectFail, which finds no tracker and
        // notifies no one.
        bindTrackers.remove(mtTracker);
        connectionStateMap.remove(mtTracker.getMacAddress());
        connectionMap.remove(mtTracker.getMacAddress());
        disconnectDevice(mtTracker.getMacAddress());
    }

    /**
     * Mehtod to verify the operation permission of bound tracker.
     *
     * @param tracker
     * @param callback
     */
    public void bindingVerify(MTTracker tracker, ConnectionStateCallback callback) {
        // This starts the same handshake as connect(), but first stores the callback.
        // setTrackerConnected and the failure paths report to that callback for trackers that are
        // not bound. It is ignored if the MAC is already connecting or connected.
        if (!connectionMap.containsKey(tracker.getMacAddress())) {
            TrackerLog.logError("bindingVerify " + tracker.getMacAddress());
            mConnectionStateCallback = callback;

            connectionStateMap.put(tracker.getMacAddress(), STATE_CONNECTTING);
            tracker.setConnectionState(ConnectionState.DeviceLinkStatus_Connecting);
            connectionMap.put(tracker.getMacAddress(), tracker);
            BaseBleManager.getInttance().connect(mContext, tracker.getMacAddress(), bluetoothListener);
        }
    }

    /**
     * Added the bind tracker with the specific mac address to the bound list
     *
     * @param mac
     * @return the bound tracker
     */
    public MTTracker bindMTTracker(String mac) {
        // The tracker is marked bound, and from then on its outcomes go to the listeners rather
        // than mConnectionStateCallback. An existing connecting tracker is reused; otherwise a new
        // one holding only the MAC is created. The list is not checked for the MAC, so calling
        // this twice adds it twice.
        MTTracker connectingTracker = connectionMap.get(mac);
        if (connectingTracker != null) {
            connectingTracker.isBind = true;
            connectingTracker.setMacAddress(mac);
            bindTrackers.add(connectingTracker);
        } else {
            connectingTracker = new MTTracker();
            connectingTracker.isBind = true;
            connectingTracker.setMacAddress(mac);
            bindTrackers.add(connectingTracker);
        }
        return connectingTracker;
    }

    /**
     * Specify a bound device to be deleted form bound tracker list.
     * check whether the delete operation is successful via the callback.
     *
     * @param mac
     * @param callback
     */
    public void unBindMTTracker(String mac, OperationCallback callback) {
        TrackerLog.logError("unBindMTTracker connectionMap size " + connectionMap.size());
        mDeleteCallback = callback;
        // The delete frame is sent only to a tracker in connectionMap; for any other MAC nothing
        // is sent and the callback is never called.
        MTTracker tracker = connectionMap.get(mac);

        if (tracker != null) {
            byte[] bytes = new byte[1];
            bytes[0] = 0x00;
            // The frame is command 0x14 with a single 0x00 argument, encrypted with the tracker's
            // token. The device's reply is handled by CharacterChangedTask's 0x14 case through
            // mDeleteCallback.
            byte[] data = ByteUtils.commandFrame((byte) 0x14, bytes);
            try {
                TrackerLog.logDebug("unBindMTTracker delete bind, write data:" + Arrays.toString(data));
                byte[] encryData = AesCipher.encrypt(tracker.getToken(), data);
                BaseBleManager.getInttance().writeDataToDevice(mac,
                        BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryData);
            } catch (Exception exception) {
                callback.onOperation(false, new TrackerException(62013, "operation fail"));
            }
        }
    }
}
