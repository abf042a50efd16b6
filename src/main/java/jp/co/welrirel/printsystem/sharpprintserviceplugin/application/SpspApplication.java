/*
 * Holds process-wide state: two static maps of detected printers keyed by string, and a weak
 * reference to the application context that static helpers read. onCreate stores that context
 * first, installs the default handler for uncaught exceptions, and asks the Wi-Fi manager
 * singleton to request a network. onTerminate unregisters that manager's network callback.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.print.PrinterId;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.SpspDefaultUncaughtExceptionHandler;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.WifiAccessKeepManager;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * SpspApplication class
 */
public class SpspApplication extends Application {

    /** Detected printer information */
    public static final Map<String, SpspPrinterInfo> SPSP_PRINTERINFO_MAP
                                        = new HashMap<>();
    /** PrinterId information of detected printers */
    public static final Map<String, PrinterId> DETECT_PRINTERID_MAP
                                        = new HashMap<>();
    /**
     * Weak, so this static field does not itself keep the context alive; it is null until onCreate
     * runs.
     */
    private static WeakReference<Context> mContext;
    private static final String TAG = "SpspApplication";

    /**
     * Returns the application context
     *
     * @return Context object
     */
    public static Context getContext() {
        // Returns null both before onCreate has run and after the referent has been cleared.
        return mContext != null ? mContext.get() : null;
    }

    public static String getResourceString(int id) {

        final Context context = getContext();
        // Gives null when no context is available, so callers must handle a null string.
        return context == null ? null : context.getString(id);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Set before the rest of the setup, so getContext returns the context for code that runs
        // after this line.
        mContext = new WeakReference<>(getApplicationContext());

        LogUtil.d(TAG, "onCreate()");

        //Set up a handler for uncaught exceptions.
         Thread.setDefaultUncaughtExceptionHandler(new SpspDefaultUncaughtExceptionHandler());

        //Request the network for Wi-Fi connection management.
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        final WifiAccessKeepManager wifiAccessKeepManager =
                WifiAccessKeepManager.getInstance();
        // Requests the network through the system ConnectivityManager; the matching unregister
        // happens in onTerminate.
        wifiAccessKeepManager.requestNetwork(connectivityManager);

    }

    @Override
    public void onTerminate() {

        LogUtil.d(TAG, "onTerminate()");

        //Unregister the network callback for Wi-Fi connection management.
        final WifiAccessKeepManager wifiAccessKeepManager =
                WifiAccessKeepManager.getInstance();
        // Android calls onTerminate only in emulated process environments; on real devices the
        // process ends without this call.
        wifiAccessKeepManager.unregisterNetworkCallback();

        super.onTerminate();
    }
}
