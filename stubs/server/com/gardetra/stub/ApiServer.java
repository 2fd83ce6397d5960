/*
 * Stand-in for the app's API server (the server GardetraRestClient talks to), for runs and tests
 * here; the app maker's server can't be had. It knows routes, records and templates, no more: no
 * job of the app is written into it, every answer comes from the seed file or from a test's own
 * route() calls. JDK only, so it also runs as a single-file program:
 *
 *   java stubs/server/com/gardetra/stub/ApiServer.java <port> [stubs/server/seed.json] [prefix]
 *
 * (port 0 takes any free one; the base URL is printed). In tests (same JVM):
 *
 *   ApiServer s = ApiServer.start(0, Paths.get("stubs/server/seed.json"));
 *   ... point the app at s.baseUrl() ... s.last("POST", "/auctions/{id}/bids") ... s.stop();
 *
 * Base URL and routes: it listens on 127.0.0.1 only. Its base URL (baseUrl()) is
 * http://127.0.0.1:<port> + a prefix, "/api" unless one is given: the path GardetraApplication
 * puts after a server's domain (API_PATH), so the app's debug environment set to baseUrl() keeps
 * it as it is. The server strips the prefix, and routes are written relative to the base URL,
 * as the client appends them to getBaseURL(), e.g. "GET /auctions/{id}"; the record holds the same
 * relative path. A request outside the prefix matches no route (recorded with its full path).
 * A route is a verb and a path pattern; a {name} segment matches any one segment and gives the
 * path parameter "name". When several routes match, the one with literal segments earliest wins
 * (/user/plus/cards before /user/plus/{id}). The query string takes no part in matching. A route
 * set again with the same verb and path shape replaces the earlier one.
 *
 * Answers: a status, a body and optional response headers (the client reads e.g. "Link"). A body
 * is a template, filled from the request when it is answered:
 *   {{path.NAME}}   a path parameter of the route that answered
 *   {{query.NAME}}  a query parameter (first value; names as sent, e.g. include[photos])
 *   {{body.NAME}}   a body field: a form field of loopj's RequestParams (url-encoded or multipart;
 *                   a file part gives its file name), or a member of a JSON body; a dotted name
 *                   walks into JSON objects (and arrays by index), e.g. {{body.exchange_rate.rate}}
 * Inside a JSON string ("{{body.amount}}", "Bid {{body.amount}}") the value's text goes in as
 * string content, "" when missing. Bare ({{body.amount}}) it goes in as a JSON value: numbers,
 * true/false/null and JSON objects/arrays as they are, any other text as a JSON string, null
 * when missing. Every body is JSON (loopj 1.4.4 re-parses a 2xx body that isn't JSON forever): an
 * empty body answers {}, and a template that renders to something else answers 500 with the
 * error shape below. A 204 or 304 answer has no body (HTTP allows none).
 *
 * A request with no route answers 404 with the error JSON the client parses:
 *   {"title":"Not Found","message":"No route for GET /api/x","errors":{"route":["No route for GET /api/x"]}}
 * (GardetraUtils.getRequestError reads title and message, ValidationError the errors map,
 * ErrorData the first message under errors.)
 *
 * Seed file: a JSON object of routes, "VERB /path" -> {"status": 200, "body": ..., "headers":
 * {...}}; status defaults to 200, body to {}. A body given as a JSON string is the template text
 * itself (so it may hold bare placeholders); any other JSON value is the body as written.
 *
 * Every request is recorded (requests(), last(), clear()): verb, path, raw query and its
 * parameters, headers, raw body, the parsed form or JSON body fields, and the route that answered.
 */
package com.gardetra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
	private static final String TAG = "ApiServer";

	/** Default path of the base URL under the server root, as GardetraApplication's API_PATH. */
	public static final String DEFAULT_PREFIX = "/api";

	private final HttpServer mServer;
	/** "" or "/segments", no trailing slash. */
	private final String mPrefix;
	private final ExecutorService mExecutor;
	/** Routes keyed by verb and path shape ("GET /auctions/{}"), in the order they were set. */
	private final Map<String, Route> mRoutes = new LinkedHashMap<>();
	private final List<Request> mRequests = new ArrayList<>();
	/** Set by main only: a run alone prints one line a request, tests stay quiet. */
	private volatile boolean mLog;

	private ApiServer(int port, String prefix) throws IOException {
		String trimmed = prefix == null ? "" : prefix.trim().replaceAll("/+$", "");
		mPrefix = trimmed.isEmpty() || trimmed.startsWith("/") ? trimmed : "/" + trimmed;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// Daemon threads, so a test JVM that forgets stop() still exits.
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		});
		mServer.setExecutor(mExecutor);
		mServer.createContext("/", this::handle);
	}

	/** Starts a server with no routes on the port (0 = any free one), under DEFAULT_PREFIX. */
	public static ApiServer start(int port) throws IOException {
		return start(port, (Path) null, DEFAULT_PREFIX);
	}

	/** Starts a server on the port (0 = any free one) with the routes of a seed file, under DEFAULT_PREFIX. */
	public static ApiServer start(int port, Path seed) throws IOException {
		return start(port, seed, DEFAULT_PREFIX);
	}

	public static ApiServer start(int port, String seedPath) throws IOException {
		return start(port, seedPath == null ? null : Paths.get(seedPath), DEFAULT_PREFIX);
	}

	/** As start(port, seed), with the base URL's path prefix given ("" = the server root). */
	public static ApiServer start(int port, Path seed, String prefix) throws IOException {
		ApiServer server = new ApiServer(port, prefix);
		if (seed != null) {
			server.seed(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
		}
		server.mServer.start();
		return server;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** What the app's base URL is set to for a run against this server: host, port and prefix. */
	public String baseUrl() {
		InetAddress address = mServer.getAddress().getAddress();
		String host = address.getHostAddress();
		return "http://" + (address instanceof Inet6Address ? "[" + host + "]" : host) + ":" + port() + mPrefix;
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Adds the routes of a seed text (see the top comment); later routes replace earlier ones. */
	@SuppressWarnings("unchecked")
	public void seed(String seedJson) {
		Object seed = parseJson(seedJson);
		if (!(seed instanceof Map)) {
			throw new IllegalArgumentException("seed: expected a JSON object of routes");
		}
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) seed).entrySet()) {
			String[] verbAndPath = entry.getKey().trim().split("\\s+", 2);
			if (verbAndPath.length != 2 || !(entry.getValue() instanceof Map)) {
				throw new IllegalArgumentException("seed: expected \"VERB /path\": {status, body}, got " + entry.getKey());
			}
			Map<String, Object> answer = (Map<String, Object>) entry.getValue();
			Object status = answer.get("status");
			Object body = answer.get("body");
			Map<String, String> headers = new LinkedHashMap<>();
			if (answer.get("headers") instanceof Map) {
				for (Map.Entry<String, Object> header : ((Map<String, Object>) answer.get("headers")).entrySet()) {
					headers.put(header.getKey(), String.valueOf(header.getValue()));
				}
			}
			route(verbAndPath[0], verbAndPath[1], status instanceof Number ? ((Number) status).intValue() : 200,
					body instanceof String ? (String) body : (answer.containsKey("body") ? toJson(body) : "{}"), headers);
		}
	}

	/** Sets the answer of VERB pathPattern: status and body template (see the top comment). */
	public void route(String verb, String pathPattern, int status, String body) {
		route(verb, pathPattern, status, body, Collections.<String, String>emptyMap());
	}

	/** As route(verb, pathPattern, status, body), with response headers sent as given. */
	public void route(String verb, String pathPattern, int status, String body, Map<String, String> headers) {
		Route route = new Route(verb.toUpperCase(Locale.ROOT), pathPattern, status, body == null ? "" : body,
				new LinkedHashMap<>(headers));
		synchronized (mRoutes) {
			// Removed first, so a replaced route moves to the end like a new one.
			mRoutes.remove(route.key());
			mRoutes.put(route.key(), route);
		}
	}

	/** Every request so far, oldest first. */
	public List<Request> requests() {
		synchronized (mRequests) {
			return new ArrayList<>(mRequests);
		}
	}

	/** The requests with this verb whose path matches the pattern ({name} = any one segment). */
	public List<Request> requests(String verb, String pathPattern) {
		List<Request> result = new ArrayList<>();
		String[] pattern = segments(pathPattern);
		for (Request request : requests()) {
			if (request.verb.equalsIgnoreCase(verb) && match(pattern, segments(request.path)) != null) {
				result.add(request);
			}
		}
		return result;
	}

	/** The latest request with this verb whose path matches the pattern, or null. */
	public Request last(String verb, String pathPattern) {
		List<Request> matching = requests(verb, pathPattern);
		return matching.isEmpty() ? null : matching.get(matching.size() - 1);
	}

	/** Forgets the recorded requests; the routes stay. */
	public void clear() {
		synchronized (mRequests) {
			mRequests.clear();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String verb = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String fullPath = exchange.getRequestURI().getPath();
			if (fullPath == null || fullPath.isEmpty()) {
				fullPath = "/";
			}
			// Routes are relative to the base URL; outside the prefix nothing matches.
			boolean underPrefix = mPrefix.isEmpty() || fullPath.equals(mPrefix) || fullPath.startsWith(mPrefix + "/");
			String path = underPrefix ? fullPath.substring(mPrefix.length()) : fullPath;
			if (path.isEmpty()) {
				path = "/";
			}
			String query = exchange.getRequestURI().getRawQuery();
			Map<String, List<String>> headers = new LinkedHashMap<>();
			for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				headers.put(header.getKey().toLowerCase(Locale.ROOT), new ArrayList<>(header.getValue()));
			}
			byte[] raw = readAll(exchange.getRequestBody());

			Route route = null;
			Map<String, String> pathParams = null;
			String[] pathSegments = segments(path);
			synchronized (mRoutes) {
				String bestRank = null;
				for (Route candidate : mRoutes.values()) {
					if (!underPrefix || !candidate.verb.equals(verb)) {
						continue;
					}
					Map<String, String> params = match(candidate.segments, pathSegments);
					if (params != null && (bestRank == null || candidate.rank().compareTo(bestRank) > 0)) {
						route = candidate;
						pathParams = params;
						bestRank = candidate.rank();
					}
				}
			}

			Request request = new Request(verb, path, query == null ? "" : query, headers,
					new String(raw, StandardCharsets.UTF_8), route == null ? null : route.pattern,
					pathParams == null ? Collections.<String, String>emptyMap() : pathParams);

			int status;
			String body;
			Map<String, String> responseHeaders = Collections.emptyMap();
			if (route == null) {
				status = 404;
				body = error("Not Found", "No route for " + verb + " " + fullPath);
			} else {
				status = route.status;
				responseHeaders = route.headers;
				body = render(route.body, request);
				if (body.trim().isEmpty()) {
					body = "{}";
				}
				try {
					parseJson(body);
				} catch (IllegalArgumentException e) {
					status = 500;
					body = error("Bad Route", "The answer of " + route.verb + " " + route.pattern + " is not JSON: " + e.getMessage());
				}
			}
			request.status = status;
			synchronized (mRequests) {
				mRequests.add(request);
			}
			if (mLog) {
				System.out.println(verb + " " + fullPath + (request.query.isEmpty() ? "" : "?" + request.query) + " -> " + status);
			}

			for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
				exchange.getResponseHeaders().add(header.getKey(), header.getValue());
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			if (status == 204 || status == 304) {
				exchange.sendResponseHeaders(status, -1);
			} else {
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		} catch (RuntimeException e) {
			// A bug here must still answer JSON, or the client waits on a dead exchange.
			byte[] bytes = error("Server Error", String.valueOf(e)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(500, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} finally {
			exchange.close();
		}
	}

	/** The error JSON the client parses: title and message, and the message again under errors. */
	static String error(String title, String message) {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("title", title);
		error.put("message", message);
		error.put("errors", Collections.singletonMap("route", Collections.singletonList(message)));
		return toJson(error);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	// ---- routes and paths ----

	private static String[] segments(String path) {
		String trimmed = path.replaceAll("^/+|/+$", "");
		return trimmed.isEmpty() ? new String[0] : trimmed.split("/", -1);
	}

	private static boolean isParam(String segment) {
		return segment.length() > 2 && segment.startsWith("{") && segment.endsWith("}");
	}

	/** The path parameters when the path fits the pattern, null when it doesn't. */
	private static Map<String, String> match(String[] pattern, String[] path) {
		if (pattern.length != path.length) {
			return null;
		}
		Map<String, String> params = new LinkedHashMap<>();
		for (int i = 0; i < pattern.length; i++) {
			if (isParam(pattern[i])) {
				params.put(pattern[i].substring(1, pattern[i].length() - 1), path[i]);
			} else if (!pattern[i].equals(path[i])) {
				return null;
			}
		}
		return params;
	}

	private static final class Route {
		final String verb;
		final String pattern;
		final String[] segments;
		final int status;
		final String body;
		final Map<String, String> headers;

		Route(String verb, String pattern, int status, String body, Map<String, String> headers) {
			this.verb = verb;
			this.pattern = pattern;
			this.segments = segments(pattern);
			this.status = status;
			this.body = body;
			this.headers = headers;
		}

		/** Verb and path shape: routes that differ only in parameter names are the same route. */
		String key() {
			StringBuilder key = new StringBuilder(verb).append(' ');
			for (String segment : segments) {
				key.append('/').append(isParam(segment) ? "{}" : segment);
			}
			return key.toString();
		}

		/** '1' for a literal segment, '0' for a parameter: the larger string is the closer match. */
		String rank() {
			StringBuilder rank = new StringBuilder();
			for (String segment : segments) {
				rank.append(isParam(segment) ? '0' : '1');
			}
			return rank.toString();
		}
	}

	// ---- the record of a request ----

	/** One request as it came in, with what the server made of it. */
	public static final class Request {
		public final String verb;
		/** Decoded path relative to the base URL (the prefix stripped), no query. */
		public final String path;
		/** Raw query string, "" when none. */
		public final String query;
		/** Query parameters, names and values decoded, in order; a repeated name keeps every value. */
		public final Map<String, List<String>> queryParams;
		/** Request headers, names in lower case. */
		public final Map<String, List<String>> headers;
		/** Raw body text (UTF-8), "" when none. */
		public final String body;
		/**
		 * Body fields: the members of a JSON object body, or the form fields (a String, or a
		 * List of Strings for a repeated name; a multipart file part gives its file name).
		 */
		public final Map<String, Object> fields;
		/** The parsed body when it is JSON (Map, List, String, Number, Boolean), else null. */
		public final Object json;
		/** The pattern of the route that answered, null when none did. */
		public final String route;
		/** Path parameters of that route. */
		public final Map<String, String> pathParams;
		/** The status answered. */
		public volatile int status;

		Request(String verb, String path, String query, Map<String, List<String>> headers, String body,
				String route, Map<String, String> pathParams) {
			this.verb = verb;
			this.path = path;
			this.query = query;
			this.queryParams = Collections.unmodifiableMap(parseForm(query));
			this.headers = Collections.unmodifiableMap(headers);
			this.body = body;
			this.route = route;
			this.pathParams = Collections.unmodifiableMap(pathParams);
			Object json = null;
			Map<String, Object> fields = new LinkedHashMap<>();
			String trimmed = body.trim();
			String boundary = multipartBoundary(headers, body);
			if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
				try {
					json = parseJson(trimmed);
				} catch (IllegalArgumentException e) {
					json = null;
				}
				if (json instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, Object> members = (Map<String, Object>) json;
					fields.putAll(members);
				}
			} else if (boundary != null) {
				parseMultipart(body, boundary, fields);
			} else if (!trimmed.isEmpty()) {
				// loopj's RequestParams go out url-encoded, whatever Content-Type the client set.
				for (Map.Entry<String, List<String>> field : parseForm(trimmed).entrySet()) {
					fields.put(field.getKey(), field.getValue().size() == 1 ? field.getValue().get(0) : field.getValue());
				}
			}
			this.json = json;
			this.fields = Collections.unmodifiableMap(fields);
		}

		/** First value of a query parameter, or null. */
		public String query(String name) {
			List<String> values = queryParams.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** First value of a header (any case), or null. */
		public String header(String name) {
			List<String> values = headers.get(name.toLowerCase(Locale.ROOT));
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** A body field by name, as {{body.NAME}} finds it (a dotted name walks into JSON), or null. */
		public Object field(String name) {
			return lookup(fields, name);
		}

		@Override
		public String toString() {
			return verb + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body) + " -> " + status;
		}
	}

	private static Map<String, List<String>> parseForm(String text) {
		Map<String, List<String>> result = new LinkedHashMap<>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return result;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** The boundary from a multipart Content-Type, or from the body's first line when a client header hid it. */
	private static String multipartBoundary(Map<String, List<String>> headers, String body) {
		List<String> types = headers.get("content-type");
		if (types != null) {
			for (String type : types) {
				Matcher m = Pattern.compile("multipart/form-data.*boundary=\"?([^\";]+)\"?").matcher(type);
				if (m.find()) {
					return m.group(1);
				}
			}
		}
		if (body.startsWith("--")) {
			int end = body.indexOf("\r\n");
			if (end > 2) {
				return body.substring(2, end);
			}
		}
		return null;
	}

	private static void parseMultipart(String body, String boundary, Map<String, Object> fields) {
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		Pattern fileName = Pattern.compile("filename=\"([^\"]*)\"");
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String head = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher n = name.matcher(head);
			if (!n.find()) {
				continue;
			}
			Matcher f = fileName.matcher(head);
			fields.put(n.group(1), f.find() ? f.group(1) : content);
		}
	}

	// ---- templates ----

	private static final Pattern JSON_LITERAL = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null");

	/** Fills the {{source.name}} placeholders of a body template from the request. */
	static String render(String template, Request request) {
		StringBuilder out = new StringBuilder();
		boolean inString = false;
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			if (c == '{' && template.startsWith("{{", i)) {
				int end = template.indexOf("}}", i + 2);
				if (end > 0) {
					String name = template.substring(i + 2, end).trim();
					int dot = name.indexOf('.');
					String source = dot < 0 ? name : name.substring(0, dot);
					if (dot > 0 && (source.equals("path") || source.equals("query") || source.equals("body"))) {
						Object value = value(source, name.substring(dot + 1), request);
						out.append(inString ? escape(text(value)) : raw(value));
						i = end + 2;
						continue;
					}
				}
			}
			if (inString && c == '\\' && i + 1 < template.length()) {
				out.append(c).append(template.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '"') {
				inString = !inString;
			}
			out.append(c);
			i++;
		}
		return out.toString();
	}

	private static Object value(String source, String name, Request request) {
		switch (source) {
			case "path":
				return request.pathParams.get(name);
			case "query":
				return request.query(name);
			default:
				return request.field(name);
		}
	}

	/** Exact field name first (form names such as tracking[carrier] hold dots rarely), then a dotted walk. */
	@SuppressWarnings("unchecked")
	private static Object lookup(Map<String, Object> fields, String name) {
		if (fields.containsKey(name)) {
			return fields.get(name);
		}
		Object current = fields;
		for (String key : name.split("\\.")) {
			if (current instanceof Map) {
				current = ((Map<String, Object>) current).get(key);
			} else if (current instanceof List && key.matches("\\d+") && Integer.parseInt(key) < ((List<Object>) current).size()) {
				current = ((List<Object>) current).get(Integer.parseInt(key));
			} else {
				return null;
			}
		}
		return current;
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Map || value instanceof List) {
			return toJson(value);
		}
		return String.valueOf(value);
	}

	private static String raw(Object value) {
		if (value instanceof String) {
			String text = (String) value;
			return JSON_LITERAL.matcher(text).matches() ? text : toJson(text);
		}
		return toJson(value);
	}

	private static String escape(String text) {
		String quoted = toJson(text);
		return quoted.substring(1, quoted.length() - 1);
	}

	// ---- a compact JSON reader and writer ----

	/**
	 * Reads JSON text into LinkedHashMap (objects, members in order), ArrayList, String, Long or
	 * BigDecimal, Boolean and null. Throws IllegalArgumentException on anything else.
	 */
	public static Object parseJson(String text) {
		JsonReader reader = new JsonReader(text);
		reader.skipBlanks();
		Object value = reader.value();
		reader.skipBlanks();
		if (reader.pos != text.length()) {
			throw reader.fail("text after the JSON value");
		}
		return value;
	}

	/** Writes Map, Iterable/array, String, Number, Boolean and null as JSON; anything else as its string. */
	public static String toJson(Object value) {
		StringBuilder out = new StringBuilder();
		write(value, out);
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	private static void write(Object value, StringBuilder out) {
		if (value == null) {
			out.append("null");
		} else if (value instanceof Map) {
			out.append('{');
			boolean first = true;
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(String.valueOf(entry.getKey()), out);
				out.append(':');
				write(entry.getValue(), out);
			}
			out.append('}');
		} else if (value instanceof Iterable || value instanceof Object[]) {
			out.append('[');
			boolean first = true;
			for (Object item : value instanceof Iterable ? (Iterable<Object>) value : java.util.Arrays.asList((Object[]) value)) {
				if (!first) {
					out.append(',');
				}
				first = false;
				write(item, out);
			}
			out.append(']');
		} else if (value instanceof BigDecimal) {
			out.append(((BigDecimal) value).toPlainString());
		} else if (value instanceof Number || value instanceof Boolean) {
			out.append(value);
		} else {
			String text = value.toString();
			out.append('"');
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				switch (c) {
					case '"': out.append("\\\""); break;
					case '\\': out.append("\\\\"); break;
					case '\n': out.append("\\n"); break;
					case '\r': out.append("\\r"); break;
					case '\t': out.append("\\t"); break;
					case '\b': out.append("\\b"); break;
					case '\f': out.append("\\f"); break;
					default:
						if (c < 0x20) {
							out.append(String.format("\\u%04x", (int) c));
						} else {
							out.append(c);
						}
				}
			}
			out.append('"');
		}
	}

	private static final class JsonReader {
		final String text;
		int pos;

		JsonReader(String text) {
			this.text = text;
		}

		IllegalArgumentException fail(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + pos);
		}

		void skipBlanks() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		Object value() {
			if (pos >= text.length()) {
				throw fail("unexpected end");
			}
			char c = text.charAt(pos);
			if (c == '{') {
				return object();
			}
			if (c == '[') {
				return array();
			}
			if (c == '"') {
				return string();
			}
			if (text.startsWith("true", pos)) {
				pos += 4;
				return Boolean.TRUE;
			}
			if (text.startsWith("false", pos)) {
				pos += 5;
				return Boolean.FALSE;
			}
			if (text.startsWith("null", pos)) {
				pos += 4;
				return null;
			}
			Matcher m = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?").matcher(text).region(pos, text.length());
			if (m.lookingAt()) {
				pos = m.end();
				String number = m.group();
				if (m.group(2) == null && m.group(3) == null && number.length() < 19) {
					return Long.parseLong(number);
				}
				return new BigDecimal(number);
			}
			throw fail("unexpected '" + c + "'");
		}

		Map<String, Object> object() {
			Map<String, Object> map = new LinkedHashMap<>();
			pos++;
			skipBlanks();
			if (pos < text.length() && text.charAt(pos) == '}') {
				pos++;
				return map;
			}
			while (true) {
				skipBlanks();
				if (pos >= text.length() || text.charAt(pos) != '"') {
					throw fail("expected a member name");
				}
				String key = string();
				skipBlanks();
				expect(':');
				skipBlanks();
				map.put(key, value());
				skipBlanks();
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
					continue;
				}
				expect('}');
				return map;
			}
		}

		List<Object> array() {
			List<Object> list = new ArrayList<>();
			pos++;
			skipBlanks();
			if (pos < text.length() && text.charAt(pos) == ']') {
				pos++;
				return list;
			}
			while (true) {
				skipBlanks();
				list.add(value());
				skipBlanks();
				if (pos < text.length() && text.charAt(pos) == ',') {
					pos++;
					continue;
				}
				expect(']');
				return list;
			}
		}

		String string() {
			StringBuilder out = new StringBuilder();
			pos++;
			while (pos < text.length()) {
				char c = text.charAt(pos++);
				if (c == '"') {
					return out.toString();
				}
				if (c != '\\') {
					out.append(c);
					continue;
				}
				if (pos >= text.length()) {
					break;
				}
				char e = text.charAt(pos++);
				switch (e) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u':
						if (pos + 4 > text.length()) {
							throw fail("short \\u escape");
						}
						out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
						pos += 4;
						break;
					default: out.append(e);
				}
			}
			throw fail("unterminated string");
		}

		void expect(char c) {
			if (pos >= text.length() || text.charAt(pos) != c) {
				throw fail("expected '" + c + "'");
			}
			pos++;
		}
	}

	/** Runs alone: java ApiServer.java <port> [seed.json] [prefix]; serves until the process is ended. */
	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java ApiServer.java <port> [seed.json] [prefix, default " + DEFAULT_PREFIX + "]");
			System.exit(2);
		}
		ApiServer server = start(Integer.parseInt(args[0]), args.length > 1 && !args[1].isEmpty() ? Paths.get(args[1]) : null,
				args.length > 2 ? args[2] : DEFAULT_PREFIX);
		server.mLog = true;
		System.out.println(TAG + " listening on " + server.baseUrl());
	}
}
