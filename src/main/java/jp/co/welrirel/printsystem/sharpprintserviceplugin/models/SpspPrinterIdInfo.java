package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

/**
 * プリンタ情報の持ち回り用
 */
public class SpspPrinterIdInfo {
    /**
     * ホスト名
     */
    private String hostName;

    /**
     * FTPポート
     */
    private String ftpPort;

    /**
     * 手動追加フラグ
     */
    private boolean manualFlag;

    /**
     * Defaults to a single-space host name, FTP port "21" as a string, and not manual.
     */
    public SpspPrinterIdInfo() {
        hostName = " ";
        ftpPort = "21";
        manualFlag = false;
    }

    /**
     * ホスト名
     * @return ホスト名
     */
    public String getHostName() {
        return hostName;
    }

    /**
     * ホスト名を設定
     *
     * @param hostName ホスト名
     */
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * FTPポート
     * @return FTPポート
     */
    public String getFtpPort() {
        // The port is kept as a string and is never parsed here.
        return ftpPort;
    }

    /**
     * FTPポートを設定
     * @param ftpPort FTPポート
     */
    public void setFtpPort(String ftpPort) {
        this.ftpPort = ftpPort;
    }

    /**
     * 手動追加フラグ
     * @return 手動追加フラグ
     */
    public boolean isManualFlag() {
        return manualFlag;
    }

    /**
     * 手動追加フラグを設定
     *
     * @param manualFlag 手動追加フラグ
     */
    public void setManualFlag(boolean manualFlag) {
        this.manualFlag = manualFlag;
    }
}
