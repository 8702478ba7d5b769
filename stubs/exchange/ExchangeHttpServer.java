package exchange;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the exchange server of the app's HTTP exchange protocol (exchange type 0), written
 * from what net.solsalio.WebDavClient sends and expects. It serves a folder on localhost: every
 * request is a POST whose single path segment is the encoded remote path, the "Action" header
 * names the operation (HEAD, GET, PUT, DELETE) and "Authorization" carries Basic credentials.
 * Not a product server; for tests and tries on this machine only.
 */
public final class ExchangeHttpServer {
	private final File root;
	private final String authorization;
	private HttpServer server;

	/** A null user and password accept any request. */
	public ExchangeHttpServer(File root, String user, String password) {
		this.root = root;
		this.authorization = (user == null && password == null) ? null : "Basic " + Base64.getEncoder()
			.encodeToString(((user == null ? "" : user) + ":" + (password == null ? "" : password)).getBytes());
	}

	/** Starts on a free port of localhost and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String action = ex.getRequestHeaders().getFirst("Action");
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, null);
				return;
			}
			String raw = ex.getRequestURI().getRawPath();
			String path = raw.length() > 1 ? URLDecoder.decode(raw.substring(1), "UTF-8") : "/";
			File file = new File(root, path);
			String query = ex.getRequestURI().getRawQuery();
			String filter = query != null && query.startsWith("filter=") ?
				URLDecoder.decode(query.substring(7), "UTF-8") : null;
			if ("HEAD".equals(action)) {
				if (!file.exists())
					reply(ex, 404, null);
				else
					reply(ex, 200, file.isFile() ? read(file) : new byte[0]);
			} else if ("GET".equals(action)) {
				if (path.endsWith("/")) {
					if (!file.isDirectory()) {
						reply(ex, 404, null);
						return;
					}
					// One line per entry: name, D or F, size, modification time
					StringBuilder sb = new StringBuilder();
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					File[] files = file.listFiles();
					if (files != null)
						for (File f : files)
							if (filter == null || f.getName().matches(globToRegex(filter)))
								sb.append(f.getName()).append('\t').append(f.isDirectory() ? "D" : "F").append('\t')
									.append(f.length()).append('\t').append(df.format(new Date(f.lastModified())))
									.append("\r\n");
					ex.getResponseHeaders().set("Content-Encoding", "UTF-8");
					reply(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8));
				} else if (file.isFile()) {
					reply(ex, 200, read(file));
				} else {
					reply(ex, 404, null);
				}
			} else if ("PUT".equals(action)) {
				if (path.endsWith("/")) {
					file.mkdirs();
					reply(ex, file.isDirectory() ? 200 : 420, null);
				} else {
					byte[] body = readAll(ex.getRequestBody());
					if (file.getParentFile() == null || !file.getParentFile().isDirectory()) {
						reply(ex, 404, null);
						return;
					}
					try (OutputStream out = new FileOutputStream(file)) {
						out.write(body);
					}
					reply(ex, 200, null);
				}
			} else if ("DELETE".equals(action)) {
				reply(ex, file.exists() ? (file.delete() ? 200 : 420) : 404, null);
			} else {
				reply(ex, 420, null);
			}
		} catch (IOException e) {
			// the client may close the connection without reading the body
		} finally {
			ex.close();
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
			ex.getResponseBody().write(body);
	}

	private static byte[] read(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return readAll(in);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static String globToRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (char c : glob.toCharArray())
			sb.append(c == '*' ? ".*" : c == '?' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return sb.toString();
	}
}
