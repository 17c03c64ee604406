/*
 * The cloud backend replacement of this project (tests and the start command only; not part of the app).
 * An in-memory HTTP server on 127.0.0.1:80, written from the app's own calls, with Gson and the
 * app's shared model: it serves every endpoint that a screen or service of the app reaches, and
 * computes each answer from what the app sent and what its store holds (users, devices with their
 * inventories, content documents, each user's cloud inventory, image blobs by sha256,
 * shares, groups, messages). It also answers GET /generate_204 (the app's connectivity check) and
 * GET /download/<token> (the zips that fetchGCSImages builds). stubs/hosts points cloud-backend.example
 * and clients3.google.com here. A new user is FREE: the backend never makes a subscription VALID by
 * itself; only test code may change a user record in store().users.
 * With -Dbackend.store=FILE the store is read from FILE at start and written back after each request;
 * each user read from FILE comes back FREE, whatever the file says, and the file keeps all else.
 */
package com.lorvetia.radiant.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants.SERVLET_RESPONSE;
import com.lorvetia.radiant.shared.Constants.SUBSCRIPTION_STATUS;
import com.lorvetia.radiant.shared.Device;
import com.lorvetia.radiant.shared.Group;
import com.lorvetia.radiant.shared.Message;
import com.lorvetia.radiant.shared.RADIANTBase;
import com.lorvetia.radiant.shared.RADIANTImage;
import com.lorvetia.radiant.shared.SharedContent;
import com.lorvetia.radiant.shared.User;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend implements HttpHandler {

	/** What the backend keeps. Test code may read it and change it (e.g. mark a user paid). */
	public static class Store {
		/** Users by lower-case account name. */
		public Map<String, User> users = new LinkedHashMap<>();
		/** Devices by lower-case account name + " " + device id. */
		public Map<String, DeviceRecord> devices = new LinkedHashMap<>();
		/** Content documents by _key. */
		public Map<String, Doc> docs = new LinkedHashMap<>();
		/** Each user's cloud inventory: the content keys it holds. */
		public Map<String, Set<String>> cloud = new HashMap<>();
		public Map<String, Blob> blobs = new HashMap<>();
		public List<Share> shares = new ArrayList<>();
		public Map<String, Group> groups = new LinkedHashMap<>();
		/** Pending requests to join a group, by group key. */
		public Map<String, Set<String>> joinRequests = new HashMap<>();
		public Map<String, Message> messages = new LinkedHashMap<>();
		transient Map<String, byte[]> zips = new HashMap<>();

		public Set<String> cloud(String user) {
			return cloud.computeIfAbsent(id(user), k -> new LinkedHashSet<>());
		}
	}

	public static class DeviceRecord {
		public String user;
		public Device device;
		/** What the device holds: key -> (key, version last sent or received, type). */
		public Map<String, RADIANTBase> inventory = new LinkedHashMap<>();
	}

	/** A content document: its type code (0 case .. 4 series) and its JSON as the app sent it. */
	public static class Doc {
		public int type;
		public JsonObject body;

		public Doc(int type, JsonObject body) {
			this.type = type;
			this.body = body;
		}
	}

	public static class Blob {
		public String ext, uploader;
		public byte[] bytes;
	}

	public static class Share {
		public String sharer, key, message, date;
		public boolean makePublic;
		public int priceCents;
		/** Recipients who have not yet downloaded or discarded it. */
		public Set<String> pending = new LinkedHashSet<>();
	}

	static final String SERVER = "com.lorvetia.radiant.backend.server";
	static final String URL = "http://cloud-backend.example/";
	static final String[] LISTS = { "cases", "casePacks", "teachingFiles", "tests", "series" };
	static final Gson gson = new Gson();
	static Store s;
	static File file;
	static long lastStamp;

	/**
	 * Starts the backend once per JVM and returns its store. The server is kept in a system property:
	 * a copy of this class loaded by another class loader (another Robolectric sandbox) takes the
	 * running server over with its own store instead of binding the port again.
	 */
	public static synchronized Store start() {
		if (s != null)
			return s;
		String path = System.getProperty("backend.store");
		file = path == null ? null : new File(path);
		try {
			s = file != null && file.exists() ? gson.fromJson(Files.readString(file.toPath()), Store.class) : new Store();
			s.zips = new HashMap<>();
			// a user read back from the file has the status that a new user gets: only test code makes one paid
			for (User u : s.users.values())
				u.setSubscription_status(SUBSCRIPTION_STATUS.FREE);
			HttpServer server = (HttpServer) System.getProperties().get(SERVER);
			if (server == null) {
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				server.start();
				System.getProperties().put(SERVER, server);
			} else
				server.removeContext("/");
			server.createContext("/", new Backend());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return s;
	}

	public static Store store() {
		return start();
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath().substring(1);
		byte[] in = x.getRequestBody().readAllBytes();
		Object answer;
		synchronized (Backend.class) {
			try {
				if (name.equals("generate_204"))
					answer = 204;
				else if (name.startsWith("download/"))
					answer = s.zips.containsKey(name.substring(9)) ? s.zips.get(name.substring(9)) : 404;
				else if (!x.getRequestMethod().equals("POST"))
					answer = 405;
				else if (name.equals("postZippedImages"))
					answer = postZippedImages(multipart(in, x.getRequestHeaders().getFirst("Content-Type")));
				else
					answer = answer(name, form(new String(in, UTF_8)));
				if (file != null && x.getRequestMethod().equals("POST")) {
					file.getAbsoluteFile().getParentFile().mkdirs();
					Files.writeString(file.toPath(), gson.toJson(s));
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				answer = 500;
			}
		}
		String type = "application/json; charset=UTF-8";
		int code = 200;
		byte[] out;
		if (answer instanceof Integer) {
			code = (Integer) answer;
			out = (code == 200 ? "ok" : code == 204 ? "" : "error").getBytes(UTF_8);
			type = "text/plain; charset=UTF-8";
		} else if (answer instanceof byte[]) {
			out = (byte[]) answer;
			type = "application/zip";
		} else if (answer instanceof String) {
			out = ((String) answer).getBytes(UTF_8);
			type = "text/plain; charset=UTF-8";
		} else
			out = gson.toJson(answer).getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		x.getResponseBody().write(out);
		x.close();
	}

	Object answer(String name, Map<String, String> f) {
		CloudSyncPackage p = gson.fromJson(f.get("CloudSyncPackage"), CloudSyncPackage.class);
		JsonObject j = gson.fromJson(f.get("CloudSyncPackage"), JsonObject.class);
		User u = gson.fromJson(f.get("User"), User.class);
		String me = id(p != null ? p.getUser().getUserID() : u != null ? u.getUserID() : f.get("UserName"));
		switch (name) {
		case "verifyUser":
			User known = s.users.get(me);
			return known == null || known.getStatus() == SERVLET_RESPONSE.INACTIVE ? 404 : userView(known);
		case "getInventory":
			return getInventory(p, me);
		case "acceptUserAgreement":
			if (!s.users.containsKey(me))
				return 404;
			s.users.get(me).setmAcceptedUserAgreement(true);
			User accepted = new User(u.getUserID());
			accepted.setmAcceptedUserAgreement(true);
			return accepted;
		case "fetchCloudInventory":
			return s.users.containsKey(me) ? fetchCloudInventory(p, me) : 404;
		case "fetchContentByKeys":
			return fetchContentByKeys(p, me, "true".equals(f.get("CopySharedContent")));
		case "newDeviceSync":
			return newDeviceSync(p, me);
		case "updateCloudInventory":
			return updateCloudInventory(p, me);
		case "persistDeviceEdits":
			return persistDeviceEdits(p, j, me);
		case "deleteContent":
			return deleteContent(p, me);
		case "checkSHA256List":
			CloudSyncPackage stored = new CloudSyncPackage();
			for (RADIANTImage i : p.getImagesSHA256Only())
				if (s.blobs.containsKey(i.get_key()))
					stored.getImagesSHA256Only().add(new RADIANTImage(i.get_key()));
			return stored;
		case "fetchGCSImages":
			return fetchGCSImages(p, me);
		case "gcmRegistration":
		case "gcmUnregistration":
			DeviceRecord d = device(me, p.getDevice());
			if (name.equals("gcmRegistration"))
				d.device.setmGCMRegID(p.getDevice().getmGCMRegID());
			else if (p.getDevice().getmGCMRegID() == null || p.getDevice().getmGCMRegID().equals(d.device.getmGCMRegID()))
				d.device.setmGCMRegID(null);
			return new CloudSyncPackage(new User(p.getUser().getUserID()), d.device);
		case "postSharedContent":
			return postSharedContent(p, me);
		case "consumeSharedContent":
			boolean consumed = false;
			for (Share sh : s.shares)
				if (sh.key.equals(f.get("ContentKey")) && id(sh.sharer).equals(id(f.get("SharerName"))))
					consumed |= sh.pending.remove(me);
			return consumed ? 200 : 404;
		case "verifyUserExists":
			return visible(s.users.get(id(f.get("UserName"))), id(f.get("RequestingUser"))) ? 200 : 404;
		case "fetchUserSearchResults":
			List<User> found = new ArrayList<>();
			for (User c : s.users.values())
				if (visible(c, me) && matches(f.get("SearchString"), c.getUserID(), c.getGivenName(), c.getFamilyName())) {
					User r = new User(c.getUserID());
					r.setGivenName(c.getGivenName() == null ? "" : c.getGivenName());
					r.setFamilyName(c.getFamilyName() == null ? "" : c.getFamilyName());
					found.add(r);
				}
			return found;
		case "postApprovedUsers":
			User owner = s.users.get(me);
			if (owner == null)
				return 404;
			owner.setApprovedUsers(u.getApprovedUsers());
			owner.setmPrivacyLevel(u.getmPrivacyLevel());
			User approved = new User(owner.getUserID());
			approved.setApprovedUsers(owner.getApprovedUsers());
			approved.setmPrivacyLevel(owner.getmPrivacyLevel());
			return approved;
		case "verifyGroupExists":
			for (Group g : s.groups.values())
				if (g.get_title() != null && g.get_title().equalsIgnoreCase(f.get("GroupName").trim()))
					return 200;
			return 404;
		case "fetchGroupSearchResults":
			List<Group> groups = new ArrayList<>();
			for (Group g : s.groups.values())
				if ((g.get_whoCanSee() == 0 || related(g, me)) && matches(f.get("SearchString"), g.get_title(), g.get_description()))
					groups.add(groupView(g));
			return groups;
		case "fetchGroupInfo":
			Group g = s.groups.get(f.get("GroupKey"));
			return g == null ? 404 : groupView(g);
		case "membershipRequest":
			return membershipRequest(u, me);
		case "postNewGroup":
			return postNewGroup(u, me);
		case "postNewMessage":
			Message m = gson.fromJson(f.get("Message"), Message.class);
			if (m == null || m.get_key() == null || m.get_recipient() == null)
				return 400;
			s.messages.putIfAbsent(m.get_key(), m);
			return 200;
		case "consumeMessage":
			Message read = s.messages.get(f.get("MessageKey"));
			if (read == null || !id(read.get_recipient()).equals(me))
				return 404;
			read.set_dateRead(now());
			return 200;
		default:
			return 404;
		}
	}

	/** Registers the user (FREE, agreement not yet accepted) or updates the profile, and the device. */
	Object getInventory(CloudSyncPackage p, String me) {
		User u = s.users.get(me);
		SERVLET_RESPONSE status = u == null ? SERVLET_RESPONSE.ADDED : u.getStatus();
		if (u == null) {
			u = new User(p.getUser().getUserID());
			u.setSubscription_status(SUBSCRIPTION_STATUS.FREE);
			u.setStatus(SERVLET_RESPONSE.VALID);
			s.users.put(me, u);
		}
		CloudSyncPackage r = new CloudSyncPackage(new User(u.getUserID()));
		r.getUser().setStatus(status);
		if (status == SERVLET_RESPONSE.INACTIVE)
			return r;
		u.setGivenName(p.getUser().getGivenName());
		u.setFamilyName(p.getUser().getFamilyName());
		u.setmPrivacyLevel(p.getUser().getmPrivacyLevel());
		u.setmTrainingLevel(p.getUser().getmTrainingLevel());
		u.setmTrainingStatus(p.getUser().getmTrainingStatus());
		u.setApprovedUsers(p.getUser().getApprovedUsers());
		DeviceRecord d = device(me, p.getDevice());
		r.setDevice(new Device(d.device.getDeviceID(), d.device.getDeviceBrand(), d.device.getDeviceModel()));
		r.getDevice().setStatus(SERVLET_RESPONSE.OK);
		// the user's other devices that hold a backup, with their counts
		for (DeviceRecord o : s.devices.values())
			if (o.user.equals(me) && o != d && !o.inventory.isEmpty()) {
				Device c = new Device(o.device.getDeviceID(), o.device.getDeviceBrand(), o.device.getDeviceModel());
				int[] n = new int[5];
				for (RADIANTBase b : o.inventory.values())
					n[b.get_contentType()]++;
				c.setCaseCount(n[0]);
				c.setCasePackCount(n[1]);
				c.setTeachingFileCount(n[2]);
				c.setTestCount(n[3]);
				c.setSeriesCount(n[4]);
				r.addDevice(c);
			}
		return r;
	}

	/**
	 * Records what the device holds; sends newer cloud versions of it in full (deviceInventory), lists
	 * what only the device has (deviceInventory.baseObjects) and what is up to date
	 * (cloudInventory.baseObjects); adds the rest of the user's cloud inventory and the shares not yet
	 * consumed (cloudInventory lists, or sharedInventory.baseObjects when the device has the item).
	 */
	Object fetchCloudInventory(CloudSyncPackage p, String me) {
		DeviceRecord d = device(me, p.getDevice());
		JsonObject r = gson.toJsonTree(new CloudSyncPackage()).getAsJsonObject();
		Set<String> listed = new LinkedHashSet<>();
		for (RADIANTBase b : p.getDeviceInventory().getBaseObjects()) {
			listed.add(b.get_key());
			Doc doc = s.docs.get(b.get_key());
			if (doc == null || !mayRead(me, b.get_key())) {
				d.inventory.put(b.get_key(), b);
				put(r, "deviceInventory", "baseObjects", new RADIANTBase(b.get_key(), b.get_contentType(), false));
			} else if (newer(doc, b.get_lastUpdated()))
				deliver(r, d, me, b.get_key());
			else {
				d.inventory.put(b.get_key(), b);
				put(r, "cloudInventory", "baseObjects", new RADIANTBase(b.get_key(), doc.type, canShare(doc, me)));
			}
		}
		Set<String> seen = new LinkedHashSet<>(listed);
		for (String key : s.cloud(me)) {
			Doc doc = s.docs.get(key);
			if (doc != null && doc.type < 4 && seen.add(key))
				put(r, "cloudInventory", LISTS[doc.type], view(doc, me));
		}
		for (Share sh : s.shares) {
			Doc doc = s.docs.get(sh.key);
			if (doc == null || doc.type > 3 || !sh.pending.contains(me))
				continue;
			if (listed.contains(sh.key))
				put(r, "sharedInventory", "baseObjects", new RADIANTBase(sh.key, doc.type, false));
			else if (seen.add(sh.key)) {
				JsonObject o = view(doc, me);
				o.addProperty("_sharedWithMe", true);
				o.addProperty("_sharer", sh.sharer);
				o.addProperty("_message", sh.message);
				o.addProperty("_dateShared", sh.date);
				put(r, "cloudInventory", LISTS[doc.type], o);
			}
		}
		return r;
	}

	/** The asked items in full; a shared item asked with CopySharedContent joins the user's cloud. */
	Object fetchContentByKeys(CloudSyncPackage p, String me, boolean copyShared) {
		DeviceRecord d = device(me, p.getDevice());
		JsonObject r = gson.toJsonTree(new CloudSyncPackage()).getAsJsonObject();
		for (RADIANTBase b : p.getDeviceInventory().getBaseObjects())
			if (s.docs.containsKey(b.get_key()) && mayRead(me, b.get_key())) {
				JsonObject o = deliver(r, d, me, b.get_key());
				if (copyShared) {
					s.cloud(me).add(b.get_key());
					o.addProperty("_owner", p.getUser().getUserID());
				}
			}
		return r;
	}

	/** Everything that the chosen devices of the user hold, in full. */
	Object newDeviceSync(CloudSyncPackage p, String me) {
		DeviceRecord d = device(me, p.getDevice());
		JsonObject r = gson.toJsonTree(new CloudSyncPackage()).getAsJsonObject();
		Set<String> keys = new LinkedHashSet<>();
		for (Device chosen : p.getDevices()) {
			DeviceRecord o = s.devices.get(me + " " + chosen.getDeviceID());
			if (o != null)
				keys.addAll(o.inventory.keySet());
		}
		for (String key : keys)
			if (s.docs.containsKey(key) && mayRead(me, key))
				deliver(r, d, me, key);
		return r;
	}

	/** The listed items whose cloud version is newer than the one this device last sent or got. */
	Object updateCloudInventory(CloudSyncPackage p, String me) {
		DeviceRecord d = device(me, p.getDevice());
		JsonObject r = gson.toJsonTree(new CloudSyncPackage()).getAsJsonObject();
		for (RADIANTBase b : p.getDeviceInventory().getBaseObjects()) {
			Doc doc = s.docs.get(b.get_key());
			RADIANTBase held = d.inventory.get(b.get_key());
			if (doc != null && mayRead(me, b.get_key()) && newer(doc, held == null ? null : held.get_lastUpdated()))
				deliver(r, d, me, b.get_key());
		}
		return r;
	}

	/** Stores the user's edited cases, teaching files and series with a new version; acknowledges them. */
	Object persistDeviceEdits(CloudSyncPackage p, JsonObject j, String me) {
		DeviceRecord d = device(me, p.getDevice());
		CloudSyncPackage r = new CloudSyncPackage();
		for (int type : new int[] { 0, 2, 4 })
			for (JsonElement e : j.getAsJsonObject("deviceInventory").getAsJsonArray(LISTS[type])) {
				JsonObject body = e.getAsJsonObject();
				String key = str(body, "_key");
				Doc old = s.docs.get(key);
				if (key == null || old != null && !id(str(old.body, "_owner")).equals(me))
					continue;
				if (str(body, "_owner") == null)
					body.addProperty("_owner", p.getUser().getUserID());
				String version = now();
				body.addProperty("_lastUpdated", version);
				body.addProperty("_contentType", type);
				s.docs.put(key, new Doc(type, body));
				s.cloud(me).add(key);
				d.inventory.put(key, new RADIANTBase(key, version, type, false));
				r.getSharedInventory().addBaseObject(new RADIANTBase(key, version, type, false));
			}
		return r;
	}

	/** Takes the keys out of the user's cloud; drops a document nobody else holds, and its images if asked. */
	Object deleteContent(CloudSyncPackage p, String me) {
		boolean deleted = false;
		for (RADIANTBase b : p.getDeviceInventory().getBaseObjects()) {
			String key = b.get_key();
			if (!s.cloud(me).remove(key))
				continue;
			deleted = true;
			for (DeviceRecord d : s.devices.values())
				if (d.user.equals(me))
					d.inventory.remove(key);
			Doc doc = s.docs.get(key);
			boolean held = s.cloud.values().stream().anyMatch(keys -> keys.contains(key));
			if (doc == null || held || !id(str(doc.body, "_owner")).equals(me))
				continue;
			s.docs.remove(key);
			s.shares.removeIf(sh -> sh.key.equals(key));
			if (Boolean.TRUE.equals(p.getDeleteImages())) {
				StringBuilder rest = new StringBuilder();
				for (Doc other : s.docs.values())
					rest.append(other.body);
				s.blobs.keySet().removeIf(sha -> doc.body.toString().contains(sha) && rest.indexOf(sha) < 0);
			}
		}
		return deleted ? 200 : 404;
	}

	/** Zips the asked images the user may read (own uploads or images of content it may read). */
	Object fetchGCSImages(CloudSyncPackage p, String me) {
		StringBuilder readable = new StringBuilder();
		for (Map.Entry<String, Doc> e : s.docs.entrySet())
			if (mayRead(me, e.getKey()))
				readable.append(e.getValue().body);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int n = 0;
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("images/"));
			Set<String> asked = new LinkedHashSet<>();
			for (RADIANTImage i : p.getImagesSHA256Only())
				asked.add(i.get_key());
			for (String sha : asked) {
				Blob b = s.blobs.get(sha);
				if (b != null && (id(b.uploader).equals(me) || readable.indexOf(sha) >= 0)) {
					zip.putNextEntry(new ZipEntry("images/" + sha + b.ext));
					zip.write(b.bytes);
					n++;
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (n == 0)
			return "error";
		String token = UUID.randomUUID().toString();
		s.zips.put(token, bytes.toByteArray());
		return URL + "download/" + token;
	}

	/** Stores each zip entry <sha256><ext> under the sha256 of its bytes; answers the keys stored. */
	Object postZippedImages(Map<String, byte[]> parts) {
		CloudSyncPackage r = new CloudSyncPackage();
		String user = new String(parts.get("userName"), UTF_8);
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("zipFile")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				Blob b = new Blob();
				b.bytes = zip.readAllBytes();
				b.uploader = user;
				String name = new File(e.getName()).getName();
				int dot = name.lastIndexOf('.');
				b.ext = dot < 0 ? "" : name.substring(dot);
				String sha = sha256(b.bytes);
				s.blobs.put(sha, b);
				if (name.substring(0, dot < 0 ? name.length() : dot).equalsIgnoreCase(sha))
					r.getImagesSHA256Only().add(new RADIANTImage(name.substring(0, dot < 0 ? name.length() : dot)));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return r;
	}

	/** The owner shares an item with users, the members of groups, or everyone. */
	Object postSharedContent(CloudSyncPackage p, String me) {
		SharedContent sc = p.getSharedContent();
		Doc doc = sc == null ? null : s.docs.get(sc.get_key());
		if (doc == null)
			return 404;
		if (!id(str(doc.body, "_owner")).equals(me))
			return 401;
		Share sh = new Share();
		sh.sharer = p.getUser().getUserID();
		sh.key = sc.get_key();
		sh.message = sc.get_message();
		sh.date = now();
		sh.makePublic = Boolean.TRUE.equals(sc.get_makePublic());
		sh.priceCents = sc.get_priceCents();
		for (String t : sc.get_targetUsers())
			sh.pending.add(id(t));
		for (String key : sc.get_targetGroups()) {
			Group g = s.groups.get(key);
			if (g != null)
				for (List<User> list : List.of(g.get_members(), g.get_administrators()))
					for (User m : list)
						sh.pending.add(id(m.getUserID()));
		}
		sh.pending.remove(me);
		s.shares.add(sh);
		return 200;
	}

	Object membershipRequest(User u, String me) {
		for (Group asked : u.getGroupMembership()) {
			Group g = s.groups.get(asked.get_key());
			if (g == null)
				return 404;
			if (g.get_whoCanJoin() == 0 || id(g.get_owner()).equals(me) || g.isAdministrator(me))
				g.addMember(u.getUserID());
			else if (g.get_whoCanJoin() == 2)
				s.joinRequests.computeIfAbsent(g.get_key(), k -> new LinkedHashSet<>()).add(me);
			else
				return 403;
		}
		return 200;
	}

	/** Creates or updates groups; lists are replaced only where their update flag is raised. */
	Object postNewGroup(User u, String me) {
		for (Group in : u.getGroupsOwnOrAdmin()) {
			String key = in.get_key();
			Group g = s.groups.get(key);
			if (g == null) {
				g = new Group(key);
				g.set_owner(in.get_owner() != null ? in.get_owner() : u.getUserID());
				g.set_dateCreated(now());
				s.groups.put(key, g);
			} else if (!id(g.get_owner()).equals(me) && !g.isAdministrator(me))
				return 403;
			g.set_title(in.get_title());
			g.set_description(in.get_description());
			g.set_active(in.get_active());
			g.set_whoCanSee(in.get_whoCanSee());
			g.set_whoCanJoin(in.get_whoCanJoin());
			g.set_whoCanShare(in.get_whoCanShare());
			if (Boolean.TRUE.equals(in.get_updateMembers()))
				g.set_members(users(in.get_members()));
			if (Boolean.TRUE.equals(in.get_updateAdmins()))
				g.set_administrators(users(in.get_administrators()));
			if (Boolean.TRUE.equals(in.get_updateRelatives())) {
				// the relatives it had lose their links back, then the ones it has now get theirs
				for (Group a : g.get_ancestors())
					unlink(s.groups.get(a.get_key()), key, true);
				for (Group c : g.get_children())
					unlink(s.groups.get(c.get_key()), key, false);
				g.set_ancestors(refs(in.get_ancestors()));
				g.set_children(refs(in.get_children()));
				for (Group a : g.get_ancestors())
					link(s.groups.get(a.get_key()), key, true);
				for (Group c : g.get_children())
					link(s.groups.get(c.get_key()), key, false);
			}
		}
		return userView(s.users.getOrDefault(me, new User(u.getUserID())));
	}

	static void link(Group g, String key, boolean asChild) {
		List<Group> list = g == null ? null : asChild ? g.get_children() : g.get_ancestors();
		if (list != null && list.stream().noneMatch(r -> key.equals(r.get_key())))
			list.add(new Group(key));
	}

	static void unlink(Group g, String key, boolean asChild) {
		List<Group> list = g == null ? null : asChild ? g.get_children() : g.get_ancestors();
		if (list != null)
			list.removeIf(r -> key.equals(r.get_key()));
	}

	static List<User> users(List<User> in) {
		List<User> out = new ArrayList<>();
		for (User u : in)
			if (u.getUserID() != null)
				out.add(new User(u.getUserID()));
		return out;
	}

	static List<Group> refs(List<Group> in) {
		List<Group> out = new ArrayList<>();
		for (Group g : in)
			if (g.get_key() != null && s.groups.containsKey(g.get_key()))
				out.add(new Group(g.get_key()));
		return out;
	}

	/** The user as verifyUser answers it: its groups and its unread messages filled in. */
	static User userView(User known) {
		User v = gson.fromJson(gson.toJson(known), User.class);
		String me = id(known.getUserID());
		for (Group g : s.groups.values()) {
			if (g.isMember(me))
				v.addGroupMembership(groupView(g));
			if (id(g.get_owner()).equals(me) || g.isAdministrator(me))
				v.addGroupOwnOrAdmin(groupView(g));
		}
		for (Message m : s.messages.values())
			if (id(m.get_recipient()).equals(me) && m.get_dateRead() == null)
				v.addMessage(m);
		return v;
	}

	/** A group with its parents and children as titled references; no nulls where the app reads. */
	static Group groupView(Group g) {
		Group v = gson.fromJson(gson.toJson(g), Group.class);
		v.set_title(g.get_title() == null ? "" : g.get_title());
		v.set_description(g.get_description() == null ? "" : g.get_description());
		v.set_active(g.get_active() == null || g.get_active());
		v.set_ancestors(new ArrayList<>());
		v.set_children(new ArrayList<>());
		for (List<Group> list : List.of(g.get_ancestors(), g.get_children()))
			for (Group ref : list) {
				Group r = s.groups.get(ref.get_key());
				if (r != null) {
					Group t = new Group(r.get_key(), r.get_title() == null ? "" : r.get_title());
					t.set_description(r.get_description() == null ? "" : r.get_description());
					t.set_owner(r.get_owner());
					t.set_active(r.get_active() == null || r.get_active());
					(list == g.get_ancestors() ? v.get_ancestors() : v.get_children()).add(t);
				}
			}
		return v;
	}

	static boolean related(Group g, String me) {
		return id(g.get_owner()).equals(me) || g.isMember(me) || g.isAdministrator(me);
	}

	/** A user is found by others unless private (privacy level above 0) to those it has not approved. */
	static boolean visible(User u, String requester) {
		return u != null && u.getStatus() != SERVLET_RESPONSE.INACTIVE && (u.getmPrivacyLevel() == 0
				|| id(u.getUserID()).equals(requester)
				|| u.getApprovedUsers().stream().anyMatch(a -> id(a.getUserID()).equals(requester)));
	}

	static boolean matches(String query, String... fields) {
		for (String field : fields)
			if (field != null && query != null && field.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT)))
				return true;
		return false;
	}

	static boolean mayRead(String me, String key) {
		return s.cloud(me).contains(key)
				|| s.shares.stream().anyMatch(sh -> sh.key.equals(key) && (sh.makePublic || sh.pending.contains(me)));
	}

	static boolean canShare(Doc doc, String me) {
		return id(str(doc.body, "_owner")).equals(me);
	}

	static boolean newer(Doc doc, String held) {
		String version = str(doc.body, "_lastUpdated");
		return version != null && (held == null || version.compareTo(held) > 0);
	}

	/** A copy of the document for this user. */
	static JsonObject view(Doc doc, String me) {
		JsonObject o = doc.body.deepCopy();
		o.addProperty("_canShare", canShare(doc, me));
		return o;
	}

	/** Puts the full document in the answer's deviceInventory and records that the device holds it. */
	static JsonObject deliver(JsonObject r, DeviceRecord d, String me, String key) {
		Doc doc = s.docs.get(key);
		JsonObject o = view(doc, me);
		put(r, "deviceInventory", LISTS[doc.type], o);
		d.inventory.put(key, new RADIANTBase(key, str(doc.body, "_lastUpdated"), doc.type, false));
		return o;
	}

	static void put(JsonObject r, String inventory, String list, Object o) {
		JsonArray a = r.getAsJsonObject(inventory).getAsJsonArray(list);
		a.add(o instanceof JsonElement ? (JsonElement) o : gson.toJsonTree(o));
	}

	/** The user's record of this device, made or refreshed (brand, model; the GCM id is kept). */
	static DeviceRecord device(String me, Device sent) {
		DeviceRecord d = s.devices.computeIfAbsent(me + " " + sent.getDeviceID(), k -> new DeviceRecord());
		d.user = me;
		String regId = d.device == null ? null : d.device.getmGCMRegID();
		d.device = new Device(sent.getDeviceID(), sent.getDeviceBrand(), sent.getDeviceModel());
		d.device.setmGCMRegID(regId);
		return d;
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static String id(String user) {
		return user == null ? "" : user.trim().toLowerCase(Locale.ROOT);
	}

	/** Timestamp strings as the app makes them, always increasing. */
	static synchronized String now() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return new Timestamp(lastStamp).toString();
	}

	static String sha256(byte[] bytes) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				f.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		return f;
	}

	static Map<String, byte[]> multipart(byte[] body, String contentType) {
		Map<String, byte[]> parts = new HashMap<>();
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head > 0 && name.find() && name.start() < head)
				parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1));
		}
		return parts;
	}
}
