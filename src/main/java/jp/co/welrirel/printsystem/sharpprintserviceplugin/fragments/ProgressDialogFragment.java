/*
 * Shows an indeterminate spinner dialog with a caller-given title and message. A caller builds it
 * with newInstance, shows it with showProgressDialog and must close it later with
 * hideProgressDialog on the same instance, since the back key and outside touches do not close it.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * 通信中ダイアログ. Not cancellable: it is shown while a printer is queried and is hidden by the
 * code that showed it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_MESSAGE = "MESSAGE";
    private static final String fragmentTag_Progress = "ProgressDialogFragment";

    public static ProgressDialogFragment newInstance(String title, String message) {
        final ProgressDialogFragment fragment = new ProgressDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // The flag is set on the fragment, which applies it to the dialog it creates in
        // onCreateDialog.
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString(ARG_TITLE));
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    /**
     * プログレスダイアログを表示する。
     */
    public void showProgressDialog(FragmentActivity activity) {
        // Uses a fixed tag, so every progress dialog is added under the same name.
        show(activity.getSupportFragmentManager(), fragmentTag_Progress);
    }

    /**
     * プログレスダイアログを非表示にする。
     */
    public void hideProgressDialog() {
        // Allowing state loss lets the dismissal go through even after the activity has saved its
        // state, for example when a query ends while the app is in the background. A plain dismiss
        // would throw in that case.
        dismissAllowingStateLoss();
    }
}
