/*
 * Drives the library as an app would, under Robolectric, against two SimulatedTracker objects: it
 * scans for them, verifies the password on one, binds it, sends commands and queries, listens for
 * RSSI and button events, and unbinds. Every asynchronous step runs on the main looper, so nothing
 * arrives until idle() or ShadowLooper runs it. The steps follow scan, then bindingVerify, then
 * bindMTTracker, and each one is run to completion before the next starts.
 */
package com.valnora.mttrackit.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.valnora.mttrackit.MTTracker;
import com.valnora.mttrackit.MTTrackerManager;
import com.valnora.mttrackit.enums.ConnectionState;
import com.valnora.mttrackit.interfaces.MTTrackerListener;
import com.valnora.mttrackit.interfaces.OperationCallback;
import com.valnora.mttrackit.stubs.SimulatedTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * An app's use of the library, run on Robolectric with two stand-in trackers (SimulatedTracker):
 * mvn -B test -Dtest=TrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // With the adapter enabled and the LE feature declared, checkBluetoothState reports
        // BluetoothStatePowerOn; the tests show that the other two settings give the other two
        // states.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        MTTrackerManager manager = MTTrackerManager.getInstance(app);
        System.out.println("Bluetooth: " + manager.checkBluetoothState());

        // The second argument is the tracker's password; the manager's password set below must
        // match it, or bindingVerify fails with 6209 as in the tests.
        SimulatedTracker keys = new SimulatedTracker("C0:4A:00:00:00:01", "123456");
        SimulatedTracker bag = new SimulatedTracker("C0:4A:00:00:00:02", "654321");
        // These values change what bag advertises, so the two scanned entries print a different
        // name and battery.
        bag.model = 3;
        bag.battery = 40;

        List<MTTracker> scanned = new ArrayList<>();
        // Each call brings the scan's whole list, so the list is replaced rather than appended to.
        manager.startScan(trackers -> {
            scanned.clear();
            scanned.addAll(trackers);
        });
        keys.advertise();
        bag.advertise();
        // Runs one simulated second, the same time the tests give a scan before reading its list.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        for (MTTracker tracker : scanned) {
            System.out.println("Scanned " + tracker.getMacAddress() + " " + tracker.getName() + ", battery " + tracker.getBattery()
                    + ", tx power " + tracker.getRadioTxpower() + ", RSSI " + tracker.getRssi()
                    + String.format(", %.1f m", tracker.getDistance()));
        }
        manager.stopScan();

        manager.setPassword("123456");
        // In the tests the scan lists trackers in advertising order, so index 0 is keys, whose
        // unbound flag is printed at the end.
        MTTracker tracker = scanned.get(0);
        manager.bindingVerify(tracker, (connected, exception) ->
                System.out.println("bindingVerify: " + connected + (exception == null ? "" : " " + exception.getErrorCode())));
        // Runs the tasks already due without moving the clock; that is enough for the connection,
        // the verification and the firmware read.
        idle();

        MTTracker bound = manager.bindMTTracker(tracker.getMacAddress());
        System.out.println("Bound " + bound.getMacAddress() + ", firmware " + bound.getFirmwareVersion().getVersionName());
        // These requests are issued without waiting; BaseBleManager queues them and sends them one
        // at a time, so all of them reach the tracker. Ring 5 or sensitivity 0 would be refused at
        // once with 6203 or 6204.
        bound.switchBellStatus(true, result("switchBellStatus"));
        bound.setDeviceAlarmRing(3, result("setDeviceAlarmRing"));
        // A query has no callback; its answer updates getDeviceRing, which is read after idle.
        bound.queryDeviceAlarmRing();
        bound.setMoveSensitivity(2, result("setMoveSensitivity"));
        idle();
        System.out.println("Ring " + bound.getDeviceRing() + ", sensitivity " + bound.getSensitivity());

        bound.setTrackerListener(new MTTrackerListener() {
            @Override
            public void onUpdateTracker(MTTracker updated) {
                System.out.println(String.format("RSSI %d, distance %.1f m", updated.getRssi(), updated.getDistance()));
            }

            @Override
            public void onUpdateConnectionState(ConnectionState state) {
                System.out.println("Connection: " + state);
            }
        });
        // RSSI polling needs simulated time, so three seconds are run. At -71 the listener prints
        // 10^((-59+71)/20) = 10^0.6, about 4.0 m.
        keys.rssi = -71;
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        bound.setReceiveListener(index -> System.out.println("Received: " + index));
        keys.pressButton();
        idle();

        // The unbind command reaches keys, which sets its unbound flag.
        manager.unBindMTTracker(bound.getMacAddress(), result("unBindMTTracker"));
        idle();
        System.out.println("Stand-in unbound: " + keys.unbound);
    }

    /**
     * Prints the operation name, the success flag and, if an exception came, its error code.
     */
    private static OperationCallback result(String name) {
        return (success, exception) -> System.out.println(name + ": " + success + (exception == null ? "" : " " + exception.getErrorCode()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
