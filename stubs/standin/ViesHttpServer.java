package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the EU VIES service that content.ViesLookupLoader asks, written from what the
 * loader sends and expects: "GET /ms/COUNTRY/vat/NUMBER" answers 200 with
 * {"isValid":..,"name":..,"address":..} from its own data. Runs on localhost for tests and tries.
 */
public final class ViesHttpServer {
	private final Map<String, String[]> traders = new HashMap<>();
	private HttpServer server;

	/** Registers a valid number, e.g. ("PL", "5260250995", name, address). */
	public ViesHttpServer add(String country, String number, String name, String address) {
		traders.put(country + number, new String[] { name, address });
		return this;
	}

	/** Starts on a free port of localhost and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/ms/", ex -> {
			final String[] parts = ex.getRequestURI().getPath().split("/");
			final String[] trader = (parts.length == 5 ? traders.get(parts[2] + parts[4]) : null);
			final String json = (trader != null
					? "{\"isValid\":true,\"name\":\"" + escape(trader[0]) + "\",\"address\":\"" + escape(trader[1]) + "\"}"
					: "{\"isValid\":false,\"name\":\"---\",\"address\":\"---\"}");
			final byte[] body = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}
