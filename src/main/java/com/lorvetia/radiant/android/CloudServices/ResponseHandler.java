/*
 * One-method callback that is handed a Response to process.
 */
package com.lorvetia.radiant.android.CloudServices;

public interface ResponseHandler {
	public void handle(Response response);
}
