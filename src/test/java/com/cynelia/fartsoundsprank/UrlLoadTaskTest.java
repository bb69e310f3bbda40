/*
 * Runs UrlLoadTask against a local HttpServer and records what reaches its LoadListener. serve
 * starts the server on a free loopback port and returns a stream URL for it. load runs the task,
 * waits for it and idles the main looper so the callbacks fire. stop shuts the server down after
 * each test.
 */
package com.cynelia.fartsoundsprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlLoadTaskTest {

	/**
	 * Callbacks in arrival order: onLoaded adds the metadata, and onError adds the code and then
	 * the text, so each error takes two entries.
	 */
	private final List<Object> calls = new ArrayList<>();
	private HttpServer server;

	/** Serves the page as /7.html on loopback and returns a stream URL of that host and port. */
	private String serve(String page) throws Exception {
		// Port 0 lets the system choose a free port; the URL reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only /7.html is served, so the task is expected to fetch that path for the stream's host
		// and port.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// Giving the exact body length sends a Content-Length header, so the body arrives
			// unchunked.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@After
	public void stop() {
		// Stops without delay; both tests call serve, so server is always set here.
		server.stop(0);
	}

	private void load(String url) throws Exception {
		UrlLoadTask task = new UrlLoadTask(new ResultCallbacks.LoadListener() {
			@Override
			public void onLoaded(TrackMetadata metadata) {
				calls.add(metadata);
			}

			@Override
			public void onError(String text, int code) {
				calls.add(code);
				calls.add(text);
			}
		});
		task.execute(url);
		// Waits up to 10 seconds for the background work; idling the looper then runs the listener
		// on the main thread.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsTheSevenFieldsOfTheStatusPage() throws Exception {
		// There are seven comma fields, and the song title (the last) keeps its own comma, so only
		// the first six commas split the text.
		load(serve("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));

		assertEquals(1, calls.size());
		TrackMetadata metadata = (TrackMetadata) calls.get(0);
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(metadata.currentListeners, metadata.status,
				metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners, metadata.bitrate));
		assertEquals("Artist - Song, live", metadata.getSongTitle());
	}

	@Test
	public void aPageThatIsNoStatusPageIsReportedWithItsTextThenNoMetadata() throws Exception {
		load(serve("<html><body>Not here</body></html>"));

		// The expected order is error code -3, then the page text, then onLoaded with null.
		assertEquals(Arrays.asList(-3, "<html><body>Not here</body></html>", null), calls);
	}
}
