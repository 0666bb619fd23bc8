// Stand-in for the app's picture server and token vending machine, on 127.0.0.1 only.
// Run: java stubs/picture-server/PictureServer.java [port]   (port 8099 by default, as in
// src/main/resources/com/ixvonix/slices/cloud/aws/AwsCredentials.properties). Data: filters.txt,
// catalogue.tsv and pictures/ beside this file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PictureServer {
	static final long TOKEN_LIFETIME = 60 * 60 * 1000;
	static final SecureRandom RANDOM = new SecureRandom();
	static final Map<String, String> DEVICE_KEYS = new ConcurrentHashMap<>();
	static Path dir;
	/** option name -> values, in the order of filters.txt */
	static final Map<String, List<String>> FILTERS = new LinkedHashMap<>();
	/** one map per picture: catalogue column -> value */
	static final List<Map<String, String>> CATALOGUE = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		dir = Paths.get(PictureServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
		for (String line : Files.readAllLines(dir.resolve("filters.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				String[] parts = line.split(":", 2);
				FILTERS.put(parts[0].trim(), List.of(parts[1].trim().split("\\s*,\\s*")));
			}
		}
		List<String> rows = Files.readAllLines(dir.resolve("catalogue.tsv"));
		String[] columns = rows.get(0).split("\t");
		for (String row : rows.subList(1, rows.size())) {
			String[] values = row.split("\t");
			Map<String, String> picture = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				picture.put(columns[i], values[i]);
			}
			CATALOGUE.add(picture);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", PictureServer::handle);
		server.start();
		System.out.println("Picture server on http://127.0.0.1:" + port + "/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		try {
			if (path.equals("/rest/RegisterDevice")) {
				String uid = query.get("uid"), key = query.get("key");
				if (uid == null || uid.isEmpty() || key == null || key.length() != 32) {
					send(exchange, 400, "uid and a 32-character key are needed", "text/plain");
				} else {
					DEVICE_KEYS.put(uid, key);
					send(exchange, 200, "registered", "text/plain");
				}
			} else if (path.equals("/rest/GetToken")) {
				String key = DEVICE_KEYS.get(String.valueOf(query.get("uid")));
				if (key == null) {
					send(exchange, 404, "unknown device", "text/plain");
				} else {
					String json = "{\"accessKey\":" + quote("AK" + random(8)) + ",\"secretKey\":" + quote(random(20))
							+ ",\"securityToken\":" + quote(random(32)) + ",\"expirationDate\":"
							+ quote(String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME)) + "}";
					send(exchange, 200, wrap(json, key), "text/plain");
				}
			} else if (path.equals("/rest/FiltersService")) {
				StringBuilder out = new StringBuilder("[");
				for (Map.Entry<String, List<String>> filter : FILTERS.entrySet()) {
					out.append(out.length() > 1 ? "," : "").append("{\"mOptionName\":").append(quote(filter.getKey()))
							.append(",\"mOptionValues\":").append(quoteAll(filter.getValue()))
							.append(",\"mDefaultValue\":\"all\"}");
				}
				send(exchange, 200, out.append("]").toString(), "application/json");
			} else if (path.equals("/rest/PicturesService")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				Object filters = body.isBlank() ? null : new Json(body).value();
				StringBuilder out = new StringBuilder("[");
				for (Map<String, String> picture : CATALOGUE) {
					if (matches(picture, filters)) {
						String link = picture.get("link");
						out.append(out.length() > 1 ? "," : "").append("{\"mImagePath\":")
								.append(quote(base + "/pictures/" + picture.get("image")))
								.append(",\"mLink\":").append(quote(link.startsWith("/") ? base + link : link))
								.append(",\"mSlicePosition\":").append(Integer.parseInt(picture.get("slice"))).append("}");
					}
				}
				send(exchange, 200, out.append("]").toString(), "application/json");
			} else if (path.startsWith("/pictures/") && path.indexOf('/', 10) < 0 && !path.contains("..")
					&& Files.isRegularFile(dir.resolve("pictures").resolve(path.substring(10)))) {
				send(exchange, 200, Files.readAllBytes(dir.resolve("pictures").resolve(path.substring(10))), "image/jpeg");
			} else {
				send(exchange, 404, "not found", "text/plain");
			}
		} catch (Exception e) {
			send(exchange, 400, String.valueOf(e), "text/plain");
		}
	}

	/**
	 * A picture matches when each posted option with values holds the picture's value for it;
	 * "all" on either side matches any value.
	 */
	@SuppressWarnings("unchecked")
	static boolean matches(Map<String, String> picture, Object filters) {
		for (Object option : filters == null ? List.of() : (List<Object>) filters) {
			Map<String, Object> map = (Map<String, Object>) option;
			List<Object> values = (List<Object>) map.get("mOptionValues");
			String value = picture.get(String.valueOf(map.get("mOptionName")));
			if (values != null && !values.isEmpty() && !values.contains("all") && value != null
					&& !value.equals("all") && !values.contains(value)) {
				return false;
			}
		}
		return true;
	}

	static String wrap(String text, String key) throws Exception {
		byte[] iv = new byte[16];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = new byte[16 + sealed.length];
		System.arraycopy(iv, 0, all, 0, 16);
		System.arraycopy(sealed, 0, all, 16, sealed.length);
		return Base64.getEncoder().encodeToString(all);
	}

	static String random(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String quote(String s) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') {
				out.append('\\').append(c);
			} else if (c < 0x20) {
				out.append(String.format("\\u%04x", (int) c));
			} else {
				out.append(c);
			}
		}
		return out.append('"').toString();
	}

	static String quoteAll(List<String> values) {
		List<String> quoted = new ArrayList<>();
		values.forEach(v -> quoted.add(quote(v)));
		return "[" + String.join(",", quoted) + "]";
	}

	static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
		send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
	}

	static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A small JSON reader: objects become maps, arrays lists, strings strings, other literals text or null. */
	static class Json {
		final String s;
		int pos = 0;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			skip();
			char c = s.charAt(pos);
			if (c == '{') {
				Map<String, Object> map = new HashMap<>();
				pos++;
				while (skip() != '}') {
					String key = (String) value();
					skip();
					pos++; // ':'
					map.put(key, value());
					if (skip() == ',') {
						pos++;
					}
				}
				pos++;
				return map;
			}
			if (c == '[') {
				List<Object> list = new ArrayList<>();
				pos++;
				while (skip() != ']') {
					list.add(value());
					if (skip() == ',') {
						pos++;
					}
				}
				pos++;
				return list;
			}
			if (c == '"') {
				StringBuilder out = new StringBuilder();
				for (pos++; (c = s.charAt(pos++)) != '"';) {
					if (c == '\\') {
						c = s.charAt(pos++);
						if (c == 'u') {
							c = (char) Integer.parseInt(s.substring(pos, pos + 4), 16);
							pos += 4;
						} else {
							c = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(c));
						}
					}
					out.append(c);
				}
				return out.toString();
			}
			int start = pos;
			while (pos < s.length() && ",]} \t\r\n".indexOf(s.charAt(pos)) < 0) {
				pos++;
			}
			String literal = s.substring(start, pos);
			return literal.equals("null") ? null : literal;
		}

		char skip() {
			while (Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
			return s.charAt(pos);
		}
	}
}
