package com.zalriBex.remixenak;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to a {@link Listener} on the main
 * thread; {@code null} when it can't be read. A cancelled task hands nothing.
 * @param <Params> What the metadata is read from.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    interface Listener {
        void onMetadataLoaded(StreamMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
