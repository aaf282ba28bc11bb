/*
 * Checks the colon-separated hex helpers in HexUtils, including how bad input and out-of-range
 * slices are handled.
 */
package app.bluetooth.util;

import org.junit.Test;

import static org.junit.Assert.*;

public class HexUtilsTest {

    @Test
    public void colonHexConversions() {
        byte[] data = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0a:ff:00", HexUtils.toColonHex(data));
        assertArrayEquals(data, HexUtils.fromColonHex("0a:ff:00"));
        // Parsing ignores case, and a pair that is not hex ("zz") or a single digit ("1") each
        // become 0 rather than failing.
        assertArrayEquals(new byte[]{0x0A, 0, 0, (byte) 0xFF}, HexUtils.fromColonHex("0A:zz:1:Ff"));
        assertNull(HexUtils.fromColonHex(null));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, HexUtils.intToBytes(0x01020304));
        // The third argument is a length: from index 1, two bytes give "ff:00".
        assertEquals("ff:00", HexUtils.toColonHexRange(data, 1, 2));
        // A slice running past the end, or with a negative start or length, gives an empty string.
        assertEquals("", HexUtils.toColonHexRange(data, 1, 3));
        assertEquals("", HexUtils.toColonHexRange(data, -1, 2));
        assertEquals("", HexUtils.toColonHexRange(data, 1, -1));
    }
}
