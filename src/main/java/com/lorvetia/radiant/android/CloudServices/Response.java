package com.lorvetia.radiant.android.CloudServices;

/**
 * What a ResponseHandler is handed: the status code and body of a backend answer.
 */
public class Response {
	public int statusCode;
	public String body;
}
