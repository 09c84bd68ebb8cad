// Stands in for the app's own HTTP server (every call in ../shared/notes/server-protocol.md), which cannot be had.
// JDK com.sun.net.httpserver and org.json, state in memory, every path at the root of url().
// It is also the licence server, and refuses always: Sync carries no LicenseKey, GetLicences lists none,
// AssignLicense, CreateLicense and GetTrialLicense refuse.
// Communities come from communities.json (class path, else stubs/server/communities.json): entries
// {"community":{"CommunityID":n,"CommunityName":s},"permissions":[...],"EmailDomain":d}; a user whose e-mail
// is at domain d belongs to it. A Facebook sign-up's token must be its identity's in the Facebook stand-in
// (com/facebook/identities.json), which names the account.
package server;

import com.facebook.Identities;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers the app's HTTP calls from in-memory maps on 127.0.0.1. exchange decodes each form body,
 * and dispatch checks UserID and Password for every call except Register, Login and
 * RegisterUsingFB. The handler's result sets the reply: null gives 404, an Integer is the status,
 * bytes go out as a JPEG, a String as text, and anything else as JSON. Messages and notifications
 * are appended to each receiver's queue; Sync returns the entries stamped after the client's
 * Timestamp, and SyncACK drops those up to the one it sends. tick() gives strictly rising stamps,
 * so those comparisons and the "s"-prefixed message ids stay distinct.
 */
public class StubServer {

	static final int PAGE = 20;
	/** The alphabet of the message cipher (EncodeKeyPOJO.alphabet). */
	static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=\n";
	static final String PURCHASABLE = "[{\"LicenseTypeID\":\"1\",\"LicenseTypeName\":\"One month\",\"LicenseSKU\":\"MONTH\",\"LicenseProductID\":\"licence_month\",\"LicencePlatform\":\"Android\",\"LicenseAccess\":1},"
			+ "{\"LicenseTypeID\":\"2\",\"LicenseTypeName\":\"One year\",\"LicenseSKU\":\"YEAR\",\"LicenseProductID\":\"licence_year\",\"LicencePlatform\":\"Android\",\"LicenseAccess\":1}]";

	static class User {
		String id, password, key;
		JSONObject p = new JSONObject();
		long registered, updated;
		double lat = Double.NaN, lon = Double.NaN;
		Map<String, Long> contacts = new HashMap<>();
		Set<String> requested = new HashSet<>();
		List<JSONObject> queue = new ArrayList<>();
	}

	static class Group {
		String id;
		JSONObject p = new JSONObject();
		long updated;
		/** ADMIN, MEMBER, REQUESTED, INVITED or BANNED */
		Map<String, String> roles = new LinkedHashMap<>();
		Map<String, Long> since = new HashMap<>();
		Map<String, String> reasons = new HashMap<>();
	}

	private final HttpServer http;
	private final JSONArray communities;
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final Map<String, String> messageImages = new HashMap<>();
	private final Random random = new SecureRandom();
	private int nextId = 0x100000;
	private long clock;
	/** Where a newer app version is; while set, every Sync announces it (NewVersion). */
	public volatile String newVersionURL;

	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	private StubServer(int port) throws Exception {
		communities = loadCommunities();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
	}

	private static JSONArray loadCommunities() throws Exception {
		try (InputStream in = StubServer.class.getResourceAsStream("communities.json")) {
			byte[] b = in != null ? in.readAllBytes() : Files.readAllBytes(Paths.get("stubs/server/communities.json"));
			return new JSONArray(new String(b, UTF_8));
		} catch (NoSuchFileException e) {
			return new JSONArray();
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		int code = 200;
		byte[] out = new byte[0];
		try {
			Object r = path.startsWith("img/") ? images.get(path.substring(4)) : dispatch(path, form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			if (r == null || r instanceof Integer) {
				code = r == null ? 404 : (Integer) r;
			} else {
				out = r instanceof byte[] ? (byte[]) r : r.toString().getBytes(UTF_8);
				ex.getResponseHeaders().set("Content-Type", r instanceof byte[] ? "image/jpeg" : r instanceof String ? "text/plain; charset=UTF-8" : "application/json; charset=UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
		}
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0)
			ex.getResponseBody().write(out);
		ex.close();
	}

	static Map<String, String> form(String body) {
		Map<String, String> f = new HashMap<>();
		for (String pair : body.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0)
				f.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
		// SendMessage / SendGroupMessage pack "name=value&..." in base64; values escape only & and =
		if (f.containsKey("B64")) {
			for (String pair : new String(Base64.getMimeDecoder().decode(f.get("B64").replace(' ', '+')), UTF_8).split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					f.put(pair.substring(0, i), pair.substring(i + 1).replace("%3D", "=").replace("%26", "&"));
			}
		}
		return f;
	}

	/** Synchronized on the server: a test that holds it keeps the replies back. */
	private synchronized Object dispatch(String path, Map<String, String> f) throws Exception {
		switch (path) {
		case "Register": return register(f);
		case "Login": return login(f);
		case "RegisterUsingFB": return registerUsingFB(f);
		}
		User u = user(f.get("UserID"));
		if (u == null || !u.password.equals(f.get("Password")))
			return path.equals("Sync") ? "Invalid Login" : 403;
		switch (path) {
		case "Sync": return sync(u, f);
		case "SyncACK": return syncAck(u, f);
		case "UpdatePushID": case "TogglePush": return 200;
		case "AddContact": return addContact(u, f);
		case "DeleteContact": return deleteContact(u, f);
		case "GetProfile": return getProfile(u, f);
		case "UpdateContact": return updateContact(u, f);
		case "UploadContactImage": return uploadImage(u, f, false);
		case "SetSearchable": return setSearchable(u, f);
		case "SearchContact": return searchContact(u, f);
		case "FindFriends": return findFriends(u, f);
		case "ListCommunitesAndPermissions": return new JSONArray(communitiesOf(u));
		case "GetCommunityUsers": return communityUsers(u, f);
		case "SendMessage": return sendMessage(u, f, false);
		case "SendGroupMessage": return sendMessage(u, f, true);
		case "MarkAsDelivered": return receipts(u, f, 4);
		case "MarkAsRead": return receipts(u, f, 5);
		case "GetMessageImageURL": return messageImages.get(f.get("MessageID"));
		case "CreateGroup": return createGroup(u, f);
		case "AddGroup": return addGroup(u, f);
		case "DeleteGroup": return deleteGroup(u, f);
		case "InviteUserToGroup": return invite(u, f);
		case "BanGroupUser": return ban(u, f);
		case "ListGroupUsers": return listGroupUsers(u, f);
		case "GetGroupProfile": return group(f.get("GroupID")) == null ? 404 : groupJson(group(f.get("GroupID")), u.id);
		case "UpdateGroup": return updateGroup(u, f);
		case "UploadGroupImage": return uploadImage(u, f, true);
		case "ResyncWithFB": return resyncWithFB(u, f);
		case "facebook/ListFacebookContacts": return facebookContacts(u, f, true);
		case "facebook/ListFacebookFriendsToInvite": return facebookContacts(u, f, false);
		case "facebook/FBIDsToCyvanixIDs": f.put("FacebookIDs", f.getOrDefault("FacebookIDList", "")); return searchContact(u, f);
		case "facebook/FBUserInfo": return find("FacebookUserID", f.get("TargetFacebookUserID")) == null ? 404 : profile(find("FacebookUserID", f.get("TargetFacebookUserID")), u);
		case "CreateEncryptionKey": return createKey();
		case "SetEncryptionKey": return setKey(u, f);
		case "GetLicences": return new JSONArray();
		case "GetPurchasableLicences": return new JSONArray(PURCHASABLE);
		case "AssignLicense": case "CreateLicense": return 404;
		case "GetTrialLicense": return 403;
		}
		return 404;
	}

	// ---- accounts

	private Object register(Map<String, String> f) throws Exception {
		if (f.containsKey("OldUserID"))
			return migrate(f);
		String name = f.getOrDefault("FullName", f.get("DisplayName")), email = f.get("Email"), mobile = mobile(f.get("Mobile"));
		if (blank(name) || blank(f.get("Password")))
			return 400;
		if (find("email", email) != null || find("mobile", mobile) != null)
			return 417;
		User u = newUser(f.get("Password"));
		u.p.put("FullName", name).put("DisplayName", f.getOrDefault("DisplayName", name)).put("Gender", f.get("Gender")).put("email", email).put("mobile", mobile);
		born(u, f);
		locate(u, f.get("CurrentGPSLat"), f.get("CurrentGPSLong"));
		return own(u, true);
	}

	/** The migration form: the old account, its credentials checked, keeps its ID and takes the new password and details. */
	private Object migrate(Map<String, String> f) throws Exception {
		User u = user(f.get("OldUserID")), byEmail = find("email", f.get("Email")), byMobile = find("mobile", mobile(f.get("Mobile")));
		if (u == null || !u.password.equals(f.get("OldPass")) || blank(f.get("NewPassword")))
			return 400;
		if (byEmail != null && byEmail != u || byMobile != null && byMobile != u)
			return 417;
		if (!f.containsKey("Email") && !f.containsKey("Mobile") && !u.p.has("email") && !u.p.has("mobile"))
			return new JSONObject().put("MissingParams", new JSONArray().put("Email").put("Mobile"));
		u.password = f.get("NewPassword");
		if (f.containsKey("Email"))
			u.p.put("email", f.get("Email"));
		if (f.containsKey("Mobile"))
			u.p.put("mobile", mobile(f.get("Mobile")));
		born(u, f);
		u.updated = tick();
		return own(u, true);
	}

	private Object login(Map<String, String> f) throws Exception {
		User u = f.containsKey("Email") ? find("email", f.get("Email")) : f.containsKey("Mobile") ? find("mobile", mobile(f.get("Mobile"))) : user(f.get("UserID"));
		if (u == null)
			return 404;
		if (!u.password.equals(f.get("Password")))
			return 403;
		locate(u, f.get("CurrentGPSLat"), f.get("CurrentGPSLong"));
		return own(u, true);
	}

	/** With Platform: log in as the account linked to FBID, made on first use with the name of the identity whose
	 *  token FBAC is; a token of another identity is refused. Without: look the account up. */
	private Object registerUsingFB(Map<String, String> f) throws Exception {
		User u = find("FacebookUserID", f.get("FBID"));
		if (!f.containsKey("Platform"))
			return u == null ? 404 : profile(u, null);
		JSONObject identity = Identities.byToken(f.get("FBAC"));
		if (identity == null || !identity.optString("id").equals(f.get("FBID")))
			return 403;
		if (u == null) {
			u = newUser(Long.toHexString(random.nextLong()));
			u.p.put("FacebookUserID", f.get("FBID")).put("FacebookStatus", "Connected").put("FullName", identity.getString("name")).put("DisplayName", identity.getString("name"));
		}
		return own(u, true);
	}

	private User newUser(String password) throws Exception {
		User u = new User();
		u.id = Integer.toHexString(nextId++);
		u.password = password;
		u.registered = u.updated = tick();
		u.p.put("ContactID", u.id).put("Status", "").put("Searchable", false).put("FacebookStatus", "Not Connected");
		users.put(u.id, u);
		return u;
	}

	private Object sync(User u, Map<String, String> f) throws Exception {
		long since = num(f.get("Timestamp")), now = tick();
		JSONArray contacts = new JSONArray(), grps = new JSONArray(), msgs = new JSONArray(), groupMsgs = new JSONArray();
		if (u.updated > since)
			contacts.put(own(u, false));
		for (Map.Entry<String, Long> c : u.contacts.entrySet()) {
			User o = users.get(c.getKey());
			if (Math.max(o.updated, c.getValue()) > since)
				contacts.put(profile(o, u));
		}
		for (Group g : groups.values())
			if (member(g, u.id) && Math.max(g.updated, g.since.get(u.id)) > since)
				grps.put(groupJson(g, u.id));
		for (JSONObject m : u.queue)
			if (m.getLong("Timestamp") > since)
				(m.has("ToGroup") ? groupMsgs : msgs).put(m);
		JSONObject r = new JSONObject().put("Contacts", contacts).put("Groups", grps).put("Messages", msgs).put("GroupMessages", groupMsgs).put("Timestamp", now);
		if (!communitiesOf(u).isEmpty())
			r.put("hasCommunities", true);
		if (newVersionURL != null)
			r.put("NewVersion", true).put("NewVersionURL", newVersionURL);
		return r;
	}

	private Object syncAck(User u, Map<String, String> f) {
		long upTo = num(f.get("Timestamp"));
		u.queue.removeIf(m -> m.optLong("Timestamp") <= upTo);
		return 200;
	}

	// ---- contacts and profiles

	private Object addContact(User u, Map<String, String> f) throws Exception {
		User o = user(f.get("ContactID"));
		if (o == null || o == u)
			return 404;
		if (u.contacts.containsKey(o.id))
			return profile(o, u);
		if (o.requested.remove(u.id)) {
			long now = tick();
			u.contacts.put(o.id, now);
			o.contacts.put(u.id, now);
			send(note(106, u.id, o.id, null), u.id, o.id);
			return profile(o, u);
		}
		if (!u.requested.add(o.id))
			return 417;
		send(note(104, u.id, o.id, null), u.id, o.id);
		return "";
	}

	private Object deleteContact(User u, Map<String, String> f) throws Exception {
		User o = user(f.get("ContactID"));
		if (o == null)
			return 404;
		if (o.requested.remove(u.id))
			send(note(110, u.id, o.id, null), u.id, o.id);
		else if (u.requested.remove(o.id))
			send(note(109, u.id, o.id, null), u.id, o.id);
		else if (u.contacts.remove(o.id) != null && o.contacts.remove(u.id) != null)
			send(note(108, u.id, o.id, null), o.id);
		else
			return 404;
		return 200;
	}

	private Object getProfile(User u, Map<String, String> f) throws Exception {
		User o = user(f.get("ContactID"));
		return o == null ? 404 : profile(o, u);
	}

	private Object updateContact(User u, Map<String, String> f) throws Exception {
		if (!u.id.equalsIgnoreCase(f.getOrDefault("ContactID", u.id)))
			return 403;
		for (String k : new String[] { "DisplayName", "Status" })
			if (f.containsKey(k))
				u.p.put(k, f.get(k));
		if (f.containsKey("CurrentGPS")) {
			String[] ll = (f.get("CurrentGPS").trim() + " x").split("\\s+");
			locate(u, ll[0], ll[1]);
		}
		if (f.containsKey("FaceBookStatus")) {
			u.p.put("FacebookStatus", f.get("FaceBookStatus"));
			if (!"Connected".equals(f.get("FaceBookStatus")))
				u.p.remove("FacebookUserID");
		}
		u.updated = tick();
		return own(u, false);
	}

	private Object setSearchable(User u, Map<String, String> f) throws Exception {
		u.p.put("Searchable", "yes".equalsIgnoreCase(f.get("Enable")));
		locate(u, f.get("GeoLat"), f.get("GeoLong"));
		u.updated = tick();
		return own(u, false);
	}

	private Object resyncWithFB(User u, Map<String, String> f) throws Exception {
		User o = find("FacebookUserID", f.get("FBID"));
		if (blank(f.get("FBID")))
			return 403;
		// a Facebook id belongs to the account that linked it last
		if (o != null && o != u) {
			o.p.remove("FacebookUserID");
			o.p.put("FacebookStatus", "Not Connected");
			o.updated = tick();
		}
		u.p.put("FacebookUserID", f.get("FBID")).put("FacebookStatus", "Connected");
		u.updated = tick();
		return own(u, false);
	}

	/** Linked contacts: the user's contacts that are linked to Facebook; the friends to invite are not known here. */
	private Object facebookContacts(User u, Map<String, String> f, boolean linked) throws Exception {
		if (!u.p.has("FacebookUserID"))
			return 404;
		List<JSONObject> list = new ArrayList<>();
		for (String id : u.contacts.keySet())
			if (linked && users.get(id).p.has("FacebookUserID"))
				list.add(profile(users.get(id), u));
		f.put("NextToken", f.get("StartAt"));
		return page("Contacts", list, f);
	}

	private Object uploadImage(User u, Map<String, String> f, boolean ofGroup) throws Exception {
		Group g = group(f.get("GroupID"));
		if (ofGroup ? g == null || !manages(g, u.id) : !u.id.equalsIgnoreCase(f.getOrDefault("ContactID", u.id)))
			return 403;
		boolean big = "true".equalsIgnoreCase(f.get("Big"));
		String key = (ofGroup ? g.id : u.id) + (big ? "-big" : "");
		images.put(key, Base64.getMimeDecoder().decode(f.get("Image")));
		(ofGroup ? g.p : u.p).put(big ? "ContactImageBig" : "ContactImage", url() + "img/" + key);
		if (ofGroup)
			g.updated = tick();
		else
			u.updated = tick();
		return 200;
	}

	// ---- searches

	private Object searchContact(User u, Map<String, String> f) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		String key = f.containsKey("Emails") ? "email" : f.containsKey("Mobiles") ? "mobile" : f.containsKey("FacebookIDs") ? "FacebookUserID" : null;
		if (key != null) {
			Set<String> wanted = new HashSet<>();
			for (String s : f.get(key.equals("email") ? "Emails" : key.equals("mobile") ? "Mobiles" : "FacebookIDs").split(","))
				wanted.add(key.equals("mobile") ? mobile(s) : s.trim().toLowerCase());
			for (User o : users.values())
				if (o != u && wanted.contains(o.p.optString(key).toLowerCase()))
					list.add(profile(o, u));
		} else {
			String q = f.getOrDefault("ContactID", "").trim().toLowerCase();
			if (!f.containsKey("GroupsOnly"))
				for (User o : users.values())
					if (o != u && matches(o.p, q))
						list.add(profile(o, u));
			if (!f.containsKey("ContactsOnly"))
				for (Group g : groups.values())
					if (matches(g.p, q))
						list.add(groupJson(g, u.id));
		}
		return page("Contacts", list, f);
	}

	private static boolean matches(JSONObject p, String q) {
		return q.length() > 0 && (p.optString("ContactID").equals(q) || p.optString("DisplayName").toLowerCase().contains(q) || p.optString("FullName").toLowerCase().contains(q));
	}

	/** Searchable users: nearest to GeoLat/GeoLong first, else last updated (ByLastUpdated) or last registered first. */
	private Object findFriends(User u, Map<String, String> f) throws Exception {
		boolean near = f.containsKey("GeoLat");
		List<User> found = new ArrayList<>();
		for (User o : users.values())
			if (o != u && o.p.optBoolean("Searchable") && (!near || !Double.isNaN(o.lat)))
				found.add(o);
		if (near) {
			double lat = Double.parseDouble(f.get("GeoLat")), lon = Double.parseDouble(f.get("GeoLong"));
			found.sort(Comparator.comparingDouble(o -> Math.hypot(o.lat - lat, o.lon - lon)));
		} else {
			found.sort(Comparator.comparingLong(o -> f.containsKey("ByLastUpdated") ? -o.updated : -o.registered));
		}
		List<JSONObject> list = new ArrayList<>();
		for (User o : found)
			list.add(profile(o, u));
		return page("Contacts", list, f);
	}

	private List<JSONObject> communitiesOf(User u) {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; i < communities.length(); i++) {
			JSONObject c = communities.optJSONObject(i);
			if (u.p.optString("email").toLowerCase().endsWith("@" + c.optString("EmailDomain").toLowerCase()))
				l.add(c);
		}
		return l;
	}

	/** Permission 6 lets a member list the community's users. */
	private Object communityUsers(User u, Map<String, String> f) throws Exception {
		for (JSONObject c : communitiesOf(u)) {
			if (c.getJSONObject("community").optLong("CommunityID") != num(f.get("CommunityID")))
				continue;
			JSONArray perms = c.optJSONArray("permissions");
			boolean may = false;
			for (int i = 0; perms != null && i < perms.length(); i++)
				may |= perms.optInt(i) == 6;
			if (!may)
				return 403;
			JSONArray list = new JSONArray();
			for (User o : users.values())
				if (o != u && communitiesOf(o).contains(c))
					list.put(profile(o, u));
			return new JSONObject().put("list", list);
		}
		return 403;
	}

	// ---- messages

	private Object sendMessage(User u, Map<String, String> f, boolean toGroup) throws Exception {
		Group g = group(f.get("GroupID"));
		User o = user(f.get("ContactID"));
		if (toGroup ? g == null || !member(g, u.id) : o == null || !u.contacts.containsKey(o.id))
			return 404;
		String text = f.getOrDefault("Message", ""), type = f.getOrDefault("MessageType", "");
		if ("Y".equals(f.get("Encrypted"))) {
			if (u.key == null)
				return 400;
			text = decrypt(u.key, text);
		}
		long now = tick();
		JSONObject m = new JSONObject().put("MessageID", f.getOrDefault("MessageID", "s" + now)).put("FromUser", u.id).put("FromDisplayName", name(u.id))
				.put("MessageType", type.equalsIgnoreCase("IMAGE") ? 2 : type.equalsIgnoreCase("LOCATION") ? 3 : 1).put("Timestamp", now).put("encrypted", false);
		if (m.getInt("MessageType") == 2) {
			images.put("m" + now, Base64.getMimeDecoder().decode(text));
			messageImages.put(m.getString("MessageID"), url() + "img/m" + now);
			m.put("TempURL", url() + "img/m" + now);
		} else {
			m.put("Message", text);
		}
		if (toGroup) {
			m.put("ToGroup", g.id).put("ToDisplayName", name(g.id));
			for (String id : g.roles.keySet())
				if (member(g, id) && !id.equals(u.id))
					send(m, id);
		} else {
			m.put("ToContact", o.id).put("ToDisplayName", name(o.id));
			send(m, o.id);
		}
		return m;
	}

	/** Receipt type 4 (delivered) or 5 (read) to each sender; MessageID and ContactID are parallel comma lists. */
	private Object receipts(User u, Map<String, String> f, int type) throws Exception {
		String[] ids = f.getOrDefault("MessageID", "").split(","), senders = f.getOrDefault("ContactID", "").split(",");
		for (int i = 0; i < ids.length && i < senders.length; i++) {
			User o = user(senders[i]);
			if (o != null)
				send(note(type, u.id, o.id, ids[i]), o.id);
		}
		return 200;
	}

	// ---- groups

	private Object createGroup(User u, Map<String, String> f) throws Exception {
		String name = f.get("GroupName");
		if (blank(name))
			return 400;
		for (Group g : groups.values())
			if (g.p.optString("GroupName").equalsIgnoreCase(name))
				return 409;
		Group g = new Group();
		g.id = Integer.toHexString(nextId++) + "g";
		g.updated = tick();
		g.p.put("ContactID", g.id).put("GroupName", name).put("DisplayName", name).put("Status", f.getOrDefault("GroupStatus", "")).put("Public", "Y".equals(f.get("Public")) ? "Y" : "N");
		groups.put(g.id, g);
		role(g, u.id, "ADMIN");
		return groupJson(g, u.id);
	}

	/** Without ContactID the user joins (public, invited) or asks to (private: 111); with it a manager adds ContactID (120). */
	private Object addGroup(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		if (g == null)
			return 404;
		if (f.containsKey("ContactID")) {
			User o = user(f.get("ContactID"));
			if (!manages(g, u.id))
				return 403;
			if (o == null)
				return 404;
			if (!member(g, o.id)) {
				role(g, o.id, "MEMBER");
				send(note(120, g.id, o.id, name(u.id)), o.id);
			}
			return 200;
		}
		String r = g.roles.get(u.id);
		if ("BANNED".equals(r))
			return 403;
		if ("REQUESTED".equals(r))
			return 417;
		if (!member(g, u.id)) {
			if (!"Y".equals(g.p.optString("Public")) && !"INVITED".equals(r)) {
				role(g, u.id, "REQUESTED");
				JSONObject m = note(111, u.id, g.id, null);
				send(m, u.id);
				send(m, admins(g));
				return "";
			}
			role(g, u.id, "MEMBER");
		}
		return groupJson(g, u.id);
	}

	/** Without ContactID the user leaves (108 to the admins), cancels a request (121) or declines an invitation (113);
	 *  with it a manager removes a member (112), rejects a request (114) or rescinds an invitation (113). */
	private Object deleteGroup(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		if (g == null)
			return 404;
		if (f.containsKey("ContactID")) {
			User o = user(f.get("ContactID"));
			if (!manages(g, u.id))
				return 403;
			String r = o == null ? null : g.roles.get(o.id);
			if (r == null)
				return 404;
			role(g, o.id, null);
			int type = isMember(r) ? 112 : "REQUESTED".equals(r) ? 114 : "INVITED".equals(r) ? 113 : 0;
			if (type > 0)
				send(note(type, g.id, o.id, name(u.id)), o.id);
			return 200;
		}
		String r = g.roles.get(u.id);
		if (r == null || "BANNED".equals(r))
			return 404;
		role(g, u.id, null);
		if (isMember(r)) {
			send(note(108, u.id, g.id, null), admins(g));
		} else if ("REQUESTED".equals(r)) {
			JSONObject m = note(121, u.id, g.id, null);
			send(m, u.id);
			send(m, admins(g));
		} else {
			send(note(113, g.id, u.id, name(u.id)), u.id);
		}
		return 200;
	}

	private Object invite(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		User o = user(f.get("ContactID"));
		if (g == null || o == null || !manages(g, u.id))
			return 403;
		if (!member(g, o.id)) {
			role(g, o.id, "INVITED");
			send(note(115, g.id, o.id, name(u.id)), o.id);
		}
		return 200;
	}

	/** With Reason: ban (116); without: lift the ban (117). */
	private Object ban(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		User o = user(f.get("ContactID"));
		if (g == null || o == null || !manages(g, u.id))
			return 403;
		if (f.containsKey("Reason")) {
			role(g, o.id, "BANNED");
			g.reasons.put(o.id, f.get("Reason"));
			send(note(116, g.id, o.id, f.get("Reason")), o.id);
		} else if ("BANNED".equals(g.roles.get(o.id))) {
			role(g, o.id, null);
			send(note(117, g.id, o.id, name(u.id)), o.id);
		}
		return 200;
	}

	private Object listGroupUsers(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		if (g == null)
			return 404;
		if (!member(g, u.id))
			return 403;
		List<JSONObject> list = new ArrayList<>();
		for (Map.Entry<String, String> e : g.roles.entrySet()) {
			// requests, invitations and bans are the managers' business (GroupContactList shows them to admins only)
			if (!isMember(e.getValue()) && !manages(g, u.id))
				continue;
			JSONObject o = profile(users.get(e.getKey()), u).put("admin", "ADMIN".equals(e.getValue())).put("Requested", "REQUESTED".equals(e.getValue())).put("Invited", "INVITED".equals(e.getValue()));
			if ("BANNED".equals(e.getValue()))
				o.put("Banned", g.reasons.getOrDefault(e.getKey(), ""));
			list.add(o);
		}
		return page("Contacts", list, f);
	}

	private Object updateGroup(User u, Map<String, String> f) throws Exception {
		Group g = group(f.get("GroupID"));
		if (g == null || !manages(g, u.id))
			return 403;
		if (f.containsKey("DisplayName"))
			g.p.put("DisplayName", f.get("DisplayName")).put("GroupName", f.get("DisplayName"));
		if (f.containsKey("Status"))
			g.p.put("Status", f.get("Status"));
		g.updated = tick();
		return groupJson(g, u.id);
	}

	private JSONObject groupJson(Group g, String viewer) throws Exception {
		return new JSONObject(g.p.toString()).put("Timestamp", g.updated).put("Permission", g.roles.getOrDefault(viewer, "NONE")).put("ContactType", "Group");
	}

	private void role(Group g, String id, String role) {
		if (role == null)
			g.roles.remove(id);
		else
			g.roles.put(id, role);
		g.reasons.remove(id);
		g.since.put(id, tick());
	}

	private static boolean isMember(String role) {
		return "ADMIN".equals(role) || "MEMBER".equals(role);
	}

	private static boolean member(Group g, String id) {
		return isMember(g.roles.get(id));
	}

	/** Admins manage a group; in a public group every member does (the client shows them the admin screens). */
	private static boolean manages(Group g, String id) {
		return "ADMIN".equals(g.roles.get(id)) || member(g, id) && "Y".equals(g.p.optString("Public"));
	}

	private static String[] admins(Group g) {
		List<String> l = new ArrayList<>();
		for (Map.Entry<String, String> e : g.roles.entrySet())
			if ("ADMIN".equals(e.getValue()))
				l.add(e.getKey());
		return l.toArray(new String[0]);
	}

	// ---- encryption keys: "charsToSkip,numCharsSkipped,<permutation of ALPHABET>" (EncodeKeyPOJO), URL-encoded on the wire

	private String createKey() {
		List<Character> cs = new ArrayList<>();
		for (char c : ALPHABET.toCharArray())
			cs.add(c);
		Collections.shuffle(cs, random);
		StringBuilder k = new StringBuilder().append(1 + random.nextInt(5)).append(',').append(1 + random.nextInt(3)).append(',');
		for (char c : cs)
			k.append(c);
		return URLEncoder.encode(k.toString(), UTF_8);
	}

	private Object setKey(User u, Map<String, String> f) {
		if ("Y".equals(f.get("Remove"))) {
			u.key = null;
			return 200;
		}
		String k = URLDecoder.decode(f.getOrDefault("EncryptionKey", ""), UTF_8);
		String[] p = k.split(",", 3);
		char[] perm = p.length == 3 ? p[2].toCharArray() : new char[0], alpha = ALPHABET.toCharArray();
		Arrays.sort(perm);
		Arrays.sort(alpha);
		if (!Arrays.equals(perm, alpha) || !p[0].matches("\\d+") || !p[1].matches("\\d+"))
			return 400;
		u.key = k;
		return 200;
	}

	/** Common.decryptString: after every charsToSkip-th character numCharsSkipped fillers follow; the rest maps back through the key to base64 of the text. */
	static String decrypt(String key, String s) {
		String[] p = key.split(",", 3);
		int every = Integer.parseInt(p[0]), fill = Integer.parseInt(p[1]), count = 0, skip = 0;
		StringBuilder b64 = new StringBuilder();
		for (char c : s.replace(' ', '+').toCharArray()) {
			if (skip > 0) {
				skip--;
				continue;
			}
			int i = p[2].indexOf(c);
			if (i < 0)
				continue;
			b64.append(ALPHABET.charAt(i));
			if (count == every) {
				count = 0;
				skip = fill;
			}
			count++;
		}
		return new String(Base64.getMimeDecoder().decode(b64.toString()), UTF_8);
	}

	// ---- helpers

	private long tick() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	/** A notification (types 4, 5, 104-121) from one id to another. */
	private JSONObject note(int type, String from, String to, String message) throws Exception {
		long now = tick();
		return new JSONObject().put("MessageID", "s" + now).put("MessageType", type).put("FromUser", from).put("FromDisplayName", name(from))
				.put("ToContact", to).put("ToDisplayName", name(to)).put("Message", message).put("Timestamp", now);
	}

	private void send(JSONObject m, String... to) {
		for (String id : to)
			users.get(id).queue.add(m);
	}

	private String name(String id) {
		return (users.containsKey(id) ? users.get(id).p : groups.get(id).p).optString("DisplayName", id);
	}

	/** The own profile (with Password and encryptKey when logging in); others see no e-mail or mobile unless they are contacts. */
	private JSONObject own(User u, boolean secrets) throws Exception {
		JSONObject o = new JSONObject(u.p.toString()).put("Timestamp", u.updated);
		if (secrets)
			o.put("Password", u.password).put("encryptKey", u.key == null ? null : URLEncoder.encode(u.key, UTF_8));
		return o;
	}

	private JSONObject profile(User o, User viewer) throws Exception {
		JSONObject p = own(o, false);
		if (o != viewer && (viewer == null || !viewer.contacts.containsKey(o.id))) {
			p.remove("email");
			p.remove("mobile");
		}
		return p;
	}

	private User user(String id) {
		return id == null ? null : users.get(id.trim().toLowerCase());
	}

	private Group group(String id) {
		return id == null ? null : groups.get(id.trim().toLowerCase());
	}

	private User find(String key, String value) {
		for (User u : users.values())
			if (value != null && value.length() > 0 && value.equalsIgnoreCase(u.p.optString(key)))
				return u;
		return null;
	}

	private static JSONObject page(String key, List<JSONObject> list, Map<String, String> f) throws Exception {
		int to = (int) Math.min(list.size(), num(f.get("NextToken")) + PAGE), from = (int) Math.min(to, num(f.get("NextToken")));
		JSONObject r = new JSONObject().put(key, new JSONArray(list.subList(from, to)));
		if (to < list.size())
			r.put("NextToken", "" + to);
		return r;
	}

	private static void locate(User u, String lat, String lon) {
		try {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
			u.lat = la;
			u.lon = lo;
		} catch (RuntimeException e) {
			// no usable position given
		}
	}

	/** The client sends "+" as the text %2B. */
	private static String mobile(String s) {
		return s == null ? null : s.replace("%2B", "+").replaceAll("[^0-9+]", "");
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static void born(User u, Map<String, String> f) throws Exception {
		if (f.containsKey("DateOfBirthYear"))
			u.p.put("DateOfBirth", f.get("DateOfBirthYear") + "-" + two(f.get("DateOfBirthMonth")) + "-" + two(f.get("DateOfBirthDay")));
	}

	private static String two(String s) {
		return s != null && s.length() == 1 ? "0" + s : s;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
