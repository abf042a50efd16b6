/*
 * Reads advanced print options from a PrintJobInfo by looking up hasAdvancedOption,
 * getAdvancedStringOption and getAdvancedIntOption by name and invoking them with the option key.
 * Each method swallows the three reflection exceptions and returns a default instead: false, null
 * or 0. A returned 0 or null can therefore mean either that the option holds that value or that
 * the reflective call failed.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.print.PrintJobInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * PrintJobInfoのユーティリティクラス.
 */
public final class PrintJobInfoUtil {

    /**
     * コンストラクタ.
     */
    private PrintJobInfoUtil() {
    }

    /**
     * 設定したAdvancedオプションがあるかチェックの有無を返す。<br>
     * PrintJobInfoクラスのhasAdvancedOptionをリフレクションで実行する。<br>
     *
     * @param printJobInfo
     *            PrintJobInfo印刷ジョブの情報
     * @param name
     *            取得したいオプションの名前
     * @return true:存在する false:存在しない
     * @see android.print.PrintJobInfo#hasAdvancedOption(String key)
     */
    public static boolean hasAdvancedOption(PrintJobInfo printJobInfo, String name) {
        // printJobInfo must be non-null: getClass on null throws NullPointerException, which none
        // of the catches here handle.
        Boolean ret = false;
        try {
            // getMethod finds only public methods, including inherited ones, and looks them up on
            // the object's runtime class on every call.
            Method m = printJobInfo.getClass().getMethod("hasAdvancedOption", String.class);
            // invoke returns the result boxed, and the Boolean is unboxed when the method returns.
            ret = (Boolean) m.invoke(printJobInfo, name);
        } catch (NoSuchMethodException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (InvocationTargetException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (IllegalAccessException e) {
            // リフレクションに失敗した時にはスルーする。
        }
        return ret;
    }

    /**
     * 設定したAdvancedオプションの文字列型の値を取得する。<br>
     * PrintJobInfoクラスのgetAdvancedStringOptionをリフレクションで実行する。<br>
     *
     * @param printJobInfo
     *            PrintJobInfo印刷ジョブの情報
     * @param name
     *            取得したいオプションの名前
     * @return 設定したオプションの文字列型の値
     * @see android.print.PrintJobInfo#getAdvancedStringOption(String key)
     */
    public static String getAdvancedStringOption(PrintJobInfo printJobInfo, String name) {
        // null is the result when the lookup or the call fails.
        String ret = null;
        try {
            Method m = printJobInfo.getClass().getMethod("getAdvancedStringOption", String.class);
            ret = (String) m.invoke(printJobInfo, name);
        } catch (NoSuchMethodException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (InvocationTargetException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (IllegalAccessException e) {
            // リフレクションに失敗した時にはスルーする。
        }
        return ret;
    }

    /**
     * 設定したAdvancedオプションの整数型の値を取得する。<br>
     * PrintJobInfoクラスのgetAdvancedIntOptionをリフレクションで実行する。<br>
     *
     * @param printJobInfo
     *            PrintJobInfo印刷ジョブの情報
     * @param name
     *            取得したいオプションの名前
     * @return 設定したオプションの整数型の値
     * @see android.print.PrintJobInfo#getAdvancedIntOption(String key)
     */
    public static int getAdvancedIntOption(PrintJobInfo printJobInfo, String name) {
        int ret = 0;
        try {
            Method m = printJobInfo.getClass().getMethod("getAdvancedIntOption", String.class);
            // The boxed result is cast to Integer and unboxed into ret. On a failed call ret keeps
            // its default of 0.
            ret = (Integer) m.invoke(printJobInfo, name);
        } catch (NoSuchMethodException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (InvocationTargetException e) {
            // リフレクションに失敗した時にはスルーする。
        } catch (IllegalAccessException e) {
            // リフレクションに失敗した時にはスルーする。
        }
        return ret;
    }
}
