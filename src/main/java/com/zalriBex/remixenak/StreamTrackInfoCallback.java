package com.zalriBex.remixenak;

/**
 * Code that takes action once information about a radio stream entry has been gathered, or
 * after gathering it fails, by showing the track info dialog.
 */
final class StreamTrackInfoCallback implements StreamInfoCallback {
    final Audio578620 audio;
    final AudioItem item;

    StreamTrackInfoCallback(Audio578620 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // Dismiss the dialog shown while the info was fetched
        audio.removeDialog(3);
        // Fields are assigned after resetTrackInfo and before prepareTrackInfo, so
        // prepareTrackInfo works on this item's values.
        Audio578620.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null info gives empty strings, not nulls, for artist, album and year.
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio578620.prepareTrackInfo(audio);
        // The ready flag is set after prepareTrackInfo and before the views are refreshed and
        // dialog 2 is shown.
        audio.trackInfoReady = true;
        Audio578620.refreshTrackViews(audio);
        // Show the track info dialog
        audio.showDialog(2);
            
    }
}
