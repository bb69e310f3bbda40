package com.cynelia.fartsoundsprank;

import android.media.MediaMetadataRetriever;

/** The tags of a sound file; a missing tag is "". */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/** Reads the tags of the retriever's data source. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		return new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
				tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
