/*
 * Logs the stack trace of the first uncaught exception this instance sees, then passes every
 * exception on to the handler that was the default when this class was initialized. That capture
 * happens before any instance exists, so installing an instance as the default does not make it
 * delegate to itself.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class SpspDefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = SpspDefaultUncaughtExceptionHandler.class.getSimpleName();
    private volatile boolean mCrashing = false;
    private static final Thread.UncaughtExceptionHandler sDefaultHandler =
        Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            if(!mCrashing) {
                mCrashing = true;
                LogUtil.outputStackTrace(TAG, e);
            }
        }finally {
            sDefaultHandler.uncaughtException(t, e);
        }
    }

}
