/*
 * Provides a dialog for entering a printer host name or IP address and, on OK, fetches that
 * printer's details before handing them to the host activity. Each edit runs checkHostName, which
 * enables OK only for input that passes it. OK rejects a host name already stored, then resolves
 * every stored host and the input and compares their first addresses. Only when no match is found
 * does loader 0 fetch the printer info, which onLoadFinished passes as a Bundle to the activity's
 * OnAddDialogClickListener. The okClicked flag is saved with the dialog state, so a lookup
 * interrupted by recreation is resumed in onActivityCreated. progressDialogFragment is shared by
 * the comparison task, the loader and that resume path.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.PrinterInfoLoader;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * プリンター追加時のホスト名入力ダイアログ
 *
 */
public class PrintersListAddDialogFragment extends DialogFragment implements TextWatcher,
        LoaderManager.LoaderCallbacks<SpspPrinterInfo> {

    /**
     *  DEBUG_TAG
     */
    private static final String TAG = PrintersListAddDialogFragment
            .class.getSimpleName();

    /**
     * <code>PrintersListAddDialogFragment</code>のインスタンスを生成します。
     *
     * @return the instance
     */
    public static PrintersListAddDialogFragment newInstance() {
        final PrintersListAddDialogFragment fragment = new PrintersListAddDialogFragment();
        return fragment;
    }

    /**
     * OnAddDialogClicked時に返されるBundleのキー<br>
     * ホスト名、またはIPアドレスのキー.
     */
    public static final String ONADDDIALOGCLICKED_BUNDLEKEY_HOSTNAME =
            "DIALOG_RESULT_HOSTNAME";

    /**
     * OnAddDialogClicked時に返されるBundleのキー<br>
     * プリンターのモデル名のキー.
     */
    public static final String ONADDDIALOGCLICKED_BUNDLEKEY_MODELNAME =
            "DIALOG_RESULT_MODELNAME";

    /**
     * OnAddDialogClicked時に返されるBundleのキー<br>
     * プリンターのLocationのキー.
     */
    public static final String ONADDDIALOGCLICKED_BUNDLEKEY_LOCATION =
            "DIALOG_RESULT_LOCATION";

    /**
     * 入力ダイアログがホスト名の追加で閉じたときに、実行する処理を記述するリスナ.
     */
    protected OnAddDialogClickListener addDialogClickListener;

    /**
     * 入力用タイアログのパーツ.
     */
    private EditText editText;

    /**
     * 入力 OK ボタン.
     */
    private Button positiveButton;

    /**
     * 通信中ダイヤログのフラグメント.
     */
    private ProgressDialogFragment progressDialogFragment = null;

    /**
     * プログレスダイアログフラグメントにつけるタグ文字.
     */
    private final String fragmentTag_Progress = "ProgressDialogFragment";

    /**
     * ローダーに渡すBundleのキー.
     */
    private final String loaderBundleKey_HOSTNAME = "HOSTNAME";

    /**
     * savedInstanceStateのBundleに使用するキー.<br>
     * ホスト名のキー.
     */
    private final String savedInstanceStateBundleKey_HostName = "EDIT_TEXT";

    /**
     * savedInstanceStateのBundleに使用するキー.<br>
     * ホスト名エラーのキー.
     */
    private final String savedInstanceStateBundleKey_ErrorMessage = "ERROR_MESSAGE";

    /**
     * savedInstanceStateのBundleに使用するキー.<br>
     * OKが押されたかのキー.
     */
    private final String savedInstanceStateBundleKey_OkClicked = "OKCLICKED";

    /**
     * OKが押されたかを保持.
     */
    private boolean okClicked = false;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // The host activity must implement OnAddDialogClickListener, because the cast fails
        // otherwise. A null activity also ends in ClassCastException, so every later listener call
        // can assume a non-null listener.
        addDialogClickListener = (OnAddDialogClickListener) getActivity();
        if (addDialogClickListener == null) {
            throw new ClassCastException();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View view = getActivity().getLayoutInflater().inflate(
                R.layout.printers_add_dialog, null);
        builder.setView(view);
        builder.setTitle(R.string.printers_add_dialog_title);
        // The null listener here is replaced at the Button level further down. That replacement
        // keeps the dialog open while the lookup runs, instead of letting the builder's button
        // dismiss it.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // do nothing
            }
        });
        // show() is used instead of create() because getButton returns the positive button only
        // once the dialog has been shown.
        final AlertDialog dialog = builder.show();
        if (positiveButton == null) {
        	positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        }
        // OK starts disabled. It is enabled only by afterTextChanged via checkHostName, or by
        // restored non-empty text below.
        positiveButton.setEnabled(false);
        if (editText == null) {
        	editText = view
                    .findViewById(R.id.printers_add_hostname_edittext);
        }
        // The watcher is added before the saved text is set. setText therefore runs checkHostName,
        // and the next line then puts back the saved error, such as a duplicate error, over
        // whatever that check left.
        editText.addTextChangedListener(this);
        if (savedInstanceState != null) {
            editText.setText(savedInstanceState.getString(savedInstanceStateBundleKey_HostName));
            editText.setError(savedInstanceState.getString(savedInstanceStateBundleKey_ErrorMessage));
            editText.requestFocus();
            final String editTextString = savedInstanceState.getString(
                    savedInstanceStateBundleKey_HostName, "");
            if (editTextString.length() > 0) {
                positiveButton.setEnabled(true);
            }
            // Read in onActivityCreated to decide whether an unfinished lookup must be resumed.
            okClicked = savedInstanceState.getBoolean(savedInstanceStateBundleKey_OkClicked);
        }

        // Setting the listener on the Button itself replaces the dialog's own click handling. The
        // dialog therefore stays open after OK, and this fragment decides when the flow ends.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View positiveButtonView) {
                // すぐに多重ボタンを防ぐためにFalseに変更
                positiveButton.setEnabled(false);

                final EditText ed = view.findViewById(R.id.printers_add_hostname_edittext);
                final PrintersDatabaseHelper helper = new PrintersDatabaseHelper(getActivity(), null);
                final PrintersDAO dao = new PrintersDAO(helper.getReadableDatabase());
                // This checks for an exact stored host-name match. On a match, OK stays disabled
                // until a later text change passes checkHostName again.
                if (isDuplicate(dao, ed.getText().toString())) {
                    ed.setError(getString(R.string.hostname_duplicate_error));
                } else {
                    // Set before any asynchronous work starts, so a recreation from here until
                    // onLoadFinished or a duplicate result resumes the lookup.
                    okClicked = true;

                    final PrintersDatabaseHelper helper1 = new PrintersDatabaseHelper(getActivity(), null);
                    final PrintersDAO dao1 = new PrintersDAO(helper1.getReadableDatabase());
                    final List<DbPrinterInfo> dbPrinterInfoList = findComparedPrinters(dao1);
                    // With no stored printers there are no addresses to compare, so the loader is
                    // started at once. Its onCreateLoader shows the progress dialog.
                    if (dbPrinterInfoList.isEmpty()) {
                    	DefaultSharedPreferenceUtil.dump(TAG);
                        final Bundle bundle = new Bundle();
                        bundle.putString(loaderBundleKey_HOSTNAME, ed.getText().toString());
                        // restartLoader rather than initLoader, so that a loader 0 kept from an
                        // earlier attempt is replaced and the newly typed host is queried.
                        LoaderManager.getInstance(getActivity()).restartLoader(0, bundle,
                                PrintersListAddDialogFragment.this);
                    } else {
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                // Shown on the UI thread before name resolution starts. The same
                                // dialog stays up if the loader runs afterwards.
                                showProgressDialog();
                            }

                            @Override
                            protected Boolean doInBackground(final Void... params) {
                                final List<String> dbHostAddressList = new ArrayList<String>();
                                for (final DbPrinterInfo dbPrinterInfo : dbPrinterInfoList) {
                                    try {
                                        // Only the first resolved address of each stored host is
                                        // kept. Any host that fails to resolve ends the comparison
                                        // with false, which is then treated as "not a duplicate"
                                        // and sent on to the loader.
                                        final InetAddress[] address = InetAddress.getAllByName(dbPrinterInfo.getHostName());
                                        if (address == null || address.length == 0) {
                                            return false;
                                        }
                                        dbHostAddressList.add(address[0].getHostAddress());
                                    } catch (final Exception e) {
                                        LogUtil.outputStackTrace(TAG, e);
                                        return false;
                                    }
                                }

                                try {
                                    final InetAddress[] address = InetAddress.getAllByName(ed.getText().toString());
                                    if (address == null || address.length == 0) {
                                        return false;
                                    }
                                    if (dbHostAddressList.contains(address[0].getHostAddress())) {
                                        return true;
                                    }
                                } catch (final Exception e) {
                                    LogUtil.outputStackTrace(TAG, e);
                                    return false;
                                }

                                return false;
                            }

                            @Override
                            protected void onPostExecute(final Boolean result) {
                                super.onPostExecute(result);
                                // The progress dialog is hidden only on the duplicate path. On the
                                // other path it stays up through the loader, because
                                // showProgressDialog in onCreateLoader does nothing while one is
                                // shown. A fragment detached meanwhile does nothing: after a
                                // recreation its successor runs the check again.
                                if (result) {
                                    if (getActivity() != null) {
                                        ed.setError(getString(R.string.hostname_duplicate_error));
                                        positiveButton.setEnabled(true);
                                        hideProgressDialog();
                                        // Cleared so that a later recreation does not start the
                                        // lookup again.
                                        okClicked = false;
                                    }
                                } else {
                                    // ローダーでプリンター情報を取得
                                	DefaultSharedPreferenceUtil.dump(TAG);
                                    final Bundle bundle = new Bundle();
                                    bundle.putString(loaderBundleKey_HOSTNAME, ed.getText().toString());
                                    if (getActivity() != null) {
                                        LoaderManager.getInstance(getActivity()).restartLoader(0, bundle,
                                        		PrintersListAddDialogFragment.this);
                                    }
                                }
                            }
                        }.execute();
                    }
                }
            }
        });
        return dialog;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The EditText is read through getDialog, not the field, so the value comes from the
        // dialog that is currently shown.
        final EditText ed = getDialog().findViewById(R.id.printers_add_hostname_edittext);
        outState.putString(savedInstanceStateBundleKey_HostName,
                ed.getText().toString());
        outState.putString(savedInstanceStateBundleKey_ErrorMessage,
                ed.getError() == null ? null : ed.getError().toString());
        outState.putBoolean(savedInstanceStateBundleKey_OkClicked, okClicked);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // After recreation, initLoader reattaches to the existing loader 0 and receives its
        // result, where restartLoader would discard it. It is called only if that loader still
        // exists; otherwise the lookup was still comparing addresses and is started again. The
        // progress dialog restored by the fragment manager is taken over, so the end of the lookup
        // hides it.
        if (okClicked) {
            progressDialogFragment = (ProgressDialogFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag(fragmentTag_Progress);
            if (LoaderManager.getInstance(getActivity()).getLoader(0) != null) {
                final Bundle bundle = new Bundle();
                bundle.putString(loaderBundleKey_HOSTNAME, editText.getText().toString());
                LoaderManager.getInstance(getActivity()).initLoader(0, bundle,
                        PrintersListAddDialogFragment.this);
            } else {
                // performClick runs the whole OK path again, including the duplicate and address
                // checks. positiveButton was already set in onCreateDialog, which runs before this
                // callback.
                positiveButton.performClick();
            }
        }
    }

    /**
     * Whether a stored printer already has this host name.
     */
    protected boolean isDuplicate(final PrintersDAO dao, final String hostName) {
        // Delegates to the DAO with the host name exactly as typed, with no resolution.
        return dao.checkDuplicate(hostName);
    }

    /**
     * The stored printers whose addresses the input is compared with.
     */
    protected List<DbPrinterInfo> findComparedPrinters(final PrintersDAO dao) {
        // Every stored printer is compared, so each one costs a name lookup in the background
        // task.
        return dao.findAll();
    }

    /**
     * PositiveButtonの有効/無効を設定.<br>
     * デフォルトではFalse<br>
     * エラーではない場合にTrue
     */
    private void setPositiveButtonEnabled() {
        final boolean flag = checkHostName();
        // Called on each text change, so OK follows the validity of the current text.
        positiveButton.setEnabled(flag);
    }

    /**
     * ホスト名、IPアドレスに問題ないかをチェックする.
     * @return 問題ないか
     */
    private boolean checkHostName() {
        final String hostName = editText.getText().toString();

        // An empty field is not treated as an error. The message is cleared and OK is disabled.
        if (hostName.length() == 0) {
            editText.setError(null);
            return false;
        }

        if (!hostName.matches("^[a-zA-Z0-9 -/:-@\\[-\\`\\{-\\~]+$")) {
            editText.setError(SpspApplication.getResourceString(R.string.hostname_length_error));
            return false;
        }

        // Inputs of 256 characters or more are rejected with the same message as the character
        // check.
        if (255 < hostName.length()) {
            editText.setError(SpspApplication.getResourceString(R.string.hostname_length_error));
            return false;
        }
        return true;
    }

    /**
     * 入力を検知.<br>
     * 処理がない場合はEmptyで実装している.
     *
     * @param s の文字列
     * @param start の開始位置
     * @param count のカウント
     * @param after のカウント
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    /**
     * 入力を検知.<br>
     * 処理がない場合はEmptyで実装している.
     *
     * @param s の内容
     * @param start の開始
     * @param before の前
     * @param count のカウント
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    /**
     * 入力を検知.
     *
     * @param s の文字列
     */
    @Override
    public void afterTextChanged(final Editable s) {
        // The only one of the three watcher callbacks with behaviour, because validation needs the
        // finished text.
        setPositiveButtonEnabled();
    }

    @Override
    public Loader<SpspPrinterInfo> onCreateLoader(final int id, final Bundle args) {
        // 通信中ダイアログ表示
        showProgressDialog();

        // args must carry the host name under loaderBundleKey_HOSTNAME, and every restartLoader
        // and initLoader call here supplies it. When initLoader reattaches to an existing loader,
        // this method is not called, and the restored progress dialog is used instead.
        return new PrinterInfoLoader(getActivity(), args.getString(loaderBundleKey_HOSTNAME));
    }

    /**
     * プログレスダイアログを表示する。
     */
    private void showProgressDialog() {
        // A dialog is created only when none is held. A second call while one is shown, such as
        // the one from onCreateLoader after the comparison task, does nothing.
        if (progressDialogFragment == null) {
            progressDialogFragment = ProgressDialogFragment.newInstance(
                    SpspApplication.getResourceString(R.string.progressdialog_title),
                    SpspApplication.getResourceString(R.string.progressdialog_message));
            progressDialogFragment.showProgressDialog(getActivity());
        }
    }

    @Override
    public void onLoadFinished(final Loader<SpspPrinterInfo> loader, final SpspPrinterInfo data) {
        // 通信中ダイアログ 非表示
        hideProgressDialog();

        // Without an activity, the result is dropped, but the flag below is still cleared.
        if (getActivity() != null) {
            if (data != null) {
                final Bundle bundle = new Bundle();
                bundle.putString(ONADDDIALOGCLICKED_BUNDLEKEY_HOSTNAME, data.getHostName());
                bundle.putString(ONADDDIALOGCLICKED_BUNDLEKEY_MODELNAME, data.getModelName());
                bundle.putString(ONADDDIALOGCLICKED_BUNDLEKEY_LOCATION , data.getLocation());
                addDialogClickListener.onAddDialogClicked(bundle);
                // Destroying loader 0 stops its cached result from being delivered again when the
                // loader manager restarts, which would otherwise call onAddDialogClicked twice.
                LoaderManager.getInstance(getActivity()).destroyLoader(0);
            } else {
                // A null result means the printer could not be queried. The error is shown and OK
                // is re-enabled so the user can retry or edit.
                editText.setError(getString(R.string.snmp_error));
                positiveButton.setEnabled(true);
            }
        }
        okClicked = false;
    }

    /**
     * プログレスダイアログを非表示にする。
     */
    private void hideProgressDialog() {
        if (progressDialogFragment != null) {
            progressDialogFragment.hideProgressDialog();
            // Clearing the field lets the next showProgressDialog create a fresh dialog.
            progressDialogFragment = null;
        }
    }

    @Override
    public void onLoaderReset(final Loader<SpspPrinterInfo> loader) {
    }

    /**
     * 入力ダイアログがホスト名の追加で閉じたときに、実行する処理を記述するリスナ.
     *
     */
    public interface OnAddDialogClickListener {

        /**
         * 追加時に呼び出される.
         *
         * @param data 追加されたプリンターの情報
         */
        void onAddDialogClicked(Bundle data);
    }

}
