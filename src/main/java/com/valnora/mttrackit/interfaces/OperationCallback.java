/*
 * Result of a command: the success flag, plus a TrackerException for some failures.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.TrackerException;

public interface OperationCallback {
    void onOperation(boolean success, TrackerException exception);
}
