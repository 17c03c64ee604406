/*
 * Orders series by ascending key, using the key type's own compareTo.
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.Series;

import java.util.Comparator;

public class SeriesIDComparator implements Comparator<Series> {

	@Override
	public int compare(Series lhs, Series rhs) {
		return lhs.get_key().compareTo(rhs.get_key());
	}

}
