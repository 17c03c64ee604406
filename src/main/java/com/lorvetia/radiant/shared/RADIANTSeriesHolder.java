/*
 * Wraps a list of Series as RADIANTContent and can report their keys in list order.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a list of Series as RADIANTContent.
 */
public class RADIANTSeriesHolder extends RADIANTContent implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private List<Series> _series;

	public RADIANTSeriesHolder() {
		_series = new ArrayList<Series>();
	}
	

    public List<Series> get_series() {
        return _series;
    }

    public void set_series(List<Series> _series) {
        this._series = _series;
    }


    /**
     * Recreates the list if set_series stored null, so adding still works on such an object.
     */
    public void addSeries(Series s) {
        if (this._series == null) {
            this._series = new ArrayList<Series>();
        }
        this._series.add(s);
    }
	
	/**
	 * Returns the keys of all held series.
	 * 
	 * @return
	 */
	public List<String> get_seriesKeys() {
	    // Builds a fresh list on each call, with one key per series and duplicates kept. Unlike
	    // addSeries, it needs _series to be non-null, or the loop throws NullPointerException.
	    List<String> keyList = new ArrayList<String>();
	    
	    for (Series s:_series){
	        keyList.add(s.get_key());
	    }

		return keyList;
	}

}
