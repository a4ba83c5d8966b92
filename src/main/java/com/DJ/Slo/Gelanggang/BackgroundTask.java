package com.DJ.Slo.Gelanggang;

import android.os.AsyncTask;

/**
 * Base type of the track-info tasks: a screen keeps the running one and cancels it. Each task
 * works in the background and delivers its result on the main thread (onPostExecute); a cancelled
 * task delivers nothing.
 */
public abstract class BackgroundTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
