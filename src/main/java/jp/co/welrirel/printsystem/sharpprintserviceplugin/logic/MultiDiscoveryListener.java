/*
 * Lets many NsdManager.DiscoveryListeners share one NsdManager discovery per service type. A
 * static map pairs each type with a DiscoveryListenerSet, which holds a listener list and the one
 * MultiListener that NsdManager actually receives. The first addListener for a type starts
 * discovery. removeListener stops it when that type's list becomes empty. Found and lost events
 * fan out to every listener in the list. Start, stop and failure events are only logged. Both
 * methods take the map lock first and then the list lock, while the forwarding loops take only the
 * list lock.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.ArrayMap;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

class MultiDiscoveryListener {
    private static final String TAG = MultiDiscoveryListener.class.getSimpleName();

    /**
     * Keyed by service type string. Entries are never removed, so an emptied set stays in the map
     * and the next addListener for that type reuses it.
     */
    private static final ArrayMap<String, DiscoveryListenerSet> arrayMapListeners = new ArrayMap<>();

    public static void addListener(NsdManager nsdManager, String serviceDiscoveryType, NsdManager.DiscoveryListener discoveryListener) {
        synchronized (arrayMapListeners) {
            DiscoveryListenerSet set = arrayMapListeners.get(serviceDiscoveryType);
            if (set == null) {
                ArrayList<NsdManager.DiscoveryListener> listeners = new ArrayList<>(1);
                MultiListener multiListener = new MultiListener(listeners);
                set = new DiscoveryListenerSet(listeners, multiListener);
                arrayMapListeners.put(serviceDiscoveryType, set);
            }

            synchronized (set.discoveryListeners) {
                // Discovery starts only when a list goes from empty to one entry. For example, two
                // helpers adding the same type cause one discoverServices call, and the second
                // helper only joins the list.
                if (set.discoveryListeners.isEmpty()) {
                    nsdManager.discoverServices(serviceDiscoveryType, NsdManager.PROTOCOL_DNS_SD, set.multiListener);
                }
                // ArrayList allows duplicates. Adding the same listener twice stores it twice, so
                // it receives each event twice and needs two removals.
                set.discoveryListeners.add(discoveryListener);
            }
        }
    }

    public static void removeListener(NsdManager nsdManager, NsdManager.DiscoveryListener discoveryListener) {
        synchronized (arrayMapListeners) {
            for (DiscoveryListenerSet set : arrayMapListeners.values()) {
                // Removes one occurrence from the first set that holds the listener, then returns.
                // A listener added under several types needs one call per type. The list lock
                // keeps the list from shrinking under a forwarding loop.
                synchronized (set.discoveryListeners) {
                    if (set.discoveryListeners.remove(discoveryListener)) {
                        // Stops the shared discovery when its last listener leaves. The empty set
                        // remains ready for a later restart through addListener.
                        if (set.discoveryListeners.isEmpty()) {
                            try {
                                nsdManager.stopServiceDiscovery(set.multiListener);
                            } catch (IllegalArgumentException e) {
                                LogUtil.d(TAG, "removeListener exception :" + e.getMessage());
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * The set and its MultiListener hold the same list instance. Adds and removes made through the
     * set are therefore what the forwarding loops iterate.
     */
    private static class DiscoveryListenerSet {
        final ArrayList<NsdManager.DiscoveryListener> discoveryListeners;
        final MultiListener multiListener;

        private DiscoveryListenerSet(ArrayList<NsdManager.DiscoveryListener> discoveryListeners, MultiListener multiListener) {
            this.discoveryListeners = discoveryListeners;
            this.multiListener = multiListener;
        }
    }

    private static class MultiListener implements NsdManager.DiscoveryListener {
        private final ArrayList<NsdManager.DiscoveryListener> mDiscoveryListeners;

        public MultiListener(ArrayList<NsdManager.DiscoveryListener> listeners) {
            this.mDiscoveryListeners = listeners;
        }

        /**
         * These four callbacks only log. Registered listeners never see start, stop or failure
         * events for the shared discovery.
         */
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            LogUtil.e(TAG, "onStartDiscoveryFailed, error code:" + errorCode + ", error type:" + serviceType);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            LogUtil.e(TAG, "onStopDiscoveryFailed, error code:" + errorCode + ", error type:" + serviceType);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
            LogUtil.d(TAG, "onDiscoveryStarted:" + serviceType);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            LogUtil.d(TAG, "onDiscoveryStopped:" + serviceType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            LogUtil.d(TAG, "onServiceFound:" + serviceInfo);
            // Holds the same list lock that addListener and removeListener take, so the list
            // cannot change while this forwarding loop runs.
            synchronized (mDiscoveryListeners) {
                int size = mDiscoveryListeners.size();
                for (int i = 0; i < size; i++) {
                    mDiscoveryListeners.get(i).onServiceFound(serviceInfo);
                }
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            LogUtil.w(TAG, "onServiceLost:" + serviceInfo);
            // Forwards a loss the same way as onServiceFound, under the same list lock.
            synchronized (mDiscoveryListeners) {
                int size = mDiscoveryListeners.size();
                for (int i = 0; i < size; i++) {
                    mDiscoveryListeners.get(i).onServiceLost(serviceInfo);
                }
            }
        }
    }
}
