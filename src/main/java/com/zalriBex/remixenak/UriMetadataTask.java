package com.zalriBex.remixenak;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a track's title and bitrate from its URI.
 */
class UriMetadataTask extends MetadataTask<String> {

    UriMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AssetMetadataTask.readMetadata(retriever);
        } catch (Exception e) {
            // The retriever fails with runtime exceptions on sources that it can't read.
            return null;
        }
    }
}
