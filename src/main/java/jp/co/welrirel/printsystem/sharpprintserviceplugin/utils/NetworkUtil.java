/*
 * Finds the device's own address on the active Wi-Fi or Ethernet network, and the broadcast and
 * multicast targets of the interface that holds it. getWifiOrEthernetInetAddress asks
 * isEthernetConnected first and then isWifiConnected. Ethernet is resolved by scanning network
 * interfaces. Wi-Fi is resolved on Android 12 and later by registering a network callback and
 * polling, and on older versions from WifiManager's integer address. getBroadcastInfo starts from
 * that address and looks for the interface holding it. getWifiInetAddressBySystemProperty
 * separately finds the interface named by a system property through reflection. Failures end in
 * null or false rather than exceptions, and the Wi-Fi path can block the caller for about five
 * seconds.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.BroadcastInfo;

/**
 * ネットワーク関連のユーティリティクラス.
 */
public final class NetworkUtil {

    /** TAG. */
    private static final String TAG = "NetworkUtil";

    /** MAX_GET_INETADDRESS_WAITING_TIME. */
    private static final int MAX_GET_INETADDRESS_WAITING_TIME = 5000;

    /** INETADDRESS_WAITING_INTERVAL. */
    private static final int INETADDRESS_WAITING_INTERVAL = 250;

    /**
     * コンストラクタ.
     */
    private NetworkUtil() {
    }

    /**
     * Wi-FiもしくはEhternet接続のInetAddressを取得する。<br>
     * コネクションが開かれていない場合は、アドレスを取得できないため、nullを返す。
     *
     * @param context
     *            アプリケーション・コンテキスト
     * @return IPアドレス
     */
    public static InetAddress getWifiOrEthernetInetAddress(Context context) {
        // A one-element array lets the anonymous callback store its result in a final local. The
        // callback writes it, and the polling loop below reads it.
        final InetAddress[] inetAddress = new InetAddress[] {
                null
        };

        // Ethernet is checked first, so Wi-Fi is never consulted while Ethernet is the active
        // network. If neither transport is active, null is returned.
        if (isEthernetConnected(context)) {
            // This is the first non-loopback IPv4 address of an interface other than Wi-Fi, in
            // enumeration order.
            byte[] addrBytes = getEthernetIPAddress();
            if (addrBytes != null) {
                try {
                    // A four-byte array produces an Inet4Address, and no name lookup takes place.
                    inetAddress[0] = InetAddress.getByAddress(addrBytes);
                } catch (UnknownHostException e) {
                    // Nothing
                }
            }
        } else {
            if (isWifiConnected(context)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The request is restricted to the Wi-Fi transport, so the callback only hears
                    // about Wi-Fi networks.
                    NetworkRequest request = new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .build();

                    final ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
                    // Whichever of the callback and the timeout cleanup comes first unregisters;
                    // a second unregistration throws.
                    final AtomicBoolean registered = new AtomicBoolean(true);

                    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // Nothing
                        }

                        // The address is read when capabilities are reported, not in onAvailable,
                        // which does nothing.
                        @Override
                        public void onCapabilitiesChanged(
                                Network network,
                                NetworkCapabilities networkCapabilities) {

                            // getLinkProperties can return null for a network that has gone away,
                            // and that case just waits for a later callback.
                            LinkProperties properties = connectivityManager
                                    .getLinkProperties(network);

                            if (properties == null)
                                return;
                            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                                InetAddress addr = linkAddress.getAddress();
                                // ループバックアドレスは除外
                                if (addr.isLoopbackAddress()) {
                                    continue;
                                }

                                // IPv6アドレスは除外
                                if (addr instanceof Inet4Address) {
                                    inetAddress[0] = addr;
                                    // The address is stored before the unregistration, so the
                                    // polling loop may already be ending while this call runs.
                                    if (registered.compareAndSet(true, false)) {
                                        connectivityManager.unregisterNetworkCallback(this);
                                    }
                                    // The first non-loopback IPv4 address, in LinkProperties
                                    // order, is the one kept.
                                    break;
                                }
                            }
                        }

                    };


                    // Registered once only: a second registration of the same callback throws.
                    connectivityManager.registerNetworkCallback(request, networkCallback);

                    // remainingWaitTime is in milliseconds. A 5000 budget in 250 steps with the
                    // >= 0 test allows 21 sleeps, about 5.25 s. This blocks the calling thread,
                    // and an interrupt ends the wait early.
                    int remainingWaitTime = MAX_GET_INETADDRESS_WAITING_TIME;
                    // The wait ends when an address appears, when the budget runs out, or when the
                    // thread is interrupted. In the last two cases the result may still be null.
                    while (inetAddress[0] == null && remainingWaitTime >= 0) {
                        try {
                            Thread.sleep(INETADDRESS_WAITING_INTERVAL);
                        } catch (InterruptedException e) {
                            break;
                        }

                        remainingWaitTime = remainingWaitTime - INETADDRESS_WAITING_INTERVAL;
                    }

                    // InetAddressが取得できなかった場合、コールバックを登録済みなのでそれを削除する。
                    if (registered.compareAndSet(true, false)) {
                        // Runs only if the callback has not unregistered itself, which is when
                        // nothing was found or the callback is still storing its address.
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                    }
                } else {
                    // On versions before Android 12 the address comes from WifiManager's
                    // connection info as an int.
                    WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wi = wm.getConnectionInfo();
                    if ((wi == null) || (wi.getIpAddress() == 0)) {
                        // WIFIアダプタが有効になっていないときはNULL
                        return null;
                    }
                    // 検出したIPアドレスをInetAddressとして返す
                    int ip = wi.getIpAddress();
                    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                        ip = Integer.reverseBytes(ip);
                    }
                    byte[] addrBytes = BigInteger.valueOf(ip).toByteArray();
                    try {
                        inetAddress[0] = InetAddress.getByAddress(addrBytes);
                    } catch (UnknownHostException e) {
                        // Nothing
                    }
                }
            }
        }
        // Null when no transport is connected, when the lookup fails, or when the wait timed out.
        return inetAddress[0];
    }

    /**
     * wifi.interfaceからアドレスを取得する。
     *
     * @return IPアドレス
     */

    public static InetAddress getWifiInetAddressBySystemProperty() {
        // リフレクションを使用して"android.os.SystemProperties"を取得する。
        Class<?> systemProperties = null;
        try {
            // android.os.SystemProperties is reached by name through reflection, and failing to
            // find it ends in null.
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e1) {
            // Nothing
        }

        if (systemProperties == null) {
            // 取得できなかった場合はエラー
            return null;
        }

        String interfaceName = null;
        try {
            // getメソッド取得 (static String get (String key, String def) を取得する)
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // static呼び出しなので、invokeの第1引数はnullとする。引数にはキーと既定値を設定する。
            interfaceName = (String) get.invoke(null, "wifi.interface", "wlan0");
        } catch (NoSuchMethodException e) {
            // 取得できなかった場合はメソッドなし
            return null;
        } catch (InvocationTargetException e) {
            // 既定値はとれるはずだが、取得できなかった場合はエラー
            return null;
        } catch (IllegalAccessException e) {
            // 既定値はとれるはずだが、取得できなかった場合はエラー
            return null;
        }

        // The reflective call returns "wlan0" when the property is unset, so this check catches
        // only a property that is present but empty.
        if (interfaceName == null || interfaceName.length() == 0) {
            // 取得できなかった場合はエラー
            return null;
        }

        // interfaceNameのIPアドレスを取得する
        Enumeration<NetworkInterface> interfaces;
        try {
            // すべてのネットワークデバイスを取得する。
            interfaces = NetworkInterface.getNetworkInterfaces();
            // 列挙子にすべてのネットワークデバイス情報が格納されているので、それを順に辿って見つけ出す。
            for (; interfaces.hasMoreElements();) {
                NetworkInterface network = interfaces.nextElement();
                String name = network.getName();
                // Interface names must match exactly. Only the first interface with that name that
                // yields an address matters.
                if (interfaceName.equals(name)) {
                    // 対象Interfaceのとき、すべてのIPアドレスを確認する。
                    for (InterfaceAddress interfaceAddress : network.getInterfaceAddresses()) {
                        InetAddress addr = interfaceAddress.getAddress();
                        // Unlike the other lookups here, IPv6 is not excluded, so the first
                        // non-loopback address of either family is returned, in
                        // getInterfaceAddresses order.
                        if (!addr.isLoopbackAddress()) {
                            // ループバックアドレスは除外
                            return addr;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            return null;
        }
        // Null when no interface has that name or when it has only loopback addresses.
        return null;
    }

    /**
     * 自分が所属しているネットワークのブロードキャスト情報を取得します。
     *
     * @param context
     *            アプリケーション・コンテキスト
     * @return 自分が所属するネットワークのブロードキャスト情報
     */
    public static BroadcastInfo getBroadcastInfo(Context context) {
        // This can block for about five seconds on the Wi-Fi path of getWifiOrEthernetInetAddress.
        InetAddress myAddr = getWifiOrEthernetInetAddress(context);
        if (myAddr == null) {
            // 取得できなかった場合は何も行わずにreturn
            return null;
        }

        Enumeration<NetworkInterface> interfaces;
        try {
            // すべてのネットワークデバイスを取得する。
            interfaces = NetworkInterface.getNetworkInterfaces();
            // 列挙子にすべてのネットワークデバイス情報が格納されているので、それを順に辿って見つけ出す。
            for (; interfaces.hasMoreElements();) {
                NetworkInterface network = interfaces.nextElement();
                // このMyAddrがあるかチェック
                List<InterfaceAddress> interfaceAddressList = network.getInterfaceAddresses();
                // Two passes over the same list: the first finds whether this interface owns
                // myAddr by equals, and the second collects its targets.
                boolean bExistMyAddress = false;
                for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                    InetAddress address = interfaceAddress.getAddress();
                    // 自分自身のIPアドレスであるか比較する
                    if (myAddr.equals(address)) {
                        // このMyAddrを保有するインタフェースなので、処理継続
                        bExistMyAddress = true;
                        break;
                    }
                }
                if (bExistMyAddress) {
                    BroadcastInfo broadcastInfo = new BroadcastInfo();
                    // Every address of the owning interface is processed, so when there are
                    // several of one family the last one's values win.
                    for (InterfaceAddress interfaceAddress : interfaceAddressList) {
                        InetAddress address = interfaceAddress.getAddress();
                        // Every address, loopback included, is logged before filtering. This only
                        // has an effect in SpecialMode.
                        LogUtil.d(TAG, "getBroadcastInfo:InterfaceAddress:" + address.getHostAddress());
                        if (address.isLoopbackAddress()) {
                            // ループバックアドレスは除外
                            continue;
                        }

                        // IPv4アドレスの場合
                        if (address instanceof Inet4Address) {
                            // ExistsIPv4 is set even when getBroadcast returned null, for example
                            // on an interface without a broadcast address.
                            broadcastInfo.setBroadcastIPv4Address(interfaceAddress.getBroadcast());
                            broadcastInfo.setExistsIPv4(true);
                        }
                        // IPv6アドレスの場合
                        else if (address instanceof Inet6Address) {
                            // InterfaceAddress.getBroadcast returns null for IPv6 addresses, so in
                            // practice the fallback below is the value used.
                            broadcastInfo.setMulticastIPv6Address(interfaceAddress.getBroadcast());
                            if (broadcastInfo.getMulticastIPv6Address() == null) {
                                // 取得できない場合は「FF02::1」(All Nodes) に設定する。
                                broadcastInfo.setMulticastIPv6Address(InetAddress.getByName("FF02::1"));
                            }
                            broadcastInfo.setExistsIPv6(true);
                        }
                    }
                    // 代表的なネットワークデバイスが見つかったので、その情報を返す。
                    return broadcastInfo;
                }
            }
        } catch (SocketException e) {
            // A SocketException returns null. An UnknownHostException is printed and then also
            // ends in the null below.
            return null;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Also reached when no interface holds myAddr.
        return null;
    }

    /**
     * Ethernet接続されているかどうか確認する。<br>
     *
     * @param oContext
     *            コンテキスト
     * @return true: Ethernet接続されている、false:されていない
     */
    public static Boolean isEthernetConnected(Context oContext) {
        // The result is a boxed Boolean but is never null: false unless the check below succeeds.
        Boolean bRet = false;
        try {
            ConnectivityManager oConnectivityManager = (ConnectivityManager) oContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active network is examined, so an Ethernet link that is not the default
            // network reports false.
            Network network = oConnectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = oConnectivityManager
                        .getNetworkCapabilities(network);
                // If getNetworkCapabilities returns null, the resulting exception is caught below
                // and false is returned.
                bRet = networkCapabilities
                        .hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        } catch (Exception e) {
            // The failure is logged only in SpecialMode, and false is returned.
            LogUtil.d(TAG, "isEthernetConnected Exception " + e);
        }
        return bRet;
    }

    /**
     * イーサーネットネットワークのIPアドレスを取得する。
     *
     * @return IPアドレス
     */
    private static byte[] getEthernetIPAddress() {

        // Returns the raw four bytes of the first matching address, which the caller turns into an
        // InetAddress.
        try {
            // すべてのネットワークデバイスを取得する。
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // 列挙子にすべてのネットワークデバイス情報が格納されているので、それを順に辿って見つけ出す。
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                // Wi-Fi ("wlan") may still be up while Ethernet is the active network.
                if (network.getName().contains("wlan")) {
                    continue;
                }
                // すべてのインタフェースをチェック
                Enumeration<InetAddress> addrs = network.getInetAddresses();
                // すべてのIPアドレスを取得する。
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        // ループバックアドレスは除外する。 IPv6 (link-local too) is skipped, as
                        // on Wi-Fi.
                        // 取得できた場合はバイト配列で返す。
                        return addr.getAddress();
                    }
                }

            }
        } catch (SocketException e) {
            LogUtil.d(TAG, "getEthernetIPAddress SocketException " + e);
        }

        // Null when no interface has a non-loopback IPv4 address, or after a SocketException.
        return null;
    }

    /**
     * Wi-Fiと接続しているかチェックする。
     *
     * @param context アプリケーション
     * @return true Wi-Fi接続する
     *          false 接続しない
     */
    public static Boolean isWifiConnected(Context context) {
        // Mirrors isEthernetConnected with the Wi-Fi transport. Any exception, including one from
        // null capabilities, yields false.
        Boolean bRet = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the active network counts, so a Wi-Fi link that is not the default reports
            // false.
            Network network = connectivityManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                bRet = networkCapabilities
                        .hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "isEthernetConnected Exception " + e);
        }
        return bRet;
    }
}
