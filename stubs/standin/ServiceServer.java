/*
 * Every request goes through serve. It reads the whole body and sends "/stickers/" paths to
 * serveSticker. All other paths go to answer, which parses a body that starts with "{" as JSON and
 * any other body as form fields. answer handles the rate, translation and account paths itself,
 * and passes the rest to userAnswer only after session has found a known user. Results are wrapped
 * as ok true with a body, and Refused failures as ok false with a message, both with HTTP 200;
 * "/jsonrpc" gets only the body. Users, sessions, sent SMS and paid tokens stay in memory only
 * while the server runs, so a test has to register (which sets the SID cookie) or send X-Chat-User
 * before it calls any user path.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's service and its other hosts (call rates, translation), which can't be
 * reached from here: one HTTP server on this machine that does each path's work on the request's
 * data. Users register with a verify code sent by SMS (recorded, see getSentSms); a session cookie
 * (or, for requests that the chat server passes on, the X-Chat-User header) names the user of the
 * other paths. Rates come from rates.csv by the longest prefix, sticker packages and texts from
 * service-data.json; a package's sticker files are placeholder pictures. Payments stand for a billing service: they answer unpaid, and only a purchase
 * token that a test's own call set paid (setPaid) adds credit.
 */
public class ServiceServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String NOT_LOGGED_IN = "User is not logged in";

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final List<String[]> sentSms = new CopyOnWriteArrayList<String[]>();
	private final Map<String, Double> paidTokens = new ConcurrentHashMap<String, Double>();
	private final List<String[]> rates = new ArrayList<String[]>();
	private final JsonNode data;
	private final Random random = new Random();

	/** One user's data on the service. */
	private static class User {
		String password;
		String code;
		boolean verified;
		String firstName;
		String lastName;
		String img;
		double balance;
		boolean join;
		final Map<Long, JsonNode> contacts = new ConcurrentHashMap<Long, JsonNode>();
		final Map<Long, Long> changed = new ConcurrentHashMap<Long, Long>();
		final Set<String> favourites = new TreeSet<String>();
		final Set<String> blocked = new TreeSet<String>();
		final Map<String, ObjectNode> roaming = new ConcurrentHashMap<String, ObjectNode>();
		final Set<String> devices = new TreeSet<String>();
		final Set<Long> stickers = new TreeSet<Long>();
	}

	/** A failed request: its message goes back with ok false. */
	private static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	/** Starts the server on a free port of this machine. */
	public ServiceServer() throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(resource("rates.csv"), UTF8));
		in.readLine();
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			rates.add(line.split(","));
		}
		in.close();
		data = mapper.readTree(resource("service-data.json"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	private static InputStream resource(String name) {
		return ServiceServer.class.getResourceAsStream("/standin/" + name);
	}

	/** The value of the client's service host setting that points it here. */
	public String getHost() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The SMS sent so far: {to, text}. */
	public List<String[]> getSentSms() {
		return sentSms;
	}

	/** Whether the user asked to be told of contacts who join (setusersettings). */
	public boolean isJoinNotified(String username) {
		User user = users.get(username);
		return user != null && user.join;
	}

	/** Marks a store purchase as paid for the given amount (a test's own call). */
	public void setPaid(String token, double amount) {
		paidTokens.put(token, amount);
	}

	private void serve(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/stickers/")) {
			serveSticker(exchange, path.split("/"));
			return;
		}
		ObjectNode result = mapper.createObjectNode();
		try {
			Object answer = answer(exchange, path, new String(body, UTF8));
			result.put("ok", true);
			result.set("body", mapper.valueToTree(answer));
		} catch (Refused e) {
			result.put("ok", false);
			result.put("message", e.getMessage());
		}
		byte[] out = mapper.writeValueAsBytes(path.equals("/jsonrpc") ? result.get("body") : result);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private Object answer(HttpExchange exchange, String path, String text) throws IOException, Refused {
		Map<String, String> args = text.startsWith("{") ? jsonArgs(text) : formArgs(text);
		if (path.startsWith("/rates/getPrices_Phone/")) {
			return rateOf(path.substring(path.lastIndexOf('/') + 1));
		} else if (path.startsWith("/rates/getPrices_PhoneCountry/")) {
			return countryRates(args.get("country"));
		} else if (path.equals("/jsonrpc")) {
			return translate(mapper.readTree(text));
		}
		String name = path.replaceFirst("^/services/(v2/)?", "");
		switch (name) {
			case "checknumber/bm":
				return checkNumber(args.get("username"), args.get("countryCode"));
			case "register/bm":
			case "register3":
				return register(exchange, args.get("username"), args.get("password"));
			case "getverify/bm":
			case "getverify2":
				sendCode(existing(args.get("username")), args.get("username"));
				return "OK";
			case "setverify/bm":
			case "setverifycall": {
				User user = existing(args.get("username"));
				if (user.code == null || !user.code.equals(args.get("verifycode"))) {
					throw new Refused("Wrong verify code");
				}
				user.verified = true;
				return "OK";
			}
			case "isuserregistered":
				return isRegistered(args.get("number"));
			case "location2": {
				Map<String, String> location = new HashMap<String, String>();
				location.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
				return location;
			}
			case "text": {
				JsonNode found = data.path("texts").get(args.get("textId"));
				if (found == null) {
					throw new Refused("No such text");
				}
				Map<String, String> texts = new HashMap<String, String>();
				texts.put(args.get("textId"), found.asText());
				return texts;
			}
			case "getStickersCountry":
				return stickerCountries();
			case "packagebycountryvirus":
				return packages(args.get("language"));
			default:
				return userAnswer(name, session(exchange), args, text);
		}
	}

	/** The paths of a logged-in user. */
	private Object userAnswer(String name, User user, Map<String, String> args, String text) throws IOException, Refused {
		switch (name) {
			case "importcontacts":
				user.contacts.clear();
				return saveContacts(user, text, true);
			case "addcontacts":
			case "updatecontacts":
				return saveContacts(user, text, false).get("contacts");
			case "deletecontacts":
				for (JsonNode id : mapper.readTree(args.get("contacts"))) {
					user.contacts.remove(id.asLong());
					user.changed.put(id.asLong(), System.currentTimeMillis());
				}
				return true;
			case "diffcontacts2":
				return diff(user, Long.parseLong(args.get("lastsync")));
			case "addtofavorite2":
				user.favourites.add(mapper.readTree(args.get("contact")).path("extId").asText());
				return "OK";
			case "blockcontacts":
				for (JsonNode number : mapper.readTree(args.get("contacts"))) {
					if ("unblock".equals(args.get("action"))) {
						user.blocked.remove(number.asText());
					} else {
						user.blocked.add(number.asText());
					}
				}
				return new ArrayList<String>(user.blocked);
			case "getCallPrice":
				return callPrice(user, args.get("number"));
			case "getuserbalance": {
				Map<String, Object> balance = new HashMap<String, Object>();
				balance.put("balance", user.balance);
				balance.put("currencyCode", "USD");
				return balance;
			}
			case "sendsms":
				sentSms.add(new String[] {args.get("to"), args.get("message")});
				return "OK";
			case "profileEdit":
				user.firstName = args.get("fName");
				user.lastName = args.get("lName");
				user.img = args.get("img");
				return true;
			case "profileGet":
				return profile(args.get("username"));
			case "setusersettings":
				user.join = "1".equals(args.get("join")) || "true".equals(args.get("join"));
				return true;
			case "registerpushnotification":
				user.devices.add(args.get("deviceID"));
				return "OK";
			case "unregistrpushnotification":
				if (!user.devices.remove(args.get("deviceID"))) {
					throw new Refused("Device not registered");
				}
				return "OK";
			case "getroaminglistiso":
				return new ArrayList<ObjectNode>(user.roaming.values());
			case "editroamingnumberiso": {
				ObjectNode number = (ObjectNode) mapper.readTree(args.get("roamingNumber"));
				user.roaming.put(number.path("country").asText(), number);
				return "OK";
			}
			case "deleteroamingnumberiso":
				if (user.roaming.remove(args.get("country")) == null) {
					throw new Refused("No roaming number for " + args.get("country"));
				}
				return "OK";
			case "setroamingactiveiso":
				for (ObjectNode number : user.roaming.values()) {
					number.put("active", number.path("country").asText().equals(args.get("country")));
				}
				return "OK";
			case "getmystickers":
				return new ArrayList<Long>(user.stickers);
			case "getpackage": {
				JsonNode found = stickerPackage(Long.parseLong(args.get("stickerPackageId")));
				user.stickers.add(found.path("id").asLong());
				return found;
			}
			case "callback":
			case "rateuser":
			case "fb/stshare":
			case "fb/share":
				return "callback".equals(name) ? "OK" : (Object) true;
			case "getUserMining":
				return String.valueOf(user.stickers.size());
			case "checkPurchasesLimit":
				return true;
			case "androidPurchases": {
				Double amount = paidTokens.remove(String.valueOf(args.get("token")));
				if (amount == null) {
					throw new Refused("Unpaid");
				}
				user.balance += amount;
				return true;
			}
			case "chargingCard":
			case "addReseller":
			case "androidpayments":
			case "stripeKey":
			case "stripePayment":
				throw new Refused("Unpaid");
			default:
				throw new Refused("Unknown path " + name);
		}
	}

	private User session(HttpExchange exchange) throws Refused {
		String user = exchange.getRequestHeaders().getFirst("X-Chat-User");
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (user == null && cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals("SID")) {
					user = sessions.get(pair[1]);
				}
			}
		}
		if (user == null || users.get(user) == null) {
			throw new Refused(NOT_LOGGED_IN);
		}
		return users.get(user);
	}

	private User existing(String username) throws Refused {
		User user = username == null ? null : users.get(username);
		if (user == null) {
			throw new Refused("No such user");
		}
		return user;
	}

	private String checkNumber(String number, String countryCode) throws Refused {
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		if (digits.length() < 4) {
			throw new Refused("Invalid number");
		}
		return digits.startsWith("0") && countryCode != null ? countryCode + digits.substring(1) : digits;
	}

	private Map<String, Object> register(HttpExchange exchange, String username, String password) throws Refused {
		if (username == null || username.length() == 0) {
			throw new Refused("No username");
		}
		User user = users.get(username);
		if (user == null) {
			user = new User();
			users.put(username, user);
		}
		user.password = password;
		if (!user.verified) {
			sendCode(user, username);
		}
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, username);
		exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
		Map<String, Object> login = new HashMap<String, Object>();
		login.put("username", username);
		login.put("verified", user.verified);
		return login;
	}

	private void sendCode(User user, String username) {
		user.code = String.format("%04d", random.nextInt(10000));
		sentSms.add(new String[] {username, "Your bipme code " + user.code});
	}

	private boolean isRegistered(String number) {
		User user = number == null ? null : users.get(number.replaceAll("[^0-9]", ""));
		return user != null && user.verified;
	}

	/** Stores the contacts of a JSON array; answers the ones whose numbers are registered users. */
	private ObjectNode saveContacts(User user, String text, boolean onlyRegistered) throws IOException {
		long now = System.currentTimeMillis();
		ArrayNode answer = mapper.createArrayNode();
		for (JsonNode contact : mapper.readTree(text)) {
			long id = contact.path("extId").asLong();
			user.contacts.put(id, contact);
			user.changed.put(id, now);
			boolean registered = false;
			for (JsonNode number : contact.path("numbers")) {
				registered |= isRegistered(number.path("e164Number").asText(number.path("number").asText()));
			}
			if (registered || !onlyRegistered) {
				answer.add(contact);
			}
		}
		ObjectNode set = mapper.createObjectNode();
		set.set("contacts", answer);
		set.put("lastsync", now);
		return set;
	}

	private ObjectNode diff(User user, long lastsync) {
		ArrayNode changed = mapper.createArrayNode();
		for (Map.Entry<Long, Long> entry : user.changed.entrySet()) {
			if (entry.getValue() > lastsync && user.contacts.containsKey(entry.getKey())) {
				changed.add(user.contacts.get(entry.getKey()));
			}
		}
		ObjectNode set = mapper.createObjectNode();
		set.set("contacts", changed);
		set.put("lastsync", System.currentTimeMillis());
		return set;
	}

	private Map<String, String> profile(String username) throws Refused {
		User user = existing(username);
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("username", username);
		profile.put("firstName", user.firstName);
		profile.put("lastName", user.lastName);
		profile.put("img", user.img);
		return profile;
	}

	/** The rate of the longest prefix that the number starts with. */
	private Map<String, Object> rateOf(String number) throws Refused {
		String digits = number.replaceAll("[^0-9]", "");
		String[] best = null;
		for (String[] rate : rates) {
			if (digits.startsWith(rate[0]) && (best == null || rate[0].length() > best[0].length())) {
				best = rate;
			}
		}
		if (best == null) {
			throw new Refused("No rate for " + number);
		}
		return rate(best);
	}

	private Map<String, Object> rate(String[] rate) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("prefix", rate[0]);
		item.put("country", rate[1]);
		item.put("price", Double.valueOf(rate[2]));
		item.put("currency", rate[3]);
		return item;
	}

	private Map<String, Object> countryRates(String country) throws Refused {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (String[] rate : rates) {
			if (rate[1].equalsIgnoreCase(String.valueOf(country))) {
				found.add(rate(rate));
			}
		}
		if (found.isEmpty()) {
			throw new Refused("No rates for " + country);
		}
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("country", found.get(0).get("country"));
		item.put("rates", found);
		return item;
	}

	/** A call out costs the callee's rate; a callback calls both ends. */
	private Map<String, Object> callPrice(User user, String number) throws Refused {
		Map<String, Object> callee = rateOf(number);
		double out = (Double) callee.get("price");
		Map<String, Object> price = new HashMap<String, Object>();
		price.put("name", callee.get("country"));
		price.put("callOutPrice", out);
		String own = null;
		for (Map.Entry<String, User> entry : users.entrySet()) {
			own = entry.getValue() == user ? entry.getKey() : own;
		}
		price.put("callBackPrice", out + (Double) rateOf(own).get("price"));
		return price;
	}

	private List<String> stickerCountries() {
		Set<String> countries = new TreeSet<String>();
		for (JsonNode pack : data.path("stickers")) {
			for (JsonNode country : pack.path("countries")) {
				countries.add(country.asText());
			}
		}
		return new ArrayList<String>(countries);
	}

	/** The packages in the language (all without one), without their stickers' lists. */
	private Map<String, Object> packages(String language) {
		List<JsonNode> found = new ArrayList<JsonNode>();
		for (JsonNode pack : data.path("stickers")) {
			boolean speaks = language == null || language.length() == 0;
			for (JsonNode lang : pack.path("languages")) {
				speaks |= lang.asText().equalsIgnoreCase(language);
			}
			if (speaks) {
				ObjectNode item = pack.deepCopy();
				item.remove("stickers");
				found.add(item);
			}
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("packages", found);
		return result;
	}

	/**
	 * A sticker file, "/stickers/{package}/{density}/{name}": a placeholder picture, one solid
	 * colour per name, for a sticker of the package or its icon and preview.
	 */
	private void serveSticker(HttpExchange exchange, String[] parts) throws IOException {
		String name = parts[parts.length - 1];
		byte[] out = null;
		try {
			JsonNode pack = stickerPackage(Long.parseLong(parts[2]));
			boolean known = name.equals("avatar.png") || name.equals("preview.jpg");
			for (JsonNode sticker : pack.path("stickers")) {
				known |= sticker.asText().equals(name);
			}
			if (known) {
				java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = image.createGraphics();
				g.setColor(new java.awt.Color(0x404040 | (name.hashCode() & 0xBFBFBF)));
				g.fillOval(0, 0, 64, 64);
				g.dispose();
				java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
				javax.imageio.ImageIO.write(image, name.endsWith(".jpg") ? "jpg" : "png", png);
				out = png.toByteArray();
			}
		} catch (Refused | NumberFormatException e) {
			out = null;
		}
		exchange.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) {
			exchange.getResponseBody().write(out);
		}
		exchange.close();
	}

	private JsonNode stickerPackage(long id) throws Refused {
		for (JsonNode pack : data.path("stickers")) {
			if (pack.path("id").asLong() == id) {
				return pack;
			}
		}
		throw new Refused("No sticker package " + id);
	}

	/** The translation endpoint: each job's text, marked with the target language. */
	private ObjectNode translate(JsonNode request) {
		String target = request.path("params").path("lang").path("target_lang").asText();
		ArrayNode items = mapper.createArrayNode();
		for (JsonNode job : request.path("params").path("jobs")) {
			ObjectNode text = mapper.createObjectNode().put("text", "[" + target + "] " + job.path("raw_en_sentence").asText());
			ObjectNode item = mapper.createObjectNode();
			item.set("translations", mapper.createArrayNode().add(text));
			items.add(item);
		}
		ObjectNode result = mapper.createObjectNode();
		result.set("items", items);
		ObjectNode reply = mapper.createObjectNode().put("jsonrpc", "2.0");
		reply.set("result", result);
		return reply;
	}

	private Map<String, String> jsonArgs(String text) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		Iterator<Map.Entry<String, JsonNode>> fields = mapper.readTree(text).fields();
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			args.put(field.getKey(), field.getValue().isTextual() ? field.getValue().asText() : field.getValue().toString());
		}
		return args;
	}

	private static Map<String, String> formArgs(String text) throws IOException {
		Map<String, String> args = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				args.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
			}
		}
		return args;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
