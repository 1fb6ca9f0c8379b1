/*
 * Stand-in for the station's SHOUTcast server (outside code that can't be had here), run in-process
 * by the tests and the start. It answers only what Shoutcast.getData asks: as a v2 server,
 * /stats?sid=1 with the song title in <SONGTITLE>; as a v1 server, /stats is refused with
 * "Invalid resource" and /7.html gives seven comma-separated fields, the song title last.
 * The title is the one that playlist.txt (seconds and title a line) plays now, unless setTitle fixed one.
 */
package shoutcast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ShoutcastServer {
	private static ShoutcastServer running;

	/** The playlist's lines, each split into its seconds and its title. */
	private final List<String[]> playlist = new ArrayList<>();
	private int total;
	private final long started = System.currentTimeMillis();
	private volatile String title;
	private volatile int version = 2;

	/** Starts the server on host and port once; later calls give the one running. */
	public static synchronized ShoutcastServer start(String host, int port) throws IOException {
		if (running == null) {
			running = new ShoutcastServer(host, port);
		}
		return running;
	}

	private ShoutcastServer(String host, int port) throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/shoutcast/playlist.txt"))) {
			String[] entry = line.split(" ", 2);
			playlist.add(entry);
			total += Integer.parseInt(entry[0]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body;
			int status = 200;
			// Any query on /stats is accepted, so sid is never checked; a v2 server's stats also
			// report listener and bitrate fields that this answer leaves out.
			if (version == 2 && path.equals("/stats")) {
				body = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?><SHOUTCASTSERVER>"
						+ "<STREAMSTATUS>1</STREAMSTATUS><SONGTITLE>" + escape(current()) + "</SONGTITLE></SHOUTCASTSERVER>";
			} else if (version == 1 && path.equals("/7.html")) {
				// The six values before the title are fixed here, where a v1 server's 7.html
				// reports live listener counts and the bitrate.
				body = "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>1,1,1,32,1,128,"
						+ escape(current()) + "</body></html>";
			} else {
				status = 404;
				body = "<html><body>Invalid resource</body></html>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** 1 or 2: the SHOUTcast version to answer as. */
	public void setVersion(int version) {
		this.version = version;
	}

	/** Fixes the title; null goes back to the playlist. */
	public void setTitle(String title) {
		this.title = title;
	}

	/** The fixed title, or the playlist's line that the time since the start falls in. */
	public String current() {
		if (title != null) {
			return title;
		}
		long at = (System.currentTimeMillis() - started) / 1000 % total;
		for (String[] parts : playlist) {
			at -= Integer.parseInt(parts[0]);
			if (at < 0) {
				return parts[1];
			}
		}
		return "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
