package com.cynelia.fartsoundsprank;

final class Audio545640$16 implements TrackDetailsListener {
	final Audio545640 owner;
	final AudioItem item;

	Audio545640$16( Audio545640 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackDetails( TrackInfo trackinfo ) {
        // Artist, album and year come from trackinfo and fall back to empty strings when it is
        // null. The comment is always cleared, and showingTrackInfo is set before dialog 2 is shown.
        owner.removeDialog( 3 );
        Audio545640.resetTrackFields( owner );
        owner.trackTitle = item.title;
        if (trackinfo != null) {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio545640.applyTrackInfo( owner );
        owner.showingTrackInfo = true;
        Audio545640.resetTrackInfoScroll( owner );
        owner.showDialog( 2 );
	}
}
