/*
 * Byte helpers for the tracker protocol: hex conversion, the RSSI-to-distance estimate, and the
 * 16-byte command frame, whose unused tail is filled by randomBytes from a shared SecureRandom.
 */
package com.valnora.mttrackit.util;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Byte helpers of the tracker protocol.
 */
public class ByteUtils {
    /**
     * RSSI in dBm that a tracker gives at one metre.
     */
    private static final int RSSI_AT_ONE_METRE = -59;
    /**
     * Path loss exponent of the log-distance model: 2 in free space.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;
    private static final int FRAME_LENGTH = 16;
    private static final SecureRandom random = new SecureRandom();

    /**
     * bytes to upper-case hex
     */
    public static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            // Masking with 0xff stops sign extension, so (byte) -8 prints as F8.
            builder.append(String.format(Locale.US, "%02X", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * hex to bytes
     */
    public static byte[] fromHex(String hex) {
        // An odd-length string loses its last character, and a pair of non-hex characters throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * first followed by second
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] bytes = new byte[first.length + second.length];
        System.arraycopy(first, 0, bytes, 0, first.length);
        System.arraycopy(second, 0, bytes, first.length, second.length);
        return bytes;
    }

    /**
     * n random bytes
     */
    public static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * distance in metres from RSSI, by the log-distance path loss model
     */
    public static double rssiToDistance(int rssi) {
        // For example, -75 gives 10^(16/20), about 6.31 m; -59 gives exactly 1 m; readings
        // stronger than -59 give less than 1 m.
        return Math.pow(10, (RSSI_AT_ONE_METRE - rssi) / (10 * PATH_LOSS_EXPONENT));
    }

    /**
     * 16-byte command frame: 0x00, the length of command and payload, the command, the payload,
     * then random bytes.
     */
    public static byte[] commandFrame(byte command, byte[] payload) {
        byte[] frame = randomBytes(FRAME_LENGTH);
        frame[0] = 0x00;
        // The length byte counts the command byte as well, so a 2-byte payload gives 3.
        frame[1] = (byte) (payload.length + 1);
        frame[2] = command;
        // Only 13 payload bytes fit after the 3 header bytes; a longer payload makes arraycopy
        // throw IndexOutOfBoundsException.
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }
}
