package exchange;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update server that net.UpdateService asks, written from what the service
 * sends and expects: "GET /software/getUpdate/<package>" answers 200 with the release list
 * (&lt;update&gt;&lt;package name= version= beta=&gt;URL&lt;/package&gt;&lt;/update&gt;). Runs on
 * localhost for tests and tries only.
 */
public final class UpdateHttpServer {
	private final String releases;
	private HttpServer server;

	public UpdateHttpServer(String releases) {
		this.releases = releases;
	}

	/** Starts on a free port of localhost and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/software/getUpdate/", ex -> {
			byte[] body = releases.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml");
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
}
