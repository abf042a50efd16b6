/*
 * Shows a dialog for user credentials, where a radio group picks either login name with password
 * or user number, and keeps the result in the preference's SharedPreferences. onCreateDialog loads
 * the three saved values, selects the user-number option when a number is saved, enables the
 * matching text boxes through changeAuthentication and only then attaches listeners. Each text
 * edit or radio change runs setPositiveButtonEnabled, which validates the selected method's
 * fields, clears the errors on the other method's fields and enables OK when the checks pass. On
 * OK, the selected method's fields are saved and the other method's keys are written as empty
 * strings.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.StringUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.ViewUtil;

public class UserInfoDialogPrefFragCompat extends DialogFragment
        implements TextWatcher, RadioGroup.OnCheckedChangeListener {

    // 設定値を保持するPreference
    private Preference preference = null;

    // 親アクティビティ
    private Activity mActivity = null;

    /** OKボタン */
    private Button positiveButton = null;
    /** ログイン名を入力するテキストボックス */
    private EditText edtLoginName = null;
    /** ログインパスワードを入力するテキストボックス */
    private EditText edtLoginPassword = null;
    /** ユーザー番号を入力するテキストボックス */
    private EditText edtUserNumber = null;
    /** ログイン名/ユーザー番号のどちらの設定が選択されているかのボタングループ */
    private RadioGroup rdoAuthenticationGroup = null;

    /**
     * DialogFragmentのインスタンスを生成する。
     */
    public static UserInfoDialogPrefFragCompat newInstance(String key, Preference p, Activity a) {
        // onCreateDialog finds the preference again by the key and takes the activity from the
        // host, so p and a are not kept.
        UserInfoDialogPrefFragCompat frag = new UserInfoDialogPrefFragCompat();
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
        // Requires that the opener set a PreferenceFragmentCompat as target fragment and that it
        // holds a preference under the stored key; otherwise an exception follows here or at the
        // first use of preference.
        preference = ((PreferenceFragmentCompat) getTargetFragment())
                .findPreference(requireArguments().getString("ARG_KEY"));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // A null root is deliberate: the AlertDialog supplies the parent once the view is set, so
        // the lint warning is suppressed.
        @SuppressLint("InflateParams")
		View view = inflater.inflate(R.layout.userinformationdialogpreference, null);
        // ダイアログにViewを追加する。
        alertDialogBuilder.setView(view);

        // Preferenceの値の取得
        String loginName = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINNAME, "");
        String loginPassword = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINPASSWORD, "");
        // Missing keys read as empty strings, so a first opening shows empty boxes with login name
        // selected.
        String userNumber = preference.getSharedPreferences().getString(DefaultSharedPreferenceUtil.PREFERENCEKEY_USERNUMBER, "");

        edtLoginName = view.findViewById(R.id.edittext_loginname);
        edtLoginPassword = view.findViewById(R.id.edittext_loginpassword);
        edtUserNumber = view.findViewById(R.id.edittext_usernumber);
        rdoAuthenticationGroup = view.findViewById(R.id.radiogroup_authentication);

        // 取得値の設定
        edtLoginName.setText(loginName);
        edtLoginPassword.setText(loginPassword);
        edtUserNumber.setText(userNumber);
        // A non-empty saved number selects the user-number option. Because OK saves an empty
        // number in login-name mode, the saved number alone records which method was used last.
        if (userNumber.length() > 0) {
            rdoAuthenticationGroup.check(R.id.radiobuton_usernumber);
        } else {
            rdoAuthenticationGroup.check(R.id.radiobutton_loginname);
        }
        // Called directly because the radio listener is attached only below, so the check() calls
        // above never reach onCheckedChanged, yet the boxes must still be enabled to match the
        // selection.
        changeAuthentication();

        // イベント設定
        edtLoginName.addTextChangedListener(this);
        edtLoginPassword.addTextChangedListener(this);
        edtUserNumber.addTextChangedListener(this);
        // All listeners go on after the texts and the selection are set, so loading runs no
        // validation.
        rdoAuthenticationGroup.setOnCheckedChangeListener(this);

        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields of the method that is not selected stay empty and overwrite their
                // stored values; for example, saving in user-number mode clears the stored login
                // name and password.
                String loginName = "";
                String loginPassword = "";
                String userNumber = "";

                // ログイン名認証かユーザー番号認証の選択を取得する
                boolean isLoginNameSelected = rdoAuthenticationGroup.getCheckedRadioButtonId() == R.id.radiobutton_loginname;
                if (isLoginNameSelected) {
                    // EditTextからログイン名とログインパスワードを取得する。
                    loginName = edtLoginName.getText().toString();
                    loginPassword = edtLoginPassword.getText().toString();
                } else {
                    // EditTextからユーザー番号を取得する。
                    userNumber = edtUserNumber.getText().toString();
                }

                // ユーザー情報設定のSharedPreferencesに保存する。
                SharedPreferences.Editor prefsEditor = preference.getSharedPreferences().edit();
                prefsEditor.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINNAME, loginName);
                prefsEditor.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_LOGINPASSWORD, loginPassword);
                prefsEditor.putString(DefaultSharedPreferenceUtil.PREFERENCEKEY_USERNUMBER, userNumber);
                // commit writes synchronously; no dismiss call is made here because AlertDialog
                // closes itself after a builder-set button is clicked.
                prefsEditor.commit();
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        Dialog dialog = alertDialogBuilder.create();
        // Shown here so that the dialog's buttons exist, since AlertDialog.getButton returns null
        // before that.
        dialog.show();

        // 入力チェックで有効/無効を切り替えるためOKボタンを取得する。
        this.positiveButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

        return dialog;
    }

    /**
     * OKボタンの有効/無効を設定する。
     */
    private void setPositiveButtonEnabled() {
        boolean isValid = false;

        // ログイン名認証かユーザー番号認証の選択を取得する
        boolean isLoginNameSelected = rdoAuthenticationGroup.getCheckedRadioButtonId() == R.id.radiobutton_loginname;
        if (isLoginNameSelected) {
            // ログイン名とログインパスワードのチェック
            boolean isLoginNameValid = checkLoginName();
            boolean isLoginPasswordValid = checkLoginPassword();
            isValid = isLoginNameValid && isLoginPasswordValid;

            if (isValid) {
                // ログイン名が空、かつ、パスワードのみ入力されている場合、OKボタンを非活性にする。
                String editTextLoginName = edtLoginName.getText().toString();
                String editTextLoginPassword = edtLoginPassword.getText().toString();
                // A password with an empty login name is refused, e.g. name "" with password
                // "abc"; no error text is set for this case, only OK is disabled. Both fields
                // empty passes.
                if (editTextLoginName.length() == 0 && editTextLoginPassword.length() > 0) {
                    isValid = false;
                }
            }

            // ユーザー番号チェックのエラーなし
            edtUserNumber.setError(null);
        } else {
            // ユーザー番号のチェック
            isValid = checkUserNumber();

            // ログイン名、パスワードのエラーなし
            edtLoginName.setError(null);
            edtLoginPassword.setError(null);
        }

        // Null until onCreateDialog has shown the dialog and kept the OK button.
        if (positiveButton != null) {
            positiveButton.setEnabled(isValid);
        }
    }

    /**
     * ログイン名の入力チェック
     * <li>256バイト以上の場合はエラー。
     * <li>絵文字が含まれる場合はエラー。
     */
    private boolean checkLoginName() {
        String editTextLoginName = edtLoginName.getText().toString();

        // The limit applies to the value StringUtil.lenB returns, not to the character count:
        // above 255 fails, 255 passes.
        int charsByteLength = StringUtil.lenB(editTextLoginName);
        if (255 < charsByteLength) {
            edtLoginName.setError(SpspApplication.getResourceString(R.string.hint_loginname));
            return false;
        }

        // 絵文字含むかのチェック
        if (editTextLoginName.length() > 0) {
            // The emoji check runs only for a non-empty name, so an empty name passes both checks.
            boolean containsEmoji = StringUtil.isUsedEmoji(editTextLoginName);
            if (containsEmoji) {
                edtLoginName.setError(SpspApplication.getResourceString(R.string.hint_loginname));
                return false;
            }
        }

        edtLoginName.setError(null);
        return true;
    }

    /**
     * ログインパスワードの入力チェック
     * <li>半角英数字記号以外の場合はエラー。
     * <li>33文字以上の場合はエラー。
     */
    private boolean checkLoginPassword() {
        String editTextLoginPassword = edtLoginPassword.getText().toString();
        // Same printable ASCII ranges as the SNMP pattern but without CR or LF, so a line break or
        // any non-ASCII character fails; empty text skips the check because the pattern needs at
        // least one character.
        if (editTextLoginPassword.length() > 0
                && !editTextLoginPassword.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$")) {
            edtLoginPassword.setError(SpspApplication.getResourceString(R.string.hint_password));
            return false;
        }

        // At most 32 characters: a 32-character password passes and 33 characters fails.
        if (32 < editTextLoginPassword.length()) {
            edtLoginPassword.setError(SpspApplication.getResourceString(R.string.hint_password));
            return false;
        } else {
            edtLoginPassword.setError(null);
            return true;
        }
    }

    /**
     * ユーザー番号の入力チェック
     * <li>数字以外が含まれている場合はエラー。
     * <li>9文字以上の場合はエラー。
     * <li>1~4文字の場合はエラー。
     */
    private boolean checkUserNumber() {
        String userNumber = edtUserNumber.getText().toString();

        // Empty input passes every check here, since the pattern and length checks are guarded by
        // length() > 0 and empty is within the upper bound; "12a45" fails this digits check.
        if (userNumber.length() > 0 && !userNumber.matches("^[0-9]+$")) {
            edtUserNumber.setError(SpspApplication.getResourceString(R.string.hint_usernumber));
            return false;
        }

        if (8 < userNumber.length()) {
            edtUserNumber.setError(SpspApplication.getResourceString(R.string.hint_usernumber));
            return false;
        }

        // Together with the upper bound above, a non-empty number must have 5 to 8 digits: "1234"
        // fails, "12345" and "12345678" pass, and "123456789" already failed above.
        if (userNumber.length() > 0 && 5 > userNumber.length()) {
            edtUserNumber.setError(SpspApplication.getResourceString(R.string.hint_usernumber));
            return false;
        }

        // 既存のエラーメッセージを消す
        edtUserNumber.setError(null);
        return true;
    }

    /**
     * 認証方法の切り替え
     */
    private void changeAuthentication() {
        // Exactly one method's boxes end up enabled at a time; the input method manager is handed
        // to ViewUtil.setEditTextEnabled with each box.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean isLoginNameSelected = rdoAuthenticationGroup.getCheckedRadioButtonId() == R.id.radiobutton_loginname;
        if (isLoginNameSelected) {
            ViewUtil.setEditTextEnabled(edtLoginName, true, imm);
            ViewUtil.setEditTextEnabled(edtLoginPassword, true, imm);
            ViewUtil.setEditTextEnabled(edtUserNumber, false, imm);
        } else {
            ViewUtil.setEditTextEnabled(edtLoginName, false, imm);
            ViewUtil.setEditTextEnabled(edtLoginPassword, false, imm);
            ViewUtil.setEditTextEnabled(edtUserNumber, true, imm);
        }
    }

    /**
     * ログイン名・ユーザー番号認証のラジオボタンの選択変更時のイベントです。
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The group already reports the new selection, so validation checks the newly chosen
        // method's fields; changeAuthentication then switches which boxes are enabled.
        setPositiveButtonEnabled();
        changeAuthentication();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only afterTextChanged does any work; the other two callbacks are left empty.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // One watcher serves all three boxes, so an edit in any of them revalidates the whole
        // selected method.
        setPositiveButtonEnabled();
    }
}
