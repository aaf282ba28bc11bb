package app.bluetooth.util;

import app.model.ValueEntry;

import java.util.Comparator;

public class ByValueDescComparator implements Comparator<ValueEntry> {
	@Override
	public int compare(ValueEntry lhs, ValueEntry rhs) {
		int hashCodeLhs;
		int hashCodeRhs;
		hashCodeLhs = lhs.getValue();
		hashCodeRhs = rhs.getValue();
		if(hashCodeLhs < hashCodeRhs){
			return 1;
		} else {
			return -1;
		}
	}
}
