/*
 * Receives events that the tracker sends unasked, such as a button press.
 */
package com.valnora.mttrackit.interfaces;

import com.valnora.mttrackit.enums.ReceiveIndex;

public interface ReceiveListener {
    void onReceive(ReceiveIndex index);
}
