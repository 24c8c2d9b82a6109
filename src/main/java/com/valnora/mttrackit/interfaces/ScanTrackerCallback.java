/*
 * Scan callback; each call carries the scan's whole current list of trackers.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.MTTracker;

import java.util.List;

public interface ScanTrackerCallback {
    void onScannedTracker(List<MTTracker> trackers);
}
