package com.zalriBex.remixenak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title and bitrate from its file.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = files[0]) {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (Exception e) {
            // The retriever fails with runtime exceptions on files that it can't read.
            return null;
        }
    }

    /** @return The title and bitrate that the retriever has read; the retriever is released. */
    static StreamMetadata readMetadata(MediaMetadataRetriever retriever) throws IOException {
        try {
            StreamMetadata metadata = new StreamMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                metadata.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return metadata;
        } finally {
            retriever.release();
        }
    }
}
