/*
 * Measures and truncates strings by their encoded byte length in a charset chosen from the app's
 * language, and detects characters treated as emoji. The one-argument lenB and the two-argument
 * subStringCount read the language string resource, map it through getCharsetBylang and delegate
 * to the overloads that take a charset name. subStringCount calls lenB on growing prefixes.
 * isUsedEmoji stands on its own and walks the string by code point.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import java.io.UnsupportedEncodingException;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;

/**
 * 文字列操作に関連したプロパティを持つデータ保持クラス
 */
public final class StringUtil {
    private StringUtil() {
        // ユーティリティクラスのため外部からのインスタンス化を抑制する
    }

    /** [半角]→[全角]文字スキャンに使用するSJISのキャラクタ名 */
    public static final String M_CHARACTER_NAME_SJIS = "Shift-JIS";
    /** [半角]→[全角]文字スキャンに使用するBig5のキャラクタ名 */
    private static final String M_CHARACTER_NAME_BIG5 = "Big5";
    /** [半角]→[全角]文字スキャンに使用するISO-8859-1のキャラクタ名 */
    public static final String M_CHARACTER_NAME_ISO_8859_1 = "ISO-8859-1";
    /** [半角]→[全角]文字スキャンに使用するWINDOWS-1250のキャラクタ名 */
    public static final String M_CHARACTER_NAME_WINDOWS_1250 = "windows-1250";
    /** [半角]→[全角]文字スキャンに使用するWINDOWS-1251のキャラクタ名 */
    public static final String M_CHARACTER_NAME_WINDOWS_1251 = "windows-1251";
    /** [半角]→[全角]文字スキャンに使用するWINDOWS-1252のキャラクタ名 */
    public static final String M_CHARACTER_NAME_WINDOWS_1252 = "windows-1252";
    /** [半角]→[全角]文字スキャンに使用するWINDOWS-1253のキャラクタ名 */
    public static final String M_CHARACTER_NAME_WINDOWS_1253 = "windows-1253";
    /** [半角]→[全角]文字スキャンに使用するWINDOWS-1254のキャラクタ名 */
    public static final String M_CHARACTER_NAME_WINDOWS_1254 = "windows-1254";
    /** [半角]→[全角]文字スキャンに使用するGB2312のキャラクタ名 */
    public static final String M_CHARACTER_NAME_GB2312 = "GB2312";

    /**
     * 補助関数：半角数（バイト数）を数える ※実装は日本語仕様 ※全角文字は2カウントとする
     */
    public static int lenB(String str) {
        // The count depends on the app language, so "あ" counts 2 bytes under Shift-JIS for "ja".
        return lenB(str, getCharsetBylang(SpspApplication
                .getResourceString(R.string.lang)));
    }

    /**
     * 補助関数：半角数（バイト数）を数える ※実装は日本語仕様 ※全角文字は2カウントとする
     */
    public static int lenB(String str, String currentCharsetName) {
        int count = 0;

        // Null and empty input both give 0 before any encoding.
        if (str == null || str.length() == 0) {
            return count;
        }

        try {
            // An unknown charset name leaves count at 0, the same as empty input. Characters the
            // charset cannot map are encoded as a replacement byte and counted that way.
            byte[] strBytes = str.getBytes(currentCharsetName);
            count = strBytes.length;
        } catch (UnsupportedEncodingException ex) {
        }
        return count;
    }


    /**
     * 補助関数：絵文字が使われているか判定する
     */
    public static boolean isUsedEmoji(String str) {
        char[] charArray = str.toCharArray(); // 文字列を配列に変換
        int cp;

        // The index moves by one char for a BMP code point and by two for a surrogate pair, so i
        // stays on the start of a code point.
        for (int i = 0; i < str.length(); i += Character.charCount(cp)) {
            char c = charArray[i];
            cp = Character.codePointAt(charArray, i); // 配列に変換した文字列の一文字を、コードポイントで取得

            // Each branch returns true on the first hit, so the order of the branches does not
            // change the result.
            if (0x20e3 == cp) {
                return true;
            } else if ((0x2194 <= cp && cp <= 0x21f9) || (0x2300 <= cp && cp <= 0x23ff)
                    || (0x249c <= cp && cp <= 0x24e9) || (0x2500 <= cp && cp <= 0x27ff)
                    || (0x2900 <= cp && cp <= 0x297f) || (0x2b00 <= cp && cp <= 0x2bff)
                    || (0x3290 <= cp && cp <= 0x32b0) || (0xe000 <= cp && cp <= 0xf8ff)) {
                return true;
            } else if (Character.isHighSurrogate(c)) {
                return true;
            } else if (cp == 0x00a9 || cp == 0x00ae || cp == 0x2122 || cp == 0x2139
                    || cp == 0x3030 || cp == 0x303d) {
                return true;
            }
        }

        return false;
    }

    /**
     * 指定されたバイト数以内で、可能な限り元のString型変数の内容を取得する
     *
     * @param maxLen 最大サイズ
     * @param str    文字列
     */
    public static String subStringCount(int maxLen, String str) {
        return subStringCount(maxLen, str, getCharsetBylang(SpspApplication
                .getResourceString(R.string.lang)));
    }

    /**
     * 指定されたバイト数以内で、可能な限り元のString型変数の内容を取得する
     *
     * @param maxLen 最大サイズ
     * @param str    文字列
     */
    public static String subStringCount(int maxLen, String str, String currentCharsetName) {
        int length = str.length();
        int targetLen = 0;
        String sTemp;

        // バイト数が指定サイズ未満であれば、そのまま返す。
        if (lenB(str, currentCharsetName) < maxLen) {
            return str;
        }

        // 文字を1文字づつ増やし、バイト数が指定サイズを超えるまで繰り返す。
        sTemp = str;
        // Each step re-encodes the whole prefix, so the cost grows quadratically with length.
        // Example: "abcde" in ISO-8859-1 with maxLen 3 reaches "abcd" (4 bytes) at i = 3 and
        // returns "abc".
        for (int i = 0; i < length; i++) {
            // 文字切り取り
            sTemp = str.substring(0, i + 1);
            targetLen = lenB(sTemp, currentCharsetName);
            // バイト数が指定サイズを超えたか？
            if (targetLen > maxLen) {
                sTemp = str.substring(0, i);
                break;
            }
        }
        return sTemp;
    }

    /**
     * 言語から文字セットを取得する
     */
    public static String getCharsetBylang(String lang) {
        String retVal;

        // Values are the app's language resource strings. "zh-rTW" is matched as a whole string,
        // and any value not listed, "en" included, falls to ISO-8859-1.
        switch (lang) {
            case "cs":
            case "pl":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1250;
                break;
            case "tr":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1254;
                break;
            case "sk":
            case "hu":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1250;
                break;
            case "ru":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1251;
                break;
            case "da":
            case "fi":
            case "nb":
            case "pt":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1252;
                break;
            case "el":
                retVal = StringUtil.M_CHARACTER_NAME_WINDOWS_1253;
                break;
            case "ja":
                retVal = StringUtil.M_CHARACTER_NAME_SJIS;
                break;
            case "zh":
                retVal = StringUtil.M_CHARACTER_NAME_GB2312;
                break;
            case "zh-rTW":
                retVal = StringUtil.M_CHARACTER_NAME_BIG5;
                break;
            default:
                retVal = StringUtil.M_CHARACTER_NAME_ISO_8859_1;
                break;
        }

        return retVal;
    }

}
