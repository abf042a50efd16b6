/*
 * Holds model-number settings: two comma-separated lists that are returned split into arrays, and
 * one numeric model number parsed from a string.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

/**
 * リソースファイルから取得したサポートモデル番号を保持するクラス
 */
public class SupportModelNumbers {
    /**
     * リソースファイルから取得したAdobePS対応の機種番号の一覧
     */
    private String installedAdobePSModelNumbers = "";

    /**
     * リソースファイルから取得したGriffin Type（CL1HB風）の機種番号の一覧
     */
    private String griffinTypeModelNumbers = "";

    /**
     * リソースファイルから取得したメンテナンスフリー設定の機種番号
     */
    private int maintenanceFreeModelNumber = 0;

    /**
     * リソースファイルから取得したAdobePS対応の機種番号の一覧を取得する
     * @return 取得したAdobePS対応の機種番号の一覧
     */
    public String[] getInstalledAdobePSModelNumbers() {
        // Null or empty gives an empty array. split with limit -1 keeps empty entries, so "A,,B,"
        // gives four elements: "A", "", "B", "". Entries are not trimmed.
        if(installedAdobePSModelNumbers == null || installedAdobePSModelNumbers.length() == 0) {
            // サポートモデル無し
            return new String[0];
        } else {
            return installedAdobePSModelNumbers.split(",", -1);
        }
    }

    /**
     * 機種番号の一覧をカンマ区切りで設定する
     * @param modelNumbers 設定したい機種番号の一覧
     */
    public void setInstalledAdobePSModelNumbers(String modelNumbers) {
        installedAdobePSModelNumbers = modelNumbers;
    }

    /**
     * リソースファイルから取得したGriffin Type（CL1HB風）の機種番号の一覧を取得する
     * @return 取得したGriffin Type（CL1HB風）の機種番号の一覧
     */
    public String[] getGriffinTypeModelNumbers() {
        // Follows the same rule as the AdobePS list: empty entries from doubled or trailing commas
        // are kept.
        if(griffinTypeModelNumbers == null || griffinTypeModelNumbers.length() == 0) {
            // サポートモデル無し
            return new String[0];
        } else {
            return griffinTypeModelNumbers.split(",", -1);
        }
    }

    /**
     * Griffin Type（CL1HB風）の機種番号の一覧をカンマ区切りで設定する
     * @param modelNumbers 設定したい機種番号の一覧
     */
    public void setGriffinTypeModelNumbers(String modelNumbers) {
        griffinTypeModelNumbers = modelNumbers;
    }

    /**
     * リソースファイルから取得したメンテナンスフリー設定の機種番号を取得する
     * @return 取得したメンテナンスフリー設定の機種番号
     */
    public int getMaintenanceFreeModelNumber() {
        return maintenanceFreeModelNumber;
    }

    /**
     * メンテナンスフリー設定の機種番号を設定する
     * @param modelNumber 設定したい機種番号
     */
    public void setMaintenanceFreeModelNumber(String modelNumber) {
        // Null or empty stores 0, matching the field's initial value. Any other text must be a
        // decimal int, or Integer.parseInt throws NumberFormatException and the stored value stays
        // unchanged.
        if(modelNumber == null || modelNumber.length() == 0) {
            maintenanceFreeModelNumber = 0;
        } else {
            maintenanceFreeModelNumber = Integer.parseInt(modelNumber);
        }
    }

}
