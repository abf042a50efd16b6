/*
 * Holds one app-wide network callback that asks ConnectivityManager for an unrestricted Wi-Fi
 * network and later withdraws that request. requestNetwork registers the request and keeps the
 * manager, whose non-null value is what isRegistNetwork reports; unregisterNetworkCallback
 * withdraws it, undoes any process-wide network binding and clears the manager. Unregistering
 * before a successful registration does nothing.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class WifiAccessKeepManager extends ConnectivityManager.NetworkCallback {

    private final static String TAG = "WifiAccessKeepManager";

    private static WifiAccessKeepManager instance;

    private ConnectivityManager mConnectivityManager = null;

    public boolean isRegistNetwork() {
        return mConnectivityManager != null;
    }

    public static WifiAccessKeepManager getInstance() {
        // Created on first call and kept for the life of the process, so every caller shares one
        // callback and one registration state.
        if (instance == null) {
            instance = new WifiAccessKeepManager();
        }
        return instance;
    }

    private WifiAccessKeepManager() {
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        LogUtil.d(TAG,"onAvailable " + network.toString());
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        LogUtil.d(TAG,"onLost "+ network.toString());
    }

    /**
     *  ネットワークリクエストを作成して、ConnectivityManager に登録する。
     * @param manager ( ConnectivityManager )
     */
    public void requestNetwork(ConnectivityManager manager) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        try {
            mConnectivityManager = manager;
            // The system keeps a matching network up while this request stays registered;
            // onAvailable and onLost here only log.
            mConnectivityManager.requestNetwork(builder.build(), this);
        } catch (Exception e) {
            // A failed registration resets the field, so isRegistNetwork reports false and a later
            // unregister returns at once.
            mConnectivityManager = null;
        }
        LogUtil.d(TAG, "requestNetwork");
    }

    /**
     * ネットワークリクエストの登録を解除する。
     */
    public void unregisterNetworkCallback() {
        if (mConnectivityManager == null) {
            return;
        }
        mConnectivityManager.unregisterNetworkCallback(this);
        // Any network the process is bound to is released so later sockets use the default network
        // again.
        if (mConnectivityManager.getBoundNetworkForProcess() != null) {
            mConnectivityManager.bindProcessToNetwork(null);
        }
        mConnectivityManager = null;
        LogUtil.d(TAG, "unregisterNetworkCallback");
    }
}
