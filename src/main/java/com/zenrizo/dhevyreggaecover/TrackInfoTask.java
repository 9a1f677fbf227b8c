package com.zenrizo.dhevyreggaecover;

import android.os.AsyncTask;

/**
 * The common type of the tasks that look up a track's info, kept by the screens so that they can
 * cancel the lookup that runs.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
