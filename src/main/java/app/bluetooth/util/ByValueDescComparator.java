/*
 * Sorts scan results by signal strength, strongest first: a higher RSSI sorts earlier, and equal
 * RSSI values compare as 0.
 */
package app.bluetooth.util;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.Comparator;

public class ByValueDescComparator implements Comparator<ScanResult> {
	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		int lhsRssi;
		int rhsRssi;
		lhsRssi = lhs.getRssi();
		rhsRssi = rhs.getRssi();
		if(lhsRssi < rhsRssi){
			return 1;
		} else if (lhsRssi > rhsRssi) {
			return -1;
		}
		return 0;
	}
}
