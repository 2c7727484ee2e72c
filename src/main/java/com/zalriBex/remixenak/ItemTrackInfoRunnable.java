package com.zalriBex.remixenak;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class ItemTrackInfoRunnable implements Runnable {
    final Audio578620 	 audio;
    final AudioItem 	 item;
    ItemTrackInfoRunnable(Audio578620 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss the dialog shown while the info was fetched
        audio.removeDialog(3);
        Audio578620.resetTrackInfo(audio);
        Audio578620.refreshTrackViews(audio);
        // Artist, album, year and shoutcast stay blank here. Only the item's own title and
        // description fill the dialog.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio578620.prepareTrackInfo(audio);
        // The ready flag is set before dialog 2 is shown.
        audio.trackInfoReady = true;
        // Show the track info dialog
        audio.showDialog(2);
    }
}
