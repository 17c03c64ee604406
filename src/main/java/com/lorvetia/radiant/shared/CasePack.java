/*
 * A named collection of case keys with a title, a description and a creation-date string, keyed
 * through RADIANTObject. add_caseKey and delete_caseKey treat the key list as a set.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CasePack extends RADIANTObject  implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	private String _title;
	private String _description;
	/**
	 * Starts empty, so add_caseKey works on a fresh pack; set_caseKeys replaces the whole list,
	 * and passing null makes add and delete throw NullPointerException.
	 */
	private List<String> _caseKeys =  new ArrayList<String>();
	private String _dateCreated;
	public CasePack()
	{
	}
	
	public CasePack(String _key)
	{
		this.set_key(_key);
	}
	
	public CasePack(String _key, String _description)
	{
		this.set_key(_key);
		this.set_description(_description);
	}
	
	public CasePack(String _key, String _title, String _description)
	{
		this.set_key(_key);
		this.set_title(_title);
		this.set_description(_description);
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public String get_description() {
		return _description;
	}

	public void set_description(String _description) {
		this._description = _description;
	}

	public List<String> get_caseKeys() {
		return _caseKeys;
	}

	public void set_caseKeys(List<String> _caseKeys) {
		this._caseKeys = _caseKeys;
	}
	
	/**
	 * Appends only when no equal key is present: adding "A" twice leaves ["A"]. Duplicates can
	 * still arrive through set_caseKeys.
	 */
	public void add_caseKey(String _caseKey)
	{
		if (!_caseKeys.contains(_caseKey))
		{
			_caseKeys.add(_caseKey);
		}
	}
	
	/**
	 * List.remove(Object) drops only the first equal entry; an absent key leaves the list
	 * unchanged.
	 */
	public void delete_caseKey(String _caseKey)
	{
		if (_caseKeys.contains(_caseKey))
		{
			_caseKeys.remove(_caseKey);
		}
	}

	public String get_dateCreated() {
		return _dateCreated;
	}

	public void set_dateCreated(String _dateCreated) {
		this._dateCreated = _dateCreated;
	}
	
}
