/*
 * Base class for the app's background AsyncTasks, keeping the application object passed in for
 * subclasses to use.
 */
package com.ralvirex.cyprexx.reophoto.task;

import android.os.AsyncTask;

import com.ralvirex.cyprexx.reophoto.model.TMApplication;

public abstract class TMOperation<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected TMApplication app;

    public TMOperation(TMApplication app) {
        this.app = app;
    }
}
