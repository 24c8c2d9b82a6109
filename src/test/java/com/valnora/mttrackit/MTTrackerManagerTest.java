/*
 * Tests MTTrackerManager against SimulatedTracker objects: Bluetooth state, scanning with both
 * scanners, bindingVerify's success and error codes, firmware mapping, a bound tracker connecting
 * when it is seen in a scan, unbinding, disconnecting, dropped links and RSSI polling.
 * TrackerTestBase gives every test fresh singletons, and the main looper is advanced with idle or
 * idleFor so that asynchronous BLE steps finish.
 */
package com.valnora.mttrackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.enums.BluetoothState;
import com.valnora.mttrackit.enums.ConnectionState;
import com.valnora.mttrackit.enums.FinderVersionEnum;
import com.valnora.mttrackit.enums.TrackerModel;
import com.valnora.mttrackit.scan.LegacyBleScanner;
import com.valnora.mttrackit.stubs.SimulatedTracker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MTTrackerManagerTest extends TrackerTestBase {

    @Test
    public void checkBluetoothStateTellsOnOffAndUnsupported() {
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.checkBluetoothState());
        shadowOf(adapter).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.checkBluetoothState());
        // The adapter is still off here, so a missing LE feature takes precedence over the
        // power-off state.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.checkBluetoothState());
    }

    @Test
    public void scanListsTrackersFromTheirAdvertsUntilStopped() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        SimulatedTracker finder = new SimulatedTracker("C0:4A:00:00:00:02", "123456");
        // An advertised model of -1 is listed as MODEL_Finder, and the default is listed as
        // MODEL_F4S.
        finder.model = -1;
        finder.battery = 20;
        finder.txPower = 7;
        List<List<MTTracker>> reports = new ArrayList<>();
        manager.startScan(trackers -> reports.add(new ArrayList<>(trackers)));
        tag.advertise();
        finder.advertise();
        // This advert has flags and a UUID list but no service data, and the asserted size of 2
        // shows it is left out of the list.
        SimulatedTracker.advertise("11:22:33:44:55:66", new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE}, -40);
        idleFor(1);

        List<MTTracker> scanned = reports.get(reports.size() - 1);
        assertEquals(2, scanned.size());
        assertEquals(TrackerModel.MODEL_F4S, scanned.get(0).getName());
        assertEquals(87, scanned.get(0).getBattery());
        // -65 is the simulated tracker's default RSSI, which the legacy scanner test also sees.
        assertEquals(-65, scanned.get(0).getRssi());
        assertEquals(TrackerModel.MODEL_Finder, scanned.get(1).getName());
        assertEquals(20, scanned.get(1).getBattery());
        assertEquals(7, scanned.get(1).getRadioTxpower());

        manager.stopScan();
        // No report may arrive after stopScan, even over three more simulated seconds, and the
        // scan callback must be unregistered.
        int count = reports.size();
        idleFor(3);
        assertEquals(count, reports.size());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void legacyScannerHandsOnLegacyScanResults() {
        LegacyBleScanner scanner = LegacyBleScanner.getInstance(RuntimeEnvironment.getApplication());
        List<String> found = new ArrayList<>();
        scanner.setListener((device, rssi, scanRecord) -> found.add(device.getAddress() + " " + rssi));
        scanner.startScan();
        // No idle is needed: the legacy scanner hands the advert over before stopScan is called.
        new SimulatedTracker(MAC, "123456").advertise();
        scanner.stopScan();
        assertEquals(List.of(MAC + " -65"), found);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bindingVerifyConnectsAndReadsTheFirmware() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        tag.firmware = "1.0.73";
        MTTracker tracker = scan(tag).get(0);
        // Exactly one answer, 0, meaning connected; the firmware was read during verification.
        assertEquals(List.of(0), verify(tracker, "123456"));
        assertEquals(ConnectionState.DeviceLinkStatus_Connected, tracker.getConnectionState());
        assertEquals(FinderVersionEnum.VERSION1_0_73, tracker.getFirmwareVersion());
    }

    @Test
    public void bindingVerifyReportsEachFailure() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker tracker = scan(tag).get(0);
        // The same scanned tracker is verified again each time: wrong password 6209, empty 62015,
        // fourteen characters 6201.
        assertEquals(List.of(6209), verify(tracker, "654321"));
        assertEquals(List.of(62015), verify(tracker, ""));
        assertEquals(List.of(6201), verify(tracker, "12345678901234"));
        // When the tracker's keyMac no longer matches its address, verification fails with 6207
        // even with the right password.
        tag.keyMac = "C0:4A:00:00:00:09";
        assertEquals(List.of(6207), verify(tracker, "123456"));
    }

    @Test
    public void firmwareStringsMapToVersions() {
        String[] firmware = {"1.0.71", "1.0.72", "1.0.73", "1.1.0"};
        FinderVersionEnum[] versions = {FinderVersionEnum.VERSION1_0_71, FinderVersionEnum.VERSION1_0_72,
                FinderVersionEnum.VERSION1_0_73, FinderVersionEnum.VERSION_NONE};
        for (int i = 0; i < firmware.length; i++) {
            // Each tag gets its own address, so every connectBound creates a separate binding.
            SimulatedTracker tag = new SimulatedTracker("C0:4A:00:00:01:0" + i, "123456");
            tag.firmware = firmware[i];
            assertEquals(versions[i], connectBound(tag).getFirmwareVersion());
        }
    }

    @Test
    public void boundTrackerSeenInAScanConnectsItself() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        tag.battery = 55;
        // The binding and listeners come before any scan, so the scan alone makes the connection.
        // The manager listener hears it first, then the tracker listener, and the battery comes
        // from the advert.
        manager.setPassword("123456");
        manager.setTrackerManangerListener(listener);
        MTTracker bound = manager.bindMTTracker(MAC);
        bound.setTrackerListener(listener);
        scan(tag);
        assertEquals(List.of(MAC + " DeviceLinkStatus_Connected", ConnectionState.DeviceLinkStatus_Connected), heard);
        assertEquals(55, bound.getBattery());
    }

    @Test
    public void unBindMTTrackerUnbindsAndForgetsTheTracker() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        manager.unBindMTTracker(MAC, results());
        idle();
        assertEquals(List.of(true), results);
        assertTrue(tag.unbound);
        assertFalse(manager.bindTrackers.contains(bound));
    }

    @Test
    public void disconnectClosesTheLink() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        // The gatt is taken first, because disconnect removes it from gattMap.
        BluetoothGatt gatt = BaseBleManager.gattMap.get(MAC);
        manager.disconnect(bound);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(manager.bindTrackers.contains(bound));
        // After disconnect BaseBleManager has no queue for the address, so this command never
        // reaches the tag.
        bound.switchBellStatus(true, results());
        idle();
        assertFalse(tag.bellOn);
    }

    @Test
    public void droppedLinkIsHeardAsDisconnect() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        // An unrequested link loss reaches both listeners as DeviceLinkStatus_Disconnect.
        tag.dropLink();
        idle();
        assertEquals(List.of(MAC + " DeviceLinkStatus_Disconnect", ConnectionState.DeviceLinkStatus_Disconnect), heard);
        assertEquals(ConnectionState.DeviceLinkStatus_Disconnect, bound.getConnectionState());
    }

    @Test
    public void rssiPollReachesTheListeners() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        tag.rssi = -75;
        idleFor(3);
        // onUpdateBindTrackers fires before the poll's RSSI update; -75 gives 10^(16/20), about
        // 6.31 m.
        assertEquals(List.of("1 bound", -75), heard);
        // log-distance path loss: -59 dBm at one metre, exponent 2
        assertEquals(Math.pow(10, 16 / 20.0), bound.getDistance(), 0.01);
    }
}
