/*
 * A titled chapter with content text and series from RADIANTSeriesHolder, nesting other chapters
 * to form a tree through addChapter. toString returns the title, which is null until set.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter extends RADIANTSeriesHolder  implements Serializable{

	private static final long serialVersionUID = 1L;
	private String _title;
	private String _content;
	/**
	 * Created at declaration, so addChapter works after either constructor.
	 */
	private List<Chapter> _subChapters = new ArrayList<Chapter>();

	public Chapter(){
		set_series(new ArrayList<Series>());
	}
	
	/**
	 * Unlike the no-argument constructor, does not call set_series.
	 */
	public Chapter(String _key) {
		this.set_key(_key);
	}
	
	public String toString(){
		return _title;
	}
	
	/**
	 * Appends without a duplicate check.
	 */
	public void addChapter(Chapter mChapter){
		_subChapters.add(mChapter);
	}

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public String get_content() {
		return _content;
	}

	public void set_content(String _content) {
		this._content = _content;
	}

	public List<Chapter> get_subChapters() {
		return _subChapters;
	}

	public void set_subChapters(List<Chapter> _subChapters) {
		this._subChapters = _subChapters;
	}
	
	
}
