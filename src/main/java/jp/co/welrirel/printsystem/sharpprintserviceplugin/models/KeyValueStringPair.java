package jp.co.welrirel.printsystem.sharpprintserviceplugin.models;

import android.util.Pair;

/**
 * キーおよび値が文字列のペアクラス
 */
public class KeyValueStringPair extends Pair<String, String> {

    /**
     * コンストラクタ
     * @param key キー
     * @param value 値
     */
    public KeyValueStringPair(String key, String value) {
        // Pair's fields are final, so key and value cannot change after construction.
        super(key, value);
    }

    /**
     * キー取得<br>
     * Pairクラスのfirstに対するgetter
     * @return キーの文字列
     */
    public String getKey() {
        // The key is Pair.first, so Pair's equals and hashCode cover both key and value.
        return first;
    }

    /**
     * 値取得<br>
     * Pairクラスのsecondのgetter
     * @return 値の文字列
     */
    public String getValue() {
        return second;
    }
}
