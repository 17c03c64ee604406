/*
 * Orders thumbnails by ascending order value; e.g. orders 3, 1, 2 sort to 1, 2, 3, and equal
 * values give 0.
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.ThumbnailInfo;

import java.util.Comparator;

public class ThumbnailOrderComparator implements Comparator<ThumbnailInfo> {

	@Override
	public int compare(ThumbnailInfo lhs, ThumbnailInfo rhs) {
		if(lhs.get_order() > rhs.get_order())
			return 1;
		else if (lhs.get_order().equals(rhs.get_order()))
			return 0;
		else return -1;
	}

}
