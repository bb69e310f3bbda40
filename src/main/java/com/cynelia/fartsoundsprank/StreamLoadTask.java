package com.cynelia.fartsoundsprank;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a sound that is no asset: a file path or a URL. */
final class StreamLoadTask extends AsyncTask<String, Void, TrackInfo> implements PendingTask {

	private final TrackDetailsListener listener;

	StreamLoadTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// This overload takes a URL as well as a path.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		listener.onTrackDetails(info);
	}

	@Override
	protected void onCancelled() {
		listener.onTrackMetadataLoadCanceled();
	}
}
