package app.bluetooth.util;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.Comparator;

public class ByValueDescComparator implements Comparator<ScanResult> {
	@Override
	public int compare(ScanResult lhs, ScanResult rhs) {
		int hashCodeLhs;
		int hashCodeRhs;
		hashCodeLhs = lhs.getRssi();
		hashCodeRhs = rhs.getRssi();
		if(hashCodeLhs < hashCodeRhs){
			return 1;
		} else if (hashCodeLhs > hashCodeRhs) {
			return -1;
		}
		return 0;
	}
}
