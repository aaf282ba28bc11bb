/*
 * Static byte-array helpers for checksums (XOR, CRC-32, CRC-16), SHA-256 digests, range copies and
 * null-aware comparisons. The class has no fields, so the methods share no state and can be called
 * in any order. DeviceConnectionManager uses crc16 to seal its outgoing frames.
 */
package app.bluetooth.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class ByteUtils {

    /**
     * XORs bytes 0 to length-1. A length of 0 gives 0, and a length beyond the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte xorChecksum(byte[] data, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= data[i];
        }
        return result;
    }

    public static long crc32(byte[] data, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, offset, length);
        // The value is the unsigned 32-bit checksum held in a long, so it is never negative.
        return crc32.getValue();
    }

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF) over the first length bytes.
     */
    public static int crc16(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            // Each byte enters the top half of the 16-bit register and is then shifted out MSB
            // first, one bit per inner pass.
            crc ^= (data[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // The int register keeps the bits shifted above bit 15. They never reach the 0x8000 test,
        // so masking once here still gives the correct 16-bit result.
        return crc & 0xFFFF;
    }

    public static byte[] copyRange(byte[] data, int start, int length) {
        byte[] result = new byte[length];
        System.arraycopy(data, start, result, 0, length);
        return result;
    }

    /**
     * Two nulls count as equal and one null as unequal. The same reference returns true before the
     * length check and the byte-by-byte comparison.
     */
    public static boolean arrayEquals(byte[] a, byte[] b) {
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static byte[] sha256(byte[] input) {
        // Returns null both for null input and when no SHA-256 provider is found, so callers must
        // check for null.
        if (input == null) {
            return null;
        }
        byte[] md = null;
        try {
            md = MessageDigest.getInstance("sha-256").digest(input);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md;
    }

    public static byte[] sha256Range(byte[] data, int start, int length) {
        // The range is copied first, so an out-of-range start or length throws from
        // System.arraycopy before any hashing.
        byte[] dataBlock = new byte[length];
        System.arraycopy(data, start, dataBlock, 0, length);
        return sha256(dataBlock);
    }

    public static boolean startsWith(byte[] source, byte[] prefix) {
        // A null source matches only a null prefix. A null or empty prefix matches any non-null
        // source, and a prefix longer than the source never matches.
        if (source == null) {
            return prefix == null;
        }
        if (prefix == null) {
            return true;
        }
        if (source.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (source[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

}
