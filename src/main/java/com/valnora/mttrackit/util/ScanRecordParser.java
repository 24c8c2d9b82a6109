/*
 * Walks an advertising record one structure at a time and keeps the hex of its service-data
 * structure in a JSON object. A record without service data gives an empty object, not null.
 */
package com.valnora.mttrackit.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * Reads an advertising record, a run of [length][type][data] structures.
 */
public class ScanRecordParser {
    private static final int TYPE_SERVICE_DATA = 0x16;

    /**
     * @return "serviceData": the hex of the service-data structure, its UUID included; null where the
     * record can't be read
     */
    public static JSONObject parseToJson(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        int index = 0;
        try {
            // A zero length byte ends the walk, as the zero padding after the last structure does.
            while (index < scanRecord.length && scanRecord[index] != 0) {
                int length = scanRecord[index] & 0xff;
                // index + length is the structure's last byte; a structure that runs past the end
                // rejects the whole record.
                if (index + length >= scanRecord.length) {
                    return null;
                }
                if ((scanRecord[index + 1] & 0xff) == TYPE_SERVICE_DATA) {
                    // The length counts the type byte, so the data is length - 1 bytes; a later
                    // service-data structure overwrites an earlier one.
                    jsonObject.put("serviceData", ByteUtils.toHex(Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
                }
                index += length + 1;
            }
        } catch (JSONException e) {
            return null;
        }
        return jsonObject;
    }
}
