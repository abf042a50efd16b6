/*
 * Backs a ListView of DbPrinterInfo rows that show each printer's name and host name, with a
 * checkbox only in multiple-selection mode. Rows come from printers_list_item inflated in getView.
 * Callers add, replace by ID and remove printers through thin wrappers over ArrayAdapter's list
 * methods. setMultipleMode switches the checkbox, and rows change only when they are next bound.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;

/**
 * プリンタの一覧に表示するアダプターです。
 */
public class PrinterListAdapter extends ArrayAdapter<DbPrinterInfo> {

    /**
     * Read in getView each time a row is bound; setting it does not notify the adapter.
     */
    private boolean multipleMode = false;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public PrinterListAdapter(final Context context) {
        // The resource ID 0 is never inflated, because getView inflates its own row layout.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable final View convertView, @NonNull final ViewGroup parent) {
        View base = convertView;
        // Recycled rows are reused, and every shown field is set again below, so a reused row
        // shows the current item.
        if (base == null) {
            base = LayoutInflater.from(getContext()).inflate(R.layout.printers_list_item, parent, false);
        }

        final DbPrinterInfo printerInfo = getItem(position);
        final TextView name = base.findViewById(R.id.printer_name);
        name.setText(printerInfo.getName());
        final TextView hostName = base.findViewById(R.id.hostname);
        hostName.setText(printerInfo.getHostName());

        final CheckBox selectCheckBox = base.findViewById(R.id.list_check);
        // The checkbox mirrors the ListView's own checked state for this position, so the adapter
        // keeps no selection itself. The parent must be a ListView or the cast fails.
        final ListView listView = (ListView) parent;

        if (multipleMode) {
            // 複数選択モード(true)
            selectCheckBox.setChecked(listView.isItemChecked(position));
            selectCheckBox.setVisibility(View.VISIBLE);
        } else {
            // 単一選択モード(false)
            selectCheckBox.setVisibility(View.GONE);
        }

        return base;
    }

    /**
     * アダプターにプリンター情報を追加します。
     *
     * @param addInfo 追加するプリンター情報。
     */
    public void addPrinter(final DbPrinterInfo addInfo) {
        super.add(addInfo);
    }

    /**
     * アダプターにプリンター更新情報を追加します。
     *
     * @param updateInfo 更新するプリンター情報。
     */
    public void updatePrinter(final DbPrinterInfo updateInfo) {
        DbPrinterInfo info;

        for (int i = 0, size = getCount(); i < size; i++) {
            info = getItem(i);
            // Inserting the new item at i pushes the old one to i + 1, and removing it afterwards
            // leaves the replacement at the original position. Only the first matching ID is
            // replaced, and nothing changes when no ID matches.
            if (info.getId() == updateInfo.getId()) {
                super.insert(updateInfo, i);
                super.remove(info);
                break;
            }
        }
    }

    /**
     * プリンター一覧を返します。
     *
     * @return プリンター一覧
     */
    public ArrayList<DbPrinterInfo> getPrinterList() {
        // The result is a new ArrayList holding the same DbPrinterInfo objects. Changing the list
        // leaves the adapter alone, but changing an item changes what the adapter holds.
        final int size = getCount();
        final ArrayList<DbPrinterInfo> arrayList = new ArrayList<>();

        for (int i = 0; i < size; i++) {
            arrayList.add(getItem(i));
        }
        return arrayList;
    }

    /**
     * プリンター一覧を追加します。
     */
    public void addAll(ArrayList<DbPrinterInfo> collection) {
        // Overloads ArrayAdapter.addAll(Collection) for ArrayList arguments; items are appended in
        // iteration order.
        super.addAll(collection);
    }


    /**
     * アダプターからプリンター情報を削除します。
     *
     * @param removeList 削除するプリンター情報のリスト。
     */
    public void removePrinters(final ArrayList<DbPrinterInfo> removeList) {

        // ArrayAdapter.remove drops the first matching item, and entries not in the adapter are
        // ignored.
        for (final DbPrinterInfo info : removeList) {
            remove(info);
        }
    }

    /**
     * 複数選択モードの状態を取得するメソッドです。
     *
     * @return 複数選択モードの状態
     */
    public boolean isMultipleMode() {
        return multipleMode;
    }

    /**
     * 複数選択モードの状態を設定するメソッドです。
     *
     * @param multipleMode 複数選択モードの状態
     */
    public void setMultipleMode(final boolean multipleMode) {
        this.multipleMode = multipleMode;
    }

}
