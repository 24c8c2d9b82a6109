/*
 * Models one Bluetooth LE tracker. It caches values read from the device, such as signal, battery,
 * firmware and alarm settings, and turns each settings request into a command written through the
 * BaseBleManager singleton. Most commands build a 16-byte frame, either by hand or with
 * ByteUtils.commandFrame. The frame is encrypted with AesCipher under the token assembled by
 * setDeviceKey and setAppkey, then written to the SERVICE_UUID/NOTIFY_UUID pair. Setting methods
 * queue their OperationCallback in mQueue before sending, so getOperationCallback hands callbacks
 * out in the order the commands were queued; if encryption or the write throws, the callback is
 * taken back out and failed with code 62013. Two trackers are equal when their MAC addresses
 * match.
 */
package com.valnora.mttrackit;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.valnora.mttrackit.util.AesCipher;
import com.valnora.mttrackit.util.TrackerLog;
import com.valnora.mttrackit.util.ByteUtils;
import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.enums.ConnectionState;
import com.valnora.mttrackit.enums.DistanceLevel;
import com.valnora.mttrackit.enums.FinderVersionEnum;
import com.valnora.mttrackit.enums.TrackerModel;
import com.valnora.mttrackit.interfaces.MTTrackerListener;
import com.valnora.mttrackit.interfaces.OperationCallback;
import com.valnora.mttrackit.interfaces.ReceiveListener;

import java.util.Arrays;
import java.util.LinkedList;

public class MTTracker {
    private TrackerModel name = TrackerModel.MODEL_Finder;
    private String macAddress;
    private int rssi;
    private float distance;
    private int battery;
    private boolean lossAlert;
    private int radioTxpower;
    private boolean isOpenSensitivity;
    private int sensitivity;
    private ConnectionState connectionState;
    /**
     * Stays -1 until setDeviceAlarmRing succeeds or setDeviceRing is called directly; rings
     * accepted by setDeviceAlarmRing are 0 to 4.
     */
    private int deviceRing = -1;
    protected boolean isBind;
    /**
     * Key for every AesCipher.encrypt call in this class: setDeviceKey writes from index 0 and
     * setAppkey writes indexes 8 to 15.
     */
    private byte[] token = new byte[16];
    private FinderVersionEnum firmwareVersion;
    private ReceiveListener receiveListener;
    /**
     * FIFO of callbacks for commands already sent; the query methods add nothing here.
     */
    protected LinkedList<OperationCallback> mQueue = new LinkedList<>();
    private MTTrackerListener mTrackerListener;

    /**
     * Protected, so instances come from this package or subclasses; fields start at their
     * defaults, with the model MODEL_Finder and deviceRing -1.
     */
    protected MTTracker() {

    }

    protected OperationCallback getOperationCallback(){
        // pollFirst returns the oldest queued callback and removes it, or returns null when
        // nothing is queued.
        return mQueue.pollFirst();
    }

    public void setReceiveListener(ReceiveListener receiveListener) {
        this.receiveListener = receiveListener;
    }

    protected ReceiveListener getReceiveListener() {
        return receiveListener;
    }

    public TrackerModel getName() {
        return name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRssi() {
        return rssi;
    }

    public float getDistance() {
        return distance;
    }

    public int getBattery() {
        return battery;
    }

    public void setName(TrackerModel trackerModel) {
        this.name = trackerModel;
    }


    public int getDeviceRing() {
        return deviceRing;
    }

    public void setDeviceRing(int deviceRing) {
        this.deviceRing = deviceRing;
    }

    public FinderVersionEnum getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(FinderVersionEnum firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    protected void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    protected void setBattery(int battery) {
        this.battery = battery;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
        // Each RSSI update also recomputes distance through ByteUtils.rssiToDistance.
        setDistance((float) ByteUtils.rssiToDistance(rssi));
    }

    public boolean isLossAlert() {
        return lossAlert;
    }

    /**
     * Changes only the local flag; setLoseAlert is the method that also sends command 0x1E.
     */
    public void setLossAlert(boolean lossAlert) {
        this.lossAlert = lossAlert;
    }

    public int getRadioTxpower() {
        return radioTxpower;
    }

    protected void setRadioTxpower(int radioTxpower) {
        this.radioTxpower = radioTxpower;
    }

    public boolean isOpenSensitivity() {
        return isOpenSensitivity;
    }

    /**
     * Changes only the local flag; setMoveAlarm is the method that also sends command 0x25.
     */
    public void setOpenSensitivity(boolean openSensitivity) {
        isOpenSensitivity = openSensitivity;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }


    /**
     * 距离警报
     *
     * @param enable true:警报开启 false:警报关闭
     */
    public void switchBellStatus(boolean enable, OperationCallback executeCallback) {
        // Queued before anything is sent so the callback is already in line; the catch block takes
        // it back out.
        mQueue.add(executeCallback);
        byte[] originBytes = null;
        // The argument is inverted: enabling sends 0x00 and disabling sends 0x01, both under
        // command 0x05.
        if (enable) {
            byte[] temp = new byte[1];
            temp[0] = (byte) 0x00;
            originBytes = ByteUtils.commandFrame((byte) 0x05, temp);
        } else {
            byte[] temp = new byte[1];
            temp[0] = (byte) 0x01;
            originBytes = ByteUtils.commandFrame((byte) 0x05, temp);
        }
        try {
            TrackerLog.logWithTag("token", this.toString());
            byte[] encryptedBytes = AesCipher.encrypt(token, originBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
        } catch (Exception e) {
            // removeLastOccurrence drops the entry just added even when the same callback object
            // also sits earlier in the queue for another command.
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }


    /**
     * Setting device alarm ring
     *
     * @param deviceAlarmRing Range: 0 - 4
     */
    public void setDeviceAlarmRing(@IntRange(from = 0, to = 4) int deviceAlarmRing, OperationCallback executeCallback) {
        // Checked before queuing, so an out-of-range ring fails at once with code 6203 and leaves
        // mQueue unchanged.
        if (deviceAlarmRing > 4 || deviceAlarmRing < 0) {
            executeCallback.onOperation(false, new TrackerException(6203, "The value of the device alarm value is invalid"));
            return;
        }
        mQueue.add(executeCallback);
        // Frame layout: bytes 0 and 1 are 0x00 0x02, byte 2 is the command code, byte 3 the
        // argument, and bytes 4 to 15 hold the 12 bytes from ByteUtils.randomBytes(12), giving 16 in all.
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x23;
        frontBytes[3] = (byte) deviceAlarmRing;
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
            // deviceRing changes only after writeDataToDevice returns without throwing.
            setDeviceRing(deviceAlarmRing);
        } catch (Exception e) {
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }


    /**
     * Query device alarm ring
     */
    public void queryDeviceAlarmRing() {
        // Same frame layout as setDeviceAlarmRing, with command 0x24 and a zero argument; no
        // callback is queued and any exception is dropped, so the caller gets no report on
        // failure.
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x24;
        frontBytes[3] = (byte) 0x00;
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            // Logs the plain frame next to its encrypted form.
            TrackerLog.logWithTag("device_ring_tag", Arrays.toString(frontBytes)+" "+ Arrays.toString(encryptedBytes));
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
        } catch (Exception e) {
        }
    }


    /**
     * setRssi calls this with the converted value each time the signal strength changes.
     */
    protected void setDistance(float distance) {
        this.distance = distance;
    }


    /**
     * 脱离警报
     *
     * @param enable true：开启  false：关闭
     */
    public void setLoseAlert(boolean enable, OperationCallback executeCallback) {
        mQueue.add(executeCallback);
        byte[] originBytes = null;
        // As in switchBellStatus, enabling sends 0x00 and disabling sends 0x01, here under command
        // 0x1E.
        if (enable) {
            byte[] temp = new byte[1];
            temp[0] = (byte) 0x00;
            originBytes = ByteUtils.commandFrame((byte) 0x1E, temp);
        } else {
            byte[] temp = new byte[1];
            temp[0] = (byte) 0x01;
            originBytes = ByteUtils.commandFrame((byte) 0x1E, temp);
        }
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, originBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
            // The local flag changes once the command is sent, whatever the device replies.
            this.lossAlert = enable;
        } catch (Exception e) {
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }


    /**
     * 设置小于某个距离持续多久报警，单位秒
     *
     * @param time 单位秒 时长
     */
    public void setDisAlarmDelay(int time, OperationCallback executeCallback) {
        // Seconds become milliseconds, and then the low 16 bits are sent low byte first. For
        // example, 5 s gives 5000 = 0x1388, sent as 0x88 0x13; any total above 65535 ms keeps only
        // its low 16 bits.
        time = time * 1000;
        mQueue.add(executeCallback);
        byte[] value = new byte[2];
        value[0] = (byte) (time & 0xff);
        value[1] = (byte) ((time >> 8) & 0xff);
        byte[] payload = ByteUtils.commandFrame((byte) 0x20, value);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, payload);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
        } catch (Exception e) {
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }

    /**
     * 设置设备超出此范围报警
     *
     * @param powerLevel 距离
     */
    public void setDisAlarmDistance(DistanceLevel powerLevel, OperationCallback executeCallback) {
        // The callback is queued here, but this method has no catch path that removes it or
        // reports failure.
        mQueue.add(executeCallback);
        int levelRssi = 0;
        // Near, middle and far map to -20, -8 and 4, and any other level leaves 0. The byte cast
        // keeps the signed value, so -20 goes out as 0xEC.
        switch (powerLevel) {
            case PowerLevel_Near:
                levelRssi = -20;
                break;
            case PowerLevel_Middle:
                levelRssi = -8;
                break;
            case PowerLevel_Far:
                levelRssi = 4;
                break;
        }
        byte[] rssiArr = new byte[]{(byte) levelRssi};
        // This value goes to BleConstants.CONFIG_SERVICE_UUID and BleConstants.CONFIG_CHARACTERISTIC_UUID
        // as a single raw byte, without AesCipher.encrypt and without the 16-byte frame.
        BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.CONFIG_SERVICE_UUID, BleConstants.CONFIG_CHARACTERISTIC_UUID, rssiArr);
    }

    public void setMoveAlarm(boolean state, OperationCallback executeCallback) {
        mQueue.add(executeCallback);
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x25;
        // Here 0x01 turns the move alarm on and 0x00 turns it off, the opposite of the encoding
        // used for commands 0x05 and 0x1E.
        if (state) {
            frontBytes[3] = (byte) 0x01;
        } else {
            frontBytes[3] = (byte) 0x00;
        }
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
            // Local state is updated once the command is sent, as in setDeviceAlarmRing and setMoveSensitivity.
            setOpenSensitivity(state);
        } catch (Exception e) {
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }


    /**
     * Inquiry alarm
     */
    public void queryMoveAlarm() {
        // Command 0x26 with a zero argument, handled like queryDeviceAlarmRing: no callback is
        // queued and errors are dropped.
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x26;
        frontBytes[3] = (byte) 0x00;
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
        } catch (Exception e) {
        }
    }


    /**
     * Set move alarm sensitivity
     */
    public void setMoveSensitivity(@IntRange(from = 1, to = 3) int sensitivity, @NonNull OperationCallback executeCallback) {
        // The range check runs before queuing and fails with code 6204, so mQueue is untouched.
        if (sensitivity < 1 || sensitivity > 3) {
            executeCallback.onOperation(false, new TrackerException(6204, "The value of the device'sensitivity is invalid"));
            return;
        }
        mQueue.add(executeCallback);
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x27;
            // Level 1 is 0x06 on VERSION1_0_73 and 0x03 on other versions, and while firmwareVersion
            // is still unread.
            if (sensitivity == 1) {
                if (FinderVersionEnum.VERSION1_0_73.equals(firmwareVersion)) {
                    frontBytes[3] = (byte) 0x06;
                } else {
                    frontBytes[3] = (byte) 0x03;
                }
            } else if (sensitivity == 2) {
                frontBytes[3] = (byte) 0x0D;
            } else {
                frontBytes[3] = (byte) 0x1A;
            }
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
            // Stores the level 1 to 3, not the byte that was sent.
            setSensitivity(sensitivity);
        } catch (Exception e) {
            mQueue.removeLastOccurrence(executeCallback);
            executeCallback.onOperation(false, new TrackerException(62013, "operation fail"));
        }
    }

    /**
     * 查询移动灵敏度
     */
    public void queryMoveSensitivity() {
        // Command 0x28, sent like the other queries with no callback and no error report.
        byte[] frontBytes = new byte[16];
        frontBytes[0] = (byte) 0x00;
        frontBytes[1] = (byte) 0x02;
        frontBytes[2] = (byte) 0x28;
        frontBytes[3] = (byte) 0x00;
        byte[] randomBytes = ByteUtils.randomBytes(12);
        System.arraycopy(randomBytes, 0, frontBytes, 4, randomBytes.length);
        try {
            byte[] encryptedBytes = AesCipher.encrypt(token, frontBytes);
            BaseBleManager.getInttance().writeDataToDevice(macAddress, BleConstants.SERVICE_UUID, BleConstants.NOTIFY_UUID, encryptedBytes);
        } catch (Exception e) {
        }
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    protected void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    protected void setDeviceKey(byte[] deviceKey) {
        // Copies every byte of deviceKey from index 0, so a 16-byte key fills the whole token and
        // a key longer than 16 bytes throws ArrayIndexOutOfBoundsException. On overlapping
        // indexes, whichever of this method and setAppkey runs later wins.
        for (int i = 0; i < deviceKey.length; i++) {
            token[i] = deviceKey[i];
        }
    }

    protected void setAppkey(byte[] appKey) {
        // Copies appKey[0] to appKey[7] into token[8] to token[15]; an appKey shorter than 8 bytes
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 8; i < token.length; i++) {
            token[i] = appKey[i - 8];
        }
    }

    protected byte[] getToken() {
        // Returns the live array, so a caller writing into it changes the key used by later
        // commands.
        return token;
    }

    protected MTTrackerListener getTrackerListener() {
        return mTrackerListener;
    }

    public void setTrackerListener(MTTrackerListener trackerListener) {
        this.mTrackerListener = trackerListener;
    }

    @Override
    public boolean equals(Object obj) {
        //判断是否为同一个对象
        if (this == obj) {
            return true;
        }
        //判断是否为同一类型
        if (!(obj instanceof MTTracker)) {
            return false;
        }
        MTTracker o = (MTTracker) obj;
        //判断内容
        return this.getMacAddress() != null ? this.getMacAddress().equals(o.getMacAddress()) : o.getMacAddress() == null;
    }

    @Override
    public int hashCode() {
        return getMacAddress() != null ? getMacAddress().hashCode() : 0;
    }
}
