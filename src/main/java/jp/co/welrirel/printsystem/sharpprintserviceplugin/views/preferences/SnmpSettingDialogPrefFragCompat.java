/*
 * Shows a dialog for the SNMP settings: a check box for the search-public flag and a multi-line
 * box of community strings, both read from and written to the preference's SharedPreferences.
 * onCreateDialog loads the saved values, registers this fragment as listener on both widgets,
 * shows the dialog and keeps its OK button. After that, each check box or text change runs
 * checkCommunityString through setPositiveButtonEnabled, which enables OK only when the input
 * passes every rule. Pressing OK drops empty lines, joins the rest with newlines and commits both
 * values; Cancel writes nothing.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;

public class SnmpSettingDialogPrefFragCompat extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    // 設定値を保持するPreference
    private Preference preference = null;

    // 親アクティビティ
    private Activity mActivity = null;

    /** OKボタン */
    private Button positiveButton = null;
    /** 全ユーザー向けの情報配信許可するのチェックボックス */
    private CheckBox chkSearchPublic = null;
    /** コミュニティ文字列の複数行入力が可能なテキストボックス */
    private EditText edtCommunityStrings = null;

    /**
     * DialogFragmentのインスタンスを生成する。
     */
    public static SnmpSettingDialogPrefFragCompat newInstance(String key, Preference p, Activity a) {
        // Only the key goes into the Bundle. onCreateDialog finds the preference again by it and
        // takes the activity from the host, so p and a are not kept.
        SnmpSettingDialogPrefFragCompat frag = new SnmpSettingDialogPrefFragCompat();
        // The Bundle holds a single entry because only the key is stored; fragment arguments are
        // restored on recreation, unlike fields.
        Bundle args = new Bundle(1);
        args.putString("ARG_KEY", key);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The system recreates this fragment without newInstance after a rotation or a process
        // restore, so the activity and the preference are taken from the current host and the
        // target fragment that opened this dialog.
        mActivity = requireActivity();
        // The cast and lookup require that the opener set a PreferenceFragmentCompat as target
        // fragment and that it holds a preference under the stored key; otherwise an exception
        // follows here or at the first use of preference.
        preference = ((PreferenceFragmentCompat) getTargetFragment())
                .findPreference(requireArguments().getString("ARG_KEY"));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A null root is deliberate: the AlertDialog supplies the parent once the view is set, so
        // the lint warning is suppressed.
        @SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.snmpsettingdialogpreference, null);

        // SharedPreferencesから設定値を取得する。
        boolean checkBoxSearchPublic = preference.getSharedPreferences().getBoolean(DefaultSharedPreferenceUtil.PREFERENCEKEY_SEARCHPUBLIC, true);
        // With nothing saved yet, the check box starts checked and the text box starts empty, and
        // that pair passes validation.
        String editTextCommunityStrings = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_COMMUNITYSTRINGS, "");

        chkSearchPublic = view.findViewById(R.id.checkbox_searchpublic);
        edtCommunityStrings = view.findViewById(R.id.edittext_communitystrings);

        // 全ユーザー向けの情報配信許可するのチェックボックスに値をセットする。
        chkSearchPublic.setChecked(checkBoxSearchPublic);

        // コミュニティ文字列の複数行入力が可能なテキストボックスに値をセットする。
        edtCommunityStrings.setText(editTextCommunityStrings);

        // イベントを設定する。
        chkSearchPublic.setOnCheckedChangeListener(this);
        // Listeners are attached only after the initial values are set, so loading runs no
        // validation; validation first runs on the first user change.
        edtCommunityStrings.addTextChangedListener(this);

        // ダイアログにViewを追加する。
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(mActivity.getString(R.string.settingpreference_snmpsetting)); // タイトル

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is read from the widget at click time, not taken from the earlier
                // listener calls.
                boolean checkBoxSearchPublic = chkSearchPublic.isChecked();

                // コミュニティ文字列の複数行入力が可能なテキストボックスから値を取得する。
                String editTextCommunityStrings = edtCommunityStrings.getText().toString();

                // コミュニティ文字列を行ごとに分割する。
                String[] communityStrings = editTextCommunityStrings.split("\n", -1);

                // 改行のみの行は除外する。
                List<String> communityStringsList = new ArrayList<String>();
                for (String communityString: communityStrings) {
                    if (communityString.length() > 0) {
                        communityStringsList.add(communityString);
                    }
                }

                // The kept lines are joined again, so "a\n\nb\n" is saved as "a\nb". When every
                // line is empty the list stays empty and an empty value is saved.
                if (communityStringsList.size() > 0) {
                    StringBuilder communityStringsBuilder = new StringBuilder();
                    communityStringsBuilder.append(communityStringsList.get(0));
                    for (int i = 1; i < communityStringsList.size(); i++) {
                        communityStringsBuilder.append('\n').append(communityStringsList.get(i));
                    }
                    editTextCommunityStrings = communityStringsBuilder.toString();
                } else {
                    editTextCommunityStrings = "";
                }

                // SNMP設定のSharedPreferencesに保存する。
                SharedPreferences.Editor prefsEditor = preference.getSharedPreferences().edit();
                prefsEditor.putBoolean(DefaultSharedPreferenceUtil.PREFERENCEKEY_SEARCHPUBLIC, checkBoxSearchPublic);
                prefsEditor.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_COMMUNITYSTRINGS, editTextCommunityStrings);
                // コミット
                prefsEditor.commit();

                dialog.dismiss();
            }
        });
        // Cancel has no listener: the dialog just closes and nothing is written.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = alertDialogBuilder.create();
        // The dialog is shown here because AlertDialog.getButton returns null until the dialog has
        // been created, and the next line needs the OK button.
        dialog.show();

        // 入力チェックで有効/無効を切り替えるためOKボタンを取得する。
        this.positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

        return dialog;
    }

    /**
     * OKボタンの有効/無効を設定する。
     */
    private void setPositiveButtonEnabled() {
        // checkCommunityString also sets or clears the error text on the text box, so each call
        // refreshes both the message and the enabled state of OK.
        boolean isValid = checkCommunityString(chkSearchPublic.isChecked());
        // positiveButton stays null until onCreateDialog has shown the dialog, so an event before
        // that point only updates the error text.
        if (positiveButton != null) {
            positiveButton.setEnabled(isValid);
        }
    }

    /**
     * Returns true only when the text passes every rule, checked in this order: printable ASCII
     * and line breaks only; at least one non-empty line when the check box is off; at most 10
     * split entries; at most 15 characters per entry. The first failure sets its message and
     * returns, so at most one error shows at a time.
     */
    private boolean checkCommunityString(boolean isSearchPublic) {
        // コミュニティ文字列の複数行入力が可能なテキストボックスから値を取得する。
        String editTextCommunityStrings = edtCommunityStrings.getText().toString();

        // Empty text skips the character check because the pattern's + needs at least one
        // character and would reject it.
        if (editTextCommunityStrings.length() > 0) {
            // 半角英数字記号+改行コード以外の場合、エラー
            if (!editTextCommunityStrings.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~\r\n]+$")) {
                edtCommunityStrings.setError(SpspApplication.getResourceString(R.string.hint_communitystring));
                return false;
            }
        }

        // コミュニティ文字列を行ごとに分割する。
        String[] communityStrings = editTextCommunityStrings.split("\n", -1);

        // チェックボックスがオフで、空でないコミュニティ文字列が1行もない場合、OKボタンを非活性にする
        if (!isSearchPublic) {
            boolean hasCommunityString = false;
            for (String communityString : communityStrings) {
                if (communityString.length() > 0) {
                    hasCommunityString = true;
                    break;
                }
            }
            if (!hasCommunityString) {
                // This case clears the message instead of setting one, so the disabled OK button
                // is the only sign.
                edtCommunityStrings.setError(null);
                return false;
            }
        }

        // コミュニティ文字列が10行を超える場合、OKボタンを非活性にする
        if (10 < communityStrings.length) {
            // Empty entries count too: ten lines of "a", each ending in a newline, split into 11
            // entries (the last one empty) and are rejected.
            edtCommunityStrings.setError(SpspApplication.getResourceString(R.string.hint_tenlines));
            return false;
        }

        // 1行でも15文字を超える場合、OKボタンを非活性にする
        for (String communityString : communityStrings) {
            // Length counts the characters of each split entry, including a CR left by CRLF line
            // ends, since only LF splits; "0123456789abcdef" (16 characters) fails.
            if (15 < communityString.length()) {
                edtCommunityStrings.setError(SpspApplication.getResourceString(R.string.hint_communitystring));
                return false;
            }
        }
        // 既存のエラーメッセージを消す
        edtCommunityStrings.setError(null);

        return true;
    }

    // 全ユーザー向けの情報配信の許可するチェックボックスのイベントです。
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Toggling the check box changes whether text with no non-empty line is allowed, so the
        // whole check runs again.
        setPositiveButtonEnabled();
    }

    // コミュニティ文字列の複数行入力が可能なテキストボックスのイベントです。
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only afterTextChanged does any work; the other two TextWatcher callbacks are left empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit, typing or deleting, runs the checks again on the full text.
        setPositiveButtonEnabled();
    }
}
