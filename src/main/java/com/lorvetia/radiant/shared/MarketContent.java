/*
 * Describes an item offered for sale, adding a title, content type, price, rating details, SKU and
 * description to the division and keyword lists inherited from RADIANTContent. Everything is set
 * through the constructor and changed only by plain setters; no value is derived from another.
 */
package com.lorvetia.radiant.shared;

import java.util.List;

public class MarketContent extends RADIANTContent {


	private static final long serialVersionUID = 1L;
	
	/**
	 * These fields have no access modifier, so other classes in this package can read and write
	 * them directly without going through the setters.
	 */
	String _title;
	Constants.CONTENT_TYPE _typeOfContent;
	/**
	 * Price is held as a whole number of cents, so 1999 stands for 19.99 in the main currency
	 * unit.
	 */
	int _priceCents;
	double _rating;
	int _numRatings;
	String _sku;
	String _description;
	
	public MarketContent(String key, String title, Constants.CONTENT_TYPE typeOfContent, int priceCents, double rating, int numRatings, String sku, String description) {
		// super() runs the RADIANTContent constructor, which starts the division and keyword lists
		// empty before the key is set.
		super();
		set_key(key);
		this._title = title;
		this._typeOfContent = typeOfContent;
		this._priceCents = priceCents;
		this._rating = rating;
		this._numRatings = numRatings;
		this._sku = sku;
		this._description = description;
	}
	
	public Constants.CONTENT_TYPE get_typeOfContent() {
		return _typeOfContent;
	}	
	
	public void set_typeOfContent(Constants.CONTENT_TYPE _typeOfContent) {
		this._typeOfContent = _typeOfContent;
	}	
	
	public String get_title() {
		return _title;
	}	
	
	public void set_title(String _title) {
		this._title = _title;
	}
	
	public int get_priceCents() {
		return _priceCents;
	}	
	
	public void set_priceCents(int _priceCents) {
		this._priceCents = _priceCents;
	}
	
	public double get_rating() {
		return _rating;
	}	
	
	public void set_rating(double _rating) {
		this._rating = _rating;
	}
	
	public int getNumRatings() {
		return _numRatings;
	}	
	
	public void setNumRatings(int numRatings) {
		this._numRatings = numRatings;
	}
	
	@Override
	public List<String> get_keywords() {
		return _keywords;
	}	
	
	@Override
	public void set_keywords(List<String> _keywords) {
		this._keywords = _keywords;
	}
	
	@Override
	public List<Integer> get_divisions() {
		return _divisions;
	}	
	
	@Override
	public void set_divisions(List<Integer> _divisions) {
		this._divisions = _divisions;
	}
	
	public String get_sku() {
		return _sku;
	}	
	
	public void set_sku(String _sku) {
		this._sku = _sku;
	}

	public String get_description() {
		return _description;
	}	
	
	public void set_description(String _description) {
		this._description = _description;
	}
}
