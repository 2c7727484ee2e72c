package com.zalriBex.remixenak;

/**
 * Code that takes action once information about a podcast entry has been gathered, or
 * gathering it has failed.
 */
final class PodcastTrackInfoCallback implements PodcastInfoFetcher.Callback {
    final  Audio578620 	audio;
    final  AudioItem 	item;
    
    PodcastTrackInfoCallback(Audio578620 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(PodcastInfo info) {
    	audio.showTrackInfo(item, info);
    }


    @Override
    public final void onError(String msg, int what) {
        // Keep the returned text for error codes -3 and -1
        if (what == -3 || what == -1) {
            // Only codes -3 and -1 keep the message in lastBadHtml. Other codes do nothing here.
            audio.lastBadHtml = msg;
        }
    }
}
