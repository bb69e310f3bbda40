package com.cynelia.fartsoundsprank;

/**
 * The status page of a live stream: its seven comma-separated fields, in page order
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
final class TrackMetadata {

	private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;

	TrackMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one "no metadata" instance; the screens compare with it by reference. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
