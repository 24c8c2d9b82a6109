/*
 * Accepts an advertisement only when its parsed serviceData hex string has the expected header and
 * one of two type bytes.
 */
package com.valnora.mttrackit.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDataValidator {

    public static boolean isTrackerAdvertisement(byte[] advertisementData) {
        JSONObject jsonObject = ScanRecordParser.parseToJson(advertisementData);
        if (jsonObject == null) {
            return false;
        }
        String sd = null;
        try {
            sd = jsonObject.getString("serviceData");
        } catch (JSONException e) {}

        // For example, a 24-character "E1FFA10B..." passes, while "E1FFA10D...", a shorter string
        // or a missing key returns false; only the last byte compare ignores case.
        if (sd != null
                && sd.length() >= 24
                && sd.startsWith("E1FF")
                && "A1".equals(sd.substring(4, 6))) {
            if ("0B".equalsIgnoreCase(sd.substring(6, 8))) {
                return true;
            } else if ("0C".equalsIgnoreCase(sd.substring(6, 8))) {
                return true;
            }
        }
        return false;
    }

}
