/*
 * Orders groups alphabetically by title, ignoring case, so "alpha" and "Alpha" compare equal.
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.Group;

import java.util.Comparator;

public class GroupComparator implements Comparator<Group> {

	@Override
	public int compare(Group lhs, Group rhs) {
		return lhs.get_title().compareToIgnoreCase(rhs.get_title());
	}

}
