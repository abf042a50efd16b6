/*
 * Dialog that edits three shared preferences: whether the login name is used as the user name, the
 * default user name and the default job name. onCreateDialog finds the preference by the key saved
 * in the arguments and fills the checkbox and fields from its SharedPreferences. It then registers
 * this class as checkbox and text listener. OK writes all three values with commit; Cancel writes
 * nothing. Every later change reruns the byte-length and emoji checks, and OK is enabled only when
 * both fields pass.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.StringUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.ViewUtil;

/**
 * デフォルトのユーザ名・ジョブ名を設定するダイアログ
 */
public class DefaultJobDialogPrefFragCompat extends DialogFragment
        implements CompoundButton.OnCheckedChangeListener, TextWatcher {

    /** ユーザー名・ジョブ名の最大文字列サイズ(バイト数) */
    public static final int USERNAME_MAXLEN = 32;
    /**
     * Job name limit in the same bytes as USERNAME_MAXLEN. Under Shift-JIS, 16 full-width user
     * name characters (32 bytes) pass and 17 fail; 40 full-width job name characters (80 bytes)
     * pass and 41 fail.
     */
    public static final int JOBNAME_MAXLEN = 80;

    /**
     * Stays null until the dialog has been shown, because AlertDialog creates its buttons only
     * then; setPositiveButtonEnabled checks for null.
     */
    private Button positiveButton = null;
    private CheckBox chkLoginNameToUserName = null;
    private EditText edtUserName = null;
    private EditText edtJobName = null;

    /**
     * Set by onCreateDialog from the fragment's current activity and target fragment.
     */
    private Preference preference;
    private Activity mActivity;

    /**
     * フラグメント生成
     * @param key    キー名（レイアウトXMLで指定したキー）
     * @param preference   プリファレンスオブジェクト (found again by key in onCreateDialog)
     * @param activity コンテキスト（アクティビティ） (taken again in onCreateDialog)
     * @return インスタンス
     */
    public static DefaultJobDialogPrefFragCompat newInstance(String key, Preference preference, Activity activity) {
        // Only the key goes into the arguments, because that Bundle survives recreation while the
        // preference and activity parameters are not kept.
        DefaultJobDialogPrefFragCompat fragment = new DefaultJobDialogPrefFragCompat();
        Bundle args = new Bundle(1);
        args.putString("ARG_KEY", key);
        fragment.setArguments(args);
        return fragment;   // Fragment を返す
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The system recreates this fragment without newInstance after a rotation or a process
        // restore, so the activity and the preference are taken from the current host and the
        // target fragment that opened this dialog.
        mActivity = requireActivity();
        // Needs the opener to have set a PreferenceFragmentCompat as target fragment whose screen
        // contains a preference with this key.
        preference = ((PreferenceFragmentCompat) getTargetFragment())
                .findPreference(requireArguments().getString("ARG_KEY"));
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

        // レイアウトは外部XMLから読み込み
        View dialogView = mActivity.getLayoutInflater()
                .inflate(R.layout.defaultjobiddialogpreference, null);

        builder.setView(dialogView);

        // 設定値を取得
        boolean loginNameToUserNameChecked = preference.getSharedPreferences().getBoolean(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINNAMETOUSERNAME, false);
        String userNamePref = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_USERNAME, "");
        String jobNamePref = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_JOBNAME, "");

        chkLoginNameToUserName = dialogView.findViewById(R.id.checkbox_loginnametousername);
        edtUserName = dialogView.findViewById(R.id.edittext_username);
        edtJobName = dialogView.findViewById(R.id.edittext_jobname);

        //設定値を反映
        chkLoginNameToUserName.setChecked(loginNameToUserNameChecked);
        edtUserName.setText(userNamePref);
        edtJobName.setText(jobNamePref);

        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Applies the same checked or unchecked handling as changeLoginNameToUserName, so the
        // opened dialog matches the stored checkbox.
        if (chkLoginNameToUserName.isChecked()) {
            // ログイン名をユーザ名として使用チェックした場合、ユーザ名項目は無効化する
            ViewUtil.setEditTextEnabled(edtUserName, false, inputMethodManager);
            edtUserName.setText("");
        } else {
            ViewUtil.setEditTextEnabled(edtUserName, true, inputMethodManager);
        }
        // Listeners are added after the fields are filled and cleared, so that filling them runs
        // no validation before the OK button exists.
        chkLoginNameToUserName.setOnCheckedChangeListener(this);
        edtUserName.addTextChangedListener(this);
        edtJobName.addTextChangedListener(this);

        // OKボタン
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // ダイアログ画面のチェックボックスとEditTextの状態を取得
                boolean loginNameToUserNameChecked = chkLoginNameToUserName.isChecked();
                String userName = edtUserName.getText().toString();
                String jobName = edtJobName.getText().toString();

                // 設定値を保存
                SharedPreferences.Editor ed = preference.getSharedPreferences().edit();
                ed.putBoolean(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINNAMETOUSERNAME, loginNameToUserNameChecked);
                ed.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_USERNAME, userName);
                ed.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_JOBNAME, jobName);
                ed.commit();
            }
        });

        // Cancelボタン
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        // The dialog is shown here so that getButton can return the OK button, which does not
        // exist before show.
        dialog.show();
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        return dialog;
    }

    /**
     * OKボタンの活性状態を設定
     */
    private void setPositiveButtonEnabled() {
        // Both checks run before combining, so each field gets its own error mark. Inside one &&
        // expression the job name check would be skipped once the user name fails.
        boolean userNameResult = this.checkUserName();
        boolean jobNameResult = this.checkJobName();

        if (positiveButton != null) {
            positiveButton.setEnabled(userNameResult && jobNameResult);
        }
    }

    /**
     * ユーザ名の入力チェックを行います
     * @return true,false(有効な文字列の場合とそれ以外)
     */
    private boolean checkUserName() {
        String userName = edtUserName.getText().toString();
        // The one-argument lenB uses the app language's charset, so the same text can pass in one
        // language and fail in another. Empty text counts 0 bytes and skips the emoji check, so an
        // empty name is valid.
        if (USERNAME_MAXLEN < StringUtil.lenB(userName)) {
            edtUserName.setError(SpspApplication.getResourceString(R.string.hint_username));
            return false;
        }
        if ((0 < userName.length()) && StringUtil.isUsedEmoji(userName)) {
            edtUserName.setError(SpspApplication.getResourceString(R.string.hint_username));
            return false;
        }
        edtUserName.setError(null);
        return true;
    }

    /**
     * ジョブ名の入力チェックを行います
     * @return true,false(有効な文字列の場合とそれ以外)
     */
    private boolean checkJobName() {
        String jobName = edtJobName.getText().toString();
        if (JOBNAME_MAXLEN < StringUtil.lenB(jobName)) {
            edtJobName.setError(SpspApplication.getResourceString(R.string.hint_jobname));
            return false;
        }
        if ((0 < jobName.length()) && StringUtil.isUsedEmoji(jobName)) {
            edtJobName.setError(SpspApplication.getResourceString(R.string.hint_jobname));
            return false;
        }
        edtJobName.setError(null);
        return true;
    }

    /**
     * チェックボックスの状態に応じてユーザ名入力欄を設定
     */
    private void changeLoginNameToUserName() {
        final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Clearing the field fires the text watcher, which validates again.
        if (chkLoginNameToUserName.isChecked()) {
            // ログイン名を使用する場合EditTextを無効化する
            ViewUtil.setEditTextEnabled(edtUserName, false, imm);
            edtUserName.setText("");
        } else {
            ViewUtil.setEditTextEnabled(edtUserName, true, imm);
        }
    }

    // Checkboxのチェック状態を評価
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The field is updated first, so that validation sees the cleared user name when the box
        // is ticked.
        changeLoginNameToUserName();
        setPositiveButtonEnabled();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Validation runs here and again in afterTextChanged, so each edit is checked twice with
        // the same result.
        setPositiveButtonEnabled();
    }

    @Override
    public void afterTextChanged(Editable editable) {
            setPositiveButtonEnabled();
    }

}
