package com.weldero.nispeyhussle;

import android.os.AsyncTask;

/**
 * Common base of the track-info tasks, so Audio512875 can hold and cancel whichever one runs.
 * P is what execute takes, R what reaches the main thread.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
