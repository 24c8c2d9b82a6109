/*
 * Checks ServiceDataValidator on adverts built by isTracker: service data starting E1 FF A1 0B or
 * 0C is accepted, while 0D, an E2 first byte, only 11 bytes of data, or a length byte that runs
 * past the record's end are refused.
 */
package com.valnora.mttrackit.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServiceDataValidatorTest {

    @Test
    public void acceptsOnlyTrackerServiceData() {
        assertTrue(isTracker("E1FFA10B57C04A0000000104"));
        assertTrue(isTracker("E1FFA10C57C04A000000010400"));
        assertFalse(isTracker("E1FFA10D57C04A0000000104"));
        assertFalse(isTracker("E2FFA10B57C04A0000000104"));
        assertFalse(isTracker("E1FFA10B57C04A00000001"));
        // a structure longer than the record
        assertFalse(ServiceDataValidator.isTrackerAdvertisement(ByteUtils.fromHex("0201060F16E1FFA10B57C04A0000000104")));
    }

    /**
     * An advert of flags and this service data.
     */
    private static boolean isTracker(String serviceData) {
        // The length byte counts the data bytes plus the 16 type byte, so 24 hex digits, which are
        // 12 bytes, give 0D.
        String length = String.format("%02X", serviceData.length() / 2 + 1);
        return ServiceDataValidator.isTrackerAdvertisement(ByteUtils.fromHex("020106" + length + "16" + serviceData));
    }
}
