/*
 * Keeps resolved mDNS printer services in two maps keyed by service name, one for services reached
 * over IPv4 and one for IPv6. addPrinter picks the map from the resolved address, removePrinter
 * deletes the name from both maps, and the getters return the live maps rather than copies.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.ArrayMap;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * MDNSで登録してあるプリンター情報
 */
public class PrinterInfoModel {

    /**
     * IPv4で解決されたサービス
     */
    private final ArrayMap<String,NsdServiceInfo> mServiceIPv4 = new ArrayMap<String,NsdServiceInfo>();

    /**
     * IPv6で解決されたサービス
     */
    private final ArrayMap<String,NsdServiceInfo> mServiceIPv6 = new ArrayMap<String,NsdServiceInfo>();

    /**
     * キー取得
     * @param serviceInfo サービス情報
     * @return キー文字列
     */
    private String getKey(NsdServiceInfo serviceInfo) {
        return serviceInfo.getServiceName();
    }

    /**
     * プリンター情報追加
     * @param serviceInfo サービス情報
     * @return 置き換えられた過去の値
     */
    public NsdServiceInfo addPrinter(NsdServiceInfo serviceInfo) {
        String key = getKey(serviceInfo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {    // API LEVEL 34
            // Android SDK 34以上の場合はgetHostAddresses()からアドレス種別を判定する
            InetAddress ipv4Address = null;
            InetAddress ipv6Address = null;
            for (InetAddress inetAddress : serviceInfo.getHostAddresses()) {
                if (inetAddress instanceof Inet4Address) {
                    ipv4Address = inetAddress; // 先にとってきた方優先とし、IPv4が複数あったときは切り捨て
                    break;
                }
                else {
                    ipv6Address = inetAddress;
                }
            }
            // A name already stored in the other map is not removed from it, so one service name
            // can sit in both maps.
            if (ipv4Address != null) {
                return mServiceIPv4.put(key, serviceInfo);
            }
            else {
                // With no address at all, nothing is stored and the given serviceInfo itself is
                // returned, so a non-null result does not always mean an earlier entry was
                // replaced. Otherwise put returns the previous value or null.
                return ipv6Address != null ? mServiceIPv6.put(key, serviceInfo) : serviceInfo; // IPv4もIPv6も見つからなかった場合は登録しない
            }
        }
        else {
            // Below API 34 only the single host address decides: anything that is not an
            // Inet4Address, including null, goes to the IPv6 map.
            if(serviceInfo.getHost() instanceof Inet4Address) {
                return mServiceIPv4.put(key, serviceInfo);
            }
            else{
                return mServiceIPv6.put(key, serviceInfo);
            }
        }
    }

    /**
     * プリンター情報削除
     * @param serviceInfo サービス情報
     * @return 削除できたか
     */
    public boolean removePrinter(NsdServiceInfo serviceInfo) {
        NsdServiceInfo removedIPv4serviceInfo = mServiceIPv4.remove(getKey(serviceInfo));
        NsdServiceInfo removedIPv6serviceInfo = mServiceIPv6.remove(getKey(serviceInfo));
        return removedIPv4serviceInfo != null || removedIPv6serviceInfo != null ;
    }

    /**
     * IPv4で解決されたサービスリスト
     * @return サービスリスト
     */
    public ArrayMap<String,NsdServiceInfo> getIPv4Service() {
        return mServiceIPv4;
    }

    /**
     * IPv6で解決されたサービスリスト
     * @return サービスリスト
     */
    public ArrayMap<String,NsdServiceInfo> getIPv6Service() {
        return mServiceIPv6;
    }

    /**
     * プリンター情報を全て削除
     */
    public void clear() {
        mServiceIPv4.clear();
        mServiceIPv6.clear();
    }
}
