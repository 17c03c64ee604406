/*
 * Orders images by the joined path folder + "/" + file, compared case-sensitively character by
 * character, so "a/b.png" sorts before "a/c.png".
 */
package com.lorvetia.radiant.android.Comparators;

import com.lorvetia.radiant.shared.RADIANTImage;

import java.util.Comparator;

public class PathComparator implements Comparator<RADIANTImage> {

	@Override
	public int compare(RADIANTImage lhs, RADIANTImage rhs) {
		//Aggregate folder and file name for comparison purposes
		String lh = lhs.get_folder() + "/" + lhs.get_file();
		String rh = rhs.get_folder() + "/" + rhs.get_file();
		return lh.compareTo(rh);
	}

}
