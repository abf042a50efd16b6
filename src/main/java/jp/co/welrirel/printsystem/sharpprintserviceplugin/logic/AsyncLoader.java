package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader base that keeps its result: starting loads it once (or delivers the kept
 * result), stopping cancels a running load, and resetting forgets the result.
 *
 * @param <D> result type
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    /**
     * 読み込み結果
     */
    private D mResult;

    public AsyncLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mResult != null) {
            deliverResult(mResult);
        }
        if (takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mResult = null;
    }
}
