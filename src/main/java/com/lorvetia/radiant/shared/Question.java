/*
 * Models one test question with its text, type, answer options, chosen answer and state flags,
 * plus a list of linked questions and the series held by its RADIANTSeriesHolder base. Questions
 * nest through the linked list; flattenQuestion drops that list, and addQuestion or addAnswer
 * recreate a list when it is null. The copy constructor and clone give copies that can share list
 * objects with the source.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Question object which can be used in the Tests.
 */
public class Question extends RADIANTSeriesHolder implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	private String _questionText;
	private Integer _questionType;
	private List<String> _answerOptions = new ArrayList<String>();
	private List<Question> _linkedQuestions = new ArrayList<Question>();
	/**
	 * _answered and _unlocked start false, but _linked starts null, so get_linked on a new
	 * question returns null rather than false.
	 */
	private Boolean _answered = false;
	private Boolean _linked;
	private Boolean _unlocked = false;
	private String _linkedTo;
	private String _answer;
	/**
	 * A primitive, so it is false when not set and get_canReturn never returns null.
	 */
	private boolean _canReturn;
	
	//Empty Constructor
	public Question() {
	}
	
	//Key Only Constructor
	public Question(String key) {
		this.set_key(key);
	}
	
	//Partial Constructor
	public Question(String question, boolean canReturn, Integer questionType, List<Series> series, List<String> answerOptions, List<Question> linkedQuestions) {
		this._questionText = question;
		this._canReturn = canReturn;
		this._questionType = questionType;
		this.set_series(series);
		this._answerOptions = answerOptions;
		this._linkedQuestions = linkedQuestions;
		// Starts the question with no answer and marked unanswered, matching the field defaults.
		this._answer = null;
		this._answered = false;
	}
	
	/**
	 * Copies every field except the linked questions, which keep the empty list from the field
	 * initialiser; the answer options list is shared with the source rather than duplicated.
	 */
	public Question(Question shallowCopy) {
		super();
		this.set_key(shallowCopy.get_key());
		this._answer = shallowCopy._answer;
		this._answered = shallowCopy._answered;
		this._linked = shallowCopy._linked;
		this._answerOptions = shallowCopy._answerOptions;
		this._canReturn = shallowCopy._canReturn;
		this._linkedTo = shallowCopy._linkedTo;
		this._questionText = shallowCopy._questionText;
		this._questionType = shallowCopy._questionType;
		this.set_series(shallowCopy.get_series());
		this._unlocked = shallowCopy._unlocked;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	public String get_questionText() {
		return _questionText;
	}

	/**
	 * Changes this question in place rather than a copy: afterwards get_linkedQuestions returns
	 * null until set_linkedQuestions or addQuestion supplies a list.
	 */
	public Question flattenQuestion() {
		
		this._linkedQuestions = null;
		return this;
	}
	
	public void set_questionText(String _questionText) {
		this._questionText = _questionText;
	}

	public boolean get_canReturn() {
		return _canReturn;
	}

	public void set_canReturn(boolean _canReturn) {
		this._canReturn = _canReturn;
	}
	
	public Integer get_questionType() {
		return _questionType;
	}

	public void set_questionType(Integer _questionType) {
		this._questionType = _questionType;
	}

	public List<String> get_answerOptions() {
		return _answerOptions;
	}

	public void set_answerOptions(List<String> _answerOptions) {
		this._answerOptions = _answerOptions;
	}

	public void addAnswer(String s) {
		// Creates the list on demand, for example after set_answerOptions(null), so the add never
		// runs on a null list.
		if(this._answerOptions == null) {
			this._answerOptions = new ArrayList<String>();
		}
		this._answerOptions.add(s);
	}
		
	public List<Question> get_linkedQuestions() {
		return _linkedQuestions;
	}

	public void set_linkedQuestions(List<Question> _linkedQuestions) {
		this._linkedQuestions = _linkedQuestions;
	}
	
	public void addQuestion(Question q) {
		if(this._linkedQuestions == null) {
			this._linkedQuestions = new ArrayList<Question>();
		}
		this._linkedQuestions.add(q);
	}

	public String get_answer() {
		return _answer;
	}

	public void set_answer(String _answer) {
		this._answer = _answer;
	}

	public Boolean get_answered() {
		return _answered;
	}

	public void set_answered(Boolean _answered) {
		this._answered = _answered;
	}

	@Override
	public String toString() {
		// Returns null when no question text has been set.
		return this._questionText;
	}

	public Boolean get_linked() {
		return _linked;
	}

	public void set_linked(Boolean _linked) {
		this._linked = _linked;
	}
	
	public Boolean get_unlocked() {
		return _unlocked;
	}

	public void set_unlocked(Boolean _unlocked) {
		this._unlocked = _unlocked;
	}
	
	public String get_linkedTo() {
		return _linkedTo;
	}

	public void set_linkedTo(String _linkedTo) {
		this._linkedTo = _linkedTo;
	}
}
