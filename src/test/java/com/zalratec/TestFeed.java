package com.zalratec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Serves a feed from the test on 127.0.0.1, and waits for the app's background work.
 */
public class TestFeed {
	/**
	 * The port is expected to refuse connections, so the fetch fails quickly.
	 */
	public static final String DEAD = "http://127.0.0.1:1/feed";
	/** Two items; "%1$s" stands for the server's address, whose "/image.png" is an image. */
	public static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
			+ "<channel><title>Channel</title><link>http://example.com/</link>"
			+ "<item><title>First</title><link>http://example.com/first</link><dc:creator>Ann</dc:creator>"
			+ "<pubDate>Mon, 02 Jan 2012 15:04:05 +0000</pubDate>"
			+ "<description>&lt;p&gt;&lt;img src=\"%1$s/image.png\"&gt;One&lt;/p&gt;</description></item>"
			+ "<item><title>Second</title><link>http://example.com/second</link><author>Bob</author>"
			+ "<pubDate>Tue, 03 Jan 2012 09:30:00 +0000</pubDate><description>Two</description></item>"
			+ "</channel></rss>";

	/** Serves body (with "%1$s" replaced by the server's address) at every path but image.png. */
	public static String serve(final String body) throws IOException {
		// Port 0 takes any free port. Each call starts another server, which is never stopped.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String address = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", exchange -> {
			// The path is relative to the working directory, so the tests must run from the
			// project root.
			byte[] bytes = exchange.getRequestURI().getPath().equals("/image.png")
					? Files.readAllBytes(Paths.get("src/main/res/drawable/video.png"))
					: String.format(body, address).getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return address + "/feed";
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 25 ms make the ten seconds. On timeout it returns quietly and the caller's
		// assertion reports the failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			// Robolectric's looper holds posted work such as runOnUiThread and Handler.post until
			// it is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
