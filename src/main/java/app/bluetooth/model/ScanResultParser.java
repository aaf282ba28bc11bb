/*
 * Decodes one BLE advertisement into fields read from fixed byte offsets of the raw scan record,
 * then exposes a few of them through getters. parseScanResult is the only writer. It checks
 * lengths first and returns before touching any field, so a rejected record leaves every value
 * from the previous successful parse in place. Because infoByte starts at -1 and statusBits at 0,
 * getPairId returns -1 and isStatusOk returns true until a parse succeeds.
 */
package app.bluetooth.model;

import app.bluetooth.util.HexUtils;
import app.bluetooth.util.Logger;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.io.Serializable;

public class ScanResultParser implements Serializable {
    private String mac;
    private String bluetoothAddress;
    private int rssi;
    private final byte[] deviceIdBytes = new byte[4];
    private byte[] payload;

    private int typeByte = 0;
    private int flagByte = 0;
    private int infoByte = -1;
    private int majorVersion = 0;
    private int minorVersion = 0;

    private boolean enabled = false;
    private int level = 0;

    private int modeBits = 0;
    private int flagBitFour = 0;
    private int rangeBits = 0;
    private int statusBits = 0;

    private boolean flagged = false;

    /**
     * 解析广播
     */
    public void parseScanResult(ScanResult scanResult) {
        Logger.info("parse scanResult==================================");
        if (scanResult == null || scanResult.getScanRecord() == null) {
            Logger.info("parse scanResult == null||scanResult.getScanRecord() == null");
            Logger.info("parse scanResult==================================");
            return;
        }

        byte[] data = scanResult.getScanRecord().getBytes();
        if (data == null || data.length < 23) {
            return;
        }

        // Byte 3 is taken as a length. The record must reach index len + 4, and that end must be
        // at least 8, so data[3] = 26 gives endIndex 30.
        int len = data[3] & 0xFF;
        int endIndex = len + 3 + 1;
        if (data.length < endIndex || endIndex < 5 + 3) {
            return;
        }

        byte[] target = new byte[6];
        // Bytes 17 to 22 hold the six address bytes.
        System.arraycopy(data, 17, target, 0, target.length);

        // The address bytes are stored in reverse order
        byte[] macBytes = new byte[target.length];
        for (int i = 0; i < macBytes.length; i++) {
            macBytes[i] = target[macBytes.length - 1 - i];
        }

        // The seven payload bytes at 23..29 are copied only when both the array and the declared
        // length reach 30; otherwise payload keeps whatever an earlier parse stored.
        if (data.length >= 30 && endIndex >= 30) {
            payload = new byte[7];
            System.arraycopy(data, 23, payload, 0, payload.length);
        }

        // Reversed bytes 01 02 03 04 05 06 become "06:05:04:03:02:01".
        mac = "" + HexUtils.toColonHexRange(macBytes, 0, macBytes.length);

        bluetoothAddress = scanResult.getDevice().getAddress().toLowerCase();

        // endIndex is reused, first as the index len + 4 - 8 (that is, data[len - 4]) and then as
        // the value of that byte.
        endIndex = endIndex - (5 + 3);
        endIndex = data[endIndex] & 0xFF;
        int maskedFlags = 0xEF;
        maskedFlags = maskedFlags & endIndex;
        // flagged needs every bit of 0xEF set and ignores bit 0x10, so 0xFF and 0xEF pass while
        // 0xEE fails.
        flagged = (maskedFlags == 0xEF);

        rssi = scanResult.getRssi();

        int deviceBytesStartIndex = 5 + 1;
        // Bytes 6..9 are copied in order into the fixed four-byte array, which is reused, so each
        // successful parse overwrites it.
        for (int i = 0; i < deviceIdBytes.length; i++) {
            deviceIdBytes[i] = data[i + deviceBytesStartIndex];
        }

        // Bytes 10..14 are read unsigned, so each value lies in 0..255.
        typeByte = data[10] & 0xFF;
        flagByte = data[11] & 0xFF;
        infoByte = data[12] & 0xFF;
        majorVersion = data[13] & 0xFF;
        minorVersion = data[14] & 0xFF;

        // Bit 7 of flagByte is the enabled switch and bits 0..6 are the level, so 0x85 gives
        // enabled with level 5.
        enabled = (flagByte & 0x80) == 0x80;
        level = flagByte & 0x7F;

        // The masks keep the bits in place without shifting: modeBits is 0..3, flagBitFour is 0 or
        // 4, rangeBits is 0, 8, 16 or 24, and statusBits is 0 or 32.
        modeBits = typeByte & 3;
        flagBitFour = typeByte & 4;
        rangeBits = typeByte & 24;
        statusBits = typeByte & 32;
    }


    public int getVersion() {
        // Major 2 and minor 5 give 2005.
        return majorVersion * 1000 + minorVersion;
    }
    public int getLevel() {
        return level;
    }

    public String getMac() {
        return mac;
    }
    public int getPairId() {
        // Unsigned byte 12 of the record, or -1 before any successful parse.
        return infoByte;
    }

    public boolean isStatusOk() {
        // True when bit 5 of typeByte is clear.
        return statusBits == 0;
    }

    public int getRssi() {
        return rssi;
    }

}
