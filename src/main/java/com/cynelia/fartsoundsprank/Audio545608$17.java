package com.cynelia.fartsoundsprank;

final class Audio545608$17 implements Runnable {
    final Audio545608 this$0;
    final AudioItem val$item;

    Audio545608$17(Audio545608 audio545608, AudioItem item) {
        this.this$0 = audio545608;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // The shown fields match a lookup with no track info: title and description from the item,
        // everything else empty.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackDetails();
        // Unlike the lookup callback, this prepares the dialog before the fields are set.
        this.this$0.prepareTrackDetailsDialog();
        this.this$0.detailsTitle = this.val$item.title;
        this.this$0.detailsArtist = "";
        this.this$0.detailsAlbum = "";
        this.this$0.detailsGenre = "";
        this.this$0.detailsComment = "";
        this.this$0.detailsDescription = this.val$item.description;
        this.this$0.updateTrackDetails();
        this.this$0.showingDetails = true;
        this.this$0.showDialog(2);
    }
}
