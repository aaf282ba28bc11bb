/*
 * Computes chunk and packet sizes for splitting a transfer.
 */
package app.bluetooth.util;

import android.util.Log;

public class TransferSizeUtil {

	/**
	 * Takes about 1% of the size, rounded up to a multiple of 512 with a floor of 512 and a cap of
	 * 4096; for example 100000 gives 1000 and then 1024, 600 gives 512, and sizes under 512 give
	 * themselves.
	 */
	public static int computeChunkSize(int imageSize) {
		int onePercentBytes = imageSize/100;
		if (imageSize < 512) {
			onePercentBytes = imageSize;
		} else {
			// round up towards a multiple of 512
			int padding;
			if (onePercentBytes < 512) {
				padding = 512 - onePercentBytes;
			} else {
				padding = (512 - onePercentBytes % 512) % 512;
			}
			if (padding != 0) {
				onePercentBytes += padding;
			}
		}
		if(onePercentBytes > 4096)
			onePercentBytes = 4096;
		Log.e("", "imageSize = " + imageSize + " onepercentBytes = " + onePercentBytes + " crc total Count " + (imageSize+onePercentBytes-1)/onePercentBytes);
		return onePercentBytes;
	}

	/**
	 * @param curSize 当前计算到大小
	 * @param totalSize 总的大小
	 * @return 返回下次传输大小
	 */
	public static int getPacketLength(int curSize, int totalSize, boolean remainder) {
		// Keeps curSize while it is non-zero and below totalSize-1; otherwise returns totalSize-1
		// capped at 512, or, with remainder set, 508 when totalSize exceeds 509.
		int packetLen;
		if (curSize!=0 && (curSize < totalSize-1))
			packetLen = curSize;
		else {
			if (!remainder) {
				packetLen = totalSize-1;
				if (packetLen > 512)
					packetLen = 512;
			} else
				packetLen = totalSize>509?508:totalSize-1;
		}
		return packetLen;

	}

}
