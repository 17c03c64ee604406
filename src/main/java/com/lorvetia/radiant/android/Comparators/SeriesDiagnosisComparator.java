/*
 * Orders series by diagnosis, ignoring case, with a null diagnosis after every non-null one and
 * two nulls equal; e.g. "flu", null, "Asthma" sorts to "Asthma", "flu", null.
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.Series;

import java.util.Comparator;

public class SeriesDiagnosisComparator implements Comparator<Series> {

	@Override
	public int compare(Series lhs, Series rhs) {
		int result = 1;
		String l = lhs.get_diagnosis();
		String r = rhs.get_diagnosis();
		if(l == null ^ r == null) {
			//Lefthand is null but not righthand or vice-versa.
			if(l == null) {
				result = 1;
			}
			else result = -1;
		}
		else if(l == null && r == null) {
			//They're both equal.
			result = 0;
		}
		else result = l.compareToIgnoreCase(r);
		return result;
	}

}
