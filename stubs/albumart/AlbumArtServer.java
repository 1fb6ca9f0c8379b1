/*
 * Stand-in for the album-art web service (the code's ecs.amazonaws.com, pointed at this machine by
 * stubs/hosts), run in-process by the tests and the start on port 80. GET /onca/xml looks the
 * request's Keywords up in catalogue.txt (title|detail page URL|cover colour a line) and answers with
 * the matching <Item> on one line, or with the NoExactMatches code. GET /covers/N.png serves
 * entry N's cover, a solid square of its colour.
 */
package albumart;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

public class AlbumArtServer {
	private static AlbumArtServer running;

	/** The catalogue's lines, each split into title, detail page URL and cover colour. */
	private final List<String[]> catalogue = new ArrayList<>();
	/** The Keywords of the latest search, decoded. */
	public volatile String lastKeywords;

	/** Starts the server once; later calls give the one running. */
	public static synchronized AlbumArtServer start() throws IOException {
		if (running == null) {
			running = new AlbumArtServer();
		}
		return running;
	}

	private AlbumArtServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/albumart/catalogue.txt"))) {
			catalogue.add(line.split("\\|"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("ecs.amazonaws.com"), 80), 0);
		server.createContext("/onca/xml", exchange -> {
			String keywords = "";
			// Every query parameter but Keywords is ignored, so no access key or signature is
			// checked, whereas the real service rejects unsigned requests.
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				if (pair.startsWith("Keywords=")) {
					keywords = URLDecoder.decode(pair.substring(9), "UTF-8");
				}
			}
			lastKeywords = keywords;
			int found = find(keywords);
			String body;
			if (found < 0) {
				body = "<ItemSearchResponse><Items><Request><Errors><Error>"
						+ "<Code>AWS.ECommerceService.NoExactMatches</Code></Error></Errors></Request></Items></ItemSearchResponse>";
			} else {
				String[] entry = catalogue.get(found);
				String cover = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/covers/" + found + ".png";
				// The item carries only DetailPageURL and MediumImage, where a real ItemSearch
				// item also carries more fields, such as its ASIN.
				body = "<ItemSearchResponse><Items><Item><DetailPageURL>" + entry[1] + "</DetailPageURL>"
						+ "<MediumImage><URL>" + cover + "</URL></MediumImage></Item></Items></ItemSearchResponse>";
			}
			send(exchange, 200, "text/xml", ("<?xml version=\"1.0\"?>\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/covers/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(8).replace(".png", "");
			String[] entry = catalogue.get(Integer.parseInt(name));
			BufferedImage image = new BufferedImage(160, 160, BufferedImage.TYPE_INT_RGB);
			int[] pixels = new int[160 * 160];
			Arrays.fill(pixels, Integer.parseInt(entry[2], 16));
			image.setRGB(0, 0, 160, 160, pixels, 0, 160);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			// Not image/png: the JVM's URLConnection.getContent turns that into an ImageProducer, where
			// Android's hands back the stream that the app reads.
			send(exchange, 200, "application/octet-stream", png.toByteArray());
		});
		server.start();
	}

	/** The first entry whose title holds every keyword, or -1. */
	private int find(String keywords) {
		if (keywords.trim().isEmpty()) {
			return -1;
		}
		List<String> wanted = Arrays.asList(keywords.trim().split(" "));
		for (int i = 0; i < catalogue.size(); i++) {
			String title = catalogue.get(i)[0].toLowerCase().replaceAll("[^a-z0-9]+", " ");
			if (Arrays.asList(title.trim().split(" ")).containsAll(wanted)) {
				return i;
			}
		}
		return -1;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
