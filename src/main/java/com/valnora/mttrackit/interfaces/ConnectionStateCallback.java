/*
 * Answer of bindingVerify: connected, or false with a TrackerException holding the code.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.TrackerException;

public interface ConnectionStateCallback {
    void onUpdateConnectionState(boolean connected, TrackerException exception);
}
