/*
 * Handles one decrypted notification from a connected tracker. It runs on the manager's handler,
 * posted by GattCallback.onCharacteristicChanged. The payload is decrypted with the tracker's
 * token, and byte 2 selects the reply type. Depending on that type, the result goes to the
 * tracker's operation callback, the receive listener or the manager's delete callback, or it is
 * cached on the tracker. Reply 0x13 completes the connection handshake, which moves the address to
 * STATE_COMPLET and starts the alarm-ring query and the firmware read.
 */
package com.valnora.mttrackit;

import android.bluetooth.BluetoothGattCharacteristic;

import com.valnora.mttrackit.util.AesCipher;
import com.valnora.mttrackit.util.TrackerLog;
import com.valnora.mttrackit.util.ByteUtils;
import com.valnora.mttrackit.util.BleConstants;
import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.enums.ReceiveIndex;
import com.valnora.mttrackit.interfaces.OperationCallback;
import com.valnora.mttrackit.interfaces.ReceiveListener;

import java.util.Arrays;

/**
 * Captures one notification's context, so it can be processed later on the handler thread.
 */
class CharacterChangedTask implements Runnable{

    final GattCallback callback;
    final BluetoothGattCharacteristic characteristic;
    /**
     * Looked up from connectionMap when the notification arrived; the task uses it even if the
     * tracker has since been removed.
     */
    final MTTracker tracker;
    final String address;

    CharacterChangedTask(GattCallback callback, BluetoothGattCharacteristic characteristic, MTTracker tracker, String address){
        this.callback = callback;
        this.characteristic = characteristic;
        this.tracker = tracker;
        this.address = address;
    }

    @Override
    public void run() {
        byte[] receiveData = characteristic.getValue();
        byte[] ackData;
        // The token comes from the tracker and serves as the AES key for every frame after the
        // handshake.
        byte[] token = tracker.getToken();
        try {
            ackData = AesCipher.decrypt(token, receiveData);
            TrackerLog.logDebug("onCharacterChanged " + ByteUtils.toHex(ackData) + " " + Arrays.toString(ackData) + " " + address);
        } catch (Exception e) {
            e.printStackTrace();
            // A notification that fails to decrypt is printed and dropped, and no callback is
            // invoked for it.
            return;
        }

        // Byte 2 of the decrypted frame is the reply code and byte 3 is its status or value. For
        // example, a frame with 0x23 at index 2 and 0x00 at index 3 reports that setting the alarm
        // sound succeeded.
        switch (ackData[2]) {

            // These three reply codes share one rule: status 0x00 reports success with no error,
            // and any other status reports failure as TrackerException 62013.
            case 0x05:
            case 0x1E:
            case 0x20:
                //通用操作的ACK回复
                OperationCallback operationCallback = tracker.getOperationCallback();
                if (operationCallback != null) {
                    if (ackData[3] == 0x00) {
                        operationCallback.onOperation(true, null);
                    } else
                        operationCallback.onOperation(false, new TrackerException(62013, "operation fail"));
                }
                break;

            // The receive listener fires only when the status byte is not 0x01; a frame carrying
            // 0x01 is ignored.
            case 0x0D://有按键触发的ACK回复
                if (ackData[3] != 0x01) {
                    ReceiveListener receiveListener = tracker.getReceiveListener();
                    if (receiveListener != null) {
                        receiveListener.onReceive(ReceiveIndex.InstrucIndex_ButtonPushed);
                    }
                }
                break;

            // This is the reply to the 0x13 bound frame that CharacterWriteTask sends after the
            // app key is written. It acts only while the address is in STATE_PASSWORDVALIDATING,
            // so a repeated reply after STATE_COMPLET does nothing.
            case 0x13://往Finder中写bound的KEY的ACK回复
                Integer state = callback.manager.connectionStateMap.get(address);
                if (ackData[3] == 0x00) {//bound成功
                    TrackerLog.logWithTag("onCharacterChanged", "bind success");
                    //将bound成功的设备添加到集合中，并通知用户
                    if (state != null) {
                        if (state == callback.manager.STATE_PASSWORDVALIDATING) {
                            // setTrackerConnected moves the state to STATE_COMPLET. That lets
                            // rssiRunnable poll this address and makes a later link loss count as
                            // a disconnect rather than a connect failure.
                            callback.manager.setTrackerConnected(address);//连接完成，接口处理

                            tracker.queryDeviceAlarmRing();

                            TrackerLog.logWithTag("onCharacterChanged", "start read firmware version !");
                            // The read result arrives in CharacterReadTask, which records the
                            // firmware version on the tracker.
                            BaseBleManager.getInttance().readData(address, BleConstants.DEVICE_INFO_SERVICE_UUID, BleConstants.FIRMWARE_REVISION_UUID);//读取固件版本号
                        }
                    }
                } else {//bound失败
                    if (state != null && state == callback.manager.STATE_PASSWORDVALIDATING) {
                        TrackerLog.logWithTag("onCharacterChanged", "password validate error");
                        // A wrong password ends the attempt with code 6209; setTrackerConnectFail
                        // drops the address from both maps and disconnects.
                        callback.manager.setTrackerConnectFail(address, new TrackerException(6209, "password validate error"));
                    }
                }
                break;

            case 0x14://设备的解绑ACK
                // This is the reply to the frame sent by unBindMTTracker. Without a registered
                // delete callback the reply is ignored entirely, including the disconnect.
                if (callback.manager.mDeleteCallback != null) {
                    if (ackData[3] == 0x00) {
                        TrackerLog.logWithTag("onCharacterChanged", "delete bound success");
                        // disconnect runs before the callback, so the tracker is already gone from
                        // bindTrackers and both maps when the caller hears of success.
                        callback.manager.disconnect(tracker);
                        callback.manager.mDeleteCallback.onOperation(true, null);
                    } else {
                        TrackerLog.logWithTag("onCharacterChanged", "delete bound failed");
                        callback.manager.mDeleteCallback.onOperation(false, new TrackerException(62013, "operation fail"));
                    }
                }
                break;

            case 0x23:
                //设置报警声音回复
                TrackerLog.logError(address + " set alarm type: success?  " + (ackData[3] == 0x00));
                OperationCallback operationCallback2 = tracker.getOperationCallback();
                if (operationCallback2 != null) {
                    // Unlike the 0x05 group, a failure here passes a null exception, so callers
                    // must rely on the boolean.
                    operationCallback2.onOperation(ackData[3] == 0x00, null);
                }
                break;

            case 0x24:
                //查询报警声音回复
                TrackerLog.logError(address + " query alarm type" + ackData[3]);
                // The raw value byte is stored unchanged, with no mapping.
                tracker.setDeviceRing(ackData[3]);
                break;

            case 0x25:
                //设置移动灵敏度开关回复
                TrackerLog.logError(address + " SET sensitivity fun success?  " + (ackData[3] == 0x00));
                if (ackData[3] != 0x00) {
                    // A non-zero status inverts the cached switch value instead of querying the
                    // device again.
                    tracker.setOpenSensitivity(!tracker.isOpenSensitivity());
                }
                OperationCallback calbackForSensitivity = tracker.getOperationCallback();
                if (calbackForSensitivity != null) {
                    calbackForSensitivity.onOperation(ackData[3] == 0x00, null);
                }
                break;

            case 0x26:
                //查询移动灵敏度开关回复
                TrackerLog.logError(address + " query sensitivity fun is open? " + (ackData[3] == 0x01));
                // Only 0x01 counts as on; every other value, including unexpected ones, stores
                // off.
                tracker.setOpenSensitivity(ackData[3] == 0x01);
                break;

            case 0x27:
                //设置移动灵敏度回复
                TrackerLog.logError(address + " set sensitivity is success ? " + (ackData[3] == 0x00));
                OperationCallback calbackForSensitivity2 = tracker.getOperationCallback();
                if (calbackForSensitivity2 != null) {
                    calbackForSensitivity2.onOperation(ackData[3] == 0x00, null);
                }
                break;

            case 0x28:
                //查询移动灵敏度回复
                byte senseRang = ackData[3];
                TrackerLog.logError(address + " query sensitivity is " + senseRang);
                // The raw byte is mapped to a level: 0x03 or 0x06 gives 1, 0x0D gives 2, and
                // anything else, such as 0x00 or 0x0A, gives 3.
                if (ackData[3] == 0x03 || ackData[3] == 0x06) {
                    tracker.setSensitivity(1);
                } else if (ackData[3] == 0x0D) {
                    tracker.setSensitivity(2);
                } else {
                    tracker.setSensitivity(3);
                }
                break;
        }
    }
}
