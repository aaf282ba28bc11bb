/*
 * Checks ByteUtils checksums and the SHA-256 helper against well-known test vectors, and the null
 * handling of its array comparisons.
 */
package app.bluetooth.util;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class ByteUtilsTest {

    @Test
    public void checksums() {
        // "123456789" is the standard check input: 0x29B1 is the CRC-16/CCITT-FALSE check value
        // and 0xCBF43926 the CRC-32 one.
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0x29B1, ByteUtils.crc16(check, check.length));
        assertEquals(0xCBF43926L, ByteUtils.crc32(check, 0, check.length));
        // Only the first 3 bytes are folded: 1 ^ 2 ^ 8 = 0x0B, and the trailing 4 is left out.
        assertEquals(0x0B, ByteUtils.xorChecksum(new byte[]{1, 2, 8, 4}, 3));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                HexUtils.toHex(ByteUtils.sha256("abc".getBytes(StandardCharsets.US_ASCII))));
        // Hashing null returns null instead of throwing.
        assertNull(ByteUtils.sha256(null));
    }

    @Test
    public void comparisonsWithNulls() {
        byte[] a = {1, 2, 3};
        assertTrue(ByteUtils.arrayEquals(null, null));
        assertFalse(ByteUtils.arrayEquals(null, a));
        assertFalse(ByteUtils.arrayEquals(a, null));
        assertTrue(ByteUtils.arrayEquals(a, new byte[]{1, 2, 3}));
        assertFalse(ByteUtils.arrayEquals(a, new byte[]{1, 2}));
        assertFalse(ByteUtils.arrayEquals(a, new byte[]{1, 2, 4}));
        // startsWith treats a null prefix as matching any array, even a null one, but a null array
        // matches no real prefix; a prefix longer than the array never matches.
        assertTrue(ByteUtils.startsWith(null, null));
        assertFalse(ByteUtils.startsWith(null, a));
        assertTrue(ByteUtils.startsWith(a, null));
        assertTrue(ByteUtils.startsWith(a, new byte[]{1, 2}));
        assertFalse(ByteUtils.startsWith(new byte[]{1}, new byte[]{1, 2}));
        assertFalse(ByteUtils.startsWith(a, new byte[]{2}));
    }
}
