package com.lorvetia.radiant.android;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Set operations on string lists that keep the first list's order. A null list counts as empty.
 */
public class MergeLists {

	public static List<String> intersection(List<String> list1, List<String> list2) {
		ArrayList<String> result = new ArrayList<String>();
		if (list1 == null || list2 == null)
			return result;
		for (String s : new LinkedHashSet<String>(list1))
			if (list2.contains(s))
				result.add(s);
		return result;
	}

	public static List<String> union(List<String> list1, List<String> list2) {
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		if (list1 != null)
			set.addAll(list1);
		if (list2 != null)
			set.addAll(list2);
		return new ArrayList<String>(set);
	}
}
