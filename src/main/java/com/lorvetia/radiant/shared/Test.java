/*
 * Holds an ordered tree of Question objects: each top-level question may carry linked questions,
 * which may carry their own. The methods walk that tree depth first, visiting a parent before its
 * linked questions, to count questions, flatten them and find unanswered ones.
 * getNextUnansweredQuestion also records in _currQues how many answered questions it passed, so
 * _currQues is meaningful only right after that call.
 */
package com.lorvetia.radiant.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Test extends RADIANTContent implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private List<Question> _questions = new ArrayList<Question>();
	private String _title;
	private String _returnEmail;
	private String _dateDue;
	private Integer _currQues;
	private String _lastViewed;
	
	public Test() {
		super();
	}

	/**
	 * @param key
	 */
	public Test(String key) {
		super();
		this.set_key(key);
	}
	
	/**
	 * @param key
	 * @param title
	 * @param returnEmail
	 * @param canShare
	 */
	public Test(String key, String title, String returnEmail, Boolean canShare) {
		super();
		this.set_key(key);
		this._title=title;
		this._returnEmail=returnEmail;
        this.set_canShare(canShare);
	}
	
	/**
	 * @param owner
	 * @param title
	 * @param questions
	 */
	public Test(String owner, String title, List<Question> questions) {
		super();
		this.set_owner(owner);
		this._title=title;
		this._questions=questions;
	}

	/**
	 * Counts all questions, including linked ones.
	 */
	public int getQuestionCount() {
		// Top-level count plus every linked descendant, e.g. two questions where the first links
		// one question that links another gives 2 + 1 + 1 = 4. Unlike addQuestionsRecursively, the
		// helper assumes each linked list is non-null.
		int i = _questions.size();
		
		for (Question q:_questions){
			i = i + getLinkedQuestionCount(q);
		}
		
		return i;
	}
	private int getLinkedQuestionCount(Question q){
		int i = q.get_linkedQuestions().size();

		for (Question qLinked:q.get_linkedQuestions()){
			i = i + getLinkedQuestionCount(qLinked);
		}
		
		return i;
	}
	
	/**
	 * Returns all questions, linked ones included, as a flat list, or null if there are none.
	 */
	public List<Question> getFlatQuestionList() {
		if (_questions.size()!=0) {

			ArrayList<Question> list = new ArrayList<Question>();

			for (Question q:_questions){
				addQuestionsRecursively(q,list,false, null);
			}

			return list;

		} else
			return null;
	}
	public void addQuestionsRecursively(Question q, List<Question> qs, Boolean linked, String parentKey) {
		List<Question> tempList = q.get_linkedQuestions();

		// Marks the original Question before flattening, so the flattened entry is taken after
		// linked and linkedTo are set: false and null at the top level, true and the parent's key
		// below it.
		q.set_linked(linked);
		q.set_linkedTo(parentKey);
		
		qs.add(q.flattenQuestion());

		if (tempList!=null){
			for (Question ques:tempList){
				addQuestionsRecursively(ques,qs,true, q.get_key());
			}
		}
	}

	public Question getNextUnansweredQuestion() {
		Question tempQues;
		// Reset on each call, and every answered question visited adds one. If the first question
		// is answered and its first linked one is not, the call returns that linked question with
		// _currQues at 1. Linked questions of an unanswered question are never visited.
		_currQues=0;

		for (Question q:_questions){
			tempQues=recurseGetUnansweredQuestion(q);
			if (tempQues!=null){
				return tempQues;
			}
		}

		return null;
	}
	private Question recurseGetUnansweredQuestion(Question q){
		Question tempQues;

		if (q.get_answered()){
			_currQues++;
			for (Question qLinked:q.get_linkedQuestions()){
				tempQues=recurseGetUnansweredQuestion(qLinked);
				if (tempQues!=null){
					return tempQues;
				}
			}
		} else {
			return q;
		}
		return null;
	}

	public List<Integer> getFirstUnansweredQuestion() {
		List<Integer> indexList = new ArrayList<Integer>();

		return this.recurseGetFirstUnansweredQuestion(indexList,_questions);
	}
	public List<Integer> recurseGetFirstUnansweredQuestion(List<Integer> indexList, List<Question> quesList) {

		// Does not stop at the first hit: every unanswered question reached adds its index within
		// its own list, and answered ones are searched below. With top-level A answered and
		// linking unanswered C, then unanswered B, the result is [0, 1]. indexOf gives the index
		// of the first equal element.
		for (Question q:quesList) {
			if (!q.get_answered()) {
				// its place in the list it was found in, the test's or its parent's linked questions
				indexList.add(quesList.indexOf(q));
			}
			else {
				recurseGetFirstUnansweredQuestion(indexList, q.get_linkedQuestions());
			}
		}

		return indexList;
	}
	
	public String get_title() {
		return _title;
	}
	public void set_title(String _title) {
		this._title = _title;
	}
	
	public List<Question> get_questions() {
		return _questions;
	}
	public void set_questions(List<Question> _questions) {
		this._questions = _questions;
	}
    public void addQuestion(Question q) {
        if (this._questions == null) {
            this._questions = new ArrayList<Question>();
        }
        this._questions.add(q);
    }

	public Integer get_currQues() {
		return _currQues;
	}

	public void set_currQues(Integer _currQues) {
		this._currQues = _currQues;
	}

	public String get_returnEmail() {
		return _returnEmail;
	}

	public void set_returnEmail(String _returnEmail) {
		this._returnEmail = _returnEmail;
	}

	public String get_dateDue() {
		return _dateDue;
	}

	public void set_dateDue(String _dateDue) {
		this._dateDue = _dateDue;
	}

    public String get_lastViewed() {
        return _lastViewed;
    }

    public void set_lastViewed(String _lastViewed) {
        this._lastViewed = _lastViewed;
    }
}
