package com.cynelia.fartsoundsprank;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, /7.html on the stream's host and port, e.g.
 * "&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Song&lt;/body&gt;&lt;/html&gt;".
 */
final class UrlLoadTask extends AsyncTask<String, Void, TrackMetadata> implements PendingTask {

	private final ResultCallbacks.LoadListener listener;
	private String errorText;
	private int errorCode;

	UrlLoadTask(ResultCallbacks.LoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String page;
		try {
			page = read(new URL(new URL(urls[0]), "/7.html"));
		} catch (IOException e) {
			errorText = urls[0];
			errorCode = -1;
			return null;
		}
		TrackMetadata metadata = parse(page);
		if (metadata == null) {
			errorText = page;
			errorCode = -3;
		}
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			listener.onError(errorText, errorCode);
		}
		listener.onLoaded(metadata);
	}

	private static String read(URL url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A Shoutcast server answers a client that is no browser with the stream instead of the page.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/** The page's text without tags, split into its seven fields; the song title may hold commas. Null if it is no status page. */
	private static TrackMetadata parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		try {
			return new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
