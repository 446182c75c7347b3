/*
 * Loads the ROM entries of a storage manager on a background thread and hands them to a callback
 * on the main thread. onPreExecute sets the loading flag and doInBackground fills results.
 * onPostExecute then clears the flag, reports success for result 0 or failure otherwise, and drops
 * the list.
 */
package com.multi.emulator.main;

import android.os.AsyncTask;

import com.multi.emulator.StoragePathManager;

import java.util.List;

public class LoadTask extends AsyncTask<StoragePathManager, Integer, Integer> {
    /**
     * Static, so the flag is shared by every task instance.
     */
    private static boolean loading;
    private List<GameEntry> results;
    private LoadCallback callback = null;

    public LoadTask(LoadCallback callback) {
        this.callback = callback;
        results = null;
    }

    /**
     * Only the first manager passed to execute is read.
     */
    public Integer loadEntries(StoragePathManager... managers) {
        results = managers[0].getAllRoms();
        return 0;
    }

    public void onResult(Integer result) {
        loading = false;

        if (callback == null)
            return;

        if (result == 0)
            callback.onLoaded(results);
        else
            callback.onFailed();

        results = null;
        System.gc();
    }

    public synchronized boolean isLoading() {
        return loading;
    }

    @Override
    public Integer doInBackground(StoragePathManager[] managers) {
        return loadEntries(managers);
    }

    @Override
    public void onPostExecute(Integer result) {
        onResult(result);
    }

    @Override
    public void onPreExecute() {
        loading = true;
    }

    public interface LoadCallback {
        void onLoaded(List<GameEntry> results);

        void onFailed();
    }
}
