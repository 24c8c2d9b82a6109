/*
 * Unrequested events from a tracker; a button press arrives as InstrucIndex_ButtonPushed.
 */
package com.valnora.mttrackit.enums;

public enum ReceiveIndex {
    InstrucIndex_ButtonPushed
}
