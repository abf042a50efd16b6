/*
 * Asks the user to confirm removing the selected printer; the dialog itself deletes nothing. The
 * fragment that shows it must set itself as target fragment and implement
 * OnRemoveDialogClickListener, because the OK handler casts getTargetFragment() to that interface
 * and calls it directly.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;

/**
 * 選択したプリンターの削除確認ダイアログ. OK hands the OK label back to the target fragment under
 * DIALOG_RESULT; Cancel hands nothing back.
 */
public class PrintersListRemoveDialogFragment extends DialogFragment {

    public static PrintersListRemoveDialogFragment newInstance() {
        return new PrintersListRemoveDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.printers_remove_dialog_title)
                .setMessage(R.string.printers_remove_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    final Bundle bundle = new Bundle();
                    // The value is the localized OK label, so a listener that checks it has to
                    // compare against getString(android.R.string.ok), not a fixed string.
                    bundle.putString("DIALOG_RESULT", getString(android.R.string.ok));
                    ((OnRemoveDialogClickListener) getTargetFragment()).onRemoveDialogClicked(bundle);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * 削除確認ダイアログのOKで呼び出されるリスナ.
     */
    public interface OnRemoveDialogClickListener {
        void onRemoveDialogClicked(Bundle data);
    }
}
