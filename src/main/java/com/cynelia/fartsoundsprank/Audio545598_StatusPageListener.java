/*
 * Forwards loaded metadata, with the item given at construction, to the owner's showTrackInfo;
 * errors only record HTML text on the owner.
 */
package com.cynelia.fartsoundsprank;

final class Audio545598_StatusPageListener implements ResultCallbacks.LoadListener {

	final Audio545598 owner;
	final AudioItem item;

	Audio545598_StatusPageListener(Audio545598 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata track) {
		owner.showTrackInfo(item, track);
	}

	// Keeps the text reported with the codes -3 and -1.
	@Override
	public final void onError(String badHtml, int code) {
		// Any other code returns early, so lastBadHtml keeps its previous value.
		if (code != -3 && code != -1) {
			return;
		}

		owner.lastBadHtml = badHtml;
	}

}
