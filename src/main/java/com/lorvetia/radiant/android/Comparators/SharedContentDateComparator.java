/*
 * Orders shared content newest first by comparing rhs's dateShared to lhs's, reversing the
 * ascending order.
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.SharedContent;

import java.util.Comparator;

public class SharedContentDateComparator implements Comparator<SharedContent> {

	@Override
	public int compare(SharedContent lhs, SharedContent rhs) {
		return rhs.get_dateShared().compareTo(lhs.get_dateShared());
	}
}
