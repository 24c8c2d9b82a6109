/*
 * Link states of a tracker, as reported to both listener types.
 */
package com.valnora.mttrackit.enums;

public enum ConnectionState {
    DeviceLinkStatus_Connecting,
    DeviceLinkStatus_Connected,
    DeviceLinkStatus_ConnectFailed,
    DeviceLinkStatus_Disconnect
}
