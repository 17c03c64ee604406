/*
 * Search criteria: free text, a location number, a list of division numbers, and diagnosis and
 * new-content-only flags. Each field may be null: the four-argument constructor leaves
 * _includeDiagnosis null, and the no-argument constructor leaves everything null.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentFilter implements Serializable{
	private static final long serialVersionUID = 1L;
	String _text;
	Integer _location;
	List<Integer> _divisions;
	Boolean _includeDiagnosis;
	Boolean _newContentOnly;

	/**
	 * _includeDiagnosis is not a parameter here; set it afterwards through set_includeDiagnosis.
	 */
	public ContentFilter(String text, Integer location, List<Integer> divisions, Boolean newContentOnly)
	{
		this._text = text;
		this._location = location;
		this._divisions = divisions;
		this._newContentOnly = newContentOnly;
	}
	
	public ContentFilter(){
	}
	
	/**
	 * Creates the list on first use, so this works after the no-argument constructor. There is no
	 * duplicate check: adding 3 twice gives [3, 3]. A list supplied through the constructor or
	 * setter is appended to directly.
	 */
	public void addDivision(Integer division)
	{
		if (_divisions == null)
		{
			_divisions = new ArrayList<Integer>();
		}
		_divisions.add(division);
	}

	public String get_text() {
		return _text;
	}

	public void set_text(String _text) {
		this._text = _text;
	}

	public Integer get_location() {
		return _location;
	}

	public void set_location(Integer _location) {
		this._location = _location;
	}

	public List<Integer> get_divisions() {
		return _divisions;
	}

	public void set_divisions(List<Integer> _divisions) {
		this._divisions = _divisions;
	}
	public Boolean get_includeDiagnosis() {
		return _includeDiagnosis;
	}
	public void set_includeDiagnosis(Boolean _includeDiagnosis) {
		this._includeDiagnosis = _includeDiagnosis;
	}

	public Boolean get_newContentOnly() {
		return _newContentOnly;
	}

	public void set_newContentOnly(Boolean _newContentOnly) {
		this._newContentOnly = _newContentOnly;
	}
}
