/*
 * Models a titled collection of Chapter objects with references, keywords, divisions and a
 * last-viewed string, built on RADIANTContent. Only the no-argument constructor creates empty
 * chapter, keyword and division lists. The key-based constructors leave chapters and references
 * null, and addChapter and addReference create them on first use. getChapter and toString read the
 * chapter list, so it must exist before they are called.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeachingFile extends RADIANTContent implements Serializable{
    private static final long serialVersionUID = 1L;

    private List<Chapter> _chapters;
    private String _title;
    private List<String> _references;

    /**
     * Last-viewed value kept as a string; no date format is checked.
     */
    private String _lastViewed;

    public TeachingFile() {
        super();
        this._chapters = new ArrayList<Chapter>();
        this.set_keywords(new ArrayList<String>());
        this.set_divisions(new ArrayList<Integer>());
    }
    
    /**
     * @param title
     * @param references
     * @param divisions
     * @param keywords
     * @param tfChapters
     */
    public TeachingFile(String title, List<String> references, List<Integer> divisions, List<String> keywords, List<Chapter> tfChapters) {
        // Stores the given chapter and reference lists without copying them, so changes the caller
        // makes later show up here.
        super();
        this._title = title;
        this._references = references;
        this.set_divisions(divisions);
        this.set_keywords(keywords);
        this._chapters = tfChapters;
    }
    
    /**
     * @param key
     */
    public TeachingFile(String key) {
        super();
        this.set_key(key);
    }
    
    /**
     * @param key
     * @param title
     * @param lastViewed
     */
    public TeachingFile(String key, String title, String lastViewed) {
        super();
        this.set_key(key);
        this._title = title;
        this._lastViewed=lastViewed;
    }
    
    /**
     * @param key
     * @param lastUpdated
     */
    public TeachingFile(String key, String lastUpdated){
        super();
        this.set_key(key);
        this.set_lastUpdated(lastUpdated);
    }
    
    public void addChapter(Chapter c) {
        if (_chapters == null) {
            this._chapters = new ArrayList<Chapter>();
        }
        this._chapters.add(c);
    }
    
    /**
     * Creates the list on first use, because most constructors leave references null.
     */
    public void addReference(String s) {
        if (this._references == null) {
            this._references = new ArrayList<String>();
        }
        this._references.add(s);
    }

    /**
     * @param i
     * @return the chapter, or null if the index is out of range
     */
    public Chapter getChapter(int i) {
        Chapter returnChapter;
        
        // Any index outside 0 to size minus 1 yields null after the stack trace is printed, e.g.
        // getChapter(5) on three chapters.
        try {
            returnChapter=this._chapters.get(i);
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            returnChapter=null;
        }
        
        return returnChapter;
    }

	public String get_title() {
		return _title;
	}

	public void set_title(String _title) {
		this._title = _title;
	}

	public List<String> get_references() {
		return _references;
	}

	public void set_references(List<String> _references) {
		this._references = _references;
	}

    public List<Chapter> get_chapters() {
        return _chapters;
    }

    public void set_chapters(List<Chapter> _chapters) {
        this._chapters = _chapters;
    }
  
    /**
     * Builds "title: N chapters", e.g. "Chest: 3 chapters". A null title prints as "null", and a
     * null chapter list throws NullPointerException.
     */
    @Override
    public String toString() {
            
        return _title + ": " + _chapters.size() + " chapters";
    }

    public String get_lastViewed() {
        return _lastViewed;
    }

    public void set_lastViewed(String _lastViewed) {
        this._lastViewed = _lastViewed;
    }

}
