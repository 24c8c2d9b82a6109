/*
 * Settings for setDisAlarmDistance; the tests expect PowerLevel_Middle to reach the tracker as
 * byte -8.
 */
package com.valnora.mttrackit.enums;

public enum DistanceLevel {
    PowerLevel_Near,
    PowerLevel_Middle,
    PowerLevel_Far
}
