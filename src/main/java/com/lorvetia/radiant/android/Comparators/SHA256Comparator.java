package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.RADIANTImage;

import java.util.Comparator;

/**
 * Orders images by key in descending order, compared as case-sensitive strings. Equal keys give 0.
 */
public class SHA256Comparator implements Comparator<RADIANTImage> {
	@Override
	public int compare(RADIANTImage lhs, RADIANTImage rhs) {
		//Use a descending compare.
		return (rhs.get_key()).compareTo(lhs.get_key());
	}
}
