/*
 * Declares the public progress callback and cancellation check that the download tasks expose when
 * they pass themselves to package downloads.
 */
package com.solrenor.fim;

/**
 * Interface for callbacks on a AsyncTask. Contains the same methods as
 * AsyncTask and only needs to be extended if you have a class that does not
 * directly extend AsyncTask but needs to handle a AsyncTask progress callback.
 */
public interface IAsyncTaskWithProgress {
    public void onProgressUpdate(Integer... values);
    public boolean isCancelled();
}
