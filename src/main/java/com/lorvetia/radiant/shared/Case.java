/*
 * Holds one case: presentation, findings and diagnosis text, validity and edited flags, and a
 * last-viewed string, with key, series, keywords and divisions set through RADIANTSeriesHolder
 * setters. Each constructor fills a different subset of these fields. Only the no-argument and
 * six-argument constructors call the series, keywords and divisions setters, so the key-based
 * constructors leave those lists untouched.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Case extends RADIANTSeriesHolder implements Serializable
{
		private static final long serialVersionUID = 1L;
		private String _presentation;
		private String _diagnosis;
		/**
		 * Boxed Booleans, so these stay null unless a constructor or setter assigns them.
		 */
		private Boolean _valid;
		private Boolean _edited;
		private String _lastViewed;
		private String _findings;
		
		/**
		 * Starts series, keywords and divisions as empty lists, so a blank case can be filled by
		 * adding to them.
		 */
		public Case(){
			set_series(new ArrayList<Series>());
			set_keywords(new ArrayList<String>());
			set_divisions(new ArrayList<Integer>());
		}
		
		/**
		 * Sets only the key and last-updated string through the parent setters; no lists are
		 * created here, unlike the no-argument constructor.
		 */
		public Case(String key, String lastUpdated){
			set_key(key);
			set_lastUpdated(lastUpdated);
		}
		
		/**
		 * Leaves _findings and _lastViewed null; the two flags are stored as given, null included.
		 */
		public Case(String _key, String _presentation, String _diagnosis,
				Boolean _valid, Boolean _edited) 
		{
			super();
			this.set_key(_key);
			this._presentation = _presentation;
			this._diagnosis = _diagnosis;
			this._valid = _valid;
			this._edited = _edited;		
		}
		
		/**
		 * Sets _lastViewed but leaves both flags and _findings null.
		 */
		public Case(String _key, String _presentation, String _diagnosis,
				String _lastViewed) 
		{
			super();
			this.set_key(_key);
			this._presentation = _presentation;
			this._diagnosis = _diagnosis;
			this._lastViewed = _lastViewed;
		}
		
		public Case(String _key, String _presentation, String _diagnosis
				) 
		{
			super();
			this.set_key(_key);
			this._presentation = _presentation;
			this._diagnosis = _diagnosis;
		}
		
		public Case(String _key)
		{
			super();
			this.set_key(_key);
		}
		
		/**
		 * Builds a case with no key; the three lists are handed straight to the parent setters
		 * rather than starting empty.
		 */
		public Case(String presentation,
					String findings,
					String diagnosis,
					List<Integer> divisions,
					List<String> keywords,
					List<Series> series)
		{
			this._presentation = presentation;
			this._findings = findings;			
			this._diagnosis = diagnosis;
			set_divisions(divisions);
			set_keywords(keywords);
			set_series(series);
		}
		public String get_presentation() {
			return _presentation;
		}
		public void set_presentation(String _presentation) {
			this._presentation = _presentation;
		}
		public String get_diagnosis() {
			return _diagnosis;
		}
		public void set_diagnosis(String _diagnosis) {
			this._diagnosis = _diagnosis;
		}
		
		public String get_findings() {
			return _findings;
		}

		public void set_findings(String _findings) {
			this._findings = _findings;
		}

		public Boolean get_edited() {
			return _edited;
		}
		public void set_edited(Boolean _edited) {
			this._edited = _edited;
		}
		public Boolean get_valid() {
			return _valid;
		}
		public void set_valid(Boolean _valid) {
			this._valid = _valid;
		}

		public String get_lastViewed() {
			return _lastViewed;
		}

		public void set_lastViewed(String _lastViewed) {
			this._lastViewed = _lastViewed;
		}
}
