package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the SDK's back end (the report server and the push server): a small working
 * replacement on 127.0.0.1:28472. It keeps what it receives and answers from what it holds.
 * stubs/hosts sends the code's own host names here.
 */
public class BackEnd {
	public static final int PORT = 28472;

	/** Each report body received, parsed. */
	public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
	/** Submitted users by userId, each its form fields. */
	public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
	/** Each login submitted, its form fields. */
	public final List<Map<String, String>> logins = new CopyOnWriteArrayList<>();
	/** Each push fetch, its query fields. */
	public final List<Map<String, String>> fetches = new CopyOnWriteArrayList<>();
	/** Run while a report waits for its answer, for what happens meanwhile. */
	public volatile Runnable whileReporting;
	private final Map<String, String> configs = new ConcurrentHashMap<>();
	private final Map<String, String> pushes = new ConcurrentHashMap<>();
	private final Set<String> pushed = new HashSet<>();
	private final HttpServer server;

	private BackEnd() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/mine-server/report", this::report);
		server.createContext("/server/SubmitUserInfoServlet", this::submitUser);
		server.createContext("/server/SubmitLoginInfoServlet", this::submitLogin);
		server.createContext("/server/PushInfoServlet", this::push);
	}

	public static BackEnd start() throws IOException {
		BackEnd backEnd = new BackEnd();
		backEnd.server.start();
		return backEnd;
	}

	public void stop() {
		server.stop(0);
	}

	/** The SDK config answered to a login from this package (sdkId, advId, shangyongStatus). */
	public void putConfig(String packageName, Map<String, ?> config) {
		configs.put(packageName, new Gson().toJson(config));
	}

	/** The push message answered, once per user, to this package's fetches. */
	public void putPush(String packageName, Map<String, ?> message) {
		pushes.put(packageName, new Gson().toJson(message));
	}

	private void report(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer = "fail";
		try {
			JsonElement json = JsonParser.parseString(body);
			if (json.isJsonObject()) {
				reports.add(json.getAsJsonObject());
				answer = "success";
				if (whileReporting != null) {
					whileReporting.run();
				}
			}
		} catch (RuntimeException e) {
			// not JSON: answered fail
		}
		answer(exchange, answer);
	}

	private void submitUser(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String userId = form.get("userId");
		if (userId != null) {
			users.put(userId, form);
		}
		answer(exchange, String.valueOf(userId != null));
	}

	private void submitLogin(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		logins.add(form);
		answer(exchange, configs.getOrDefault(String.valueOf(form.get("packageName")), "{}"));
	}

	private void push(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		fetches.add(query);
		String message = pushes.get(String.valueOf(query.get("packageName")));
		synchronized (pushed) {
			if (message == null || !pushed.add(query.get("packageName") + "/" + query.get("userId"))) {
				message = "";
			}
		}
		answer(exchange, message);
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
