// Stand-in for the ad network's API server: answers PridaVan's form-encoded POSTs by their mode.
// It runs in-process on 127.0.0.1 with a free port, for the example and the tests.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class AdServer {
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/", this::handle);
		server.start();
	}

	public String getApiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] field = pair.split("=", 2);
			if (field.length == 2) form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
		}
		requests.add(form);
		System.out.println("AdServer request: " + form);
		String mode = String.valueOf(form.get("mode")), pages = getApiUrl().replace("api/", "pages/");
		JSONObject answer = new JSONObject();
		try {
			if (mode.equals("join")) {
				answer.put("front", pages + "front?key=" + form.get("key")).put("close", pages + "close?key=" + form.get("key"));
			} else if (mode.equals("packageAdded")) {
				answer.put("packageName", form.get("packageName")).put("pridaVanKey", form.get("pridaVanKey")).put("userId", form.get("userId"));
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] bytes = (mode.equals("play") ? "ok" : answer.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
