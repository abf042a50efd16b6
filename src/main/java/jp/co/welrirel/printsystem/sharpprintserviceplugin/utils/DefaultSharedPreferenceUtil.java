/*
 * Reads settings from the application's default SharedPreferences, and writes one of them. Every
 * method fetches the preferences through the application context on each call, so nothing is
 * cached and a change is seen on the next call. When a key is absent the getters return fixed
 * defaults: an empty string for the user fields, false for LoginNameToUserName and SpecialMode,
 * true for SearchPublic and PrintHighQuality, and "0" for NamingMethod. SpecialMode is the only
 * value written here. dump logs every setting through LogUtil, whose own output depends on that
 * same SpecialMode flag.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;

/**
 * SharedPreferenceの設定値を取得・設定するユーティリティクラス。
 *
 */
public final class DefaultSharedPreferenceUtil {

    /** PREFERENCEKEY_COMMUNITYSTRINGS. */
    public static final String PREFERENCEKEY_COMMUNITYSTRINGS = "CommunityStrings";

    /** PREFERENCEKEY_LOGINNAMETOUSERNAME. */
    public static final String PREFERENCEKEY_LOGINNAMETOUSERNAME = "LoginNameToUserName";

    /** PREFERENCEKEY_USERNAME. */
    public static final String PREFERENCEKEY_USERNAME = "UserName";

    /** PREFERENCEKEY_JOBNAME. */
    public static final String PREFERENCEKEY_JOBNAME = "JobName";

    /** PREFERENCEKEY_LOGINNAME. */
    public static final String PREFERENCEKEY_LOGINNAME = "LoginName";

    /** PREFERENCEKEY_LOGINPASSWORD. */
    public static final String PREFERENCEKEY_LOGINPASSWORD = "LoginPassword";

    /** PREFERENCEKEY_USERNUMBER. */
    public static final String PREFERENCEKEY_USERNUMBER = "UserNumber";

    /** PREFERENCEKEY_SEARCHPUBLIC. */
    public static final String PREFERENCEKEY_SEARCHPUBLIC = "SearchPublic";

    /** PREFERENCEKEY_SPECIALMODE. */
    public static final String PREFERENCEKEY_SPECIALMODE = "SpecialMode";

    /** ネーミング名：ホスト名. */
    public static final String PREFERENCEVALUE_NAMINGMETHOD_HOSTNAME = "1";

    /** ネーミング名：設置場所. */
    public static final String PREFERENCEVALUE_NAMINGMETHOD_LOCATION = "0";

    /**
     * コンストラクタ.
     */
    private DefaultSharedPreferenceUtil() {
    }

    /**
     * Communityの設定を取得する。
     *
     * @return Communityリスト
     */
    public static List<String> getCommunityStrings() {
        // The result starts with "public" when public search is on, followed by the stored entries
        // in their stored order. A new list is built on every call, so callers may change it
        // freely.
        List<String> commList = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // Defaults to true when the key has never been stored, so a fresh install searches with
        // "public".
        boolean isSearchPublic = prefs.getBoolean(PREFERENCEKEY_SEARCHPUBLIC, true);
        if (isSearchPublic) {
            // 公開の検索チェックがオンの場合は"public"を設定する。
            commList.add("public");
        }
        // All community strings are kept as one value, with a newline between entries.
        String commListStr = prefs.getString(PREFERENCEKEY_COMMUNITYSTRINGS, "");

        if (commListStr.length() > 0) {
            // The -1 limit keeps trailing empty pieces, and the length check below drops every
            // empty piece. Example: the stored value "a\n\npublic\nb\n" gives ["public", "a", "b"]
            // with public search on, and ["a", "public", "b"] with it off.
            String[] stringArray = commListStr.split("\n", -1);
            for (String str : stringArray) {
                if (str.length() > 0) {
                    // 公開の検索チェックがオンの場合は重複する"public"設定を除外。
                    if (isSearchPublic) {
                        // Only an exact, case-sensitive "public" is dropped, so "Public" stays.
                        // Duplicates of any other entry are kept.
                        if ("public".equals(str)) {
                            continue;
                        }
                    }

                    commList.add(str);
                }
            }
        }

        return commList;
    }

    /**
     * 高画質印刷の設定を取得する。
     *
     * @return true:高画質印刷の設定がオン、false:高画質印刷の設定がオフ
     */
    public static boolean isPrintHighQuality() {
        // The key is a string literal here and has no public constant.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // 未設定時はON
        return prefs.getBoolean("PrintHighQuality", true);
    }

    /**
     * RAWポートの設定を取得する。
     *
     * @return true:RAWポートの設定がオン、false:RAWポートの設定がオフ
     */
    public static boolean isUseRawPort() {
        // 常に「ON」で固定
        return true;
    }

    /**
     * ネーミング方式(名前の解決方法)の設定を取得する。
     *
     * @return 0 => getNamingMethod <= PREFERENCEVALUE_NAMINGMETHOD_LOCATION;
     * 1 => getNamingMethod <= PREFERENCEVALUE_NAMINGMETHOD_HOSTNAME;
     */
    public static String getNamingMethod() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // The stored string is returned unchanged, so a value other than "0" or "1" reaches the
        // caller as it is.
        return prefs.getString("NamingMethod", PREFERENCEVALUE_NAMINGMETHOD_LOCATION);
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return true:ログイン名をユーザー名にするの設定がオン、false:ログイン名をユーザー名にするの設定がオフ
     */
    public static boolean isLoginNameToUserName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // Defaults to false, so the login name is not used as the user name unless it has been
        // switched on.
        return prefs.getBoolean(PREFERENCEKEY_LOGINNAMETOUSERNAME, false);
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return ユーザー名
     */
    public static String getUserName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // The empty-string default means callers cannot tell an unset user name from one stored
        // empty; the same holds for the string getters below.
        return prefs.getString(PREFERENCEKEY_USERNAME, "");
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return ジョブ名
     */
    public static String getJobName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        return prefs.getString(PREFERENCEKEY_JOBNAME, "");
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return ログイン名
     */
    public static String getLoginName() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        return prefs.getString(PREFERENCEKEY_LOGINNAME, "");
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return ログインパスワード
     */
    public static String getLoginPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        return prefs.getString(PREFERENCEKEY_LOGINPASSWORD, "");
    }

    /**
     * ユーザー情報に関するパラメータの設定を取得する。
     *
     * @return ユーザーID
     */
    public static String getUserNumber() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        return prefs.getString(PREFERENCEKEY_USERNUMBER, "");
    }

    /**
     * 開発者モードの設定を取得する。
     *
     * @return true:開発者モードがオン、false:開発者モードがオフ
     */
    public static boolean isSpecialMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext());
        // LogUtil checks this flag on every log call, so each log call also reads the preferences.
        return prefs.getBoolean(PREFERENCEKEY_SPECIALMODE, false);
    }

    /**
     * 開発者モードの設定をする。
     *
     * @param isSpecialMode
     *            開発者モード
     */
    public static void setSpecialMode(boolean isSpecialMode) {
        SharedPreferences.Editor oEditor = PreferenceManager.getDefaultSharedPreferences(SpspApplication.getContext()).edit();
        oEditor.putBoolean(PREFERENCEKEY_SPECIALMODE, isSpecialMode);
        // commit writes synchronously, so isSpecialMode, and LogUtil's gating with it, see the new
        // value as soon as this method returns.
        oEditor.commit();
    }

    /**
     * 現在保持しているSharedPreferenceの値をログ出力する。
     *
     * @param tag
     *            ログに出力するタグ。<br>
     *            呼び出し元のクラス名を指定する。
     */
    public static void dump(String tag) {
        // Every line here goes through LogUtil.d, so the dump writes nothing unless SpecialMode is
        // on.
        LogUtil.d(tag, "DefaultSharedPreference dump Start");

        // Each getter re-reads the preferences, so the values logged are the current ones, not a
        // snapshot taken at the start.
        List<String> communityStrings = getCommunityStrings();
        for (String str : communityStrings) {
            LogUtil.d(tag, "CommunityString:" + str);
        }
        LogUtil.d(tag, "isPrintHighQuality:" + isPrintHighQuality());
        LogUtil.d(tag, "isUseRawPort:" + isUseRawPort());
        LogUtil.d(tag, "getNamingMethod:" + getNamingMethod());
        LogUtil.d(tag, "isLoginNameToUserName:" + isLoginNameToUserName());
        LogUtil.d(tag, "getUserName:" + getUserName());
        LogUtil.d(tag, "getJobName:" + getJobName());
        LogUtil.d(tag, "getLoginName:" + getLoginName());
        // パスワードはログに残さず、設定の有無のみ出力する
        LogUtil.d(tag, "getLoginPassword:" + (getLoginPassword().length() > 0 ? "********" : ""));
        // The user number is logged as stored. Only the password is masked.
        LogUtil.d(tag, "getUserNumber:" + getUserNumber());
        LogUtil.d(tag, "isSpecialMode:" + isSpecialMode());
        LogUtil.d(tag, "DefaultSharedPreference dump End");
    }
}
