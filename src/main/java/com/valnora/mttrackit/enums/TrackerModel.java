/*
 * Models that MTTracker.getName returns, decided from the tracker's advert.
 */
package com.valnora.mttrackit.enums;

public enum TrackerModel {
    MODEL_Finder,
    MODEL_F4S,
    MODEL_F3S,
    MODEL_F5,
    MODEL_F6
}
