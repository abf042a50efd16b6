package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import java.net.InetAddress;

/**
 * SNMPターゲット情報
 */
public class SnmpTargetInfo {

    /**
     * コミュニティ名
     */
    private String communityString = null;

    /**
     * SNMP取得IPアドレス
     */
    private InetAddress inetAddress = null;
    /**
     * MIB END 確認
     */
    private GetMibEndInfo endInfo = null;

    /**
     * As filled by PriorityPrinterDetectRunnable, manual targets hold the stored host name and
     * automatic targets hold the address literal.
     */
    private String hostName = null;

    /**
     * 手動追加フラグ
     */
    private boolean manualFlag = false;

    /**
     * 手動追加プリンタか
     * @return 手動追加プリンタか
     */
    public boolean isManualFlag() {
        // False unless set.
        return manualFlag;
    }

    /**
     * 手動追加プリンタか
     * @param manualFlag 手動追加プリンタか
     */
    public void setManualFlag(boolean manualFlag) {
        this.manualFlag = manualFlag;
    }

    /**
     * コミュニティ名
     *
     * @return コミュニティ名
     */
    public String getCommunityString() {
        return communityString;
    }

    /**
     * コミュニティ名を設定
     * @param communityString コミュニティ名
     */
    public void setCommunityString(String communityString) {
        this.communityString = communityString;
    }

    /**
     * SNMP取得IPアドレス
     * @return SNMP取得IPアドレス
     */
    public InetAddress getInetAddress() {
        return inetAddress;
    }

    /**
     * SNMP取得IPアドレスを設定
     * @param inetAddress SNMP取得IPアドレス
     */
    public void setInetAddress(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    /**
     * MIB END 確認
     * @return MIB END 確認
     */
    public GetMibEndInfo getEndInfo() {
        // Shared by all targets of one printer. A change made through one target is visible to the
        // others.
        return endInfo;
    }

    /**
     * MIB END 確認
     * @param endInfo MIB END 確認
     */
    public void setEndInfo(GetMibEndInfo endInfo) {
        this.endInfo = endInfo;
    }

    /**
     * ホストネーム
     *
     * @return hostName ホストネーム
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * ホストネームを設定
     * @param hostName ホストネーム
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
}
