/*
 * Describes a case as an ordered list of SeriesImage plus free-text description, presentation,
 * findings and diagnosis, on top of the keyword and division lists held by RADIANTContent.
 * Constructors fill different subsets of these fields. Only the no-argument one creates empty
 * image, keyword and division lists, so objects from the others may hold null lists until addImage
 * or a setter supplies one. getImage reads by position and turns an out-of-range index into null.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Series extends RADIANTContent implements Serializable{
    private static final long serialVersionUID = 1L;

    private List<SeriesImage> _images;

    private String _description;  //brief description of this series
    private String _presentation;
    private String _findings;
    private String _diagnosis;

	/**
	 * Validity flag, null until set_valid is called.
	 */
	private Boolean _valid;
	
    public Series() {
        super();
        this._images = new ArrayList<SeriesImage>();
        this.set_keywords(new ArrayList<String>());
        this.set_divisions(new ArrayList<Integer>());
    }

    /**
     * @param tfi
     */
    public Series(List<SeriesImage> tfi) {
        // Stores the caller's list itself, so later changes on either side are shared. Keywords
        // and divisions are not set here.
        super();
        this._images = tfi;
    }
    
    /**
     * @param key
     */
    public Series(String key) {
        super();
        this.set_key(key);
    }
    
    /**
     * @param key
     * @param lastUpdated
     */
    public Series(String key, String lastUpdated) {
        super();
        this.set_key(key);
        this.set_lastUpdated(lastUpdated);
    }
    
    /**
     * Leaves presentation, diagnosis, keywords and divisions unset.
     */
    public Series(List<SeriesImage> tfi, String description, String findings) {
        super();
        this._images = tfi;
        this._description = description;
        this._findings = findings;
    }

    public Series(List<SeriesImage> tfi, String description, String presentation, String findings, String diagnosis, List<String> keywords, List<Integer> divisions) {
        super();
        this._images = tfi;
        this._description = description;
        this._presentation = presentation;
        this._findings=findings;
        this._diagnosis = diagnosis;
        this.set_keywords(keywords);
        this.set_divisions(divisions);
    }
    
    /**
     * @param key
     * @param presentation
     * @param description
     * @param findings
     * @param diagnosis
     */
    public Series(String key, String presentation, String description,
            String findings, String diagnosis) {
        // Presentation comes before description in this parameter list, the reverse of the
        // list-based constructors, so swapped strings compile without any error.
        super();
        this.set_key(key);
        this._presentation=presentation;
        this._description=description;
        this._findings = findings;
        this._diagnosis = diagnosis;
    }
    
    /**
     * Sets no fields.
     * 
     * @param _key
     * @param _owner
     * @param _images
     * @param _description
     * @param _presentation
     * @param _discussion
     * @param _diagnosis
     * @param _keywords
     * @param _divisions
     */
    public Series(String _key, String _owner, List<SeriesImage> _images,
            String _description, String _presentation, String _discussion,
            String _diagnosis, List<String> _keywords,
            List<Integer> _divisions) {

    }

    /**
     * add a new image to the list
     * 
     * @param i SeriesImage
     */
    public void addImage(SeriesImage i){
        // Creates the list on first use for objects built by constructors that left it null.
        if (_images == null) {
            _images = new ArrayList<SeriesImage>();
        }
        this._images.add(i);
    }

    /**
     * retrieves a specific image
     * 
     * @param i int
     * 
     * @return SeriesImage, or null if the index is out of range
     */
    public SeriesImage getImage(int i) {
        SeriesImage returnImage;
        
        // Negative and too-large indexes both land in the catch, e.g. index 3 on a two-image
        // series returns null. A null list is not covered here and throws NullPointerException.
        try {
            returnImage=this._images.get(i);
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            returnImage=null;
        }
        
        return returnImage;
    }

    public List<SeriesImage> get_images() {
        return _images;
    }

    public void set_images(List<SeriesImage> _images) {
        this._images = _images;
    }

    public String get_description() {
        return _description;
    }

    public void set_description(String _description) {
        this._description = _description;
    }

    public String get_presentation() {
        return _presentation;
    }

    public void set_presentation(String _presentation) {
        this._presentation = _presentation;
    }

    public String get_findings() {
        return _findings;
    }

    public void set_findings(String _findings) {
        this._findings = _findings;
    }

	public String get_diagnosis() {
		return _diagnosis;
	}

	public void set_diagnosis(String _diagnosis) {
		this._diagnosis = _diagnosis;
	}

	/**
	 * Shows only the diagnosis, which is null when it was never set.
	 */
	@Override
	public String toString() {
			
		return _diagnosis;
	}

	public Boolean get_valid() {
		return _valid;
	}

	public void set_valid(Boolean _valid) {
		this._valid = _valid;
	}
}
