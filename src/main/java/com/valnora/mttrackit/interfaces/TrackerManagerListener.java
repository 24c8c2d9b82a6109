/*
 * Manager-wide listener: changes to the bound list, and link changes of any bound tracker together
 * with that tracker.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.MTTracker;
import com.valnora.mttrackit.enums.ConnectionState;

import java.util.List;

public interface TrackerManagerListener {
    void onUpdateBindTrackers(List<MTTracker> trackers);

    void onUpdateConnectionState(MTTracker tracker, ConnectionState state);
}
