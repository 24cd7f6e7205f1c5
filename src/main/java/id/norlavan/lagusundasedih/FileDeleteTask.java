/*
 * Deletes the file at the first given path on a background thread, then passes File.delete's
 * result to the callback on the main thread.
 */
package id.norlavan.lagusundasedih;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and tells its callback on the main thread whether the
 * delete succeeded.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Needs at least one path and deletes only the first. False comes back when the file is
        // missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onDeleted(result);
    }
}
