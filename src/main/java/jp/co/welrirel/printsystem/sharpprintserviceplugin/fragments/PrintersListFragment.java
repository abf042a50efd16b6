/*
 * Shows the stored printers in a list and keeps the database and the PrinterListAdapter in step.
 * The adapter is filled from PrintersDAO on first creation, or from the saved Parcelable list
 * after recreation. Additions, edits and deletions are written to the database first, and then the
 * same objects are applied to the adapter. Tapping a row opens the update dialog, and its result
 * arrives in onUpdateDialogClicked. A long press starts a multi-choice action mode whose delete
 * item opens a confirmation dialog. Confirming that dialog leads to removePrinters, which deletes
 * the checked rows and ends the action mode that MultiChoiceCallback stored.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.adapters.PrinterListAdapter;

/**
 * 登録済みネットワークプリンタ管理画面のメインFragment.
 *
 */
public class PrintersListFragment extends ListFragment implements
        PrintersListRemoveDialogFragment.OnRemoveDialogClickListener,
        PrintersListUpdateDialogFragment.OnUpdateDialogClickListener {

    /**
     * ホスト名削除確認ダイアログのフラグメントタグ文字.
     */
    private static final String fragmentTag_RemoveDialog = "PrintersListRemoveDialogFragment";

    /**
     * プリンター編集ダイアログフラグメントのタグ文字.
     */
    private static final String fragmentTag_UpdateDialog = "PrintersListUpdateDialogFragment";

    /**
     * savedInstanceStateのBundleに使用するキー.<br>
     * プリンター一覧のキー.
     */
    private static final String savedInstanceStateBundleKey_ListData = "EXTRA_LISTDATA";

    /**
     * ハンドラー.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation, the list comes from the saved bundle. Setting the adapter first makes
        // initializeListView skip the database query.
        if (savedInstanceState != null) {
            final PrinterListAdapter adapter = new PrinterListAdapter(getActivity());
            setListAdapter(adapter);
            adapter.addAll(savedInstanceState.<DbPrinterInfo>getParcelableArrayList(savedInstanceStateBundleKey_ListData));
        }
        initializeListView();
        setEmptyText(getString(R.string.printers_add_no_printer_info));
    }

    /**
     * プリンターの追加.
     *
     * @param hostName 追加するプリンターのホスト名
     * @param modelName モデル名
     * @param location Location
     */
    public void addPrinter(final String hostName, final String modelName, final String location) {
        // データの追加
        if (getListAdapter() != null) {
            final DbPrinterInfo printerInfo = new DbPrinterInfo(modelName, hostName, location);
            final PrintersDatabaseHelper helper = new PrintersDatabaseHelper(getActivity(), null);
            final PrintersDAO dao = new PrintersDAO(helper.getWritableDatabase());
            // The row id returned by insert is narrowed to int and stored on the item, so later
            // updates and deletes can find the row.
            printerInfo.setId((int) dao.insert(printerInfo));
            ((PrinterListAdapter) getListAdapter()).addPrinter(printerInfo);
        }
    }

    /**
     * プリンターの更新.
     *
     * @param printerId プリンターを更新するId
     * @param hostName 更新するプリンターのホスト名
     * @param modelName プリンターモデル名
     * @param location Location
     */
    private void updatePrinter(final int printerId, final String hostName,
            final String modelName, final String location) {

        // データの更新
        if (getListAdapter() != null) {
            // The existing id is kept, so update changes the stored row instead of adding a new
            // one.
            final DbPrinterInfo printerInfo = new DbPrinterInfo(printerId,
                    modelName, hostName, location);
            final PrintersDatabaseHelper helper = new PrintersDatabaseHelper(getActivity(), null);
            final PrintersDAO dao = new PrintersDAO(helper.getWritableDatabase());
            dao.update(printerInfo);
            ((PrinterListAdapter) getListAdapter()).updatePrinter(printerInfo);
        }
    }

    private void initializeListView() {
        // The database is read only when no adapter exists yet, which is the first creation
        // without saved state.
        if (getListAdapter() == null) {
            final PrinterListAdapter adapter = new PrinterListAdapter(getActivity());
            setListAdapter(adapter);

            final PrintersDatabaseHelper helper = new PrintersDatabaseHelper(getActivity(), null);
            final PrintersDAO dao = new PrintersDAO(helper.getReadableDatabase());
            adapter.addAll(dao.findAll());
        }
        // In modal multiple-choice mode, a long press starts the action mode handled by
        // mMultiChoiceCallback.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(mMultiChoiceCallback);
        ((PrinterListAdapter) getListAdapter()).notifyDataSetChanged();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                    final int position, final long id) {
                // The position indexes straight into the adapter. The id and host name are what
                // the update dialog is opened with.
                final DbPrinterInfo printerInfo = ((PrinterListAdapter) getListAdapter()).getItem(position);
                final PrintersListUpdateDialogFragment dialog =
                        PrintersListUpdateDialogFragment.newInstance(printerInfo.getId(), printerInfo.getHostName());
                // Makes this fragment, which implements OnUpdateDialogClickListener, the dialog's
                // target.
                dialog.setTargetFragment(PrintersListFragment.this, 0);
                dialog.show(getFragmentManager(),
                        fragmentTag_UpdateDialog);
            }
        });
    }

    /**
     * A single instance, so removePrinters can reach the action mode stored in it.
     */
    private final MultiChoiceCallback mMultiChoiceCallback = new MultiChoiceCallback();

    /**
     * 複数選択用のアクションモード.<br>
     * MultiChoiceModeListenerの実装
     *
     */
    private class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener {
        /**
         * アクションモード.
         */
        public ActionMode mActionMode = null;

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {

            switch (item.getItemId()) {
                case R.id.deleteButton:
                    // 選択状態を保持したまま削除確認ダイアログを表示
                    final FragmentManager fm = getFragmentManager();
                    final PrintersListRemoveDialogFragment removeDialog =
                    		PrintersListRemoveDialogFragment.newInstance();
                    removeDialog.setTargetFragment(PrintersListFragment.this, 0);
                    removeDialog.show(fm, fragmentTag_RemoveDialog);
                    // The mode is kept so that removePrinters can finish it once the user
                    // confirms. The checked rows stay selected while the dialog is open.
                    mActionMode = mode;
                    break;
                default:
                    break;
            }
            // Every item, known or not, is reported as handled.
            return true;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.actionbarmenu_actionmode, menu);
            // Also reached when the list restores its action mode after the activity is
            // recreated, so the mode is kept here for removePrinters to finish.
            mActionMode = mode;
            ((PrinterListAdapter) getListAdapter()).setMultipleMode(true);
            ((PrinterListAdapter) getListAdapter()).notifyDataSetChanged();
            return true;
        }

        /**
         * Runs however the mode ends, including through finish in removePrinters, so rows return
         * to single mode.
         */
        @Override
        public void onDestroyActionMode(final ActionMode mode) {
            ((PrinterListAdapter) getListAdapter()).setMultipleMode(false);
            ((PrinterListAdapter) getListAdapter()).notifyDataSetChanged();
        }

        /**
         * Redraws the rows so that their checked state is shown.
         */
        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id,
                final boolean checked) {
            ((PrinterListAdapter) getListAdapter()).notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
            return true;
        }

    }

    /**
     * 選択したプリンターを削除する.<br>
     *
     */
    private void removePrinters() {
        final PrinterListAdapter adapter = (PrinterListAdapter) getListAdapter();
        // The checked positions are keyed by list index and read against the adapter's list in
        // order. For example, with three rows and positions 0 and 2 checked, items 0 and 2 are
        // collected.
        final SparseBooleanArray checkedItemPositions = getListView().getCheckedItemPositions();
        final ArrayList<DbPrinterInfo> removeItemList = new ArrayList<DbPrinterInfo>();
        for (int i = 0; i < adapter.getPrinterList().size(); i++) {
            if (checkedItemPositions.get(i)) {
                removeItemList.add(adapter.getPrinterList().get(i));
            }
        }
        final PrintersDatabaseHelper helper = new PrintersDatabaseHelper(getActivity(), null);
        final PrintersDAO dao = new PrintersDAO(helper.getWritableDatabase());
        // The adapter and the action mode change only when the database delete reports success.
        // Otherwise, the rows and the selection stay as they are.
        if (dao.delete(removeItemList)) {
            adapter.removePrinters(removeItemList);
            adapter.setMultipleMode(false);
            adapter.notifyDataSetChanged();
            // mActionMode is always set at this point, because this method is reached only through
            // the remove dialog, which is opened while the action mode is active.
            mMultiChoiceCallback.mActionMode.finish();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The whole printer list is saved, so recreation restores it without a database read.
        outState.putParcelableArrayList(savedInstanceStateBundleKey_ListData,
                ((PrinterListAdapter) getListAdapter()).getPrinterList());
    }

    @Override
    public void onRemoveDialogClicked(Bundle data) {
        // The remove dialog's result is a string compared with the OK button label. Any other
        // value, such as cancel, removes nothing.
        String result = data.getString("DIALOG_RESULT");

        if (getString(android.R.string.ok).equals(result)) {
            removePrinters();
        }
    }

    @Override
    public void onUpdateDialogClicked(final Bundle data) {
        // The id uses its own key. The host, model and location use the add dialog's public keys.
        final int id = data.getInt("DIALOG_RESULT_ID");
        final String hostName = data.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_HOSTNAME);
        final String modelName = data.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_MODELNAME);
        final String location = data.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_LOCATION);

        updatePrinter(id, hostName, modelName, location);

        // Posting delays the dismiss until the current callback has returned. Looking the dialog
        // up by tag finds the instance shown now, even after recreation, and a missing one is
        // skipped.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                final PrintersListUpdateDialogFragment updateDialogFragment =
                        (PrintersListUpdateDialogFragment) getFragmentManager()
                        .findFragmentByTag(fragmentTag_UpdateDialog);
                if (updateDialogFragment != null) {
                    updateDialogFragment.dismiss();
                }
            }
        });

    }

}
