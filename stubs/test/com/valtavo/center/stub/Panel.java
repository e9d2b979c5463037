package com.valtavo.center.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VPN provider's panel, which can't be had here: an HTTP server on 127.0.0.1
 * that answers the POSTs of ServerInterface from its own state. It knows no account, gift or
 * server until a test's own call adds one, so its billing and expiry check refuses everyone else.
 */
public class Panel {

	private final HttpServer server;
	private final Map<String, JSONObject> accounts = new HashMap<>();
	private final Map<String, JSONObject> gifts = new HashMap<>();
	private final JSONArray servers = new JSONArray();
	private final List<JSONObject> sessions = new ArrayList<>();
	private String message = "null";

	public Panel() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				JSONObject answer;
				try {
					answer = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody()));
				} catch (JSONException e) {
					throw new IOException(e);
				}
				byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addAccount(String username, String password, String status, int count, String start,
			String end) throws JSONException {
		accounts.put(username, new JSONObject().put("password", password).put("status", status).put("count", count)
				.put("start", start).put("end", end));
	}

	public synchronized void addServer(String name, String country, String ip, int serverId, int serviceId)
			throws JSONException {
		servers.put(new JSONObject().put("servername", name).put("country", country).put("ip", ip)
				.put("server_id", serverId).put("service_id", serviceId));
	}

	/** A gift for the device code; the app sends the MD5 of the code's Base64 (with its line end). */
	public synchronized void addGift(String deviceCode, String username, String password, String time)
			throws Exception {
		String base64 = Base64.getEncoder().encodeToString(deviceCode.getBytes(StandardCharsets.UTF_8)) + "\n";
		StringBuilder md5 = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(base64.getBytes(StandardCharsets.UTF_8)))
			md5.append(String.format("%02x", b));
		gifts.put(md5.toString(), new JSONObject().put("gift_username", username).put("gift_password", password)
				.put("gift_time", time));
	}

	/** The message of the settings, sent as Base64 of its UTF-8; null sends "null". */
	public synchronized void setMessage(String text) {
		message = text == null ? "null" : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Each session that customersws/online opened: id, username, server_id, service_id, open. */
	public synchronized List<JSONObject> sessions() {
		return new ArrayList<>(sessions);
	}

	private synchronized JSONObject answer(String path, Map<String, String> form) throws JSONException {
		switch (path) {
		case "/setupws/user-status": {
			JSONObject account = accounts.get(form.get("username"));
			if (account == null || !account.getString("password").equals(form.get("password")))
				return new JSONObject().put("status", "0");
			return new JSONObject().put("status", account.get("status")).put("count", account.get("count"))
					.put("start", account.get("start")).put("end", account.get("end"));
		}
		case "/connectionsws":
			return new JSONObject().put("status", 1).put("data", servers);
		case "/setupws":
			return new JSONObject().put("status", "1").put("data", new JSONObject().put("message", message)
					.put("tamdid_client_url", url() + "renew").put("site_url", url()).put("telegram_url", url() + "telegram")
					.put("paymanet_url", url() + "pay").put("os_client_version", "1.0")
					.put("os_update_client_url", url() + "update").put("txt_ip", new JSONArray().put(url())));
		case "/giftsws/get-userpass": {
			JSONObject gift = gifts.get(form.get("device_code"));
			return gift == null ? new JSONObject().put("status", "0") : new JSONObject().put("status", "1").put("data", gift);
		}
		case "/setupws/changepassibsng": {
			JSONObject account = accounts.get(form.get("username"));
			if (account == null || !account.getString("password").equals(form.get("password")))
				return new JSONObject().put("status", "0");
			account.put("password", form.get("new_password"));
			return new JSONObject().put("status", "1");
		}
		case "/customersws/online": {
			JSONObject session = new JSONObject().put("id", sessions.size() + 1).put("username", form.get("username"))
					.put("server_id", form.get("server_id")).put("service_id", form.get("service_id")).put("open", true);
			sessions.add(session);
			return new JSONObject().put("status", "1").put("data", new JSONObject().put("id", session.getInt("id")));
		}
		case "/customersws/offline": {
			for (JSONObject session : sessions) {
				if (String.valueOf(session.getInt("id")).equals(form.get("id")) && session.getBoolean("open")) {
					session.put("open", false);
					return new JSONObject().put("status", "1");
				}
			}
			return new JSONObject().put("status", "0");
		}
		default:
			return null;
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			body.write(buffer, 0, n);
		Map<String, String> form = new HashMap<>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}
}
