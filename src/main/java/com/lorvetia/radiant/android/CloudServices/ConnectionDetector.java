/*
 * Decides whether the device has usable internet and stores the answer on the application object
 * through setmInternetConnection. The active network is checked first, optionally requiring Wi-Fi;
 * only if that passes does an HTTP probe run on a background task while the caller blocks for its
 * answer. An interruption or a failed task counts as no connection.
 */
package com.lorvetia.radiant.android.CloudServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.lorvetia.radiant.android.RADIANT;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;

public class ConnectionDetector {
	Context ctx;

	public ConnectionDetector(Context ctx) {
		this.ctx = ctx;
	}

	public void setConnectedToInternet(boolean pRequireWifi) {
		boolean connection = false;
		ConnectivityManager cm =
		        (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(pRequireWifi) {
			connection = ni != null && 
					ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isAvailable() && ni.isConnected();
		}
		else {
			connection = ni != null && ni.isAvailable() && ni.isConnected();
		}
		if(connection) {
			// There is a walled garden check that requires an async task.
			try {
				// get() blocks the calling thread until doInBackground returns, and the probe's
				// connect and read timeouts are 1000 ms each.
				connection = new CheckWalledGarden().execute().get();
			} catch (InterruptedException e) {
				e.printStackTrace();
				connection = false;
			} catch (ExecutionException e) {
				e.printStackTrace();
				connection = false;
			}
		}
		// The cast requires the application object to be a RADIANT, or it throws
		// ClassCastException.
		RADIANT radiant = (RADIANT)ctx.getApplicationContext();
		radiant.setmInternetConnection(connection);
	}

	// Connected only if the check URL answers with 204 and is not redirected by a portal
	private class CheckWalledGarden extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection urlConnection = null;
			final int WALLED_GARDEN_SOCKET_TIMEOUT_MS = 1000;

			try {
				URL url = new URL("http://clients3.google.com/generate_204");
				urlConnection = (HttpURLConnection) url.openConnection();
				// Redirects are not followed, so a portal's redirect shows up as a non-204 code.
				urlConnection.setInstanceFollowRedirects( false );
				urlConnection.setConnectTimeout( WALLED_GARDEN_SOCKET_TIMEOUT_MS );
				urlConnection.setReadTimeout( WALLED_GARDEN_SOCKET_TIMEOUT_MS );
				urlConnection.setUseCaches( false );
				urlConnection.getInputStream();

				System.out.println("URL Response Code: " + urlConnection.getResponseCode());
				return urlConnection.getResponseCode() == 204;

			} catch (IOException e) {
				System.out.println("Walled garden check - probably not a portal: exception " + e);
				return false;
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
		}
	}
}
