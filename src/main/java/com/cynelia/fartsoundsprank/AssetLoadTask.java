/*
 * Reads one asset sound's metadata off the UI thread with MediaMetadataRetriever and
 * TrackInfo.read, then passes the result to the listener on the UI thread. A runtime failure
 * yields null rather than an exception, and a cancelled task reports onTrackMetadataLoadCanceled
 * instead of details.
 */
package com.cynelia.fartsoundsprank;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/** Reads the tags of a sound in the app's assets; closes the descriptor when done. */
final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements PendingTask {

	private final TrackDetailsListener listener;

	AssetLoadTask(TrackDetailsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read, so execute must get at least one or this throws
		// ArrayIndexOutOfBoundsException.
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackInfo.read(retriever);
		} catch (RuntimeException e) {
			// The null goes through onPostExecute to the listener, which must accept a missing
			// TrackInfo.
			return null;
		} finally {
			try {
				// An IOException from close is only printed, so the value already returned still
				// stands.
				retriever.release();
				descriptor.close();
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
		// AsyncTask skips onPostExecute after cancel, so the listener gets details or this notice,
		// not both.
		listener.onTrackMetadataLoadCanceled();
	}
}
