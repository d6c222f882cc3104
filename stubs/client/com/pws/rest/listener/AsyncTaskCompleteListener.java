/*
 * Stand-in for the REST client library of the app's maker, which no registry serves: only the
 * members the app calls. See README.md.
 */
package com.pws.rest.listener;

/**
 * Receives the body of a server reply on the main thread, tagged with the caller's request code.
 */
public interface AsyncTaskCompleteListener<T> {
    void onTaskComplete(T result, int fromCalling);
}
