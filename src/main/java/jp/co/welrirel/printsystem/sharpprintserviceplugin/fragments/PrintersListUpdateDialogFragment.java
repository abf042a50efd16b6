/*
 * Reuses the add-host dialog for editing one stored printer. The parent's dialog is built first,
 * then retitled and, on first creation only, filled with the stored host name. The parent's click
 * listener is replaced in onAttach by one that adds the edited printer's id to the result before
 * passing it on. The id and host name are read only from the arguments set by newInstance, so the
 * fragment must be created through it.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;

/**
 * プリンター編集時のホスト名入力ダイアログ. The add dialog with the stored host name filled in; the
 * duplicate checks leave out the edited printer, and the result, with the printer's id, goes to
 * the target fragment.
 */
public class PrintersListUpdateDialogFragment extends PrintersListAddDialogFragment {

    private static final String ARG_ID = "ID";
    private static final String ARG_HOSTNAME = "HOSTNAME";

    public static PrintersListUpdateDialogFragment newInstance(int id, String hostName) {
        final PrintersListUpdateDialogFragment fragment = new PrintersListUpdateDialogFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_HOSTNAME, hostName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Assigned after super.onAttach, so it overwrites any listener the parent set while
        // attaching. It adds the edited id under DIALOG_RESULT_ID to the parent's bundle and hands
        // it to the target, which must implement OnUpdateDialogClickListener.
        addDialogClickListener = data -> {
            data.putInt("DIALOG_RESULT_ID", getArguments().getInt(ARG_ID));
            ((OnUpdateDialogClickListener) getTargetFragment()).onUpdateDialogClicked(data);
        };
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.printers_update_dialog_title);
        // After recreation the EditText restores what the user typed, and filling it again would
        // overwrite that with the stored name.
        if (savedInstanceState == null) {
            ((EditText) dialog.findViewById(R.id.printers_add_hostname_edittext))
                    .setText(getArguments().getString(ARG_HOSTNAME));
        }
        return dialog;
    }

    @Override
    protected boolean isDuplicate(final PrintersDAO dao, final String hostName) {
        // Exact, case-sensitive comparison with the host names of the other printers. For example,
        // editing id 3 and keeping its host "a" finds no match, because id 3 is not in the
        // compared list.
        for (final DbPrinterInfo printerInfo : findComparedPrinters(dao)) {
            if (printerInfo.getHostName().equals(hostName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<DbPrinterInfo> findComparedPrinters(final PrintersDAO dao) {
        final List<DbPrinterInfo> others = new ArrayList<>();
        for (final DbPrinterInfo printerInfo : dao.findAll()) {
            // A row whose id equals the edited id is skipped; all other rows are kept in findAll
            // order.
            if (printerInfo.getId() != getArguments().getInt(ARG_ID)) {
                others.add(printerInfo);
            }
        }
        return others;
    }

    /**
     * 編集ダイアログがホスト名の更新で閉じたときに、実行する処理を記述するリスナ.
     */
    public interface OnUpdateDialogClickListener {
        void onUpdateDialogClicked(Bundle data);
    }
}
