/*
 * Reads the supported-model definition bundled as a raw XML properties resource and copies three
 * entries into a new SupportModelNumbers. Read and close failures are swallowed, so a missing or
 * unreadable file yields an object whose three values are empty strings instead of an exception.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SupportModelNumbers;

/**
 * プリンタ型番定義XMLを管理するユーティリティ
 */
public final class SupportModelNumbersUtil {

    private SupportModelNumbersUtil() {
        // ユーティリティクラスのため外部からのインスタンス化を抑制する
    }

    /**
     * プリンタ型番定義XMLからプリンタ型番情報を取得する
     */
    public static SupportModelNumbers getProperties() {
        // The resource is read again on every call; nothing is cached between calls.
        Properties props = new Properties();
        InputStream in = SpspApplication.getContext()
                .getResources().openRawResource(R.raw.supportmodelnumbers);
        try {
            props.loadFromXML(in);
        } catch (IOException e) {
            // 読み込み失敗は無視する
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // クローズ失敗は無視する
            }
        }

        SupportModelNumbers supportModelNumbers =
                new SupportModelNumbers();
        supportModelNumbers
                .setInstalledAdobePSModelNumbers(props.getProperty("InstalledAdobePSModelNumbers", ""));
        supportModelNumbers.setGriffinTypeModelNumbers(props.getProperty("GriffinTypeModelNumbers", ""));
        supportModelNumbers.setMaintenanceFreeModelNumber(props
                .getProperty("MaintenanceFreeModelNumber", ""));

        return supportModelNumbers;
    }
}
