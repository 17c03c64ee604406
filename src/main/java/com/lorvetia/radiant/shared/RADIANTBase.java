/*
 * Holds the minimum shared description of an item: its key, an integer content type, a share flag
 * and a last-updated string. Both filled constructors route every value through the setters.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;

/**
 * Base RADIANT object, very basic level of information
 * 
 */
public class RADIANTBase implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String _key;
	/**
	 * Stays 0 with the no-argument constructor; Inventory fills it from
	 * Constants.CONTENT_TYPE.toInteger.
	 */
	private int _contentType;
	/**
	 * Defaults to false, but a constructor given null replaces it with null, so get_canShare can
	 * return null.
	 */
	private Boolean _canShare = false;
	private String _lastUpdated;

	public RADIANTBase() {}
	
	public RADIANTBase(String key, int contentType, Boolean canShare) {
		set_key(key);
		set_contentType(contentType);
		set_canShare(canShare);
	}
	
	public RADIANTBase(String key, String lastUpdated, int contentType, Boolean canShare) {
		set_key(key);
		set_lastUpdated(lastUpdated);
		set_contentType(contentType);
		set_canShare(canShare);
	}
	
	public String get_key() {
		return _key;
	}

	public void set_key(String _key) {
		this._key = _key;
	}

	public String get_lastUpdated() {
		return _lastUpdated;
	}

	public void set_lastUpdated(String _lastUpdated) {
		this._lastUpdated = _lastUpdated;
	}

	public int get_contentType() {
		return _contentType;
	}

	public void set_contentType(int _contentType) {
		this._contentType = _contentType;
	}

	public Boolean get_canShare() {
		return _canShare;
	}

	public void set_canShare(Boolean _canShare) {
		this._canShare = _canShare;
	}
	
}
