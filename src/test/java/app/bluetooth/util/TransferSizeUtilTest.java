/*
 * Pins down how TransferSizeUtil sizes transfer chunks from a total and picks a packet length from
 * the current size, the total and a flag.
 */
package app.bluetooth.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TransferSizeUtilTest {

    @Test
    public void chunkSizeRoundsAPercentUpTo512AndCapsIt() {
        // Worked: 1% of 10000 is 100, rounded up to 512; 1% of 100000 is 1000, rounded up to 1024;
        // 1% of 1000000 is 10000, capped at 4096; a total of 300 comes back as 300.
        assertEquals(300, TransferSizeUtil.computeChunkSize(300));
        assertEquals(512, TransferSizeUtil.computeChunkSize(10000));
        assertEquals(1024, TransferSizeUtil.computeChunkSize(100000));
        assertEquals(4096, TransferSizeUtil.computeChunkSize(1000000));
    }

    @Test
    public void packetLengthKeepsTheCurrentSizeOrCapsTheRest() {
        // A nonzero current size of 100 is kept while 999 becomes 512; with no current size a
        // total of 300 gives 299 with either flag, and with the flag set a total of 1000 gives
        // 508.
        assertEquals(100, TransferSizeUtil.getPacketLength(100, 1000, false));
        assertEquals(512, TransferSizeUtil.getPacketLength(999, 1000, false));
        assertEquals(299, TransferSizeUtil.getPacketLength(0, 300, false));
        assertEquals(508, TransferSizeUtil.getPacketLength(0, 1000, true));
        assertEquals(299, TransferSizeUtil.getPacketLength(0, 300, true));
    }
}
