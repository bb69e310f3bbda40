package com.cynelia.fartsoundsprank;

final class Audio545608$16 implements TrackDetailsListener {
    final Audio545608 this$0;
    final AudioItem val$item;

    Audio545608$16(Audio545608 audio545608, AudioItem item) {
        this.this$0 = audio545608;
        this.val$item = item;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled in and dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackDetails();
        this.this$0.detailsTitle = this.val$item.title;
        // A null trackInfo clears artist, album and genre, so no values from an earlier track
        // remain.
        if(trackInfo != null) {
            this.this$0.detailsArtist = trackInfo.artist;
            this.this$0.detailsAlbum = trackInfo.album;
            this.this$0.detailsGenre = trackInfo.year;
        }
        else {
            this.this$0.detailsArtist = "";
            this.this$0.detailsAlbum = "";
            this.this$0.detailsGenre = "";
        }
        // The comment is always cleared. Title and description always come from the item, never
        // from trackInfo.
        this.this$0.detailsComment = "";
        this.this$0.detailsDescription = this.val$item.description;
        this.this$0.updateTrackDetails();
        this.this$0.showingDetails = true;
        // Here the dialog is prepared only after the fields are set and updateTrackDetails has
        // run.
        this.this$0.prepareTrackDetailsDialog();
        this.this$0.showDialog(2);
    }
}
