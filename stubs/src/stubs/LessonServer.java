package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the lesson server, which can't be had: a small HTTP server on this machine that
 * the app reaches as its proxy (http.proxyHost, http.proxyPort). It serves the files of its folder,
 * taking the part of the request's path after "/android/" as the file's path in that folder, and
 * answers 404 for anything else.
 */
public class LessonServer implements HttpHandler {

	private final File folder;
	private final HttpServer server;

	public LessonServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int at = path.indexOf("/android/");
		File file = at < 0 ? null : new File(folder, path.substring(at + "/android/".length()));
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			byte[] data = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, data.length);
			OutputStream output = exchange.getResponseBody();
			output.write(data);
			output.close();
		}
		exchange.close();
	}
}
