package com.lorvetia.radiant.shared;

import com.lorvetia.radiant.shared.utils.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for content objects with divisions, keywords and sharing information
 * 
 * 
 */
public class RADIANTContent extends RADIANTObject implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected List<Integer> _divisions;
	protected List<String> _keywords;
	protected boolean _sharedWithMe;
	protected String _message;
	protected String _dateShared;
	protected String _sharer;
	
	/**
	 * A new object always starts with empty division and keyword lists and no sharing details.
	 */
	public RADIANTContent() {
		_divisions = new ArrayList<Integer>();
		_keywords = new ArrayList<String>();
		_sharedWithMe = false;
		_message = null;
		_dateShared = null;
		_sharer = null;
	}
	
	/**
	 * Add a division.
	 */
	public void addDivision(int i) {
		// A setter may have installed null, so the list is created again here on the next add.
		// Duplicates are kept.
		if(_divisions == null) {
			_divisions = new ArrayList<Integer>();
		}
		_divisions.add(i);
	}
	
	/**
	 * Add a keyword; empty keywords are ignored.
	 */
	public void addKeyword(String s) {
		if(_keywords == null) {
			_keywords = new ArrayList<String>();
		}
		// Keywords that TextUtils.isEmpty judges empty are dropped without notice.
		if (!TextUtils.isEmpty(s))
			_keywords.add(s);
	}	
	
	/**
	 * Get the divisions as a list
	 * @return List of integers representing the divisions a Content(Case,CasePack,Test,TeachingFile) belongs to
	 */
	public List<Integer> get_divisions() {
		// Returns the live list, so changes made through it show up in this object.
		return _divisions;
	}

	public void set_divisions(List<Integer> _divisions) {
		this._divisions = _divisions;
	}

	/**
	 * Get the keywords as a list
	 * @return List of strings representing keywords a Content(Case,CasePack,Test,TeachingFile) has been associated with
	 */
	public List<String> get_keywords() {
		return _keywords;
	}

	public void set_keywords(List<String> _keywords) {
		this._keywords = _keywords;
	}
	
	public boolean is_sharedWithMe() {
		return _sharedWithMe;
	}

	public void set_sharedWithMe(boolean _sharedWithMe) {
		this._sharedWithMe = _sharedWithMe;
	}
	
	public String get_message() {
		return _message;
	}

	public void set_message(String _message) {
		this._message = _message;
	}
	
	public String get_dateShared() {
		return _dateShared;
	}

	public void set_dateShared(String _dateShared) {
		this._dateShared = _dateShared;
	}
	
	public String get_sharer() {
		return _sharer;
	}

	public void set_sharer(String _sharer) {
		this._sharer = _sharer;
	}
	
	
}
