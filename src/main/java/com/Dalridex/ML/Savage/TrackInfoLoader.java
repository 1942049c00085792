package com.Dalridex.ML.Savage;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks, which the screens hold while the progress dialog shows and
 * cancel when it is dismissed. A cancelled task reports nothing to its listener.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
