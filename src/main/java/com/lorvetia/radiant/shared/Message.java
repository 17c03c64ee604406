/*
 * Holds one message as eight string fields that are set and read through plain accessors; nothing
 * here validates or derives any value.
 */
package com.lorvetia.radiant.shared;

/**
 * Represents a message entity
 *
 */
public class Message
{
	private String _key;
	private String _sender;
	private String _recipient;
	/**
	 * Dates are kept as strings, so no format is checked or parsed here; whatever text the caller
	 * sets is returned unchanged.
	 */
	private String _dateSent;
	private String _dateRead;
	private String _responseTo;
	private String _message;
	private String _subject;
	
	
	/**
	 * The no-argument constructor leaves every field null until its setter is called.
	 */
	public Message() {}


	public String get_key() {
		return _key;
	}


	public void set_key(String _key) {
		this._key = _key;
	}


	public String get_sender() {
		return _sender;
	}


	public void set_sender(String _sender) {
		this._sender = _sender;
	}


	public String get_recipient() {
		return _recipient;
	}


	public void set_recipient(String _recipient) {
		this._recipient = _recipient;
	}


	public String get_dateSent() {
		return _dateSent;
	}


	public void set_dateSent(String _dateSent) {
		this._dateSent = _dateSent;
	}


	public String get_dateRead() {
		return _dateRead;
	}


	public void set_dateRead(String _dateRead) {
		this._dateRead = _dateRead;
	}


	public String get_responseTo() {
		return _responseTo;
	}


	public void set_responseTo(String _responseTo) {
		this._responseTo = _responseTo;
	}


	public String get_message() {
		return _message;
	}


	public void set_message(String _message) {
		this._message = _message;
	}


	public String get_subject() {
		return _subject;
	}


	public void set_subject(String _subject) {
		this._subject = _subject;
	}
	
	
}
