/*
 * Robolectric setup shared by the tracker tests: it resets the library's static state, turns on
 * Bluetooth and the LE feature, and offers helpers that chain scan, bindingVerify and
 * bindMTTracker while advancing the main looper. results and heard record callback and listener
 * events in order, so tests compare whole sequences.
 */
package com.valnora.mttrackit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.valnora.mttrackit.base.BaseBleManager;
import com.valnora.mttrackit.enums.ConnectionState;
import com.valnora.mttrackit.interfaces.MTTrackerListener;
import com.valnora.mttrackit.interfaces.OperationCallback;
import com.valnora.mttrackit.interfaces.TrackerManagerListener;
import com.valnora.mttrackit.scan.BleScanner;
import com.valnora.mttrackit.scan.LegacyBleScanner;
import com.valnora.mttrackit.stubs.SimulatedTracker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An app with Bluetooth on and stand-in trackers (SimulatedTracker) in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    static final String MAC = "C0:4A:00:00:00:01";
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    MTTrackerManager manager;
    /**
     * What the OperationCallback of results() was told: true or false, or the error code.
     */
    final List<Object> results = new ArrayList<>();
    /**
     * What the listeners heard: connection states and RSSI updates.
     */
    final List<Object> heard = new ArrayList<>();
    final Listener listener = new Listener();

    @Before
    public void startApp() {
        // each test is a new app process: the library's singletons start afresh
        ReflectionHelpers.setStaticField(MTTrackerManager.class, "manager", null);
        ReflectionHelpers.setStaticField(BleScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(LegacyBleScanner.class, "instance", null);
        BaseBleManager.gattMap.clear();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        manager = MTTrackerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        // Runs the tasks that are already due without moving the simulated clock.
        shadowOf(getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the clock forward, running delayed work such as scan reports and RSSI polls.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * The trackers that a one-second scan lists while the tags advertise.
     */
    List<MTTracker> scan(SimulatedTracker... tags) {
        List<MTTracker> scanned = new ArrayList<>();
        // Each call carries the whole list, so the list is replaced rather than appended to.
        manager.startScan(trackers -> {
            scanned.clear();
            scanned.addAll(trackers);
        });
        for (SimulatedTracker tag : tags) {
            tag.advertise();
        }
        idleFor(1);
        // Stopping before returning keeps later adverts from changing the returned list.
        manager.stopScan();
        return scanned;
    }

    /**
     * @return what bindingVerify answered: 0 for connected, else the error code
     */
    List<Integer> verify(MTTracker tracker, String password) {
        List<Integer> answers = new ArrayList<>();
        manager.setPassword(password);
        // When connected is false the callback must pass an exception, because its code is read
        // without a null check.
        manager.bindingVerify(tracker, (connected, exception) -> answers.add(connected ? 0 : exception.getErrorCode()));
        idle();
        return answers;
    }

    /**
     * Scans, verifies and binds the tag, its listeners set.
     */
    MTTracker connectBound(SimulatedTracker tag) {
        MTTracker tracker = scan(tag).get(0);
        // A tag whose password field disagrees with its real password fails the test here.
        assertEquals(List.of(0), verify(tracker, tag.password));
        MTTracker bound = manager.bindMTTracker(tag.mac);
        // The listeners are set only after binding, so the connection's own events are not
        // recorded and heard starts empty.
        manager.setTrackerManangerListener(listener);
        bound.setTrackerListener(listener);
        return bound;
    }

    OperationCallback results() {
        // An exception's code is recorded whenever one is given, otherwise the success flag.
        return (success, exception) -> results.add(exception != null ? exception.getErrorCode() : success);
    }

    /**
     * One object serves both interfaces. The manager's overload records the address with the
     * state, and the tracker's records the bare enum, so tests can tell which listener was called.
     */
    class Listener implements TrackerManagerListener, MTTrackerListener {
        @Override
        public void onUpdateBindTrackers(List<MTTracker> trackers) {
            heard.add(trackers.size() + " bound");
        }

        @Override
        public void onUpdateConnectionState(MTTracker tracker, ConnectionState state) {
            heard.add(tracker.getMacAddress() + " " + state);
        }

        @Override
        public void onUpdateTracker(MTTracker tracker) {
            heard.add(tracker.getRssi());
        }

        @Override
        public void onUpdateConnectionState(ConnectionState state) {
            heard.add(state);
        }
    }
}
