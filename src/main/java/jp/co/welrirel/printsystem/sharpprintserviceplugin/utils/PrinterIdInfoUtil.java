/*
 * Converts between printer ID info and one local ID string made of a prefix, the host name and an
 * optional tab plus port. getLocalId builds the string and getPrinterIdInfo parses it back, taking
 * the manual flag from the prefix and using port "21" when none is written.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterIdInfo;

/**
 * DbPrinterInfoのプリンタID情報の共通処理クラス
 */
public final class PrinterIdInfoUtil {
    private PrinterIdInfoUtil() {
        // ユーティリティクラスのため外部からのインスタンス化を抑制する
    }

    /** ローカルプリンタIDに設定する自動追加プレフィックス */
    private static final String printerLocalIdPrefix_Auto = "A_";
    /** ローカルプリンタIDに設定する手動追加プレフィックス */
    public static final String printerLocalIdPrefix_Manual = "M_";

    /**
     * プリンタID情報からローカルプリンタIDを取得する
     *
     * @param data ローカルプリンタIDを取得するプリンタID情報
     * @return ローカルプリンタID
     */
    public static String getLocalId(SpspPrinterIdInfo data) {
        StringBuilder localId = new StringBuilder();

        // Localid
        if (data.isManualFlag()) {
            localId.append(printerLocalIdPrefix_Manual);
        } else {
            localId.append(printerLocalIdPrefix_Auto);
        }
        localId.append(data.getHostName());
        // Port "21" is left out, so a manual printer "host1" on port 2121 gives "M_host1\t2121",
        // while on port 21 it gives just "M_host1".
        if (!"21".equals(data.getFtpPort())) {
            localId.append('\t').append(data.getFtpPort());
        }
        return localId.toString();
    }

    /**
     * ローカルプリンタIDからプリンタID情報を取得する（現状ではFTPのみ対応）
     *
     * @param printerId ローカルプリンタID
     * @return プリンタID情報
     */
    public static SpspPrinterIdInfo getPrinterIdInfo(String printerId) {
        SpspPrinterIdInfo retData = new SpspPrinterIdInfo();

        // 手動追加プリンタかどうか
        retData.setManualFlag(printerId.startsWith(printerLocalIdPrefix_Manual));

        // Both prefixes are two characters long, so cutting the manual prefix's length removes
        // either one.
        String hostAndPort = printerId.substring(printerLocalIdPrefix_Manual.length());
        // The -1 limit keeps trailing empty fields, so "M_host\t" gives two fields and an empty
        // port.
        String[] hostAndPortFields = hostAndPort.split("\t", -1);
        if (hostAndPortFields.length == 1) {
            retData.setHostName(hostAndPortFields[0]);
            retData.setFtpPort("21");
        } else {
            // The last field is the port and the rest are joined back with tabs as the host name;
            // "A_a\tb\t515" gives host "a\tb" and port "515".
            retData.setFtpPort(hostAndPortFields[hostAndPortFields.length - 1]);

            StringBuilder wkHostName = new StringBuilder();
            for (int i = 0; i < hostAndPortFields.length - 1; i++) {
                if (i > 0) {
                    wkHostName.append('\t');
                }
                wkHostName.append(hostAndPortFields[i]);
            }
            retData.setHostName(wkHostName.toString());
        }

        return retData;
    }

}
