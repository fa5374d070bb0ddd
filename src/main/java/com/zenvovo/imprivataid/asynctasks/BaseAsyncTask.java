package com.zenvovo.imprivataid.asynctasks;

import android.os.AsyncTask;

/**
 * Base async task whose default background step does nothing
 */
public class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Default does nothing and returns null. Subclasses override this to do their work.
     */
    @Override
    protected Result doInBackground(Params... params) {
        return null;
    }
}
