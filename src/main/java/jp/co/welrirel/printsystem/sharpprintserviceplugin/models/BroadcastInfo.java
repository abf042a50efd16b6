/*
 * Holds the IPv4 broadcast address and the IPv6 multicast address of a network, each paired with a
 * flag telling whether that address family is present.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import java.net.InetAddress;

/**
 * ブロードキャストアドレス情報
 */
public class BroadcastInfo {

    /**
     * IPv6アドレス
     */
    private InetAddress multicastIPv6Address = null;

    /**
     * IPv6を含んでいるか
     */
    private boolean existsIPv6 = false;

    /**
     * ブロードキャストIPv4アドレス
     */
    private InetAddress broadcastIPv4Address = null;

    /**
     * IPv4を含んでいるか
     */
    private boolean existsIPv4 = false;

    /**
     * IPv4を含んでいるか
     *
     * @return 含んでいるか
     */
    public boolean isExistsIPv4() {
        return existsIPv4;
    }

    /**
     * IPv4を含んでいるかを設定
     * @param existsIPv4 IPv4を含んでいるか
     */
    public void setExistsIPv4(boolean existsIPv4) {
        // The flag is stored separately from the address, and setting an address does not change
        // it, so callers must set both to keep them consistent.
        this.existsIPv4 = existsIPv4;
    }

    /**
     * ブロードキャストIPv4アドレスを取得
     * @return ブロードキャストIPv4アドレス
     */
    public InetAddress getBroadcastIPv4Address() {
        return broadcastIPv4Address;
    }

    /**
     * ブロードキャストIPv4アドレスを設定
     *
     * @param broadcastIPv4Address ブロードキャストIPv4アドレス
     */
    public void setBroadcastIPv4Address(InetAddress broadcastIPv4Address) {
        this.broadcastIPv4Address = broadcastIPv4Address;
    }

    /**
     * IPv6アドレスを取得
     *
     * @return IPv6アドレス
     */
    public InetAddress getMulticastIPv6Address() {
        return multicastIPv6Address;
    }

    /**
     * IPv6アドレスを設定
     * @param multicastIPv6Address IPv6アドレス
     */
    public void setMulticastIPv6Address(InetAddress multicastIPv6Address) {
        // Addresses start as null and flags as false, so a fresh instance reports neither family.
        this.multicastIPv6Address = multicastIPv6Address;
    }

    /**
     * IPv6を含んでいるか
     * @return 含んでいるか
     */
    public boolean isExistsIPv6() {
        return existsIPv6;
    }

    /**
     * IPv6を含んでいるかを設定
     * @param existsIPv6 IPv6を含んでいるか
     */
    public void setExistsIPv6(boolean existsIPv6) {
        this.existsIPv6 = existsIPv6;
    }

}
