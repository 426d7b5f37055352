package com.mivorio.dev528355.app506243;

import android.os.AsyncTask;

/**
 * The base of the track-info readers. A screen keeps the running reader in a field of this type
 * so that it can cancel it. A cancelled reader calls no callback.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
