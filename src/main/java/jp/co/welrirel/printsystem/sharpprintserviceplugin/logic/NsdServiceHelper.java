/*
 * Finds printers advertised as "_pdl-datastream._tcp" over mDNS, gives each an IPv4 address, and
 * records it in the shared PrinterInfoModel, notifying an MDNSChangeListener when the model
 * changes. startDiscovery takes a Wi-Fi multicast lock and joins the shared discovery in
 * MultiDiscoveryListener. From API 34 each found service gets a one-shot ServiceInfoCallback.
 * Below that, found services are queued and resolved one at a time, each result starting the next
 * resolve. When the reported address is not IPv4, one is looked up from the adminurl host in the
 * service text. isStopDiscovery gates the callbacks, so results after stopDiscovery are not added.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.PrinterInfoModel;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * mDNS処理ヘルパークラス。
 */
public class NsdServiceHelper implements NsdManager.DiscoveryListener, NsdManager.ResolveListener {
    private static final String TAG = NsdServiceHelper.class.getSimpleName();
    /**
     * onServiceFound matches only the first entry, while startDiscovery and stopDiscovery loop
     * over all of them.
     */
    private static final String[] SERVICE_TYPES = new String[]{
            "_pdl-datastream._tcp",
    };

    private static final String MULTI_CAST_TAG = "SPSPWiFiMultiCast";

    /**
     * One thread, shared by every helper, for the per-service info and resolve callbacks.
     */
    private static final ExecutorService CALLBACK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    private final Context mContext;
    private final PrinterInfoModel mPrinters;
    /**
     * Services waiting to be resolved below API 34, consumed by resolveNextInQueue.
     */
    private final ConcurrentLinkedQueue<NsdServiceInfo> discoveryServiceList = new ConcurrentLinkedQueue<>();

    /**
     * True while a resolve chain is running. Only onServiceFound sets it, and it is cleared only
     * when resolveNextInQueue finds the queue empty or discovery stopped.
     */
    private final AtomicBoolean isResolveListenerBusy = new AtomicBoolean(false);
    /**
     * Starts true, so onUpdate notifies nothing before the first startDiscovery.
     */
    private boolean isStopDiscovery = true;
    private WifiManager.MulticastLock mMultiCastLock = null;

    private MDNSChangeListener mDNSChangeListener = null;

    public NsdServiceHelper(PrinterInfoModel printerInfoModel) {
        this.mPrinters = printerInfoModel;
        mContext = SpspApplication.getContext();
    }

    /**
     * service discoveryの開始。
     */
    public void startDiscovery() {
        LogUtil.d(TAG, "startDiscovery");
        isStopDiscovery = false;
        // The queue and model are emptied so a restart does not carry results from an earlier run.
        discoveryServiceList.clear();
        mPrinters.clear();

        if (mMultiCastLock == null) {
            mMultiCastLock = getWiFiManager().createMulticastLock(MULTI_CAST_TAG);
        }
        // With reference counting every acquire needs a matching release. stopDiscovery does the
        // release and drops the lock, so the next start creates a new one.
        mMultiCastLock.setReferenceCounted(true);
        mMultiCastLock.acquire();

        // Runs before discovery is joined, so the listener sees the emptied model at once.
        onUpdate();

        for (String s : SERVICE_TYPES) {
            MultiDiscoveryListener.addListener(getNSDManager(), s, this);
        }
    }

    /**
     * service discoveryの停止。
     */
    public void stopDiscovery() {
        LogUtil.d(TAG, "stopDiscovery");
        isStopDiscovery = true;
        discoveryServiceList.clear();
        mPrinters.clear();

        // removeListener removes one occurrence per call, so one call per service type matches the
        // one addListener per type in startDiscovery.
        for (int i = 0; i < SERVICE_TYPES.length; i++) {
            MultiDiscoveryListener.removeListener(getNSDManager(), this);
        }

        if (mMultiCastLock != null) {
            mMultiCastLock.release();
            mMultiCastLock = null;
        }
    }

    private NsdManager getNSDManager() {
        return (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
    }

    private WifiManager getWiFiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    //-----------------------------------------------------------------
    // Callbacks

    private void onUpdate() {
        LogUtil.d(TAG, "onUpdate");
        // Notifies only while discovery is running and a listener is set.
        if (mDNSChangeListener != null && !isStopDiscovery) {
            mDNSChangeListener.onChanged();
        }
    }


    //-----------------------------------------------------------------
    // Discovery


    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        LogUtil.d(TAG, "onServiceFound:" + service);

        // Matched by substring, so any reported type that contains the first entry counts.
        if (service.getServiceType().contains(SERVICE_TYPES[0])) {
            // From API 34 a per-service info callback replaces the queued resolve, run on the
            // shared callback executor. The callback unregisters itself after the first update,
            // loss or registration failure, so each found service yields at most one update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (!isStopDiscovery) {
                    getNSDManager().registerServiceInfoCallback(service, CALLBACK_EXECUTOR, new NsdManager.ServiceInfoCallback() {
                        @Override
                        public void onServiceInfoCallbackRegistrationFailed(int errorCode) {
                            LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed:" + errorCode);
                            switch (errorCode) {
                                case NsdManager.FAILURE_ALREADY_ACTIVE -> {
                                    LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed, FAILURE_ALREADY_ACTIVE");
                                }
                                case NsdManager.FAILURE_BAD_PARAMETERS -> { /* Registration parameter is invalid */
                                    LogUtil.e(TAG, "onServiceInfoCallbackRegistrationFailed, FAILURE_BAD_PARAMETERS");
                                }
                            }
                            // Unregisters on either failure so the callback is not left
                            // registered.
                            getNSDManager().unregisterServiceInfoCallback(this);
                        }

                        @Override
                        public void onServiceUpdated(NsdServiceInfo serviceInfo) {
                            LogUtil.d(TAG, "onServiceUpdated:" + serviceInfo);
                            // A stopped helper still unregisters below but adds nothing to the
                            // model.
                            if (!isStopDiscovery) {
                                // Only the first host address is checked. If the list is empty or
                                // its first entry is not IPv4, the address list is replaced by IPv4
                                // addresses looked up from the adminurl host in the service text.
                                if (!serviceInfo.getHostAddresses().isEmpty()
                                        && serviceInfo.getHostAddresses().get(0) instanceof Inet4Address) {
                                    addServiceUpdate(serviceInfo);
                                } else {
                                    try {
                                        // If the adminurl lookup yields no IPv4 address,
                                        // getInetAddressList throws, and the service is logged and
                                        // skipped.
                                        serviceInfo.setHostAddresses(getInetAddressList(getIPv4InetAddress(serviceInfo)));
                                        addServiceUpdate(serviceInfo);
                                    } catch (UnknownHostException e) {
                                        LogUtil.e(TAG, "UnknownHostException" + e.getMessage());
                                    }
                                }
                            }
                            // Unregisters after the first update whether or not the service was
                            // added, so later updates for it are not received.
                            getNSDManager().unregisterServiceInfoCallback(this);
                        }

                        @Override
                        public void onServiceLost() {
                            LogUtil.d(TAG, "resolve, onServiceLost");
                            // Only unregisters. Removal from the model happens through the
                            // discovery-level onServiceLost.
                            getNSDManager().unregisterServiceInfoCallback(this);
                        }

                        @Override
                        public void onServiceInfoCallbackUnregistered() {
                            LogUtil.d(TAG, "onServiceInfoCallbackUnregistered");
                        }
                    });
                }

            } else {
                // Only the caller that flips the flag from false to true starts a resolve chain,
                // and it enqueues first so poll finds the service. For example, with three
                // services found quickly, the first starts resolving and the other two wait in the
                // queue until each result polls the next.
                if (isResolveListenerBusy.compareAndSet(false, true)) {
                    discoveryServiceList.add(service);
                    resolveNextInQueue();
                } else {
                    discoveryServiceList.add(service);
                }
            }
        } else {
            LogUtil.d(TAG, "onServiceFound, unknown service type:" + service.getServiceType());
        }
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
        LogUtil.e(TAG, "onServiceLost:" + service);

        // Drops queued entries with the same service name so a lost service is not resolved later.
        discoveryServiceList.removeIf(info -> info.getServiceName().equals(service.getServiceName()));

        // Notifies only when the model actually removed an entry.
        if (mPrinters.removePrinter(service)) {
            onUpdate();
        }
    }

    //-----------------------------------------------------------------
    // Resolve

    @Override
    public void onResolveFailed(NsdServiceInfo service, int errorCode) {
        LogUtil.e(TAG, "onResolveFailed:" + errorCode);
        switch (errorCode) {
            case NsdManager.FAILURE_INTERNAL_ERROR -> { /* Internal error */
                LogUtil.e(TAG, "onResolveFailed, FAILURE_INTERNAL_ERROR");
            }
            case NsdManager.FAILURE_ALREADY_ACTIVE -> { /* Service already being resolved */
                LogUtil.e(TAG, "onResolveFailed, FAILURE_ALREADY_ACTIVE");
            }
            case NsdManager.FAILURE_MAX_LIMIT -> {/* Maximum limit */
                LogUtil.e(TAG, "onResolveFailed, FAILURE_MAX_LIMIT");
            }
        }
        // A failed resolve also moves the chain on, so one bad service does not stall the queue.
        resolveNextInQueue();
    }

    @Override
    public void onServiceResolved(NsdServiceInfo service) {
        LogUtil.d(TAG, "onServiceResolved:" + service);
        if (!isStopDiscovery) {
            // An IPv4 host is added as is. Otherwise the host is replaced by the first IPv4
            // address found for the adminurl host.
            if (service.getHost() instanceof Inet4Address) {
                addServiceUpdate(service);
            } else {
                String ipv4InetAddress = getIPv4InetAddress(service);
                try {
                    service.setHost(getInetAddressList(ipv4InetAddress).get(0));
                    addServiceUpdate(service);
                } catch (UnknownHostException e) {
                    LogUtil.e(TAG, "UnknownHostException" + e.getMessage());
                }
            }
        }
        // Every result moves the chain on, also an unresolvable or discarded one, so that the
        // queue is not stalled and a later start can resolve again.
        resolveNextInQueue();
    }

    /**
     * Takes the next queued service and resolves it. The result arrives in onServiceResolved or
     * onResolveFailed, which call this again, so at most one resolve of this helper is in flight.
     */
    private void resolveNextInQueue() {
        NsdServiceInfo service;
        if ((service = discoveryServiceList.poll()) != null) {
            if (!isStopDiscovery) {
                LogUtil.d(TAG, "resolveNextInQueue, info: " + service);
                // The executor overload of resolveService exists from API 34.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    getNSDManager().resolveService(service, CALLBACK_EXECUTOR, this);
                } else {
                    getNSDManager().resolveService(service, this);
                }
            } else {
                // Stopped: the queue was cleared, so the chain ends here.
                isResolveListenerBusy.set(false);
            }
        } else {
            LogUtil.d(TAG, "resolveNextInQueue, completed all resolve queue");
            isResolveListenerBusy.set(false);
            // Notifies once the queue drains, even if this chain changed nothing in the model.
            onUpdate();
        }
    }

    public static String getIPv4InetAddress(NsdServiceInfo nsdInfo) {
        String nsd = nsdInfo.toString();
        int index = nsd.indexOf("adminurl=") + "adminurl=".length();
        // The host ends after ".local", or else at the first slash after the scheme's "://".
        int indexEndSlash = nsd.indexOf(".local", index);
        if (indexEndSlash == -1) {
            indexEndSlash = nsd.indexOf("/", nsd.indexOf("://", index) + "://".length());
        } else {
            indexEndSlash += ".local".length();
        }
        // Covers an end search that failed (-1) as well as one that found a position before the
        // value.
        if (indexEndSlash < index) {
            LogUtil.e(TAG, "no adminurl host:" + nsd);
            return null;
        }
        String serverPath = nsd.substring(index, indexEndSlash);
        try {
            // URL requires a known scheme such as http. Otherwise MalformedURLException leads to
            // null.
            URL url = new URL(serverPath);
            return getIpAddressAsString(url.getHost());
        } catch (MalformedURLException e) {
            LogUtil.e(TAG, "MalformedURLException" + e.getMessage());
            return null;
        }
    }

    /**
     * Joins every IPv4 address of the host in lookup order with commas, as getInetAddressList
     * reads them. Returns an empty string if the host has no IPv4 address, and null if the lookup
     * fails.
     */
    public static String getIpAddressAsString(String host) {
        try {
            // getAllByName performs a blocking name lookup on the calling thread, which here is an
            // NSD callback thread or the shared callback executor.
            InetAddress[] inetAddresses = InetAddress.getAllByName(host);
            StringBuilder stringBuilder = new StringBuilder();
            for (InetAddress addr : inetAddresses) {
                if (addr instanceof Inet4Address) {
                    if (stringBuilder.length() > 0) {
                        stringBuilder.append(',');
                    }
                    stringBuilder.append(addr.getHostAddress());
                }
            }
            return stringBuilder.toString();
        } catch (UnknownHostException e) {
            LogUtil.e(TAG, "UnknownHostException" + e.getMessage());
            return null;
        }
    }

    public static List<InetAddress> getInetAddressList(String ipString) throws UnknownHostException {
        // getByName would turn a null or empty string into the loopback address.
        if (ipString == null || ipString.isEmpty()) {
            throw new UnknownHostException("no IPv4 address");
        }
        // Reverses the comma join of getIpAddressAsString. A string holding two IPv4 literals
        // yields two InetAddress values, and getByName parses literals without a name lookup.
        String[] ipList = ipString.split(",");
        List<InetAddress> inetAddresses = new ArrayList<>();
        for (String ip : ipList) {
            inetAddresses.add(InetAddress.getByName(ip));
        }
        return inetAddresses;
    }

    private void addServiceUpdate(NsdServiceInfo service) {
        // onUpdate fires only when addPrinter's result is not equal to the service passed in,
        // including a null result.
        Object addedService = mPrinters.addPrinter(service);
        if (!Objects.equals(addedService, service)) {
            onUpdate();
        }
    }

    //-----------------------------------------------------------------
    // Others

    public interface MDNSChangeListener {
        /**
         * Called on whichever thread reported the change: the caller of startDiscovery, an NSD
         * callback thread or the shared callback executor.
         */
        void onChanged();
    }

    /**
     * Must be set before startDiscovery, or the notification sent at start is missed.
     */
    public void setDiscoverUpdate(MDNSChangeListener listener) {
        mDNSChangeListener = listener;
    }

}
