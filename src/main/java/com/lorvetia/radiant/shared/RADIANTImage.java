package com.lorvetia.radiant.shared;

import java.io.Serializable;

/**
 * An image record keyed by its sha256. Every field is boxed, so an unset field reads as null,
 * never as zero or false.
 */
public class RADIANTImage extends RADIANTObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String _blobKey;

	private String _folder;
	private String _file;

	private Boolean _valid;

	private Integer _width;
	private Integer _height;

	private Boolean _savedToCloud;
	private String _dateCreated;
	private String _lastAccessed;
	private Integer _timesAccessed;
	private Boolean _public;

	public RADIANTImage() {
		super();
	};

	/**
	 * @param sha256
	 * @param owner
	 * @param blobKey
	 * @param folder
	 * @param file
	 * @param valid
	 * @param width
	 * @param height
	 * @param savedToCloud
	 */
	public RADIANTImage(String sha256, String owner, String blobKey,
			String folder, String file, Boolean valid, Integer width,
			Integer height, Boolean savedToCloud) {
		// The sha256 goes into the inherited key, so get_sha256 and get_key always return the same
		// value.
		set_key(sha256);
		set_owner(owner);
		_blobKey = blobKey;
		_folder = folder;
		_file = file;
		_valid = valid;
		_width = width;
		_height = height;
		// This form leaves creation date, last access, access count and the public flag null.
		_savedToCloud = savedToCloud;
	}

	/**
	 * Creates an image holding only the sha256 key.
	 * 
	 * @param sha256
	 */
	public RADIANTImage(String sha256) {
		set_key(sha256);
	}

	/**
	 * Creates an image holding the sha256 + blobkey key pair.
	 * 
	 * @param sha256
	 * @param blobKey
	 */
	public RADIANTImage(String sha256, String blobKey) {
		set_key(sha256);
		_blobKey = blobKey;
	}

	/**
	 * Creates an image holding the sha256 key and the savedToCloud flag.
	 * 
	 * @param sha256
	 * @param savedToCloud
	 */
	public RADIANTImage(String sha256, Boolean savedToCloud) {
		set_key(sha256);
		set_savedToCloud(savedToCloud);
	}

	/**
	 * @param sha256
	 * @param owner
	 * @param blobKey
	 * @param dateCreated
	 * @param dateLastAccessed
	 * @param timesAccessed
	 * @param isPublic
	 */
	public RADIANTImage(String sha256, String owner, String blobKey,
			String dateCreated, String dateLastAccessed,
			Integer timesAccessed, Boolean isPublic) {
		// This form fills the access-tracking fields, but folder, file, width, height, validity
		// and the cloud flag stay null.
		set_key(sha256);
		set_owner(owner);
		_blobKey = blobKey;
		_dateCreated = dateCreated;
		_lastAccessed = dateLastAccessed;
		_timesAccessed = timesAccessed;
		_public = isPublic;
	}

	public Integer get_width() {
		return _width;
	}

	public void set_width(Integer _width) {
		this._width = _width;
	}

	public Integer get_height() {
		return _height;
	}

	public void set_height(Integer _height) {
		this._height = _height;
	}

	public Boolean get_valid() {
		return _valid;
	}

	public void set_valid(Boolean _valid) {
		this._valid = _valid;
	}

	public String get_blobKey() {
		return _blobKey;
	}

	public void set_blobKey(String _blobKey) {
		this._blobKey = _blobKey;
	}

	public Boolean get_savedToCloud() {
		return _savedToCloud;
	}

	public void set_savedToCloud(Boolean _savedToCloud) {
		this._savedToCloud = _savedToCloud;
	}

	public String toJson() {
		return null;
	}

	public String get_folder() {
		return _folder;
	}

	public void set_folder(String _folder) {
		this._folder = _folder;
	}

	public String get_file() {
		return _file;
	}

	public void set_file(String _file) {
		this._file = _file;
	}

	public Integer get_timesAccessed() {
		return _timesAccessed;
	}

	public void set_timesAccessed(Integer _timesAccessed) {
		this._timesAccessed = _timesAccessed;
	}

	public Boolean get_public() {
		return _public;
	}

	public void set_public(Boolean _public) {
		this._public = _public;
	}

	public String get_dateCreated() {
		return _dateCreated;
	}

	public void set_dateCreated(String _dateCreated) {
		this._dateCreated = _dateCreated;
	}

	public String get_lastAccessed() {
		return _lastAccessed;
	}

	public void set_lastAccessed(String _lastAccessed) {
		this._lastAccessed = _lastAccessed;
	}
	
    /**
     * Alias for the inherited key; setting either one changes both.
     */
    public String get_sha256() {
        return get_key();
    }

    public void set_sha256(String _sha256) {
        set_key(_sha256);
    }
}
