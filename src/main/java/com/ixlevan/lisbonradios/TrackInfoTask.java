package com.ixlevan.lisbonradios;

import android.os.AsyncTask;

/**
 * The background fetch of a track's info that a station keeps while its progress dialog shows,
 * so that the dialog's cancel can stop it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
