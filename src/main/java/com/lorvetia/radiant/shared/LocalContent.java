/*
 * Bundles locally held cases, teaching files, tests, series and images into one object, with a
 * separate count for each kind. The lists and counts are independent: callers set the counts
 * themselves, and nothing here keeps them equal to the list sizes.
 */
package com.lorvetia.radiant.shared;

import java.util.ArrayList;
import java.util.List;

public class LocalContent {

	/**
	 * The field initialisers give the no-argument constructor five empty lists, so its getters
	 * return non-null lists until a setter or the five-list constructor replaces them.
	 */
	private List<Case> _cases = new ArrayList<Case>();
	private List<TeachingFile> _teachingFiles = new ArrayList<TeachingFile>();
	private List<Test> _tests = new ArrayList<Test>();
	private List<Series> _series = new ArrayList<Series>();
	private List<RADIANTImage> _images = new ArrayList<RADIANTImage>();
	/**
	 * Counts start at 0 and change only through their setters; building with three cases still
	 * leaves get_numCases at 0 until set_numCases(3) is called.
	 */
	private int _numCases = 0;
	private int _numTeachingFiles = 0;
	private int _numTests = 0;
	private int _numSeries = 0;
	private int _numImages = 0;
	
	public LocalContent() {}
	
	/**
	 * Constructor for convenience
	 * 
	 * @param mCases
	 * @param mTeachingFiles
	 * @param mTests
	 * @param mSeries
	 * @param mImages
	 */
	public LocalContent(List<Case> mCases, List<TeachingFile> mTeachingFiles, List<Test> mTests, List<Series> mSeries, List<RADIANTImage> mImages) {
		// The caller's lists are stored as given, so changes made through either reference show in
		// both, and a null argument makes the matching getter return null.
		this._cases = mCases;
		this._teachingFiles = mTeachingFiles;
		this._tests = mTests;
		this._series = mSeries;
		this._images = mImages;
	}

	public List<Case> get_cases() {
		return _cases;
	}

	public void set_cases(List<Case> _cases) {
		this._cases = _cases;
	}

	public List<TeachingFile> get_teachingFiles() {
		return _teachingFiles;
	}

	public void set_teachingFiles(List<TeachingFile> _teachingFiles) {
		this._teachingFiles = _teachingFiles;
	}

	public List<Test> get_tests() {
		return _tests;
	}

	public void set_tests(List<Test> _tests) {
		this._tests = _tests;
	}

	public List<Series> get_series() {
		return _series;
	}

	public void set_series(List<Series> _series) {
		this._series = _series;
	}

	public List<RADIANTImage> get_images() {
		return _images;
	}

	public void set_images(List<RADIANTImage> _images) {
		this._images = _images;
	}

	public int get_numCases() {
		return _numCases;
	}

	public void set_numCases(int _numCases) {
		this._numCases = _numCases;
	}

	public int get_numTeachingFiles() {
		return _numTeachingFiles;
	}

	public void set_numTeachingFiles(int _numTeachingFiles) {
		this._numTeachingFiles = _numTeachingFiles;
	}

	public int get_numTests() {
		return _numTests;
	}

	public void set_numTests(int _numTests) {
		this._numTests = _numTests;
	}

	public int get_numSeries() {
		return _numSeries;
	}

	public void set_numSeries(int _numSeries) {
		this._numSeries = _numSeries;
	}

	public int get_numImages() {
		return _numImages;
	}

	public void set_numImages(int _numImages) {
		this._numImages = _numImages;
	}
}
