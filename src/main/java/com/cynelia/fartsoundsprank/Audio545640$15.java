package com.cynelia.fartsoundsprank;

final class Audio545640$15 implements ResultCallbacks.LoadListener {
	final Audio545640 owner;
	final AudioItem item;

	Audio545640$15( Audio545640 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded ( TrackMetadata result ) {
		Audio545640.handleLookupResult( owner, item, result);
	}

	@Override
	public final void onError ( String message, int code ) {
		// Only codes -3 and -1 record the message on the owner. Every other code is ignored.
		switch (code) {
		case -3:
		case -1: {
			owner.errorMessage = message;
			break;
		}
		}
	}
}
