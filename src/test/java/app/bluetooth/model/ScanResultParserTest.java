/*
 * Feeds raw advertising bytes to ScanResultParser through the scanner library's ScanResult and
 * checks each field it extracts, then shows that damaged records leave the MAC unset.
 */
package app.bluetooth.model;

import android.bluetooth.BluetoothAdapter;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScanResultParserTest {

    @Test
    public void advertFieldsAndShortRecords() {
        byte[] record = {0x02, 0x01, 0x06, 0x13, (byte) 0xFF, 0x00, (byte) 0x86, (byte) 0x85, 0x53, 0x54,
                0x20, (byte) 0xAD, 0x07, 0x01, 0x22, 0x00, 0x00, 0x66, 0x55, 0x44, 0x33, 0x22, 0x11};
        ScanResultParser right = parse(record);
        assertEquals("11:22:33:44:55:66", right.getMac());
        assertEquals(45, right.getLevel());
        assertEquals(7, right.getPairId());
        assertEquals(1034, right.getVersion());
        // The RSSI of -48 comes from the ScanResult built in parse, not from the record bytes.
        assertEquals(-48, right.getRssi());
        assertFalse(right.isStatusOk());
        // Changing byte 10 alone flips isStatusOk from false to true, so the status is read from
        // that byte.
        record[10] = 0x1F;
        assertTrue(parse(record).isStatusOk());

        // Dropping the last byte, or changing byte 3 to a larger or a smaller value, makes getMac
        // return null rather than a partial address.
        assertNull(parse(Arrays.copyOf(record, 22)).getMac());
        record[3] = 0x14;
        assertNull(parse(record).getMac());
        record[3] = 0x02;
        assertNull(parse(record).getMac());
    }

    private static ScanResultParser parse(byte[] record) {
        ScanResultParser parser = new ScanResultParser();
        // parseFromBytes is called through Robolectric's reflection helper to turn the raw bytes
        // into a ScanRecord; the device address and RSSI are fixed for every call.
        parser.parseScanResult(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66"),
                ReflectionHelpers.<ScanRecord>callStaticMethod(ScanRecord.class, "parseFromBytes", ClassParameter.from(byte[].class, record)), -48, 0));
        return parser;
    }
}
