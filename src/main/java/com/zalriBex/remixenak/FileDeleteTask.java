package com.zalriBex.remixenak;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback on the main thread whether all of them
 * were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
