package com.lorvetia.radiant.android;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lorvetia.radiant.backend.Backend;
import com.lorvetia.radiant.shared.Case;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.Series;
import com.lorvetia.radiant.shared.SeriesImage;
import com.lorvetia.radiant.shared.User;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

import org.robolectric.RuntimeEnvironment;

/** For the tests: another device of a user, talking to the backend as the app does; and the app's database. */
class Cloud {

	static final Gson gson = new Gson();

	/** Registers the user with its other device, where it may have accepted the agreement. */
	static void register(String user, String device, boolean accepted) {
		CloudSyncPackage p = new CloudSyncPackage(new User(user), new Device(device, "acme", "tab"));
		p.getUser().setGivenName("Pat");
		post("getInventory", "CloudSyncPackage", p);
		if (accepted)
			post("acceptUserAgreement", "User", new User(user));
	}

	/** Stores the case from the user's other device (persistDeviceEdits), as that device holding it. */
	static void persist(String user, String device, Case c) {
		CloudSyncPackage p = new CloudSyncPackage(new User(user), new Device(device, "acme", "tab"));
		p.getDeviceInventory().addCase(c);
		post("persistDeviceEdits", "CloudSyncPackage", p);
	}

	/** A case of the owner with one series of the images (sha256 keys). */
	static Case aCase(String key, String owner, String presentation, String... images) {
		Case c = new Case();
		c.set_key(key);
		c.set_owner(owner);
		c.set_presentation(presentation);
		c.get_series().add(series(key + "-series", owner, images));
		return c;
	}

	static Series series(String key, String owner, String... images) {
		Series s = new Series();
		s.set_key(key);
		s.set_owner(owner);
		for (int i = 0; i < images.length; i++) {
			SeriesImage image = new SeriesImage();
			image.set_key(images[i]);
			image.set_order(i + 1);
			s.get_images().add(image);
		}
		return s;
	}

	/** Content made elsewhere (an authoring tool) put in the user's cloud as a new version. */
	static void seed(String user, int type, RADIANTBase doc) {
		last = Math.max(System.currentTimeMillis(), last + 1);
		JsonObject body = gson.toJsonTree(doc).getAsJsonObject();
		body.addProperty("_lastUpdated", new Timestamp(last).toString());
		Backend.store().docs.put(doc.get_key(), new Backend.Doc(type, body));
		Backend.store().cloud(user).add(doc.get_key());
	}

	static long last;

	static String post(String endpoint, String field, Object value) {
		Backend.start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://cloud-backend.example/" + endpoint).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write((field + "=" + URLEncoder.encode(gson.toJson(value), "UTF-8")).getBytes(StandardCharsets.UTF_8));
			}
			if (c.getResponseCode() != 200)
				throw new AssertionError(endpoint + " answered " + c.getResponseCode());
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The first column of the query on the app's database, or null. */
	static String query(String sql, String... args) {
		RADIANT app = (RADIANT) RuntimeEnvironment.getApplication();
		try (Cursor c = app.getmDb().getReadableDatabase().rawQuery(sql, args)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static String sha(int i) {
		return String.format("%064x", i);
	}
}
