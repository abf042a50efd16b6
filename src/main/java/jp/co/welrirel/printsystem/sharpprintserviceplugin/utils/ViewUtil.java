/*
 * Switches an EditText's enabled, focusable and touch-focusable states together. When disabling,
 * it also asks the InputMethodManager to hide the soft keyboard for the field's window, so a
 * disabled field can neither take focus nor leave the keyboard up.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.utils;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * ViewUtil クラスです。
 * Viewの共通処理を行います。
 */
public final class ViewUtil {
    private ViewUtil() {
        // ユーティリティクラスのため外部からのインスタンス化を抑制する
    }

    /**
     * Editテキストの活性状態・フォーカス設定処理を行います。
     *
     * @param target Editテキスト
     * @param enable 活性状態
     * @param imm  InputMethodManagerインスタンス
     */
    public static void setEditTextEnabled(EditText target, boolean enable,
            InputMethodManager imm) {
        target.setEnabled(enable);
        target.setFocusable(enable);
        target.setFocusableInTouchMode(enable);
        if (!enable) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
            imm.hideSoftInputFromWindow(target.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
