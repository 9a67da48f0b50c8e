package men.couinati.aghanihazina;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the outcome to its callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
