/*
 * Tries every path even after one fails and reports the combined result to the callback exactly
 * once, through onPostExecute or, if the task is cancelled, through onCancelled.
 */
package com.ixlevan.lisbonradios;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports back on it. Success means that none of the files
 * is left (a file already missing counts as deleted).
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /** Called on the UI thread. */
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        // A null array, and null or empty paths, are skipped without failing, so a run with
        // nothing to delete reports true.
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    continue;
                }
                File file = new File(path);
                // A missing file is not deleted and does not fail the run; only a failed delete of
                // an existing file does.
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null) {
            // A null result counts as failure.
            callback.onDeleted(success != null && success);
        }
    }

    @Override
    protected void onCancelled(Boolean success)
    {
        if (callback != null) {
            // A cancelled task reports false, even though some files may already be gone.
            callback.onDeleted(false);
        }
    }
}
