// Stand-in for the Guohui ad server, for the example and the tests; left out of the jar.
// It listens on 127.0.0.1 at the JVM's http.proxyPort, so the plug-in's absolute URLs reach it
// through the proxy settings. POST /api/v1 answers from an inventory file keyed by app id,
// then slot id; any GET (the ads' tracking URLs) is answered and recorded.
package adserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServerStub {

	private final Gson gson = new Gson();
	private final JsonObject inventory;
	private final List<String> hits = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public AdServerStub(String inventoryFile) throws IOException {
		try (Reader in = Files.newBufferedReader(Paths.get(inventoryFile))) {
			inventory = gson.fromJson(in, JsonObject.class);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The tracking URLs that were hit, in order. */
	public List<String> hits() {
		return hits;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body = new byte[0];
		if (ex.getRequestMethod().equals("GET")) {
			hits.add(ex.getRequestURI().toString());
		} else if (ex.getRequestURI().getPath().equals("/api/v1")) {
			JsonObject request = gson.fromJson(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
			JsonObject app = inventory.getAsJsonObject(request.get("app_id").getAsString());
			String slot = request.get("slot_id").getAsString();
			JsonObject reply = new JsonObject();
			if (app == null) {
				reply.addProperty("ret", 10002);
				reply.addProperty("msg", "unknown app id");
			} else if (!app.has(slot)) {
				reply.addProperty("ret", 10003);
				reply.addProperty("msg", "unknown slot id");
			} else {
				reply.addProperty("ret", 0);
				reply.addProperty("msg", "ok");
				reply.add("ad_list", app.get(slot));
			}
			body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
