package com.cynelia.fartsoundsprank;

final class Audio545640$17 implements Runnable {
	final Audio545640 owner;
	final AudioItem item;

	Audio545640$17( Audio545640 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
        // Path taken without track details: only the item's title and description are kept, and
        // all other detail fields are set empty before dialog 2 is shown.
        owner.removeDialog( 3 );
        Audio545640.resetTrackFields( owner );
        Audio545640.resetTrackInfoScroll( owner );
        owner.trackTitle = this.item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = this.item.description;
        Audio545640.applyTrackInfo( owner );
        owner.showingTrackInfo = true;
        owner.showDialog( 2 );
	}
}
