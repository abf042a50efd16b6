/*
 * STAND-IN for the network's side of mDNS: Robolectric's ShadowNsdManager only records the
 * listeners the plug-in registers; this reports a "_pdl-datastream._tcp" service at 127.0.0.1 to
 * them (found and updated with its address, or lost), as the network would.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;

public class MdnsStandIn {

    public static final String SERVICE_TYPE = "_pdl-datastream._tcp";

    private final NsdManager nsdManager;

    public MdnsStandIn(Context context) {
        nsdManager = context.getSystemService(NsdManager.class);
    }

    private NsdServiceInfo service(String name) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(SERVICE_TYPE);
        return info;
    }

    /** Reports the service found, then its address to the callbacks the plug-in registered. */
    public void announce(String name, String address, int port) throws Exception {
        announce(name, address, port, null);
    }

    /** As announce, with an "adminurl" TXT entry when adminUrl is not null. */
    public void announce(String name, String address, int port, String adminUrl) throws Exception {
        NsdServiceInfo found = service(name);
        for (NsdManager.DiscoveryListener listener : shadowOf(nsdManager).getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceFound(found);
        }
        NsdServiceInfo resolved = service(name);
        resolved.setHostAddresses(List.of(InetAddress.getByName(address)));
        resolved.setPort(port);
        if (adminUrl != null) {
            resolved.setAttribute("adminurl", adminUrl);
        }
        for (NsdManager.ServiceInfoCallback callback : shadowOf(nsdManager).getServiceInfoCallbacks(found)) {
            callback.onServiceUpdated(resolved);
        }
    }

    /** Reports the service gone. */
    public void lose(String name) {
        for (NsdManager.DiscoveryListener listener : shadowOf(nsdManager).getDiscoveryListeners(SERVICE_TYPE)) {
            listener.onServiceLost(service(name));
        }
    }
}
