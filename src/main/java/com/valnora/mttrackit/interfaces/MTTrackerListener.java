/*
 * Listener for one tracker: onUpdateTracker brings RSSI updates, and onUpdateConnectionState
 * brings that tracker's link changes.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.MTTracker;
import com.valnora.mttrackit.enums.ConnectionState;

public interface MTTrackerListener {
    void onUpdateTracker(MTTracker tracker);

    void onUpdateConnectionState(ConnectionState state);
}
