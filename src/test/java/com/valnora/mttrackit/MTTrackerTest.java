/*
 * Tests commands to a connected SimulatedTracker: back-to-back commands that all arrive through
 * BaseBleManager's queue, queries that update local getters, button events, range checks that
 * refuse before sending, sensitivity codes that depend on the firmware, and a refused move alarm
 * that resets the local flag.
 */
package com.valnora.mttrackit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnora.mttrackit.enums.DistanceLevel;
import com.valnora.mttrackit.enums.ReceiveIndex;
import com.valnora.mttrackit.stubs.SimulatedTracker;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MTTrackerTest extends TrackerTestBase {

    @Test
    public void commandsIssuedBackToBackAllReachTheTracker() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        // Seven commands are issued without any idle; the queue sends them one at a time and
        // results collects seven trues in order.
        bound.switchBellStatus(true, results());
        bound.setDeviceAlarmRing(2, results());
        bound.setLoseAlert(true, results());
        bound.setDisAlarmDelay(5, results());
        bound.setDisAlarmDistance(DistanceLevel.PowerLevel_Middle, results());
        bound.setMoveAlarm(true, results());
        bound.setMoveSensitivity(3, results());
        idle();
        assertEquals(Collections.nCopies(7, true), results);
        assertTrue(tag.bellOn);
        assertEquals(2, tag.ring);
        assertTrue(tag.lossAlert);
        // A delay of 5 is stored by the tracker as 5000 ms; PowerLevel_Middle arrives as byte -8,
        // and sensitivity level 3 as code 0x1A.
        assertEquals(5000, tag.alarmDelayMs);
        assertEquals(Byte.valueOf((byte) -8), tag.rangeByte);
        assertTrue(tag.moveAlarm);
        assertEquals(0x1A, tag.sensitivityCode);

        tag.ring = 4;
        tag.moveAlarm = false;
        // The tracker's values are changed first, so the getters can only match if the query
        // answers arrived; code 0x1A reads back as level 3.
        bound.queryDeviceAlarmRing();
        bound.queryMoveAlarm();
        bound.queryMoveSensitivity();
        idle();
        assertEquals(4, bound.getDeviceRing());
        assertFalse(bound.isOpenSensitivity());
        assertEquals(3, bound.getSensitivity());
    }

    @Test
    public void buttonReachesTheReceiveListener() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        List<ReceiveIndex> received = new ArrayList<>();
        connectBound(tag).setReceiveListener(received::add);
        tag.pressButton();
        idle();
        assertEquals(List.of(ReceiveIndex.InstrucIndex_ButtonPushed), received);
    }

    @Test
    public void outOfRangeRingAndSensitivityAreRefusedWithNothingSent() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        MTTracker bound = connectBound(tag);
        // Both refusals come synchronously, before any idle, with 6203 and 6204; the unchanged
        // ring and code show nothing was sent.
        bound.setDeviceAlarmRing(5, results());
        bound.setMoveSensitivity(0, results());
        assertEquals(List.of(6203, 6204), results);
        // A valid command afterwards still goes through normally.
        bound.switchBellStatus(true, results());
        idle();
        assertEquals(List.of(6203, 6204, true), results);
        assertEquals(0, tag.ring);
        assertEquals(0x0D, tag.sensitivityCode);
    }

    @Test
    public void sensitivityLevelOneCodeFollowsTheFirmwareAndQueriesMapBack() {
        SimulatedTracker older = new SimulatedTracker(MAC, "123456");
        older.sensitivityCode = 0x1A;
        SimulatedTracker newer = new SimulatedTracker("C0:4A:00:00:00:02", "123456");
        newer.firmware = "1.0.73";
        MTTracker olderBound = connectBound(older);
        MTTracker newerBound = connectBound(newer);
        // the connection queried the codes back
        assertEquals(3, olderBound.getSensitivity());
        assertEquals(2, newerBound.getSensitivity());

        // Level 1 sends 0x03 on the tag's default firmware and 0x06 on 1.0.73.
        olderBound.setMoveSensitivity(1, results());
        newerBound.setMoveSensitivity(1, results());
        newerBound.queryMoveSensitivity();
        // The local value is set to 0 after the query is issued but before it is answered, so the
        // asserted 1 shows the query's answer overwrote it.
        newerBound.setSensitivity(0);
        idle();
        assertEquals(0x03, older.sensitivityCode);
        assertEquals(0x06, newer.sensitivityCode);
        assertEquals(1, newerBound.getSensitivity());

        // right after the connection callback the firmware is still unread: 0x03
        SimulatedTracker unread = new SimulatedTracker("C0:4A:00:00:00:03", "123456");
        unread.firmware = "1.0.73";
        MTTracker tracker = scan(unread).get(0);
        // The command runs inside the verify callback, before the firmware read has finished.
        manager.bindingVerify(tracker, (connected, exception) -> tracker.setMoveSensitivity(1, results()));
        idle();
        assertEquals(0x03, unread.sensitivityCode);
    }

    @Test
    public void refusedMoveAlarmSetRevertsTheLocalFlag() {
        SimulatedTracker tag = new SimulatedTracker(MAC, "123456");
        tag.firmware = "1.0.71";
        // With firmware 1.0.71 the tracker refuses the move alarm: the callback gets false with no
        // exception, and isOpenSensitivity reverts to false.
        MTTracker bound = connectBound(tag);
        bound.setMoveAlarm(true, results());
        idle();
        assertEquals(List.of(false), results);
        assertFalse(bound.isOpenSensitivity());
    }
}
