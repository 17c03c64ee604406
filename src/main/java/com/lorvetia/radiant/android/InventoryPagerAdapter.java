/*
 * Supplies a swipeable pager with five inventory pages, each a fragment built from the page index
 * and the current content filter, and titled from that same index.
 */
package com.lorvetia.radiant.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lorvetia.radiant.android.Fragments.InventoryPageFragment;
import com.lorvetia.radiant.shared.Constants;
import com.lorvetia.radiant.shared.ContentFilter;

public class InventoryPagerAdapter extends FragmentStatePagerAdapter {
	
	ContentFilter cf;

	public InventoryPagerAdapter(FragmentManager fm) {
	    super(fm);
	}
	
	@Override
	public Fragment getItem(int i) {	
		// Position i runs from 0 to 4 and is passed to fromInteger. The filter is the one set most
		// recently before this page is created, and it is null if setContentFilter was never
		// called.
		return InventoryPageFragment.create(Constants.CONTENT_TYPE.fromInteger(i),cf);
	}
	
	@Override
	public int getCount() {    
		return 5;
	}
	
	@Override
	public String getPageTitle(int position) {
		return Constants.CONTENT_TYPE.toStringFromInt(position);
	}
	
	public void setContentFilter(ContentFilter contentFilter){
		cf = contentFilter;
	}
	
	
	  // Forces pages to be recreated whenever the data set changes
	  @Override
      public int getItemPosition(Object object){
          return POSITION_NONE;
      }
}
