/*
 * Shows extra print settings for one print job and writes the user's choices back into that job's
 * advanced options. On first creation the job and printer come from the hosting activity's intent.
 * After recreation they come from the saved bundle, so choices already made survive.
 * onActivityCreated resolves a media size, fills the media type, binding and staple spinners, and
 * selects stored or default values. Each selection rebuilds printJobInfo through onItemSelected
 * and setAdvancedOption, and the activity reads the result with getPrintJobInfo. mediaSize must be
 * set before any list or check that asks whether the paper is an envelope or postcard.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.KeyValueStringPair;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PjlUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrintJobInfoUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.adapters.KeyValueStringPairArrayAdapter;

/**
 * 詳細印刷設定フラグメント.
 */
public class AdvancedPrintOptionsFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Replaced by a newly built copy on every selection. It is also saved in onSaveInstanceState,
     * so choices outlive recreation.
     */
    private PrintJobInfo printJobInfo;
    private PrinterInfo printerInfo;
    /**
     * Set from the job and the printer's supported sizes in onActivityCreated. isEnvelope,
     * isPostCard and getMediaTypeList all dereference it.
     */
    private PrintAttributes.MediaSize mediaSize;

    /**
     * Bundle keys used both when saving and when restoring, so they must stay identical.
     */
    private static final String saveInstanceStateBundleKey_PrintJobInfo = "PRINT_JOB_INFO";
    private static final String saveInstanceStateBundleKey_PrinterInfo = "PRINTER_INFO";

    public AdvancedPrintOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * アクティビティから呼び出されるgetter
     *
     * @return PrintJobInfo
     */
    public PrintJobInfo getPrintJobInfo() {
        // Returns the latest rebuilt job, including every advanced option chosen so far.
        return printJobInfo;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null bundle means first creation. Otherwise the saved copies are used, and they may
        // already carry selections.
        if (savedInstanceState == null) {
            printJobInfo = getActivity().getIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
            printerInfo = getActivity().getIntent().getParcelableExtra(PrintService.EXTRA_PRINTER_INFO);
        } else {
            printJobInfo = savedInstanceState.getParcelable(saveInstanceStateBundleKey_PrintJobInfo);
            printerInfo = savedInstanceState.getParcelable(saveInstanceStateBundleKey_PrinterInfo);
        }

        // A missing job or missing printer id ends the activity as cancelled before any view work
        // happens.
        if (printJobInfo == null
                || printJobInfo.getPrinterId() == null
                || printJobInfo.getPrinterId().getLocalId() == null) {
            // 想定外の場合は キャンセルで終了
            getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
            getActivity().finish();
            return;
        }

        // MediaSizeから封筒、はがきを判定し、用紙タイプの選択肢を決める。
        mediaSize = PjlUtil.getValidMediaSize(printJobInfo, printerInfo.getCapabilities().getMediaSizes());

        // 両面単面指定の設定項目を非表示にする。
        LinearLayout linearLayoutDuplex = getView().findViewById(R.id.linearlayout_duplex);
        // With the duplex row hidden, only the media type, binding and staple spinners can produce
        // selections.
        linearLayoutDuplex.setVisibility(View.GONE);

        // 用紙タイプ
        Spinner spinnerMediaType = getView().findViewById(R.id.spinner_mediatype);
        // Ten fixed entries, plus ENVELOPE and/or POSTCARD when the resolved size matches them.
        List<KeyValueStringPair> mediaTypeList = getMediaTypeList();
        KeyValueStringPairArrayAdapter keyValueStringPairArrayAdapterMediaType =
                new KeyValueStringPairArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, mediaTypeList);
        keyValueStringPairArrayAdapterMediaType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMediaType.setAdapter(keyValueStringPairArrayAdapterMediaType);
        // スピナーの選択をセット
        String mediaType = getAdvancedOptionMediaType();
        if (mediaType == null) { // 指定なしの場合は、mediaSizeから封筒、はがきを判定する。
            // Example: with no stored type and an envelope size, "ENVELOPE" is chosen.
            // getMediaTypeList added that entry for the same size.
            if (isEnvelope()) {
                mediaType = "ENVELOPE";
            } else if (isPostCard()) {
                mediaType = "POSTCARD";
            } else {
                mediaType = "DEFAULTMEDIATYPE";
            }
        }
        int indexMediaType = keyValueStringPairArrayAdapterMediaType.getPosition(mediaType);
        // Example: a stored "POSTCARD" when the size is now an envelope is not in the list, so
        // "ENVELOPE" is selected instead.
        if (indexMediaType == -1) { // 値が一覧に見つからない＝無効な値→ダミーの値に変更
            String dummyMediaType = "DEFAULTMEDIATYPE";
            if (isEnvelope()) {
                dummyMediaType = "ENVELOPE";
            } else if (isPostCard()) {
                dummyMediaType = "POSTCARD";
            }
            indexMediaType = keyValueStringPairArrayAdapterMediaType.getPosition(dummyMediaType);
        }
        // The listener is attached only after this initial selection is set.
        spinnerMediaType.setSelection(indexMediaType, false);
        // モードが1つしか無い場合は無効にする。
        if (mediaTypeList.size() > 1) {
            // Only an enabled spinner gets the listener, so a single-choice list never writes into
            // the job.
            spinnerMediaType.setEnabled(true);
            spinnerMediaType.setOnItemSelectedListener(this);
        } else {
            spinnerMediaType.setEnabled(false);
        }

        // Binding and staple are set up after media type. Each is rebuilt again later from
        // onItemSelected.
        initializeSpinnerBinding();
        initializeSpinnerStaple();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putParcelable(saveInstanceStateBundleKey_PrintJobInfo, printJobInfo);
        bundle.putParcelable(saveInstanceStateBundleKey_PrinterInfo, printerInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.advanced_print_options_fragment, container, false);
    }

    private void initializeSpinnerBinding() {
        Spinner spinnerBinding = getView().findViewById(R.id.spinner_binding);
        spinnerBinding.setOnItemSelectedListener(null); // ここでいったんonItemSelectedをOffにしないと、無効な値が選択された時に巻き込まれてイベントが走ってしまう。
        List<KeyValueStringPair> bindingList = getBindingList();
        KeyValueStringPairArrayAdapter keyValueStringPairArrayAdapterBinding =
                new KeyValueStringPairArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, bindingList);
        keyValueStringPairArrayAdapterBinding.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBinding.setAdapter(keyValueStringPairArrayAdapterBinding);
        // スピナーの選択をセット
        String binding = getAdvancedOptionBinding();  // 指定なしの場合は一覧の先頭を選択する。
        if (binding == null) {
            // No stored binding selects the first key, "LEFTEDGE". getBindingList always returns
            // three entries, so get(0) is valid.
            binding = bindingList.get(0).getKey();
        }
        int indexBinding = keyValueStringPairArrayAdapterBinding.getPosition(binding);
        spinnerBinding.setSelection(indexBinding, false);
        // モードが1つしか無い場合は無効にする。
        if (bindingList.size() > 1) {
            // The binding list always has three entries, so this branch always runs and the
            // spinner is always enabled.
            spinnerBinding.setEnabled(true);
            spinnerBinding.setOnItemSelectedListener(this);
        } else {
            spinnerBinding.setEnabled(false);
        }
    }

    private void initializeSpinnerStaple() {
        Spinner spinnerStaple = getView().findViewById(R.id.spinner_staple);
        spinnerStaple.setOnItemSelectedListener(null);  // ここでいったんonItemSelectedをOffにしないと、無効な値が選択された時に巻き込まれてイベントが走ってしまう。
        List<KeyValueStringPair> stapleList = getStapleList();
        KeyValueStringPairArrayAdapter keyValueStringPairArrayAdapterStaple =
                new KeyValueStringPairArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stapleList);
        keyValueStringPairArrayAdapterStaple.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStaple.setAdapter(keyValueStringPairArrayAdapterStaple);
        // スピナーの選択をセット
        String staple = getAdvancedOptionStaple();  // 指定なしの場合は一覧の先頭を選択する。
        if (staple == null) {
            // No stored staple selects "NONE", the first of the three fixed entries.
            staple = stapleList.get(0).getKey();
        }
        int indexStaple = keyValueStringPairArrayAdapterStaple.getPosition(staple);
        spinnerStaple.setSelection(indexStaple, false);
        // モードが1つしか無い場合は無効にする。
        if (stapleList.size() > 1) {
            spinnerStaple.setEnabled(true);
            spinnerStaple.setOnItemSelectedListener(this);
        } else {
            spinnerStaple.setEnabled(false);
        }
    }

    /**
     * Keys are the same OFF/LONG/SHORT values that getAdvancedOptionDuplex returns.
     */
    private List<KeyValueStringPair> getDuplexList() {
        final List<KeyValueStringPair> list = new ArrayList<>();
        list.add(new KeyValueStringPair("OFF", SpspApplication.getResourceString(R.string.printoption_duplex_off)));
        list.add(new KeyValueStringPair("LONG", SpspApplication.getResourceString(R.string.printoption_duplex_long)));
        list.add(new KeyValueStringPair("SHORT", SpspApplication.getResourceString(R.string.printoption_duplex_short)));
        return list;
    }

    /**
     * DEFAULTMEDIATYPE comes first. The envelope and postcard entries are appended last, and only
     * for matching sizes.
     */
    private List<KeyValueStringPair> getMediaTypeList() {
        final List<KeyValueStringPair> list = new ArrayList<>();
        list.add(new KeyValueStringPair("DEFAULTMEDIATYPE", SpspApplication.getResourceString(R.string.printoption_mediatype_defaultmediatype)));
        list.add(new KeyValueStringPair("PLAIN", SpspApplication.getResourceString(R.string.printoption_mediatype_plain)));
        list.add(new KeyValueStringPair("LETTERHEAD", SpspApplication.getResourceString(R.string.printoption_mediatype_letterhead)));
        list.add(new KeyValueStringPair("PREPRINTED", SpspApplication.getResourceString(R.string.printoption_mediatype_preprinted)));
        list.add(new KeyValueStringPair("PREPUNCHED", SpspApplication.getResourceString(R.string.printoption_mediatype_prepunched)));
        list.add(new KeyValueStringPair("RECYCLED", SpspApplication.getResourceString(R.string.printoption_mediatype_recycled)));
        list.add(new KeyValueStringPair("COLOR", SpspApplication.getResourceString(R.string.printoption_mediatype_color)));
        list.add(new KeyValueStringPair("LABELS", SpspApplication.getResourceString(R.string.printoption_mediatype_labels)));
        list.add(new KeyValueStringPair("BOND", SpspApplication.getResourceString(R.string.printoption_mediatype_bond)));
        list.add(new KeyValueStringPair("TRANSPARENCY", SpspApplication.getResourceString(R.string.printoption_mediatype_transparency)));
        if (isEnvelope()) {
            list.add(new KeyValueStringPair("ENVELOPE", SpspApplication.getResourceString(R.string.printoption_mediatype_envelope)));
        }
        if (isPostCard()) {
            list.add(new KeyValueStringPair("POSTCARD", SpspApplication.getResourceString(R.string.printoption_mediatype_postcard)));
        }
        return list;
    }

    private List<KeyValueStringPair> getBindingList() {
        final List<KeyValueStringPair> list = new ArrayList<>();
        list.add(new KeyValueStringPair("LEFTEDGE", SpspApplication.getResourceString(R.string.printoption_binding_left)));
        list.add(new KeyValueStringPair("RIGHTEDGE", SpspApplication.getResourceString(R.string.printoption_binding_right)));
        list.add(new KeyValueStringPair("UPPEREDGE", SpspApplication.getResourceString(R.string.printoption_binding_upper)));
        return list;
    }

    private List<KeyValueStringPair> getStapleList() {
        final List<KeyValueStringPair> list = new ArrayList<>();
        list.add(new KeyValueStringPair("NONE", SpspApplication.getResourceString(R.string.printoption_staple_none)));
        list.add(new KeyValueStringPair("ONE", SpspApplication.getResourceString(R.string.printoption_staple_one)));
        list.add(new KeyValueStringPair("TWO", SpspApplication.getResourceString(R.string.printoption_staple_two)));
        return list;
    }

    /**
     * Depends on mediaSize being set, so it must not run before onActivityCreated assigns it.
     */
    private boolean isEnvelope() { // uses mediaSize
        return PjlUtil.isEnvelope(mediaSize.getId());
    }

    private boolean isPostCard() {  // uses mediaSize
        return PjlUtil.isPostCard(mediaSize.getId());
    }

    /**
     * printJobInfoの片面/両面指定オプションの内容を独自のkeyvalue値に変換して返す。
     *
     * @return key値
     */
    private String getAdvancedOptionDuplex() { // uses printJobInfo
        String keyValue;
        // Maps the platform duplex constants to list keys. Any other value yields null.
        int duplexMode = printJobInfo.getAttributes().getDuplexMode();
        switch (duplexMode) {
            case PrintAttributes.DUPLEX_MODE_NONE:
                keyValue = "OFF";
                break;
            case PrintAttributes.DUPLEX_MODE_LONG_EDGE:
                keyValue = "LONG";
                break;
            case PrintAttributes.DUPLEX_MODE_SHORT_EDGE:
                keyValue = "SHORT";
                break;
            default:
                keyValue = null;
        }
        return keyValue;
    }

    private String getAdvancedOptionMediaType() { // uses printJobInfo
        String value = null;
        // MEDIATYPE is ignored unless the SETMEDIATYPE marker is present. This separates an
        // explicit choice from no choice.
        if (getAdvancedOption("SETMEDIATYPE") != null) {
            value = getAdvancedOption("MEDIATYPE");
        }
        return value;

    }

    private String getAdvancedOptionBinding() { // uses printJobInfo
        return getAdvancedOption("BINDING");
    }

    private String getAdvancedOptionStaple() { // uses printJobInfo
        return getAdvancedOption("STAPLE");
    }

    private String getAdvancedOption(String key) {
        String value = null;
        // Returns null when the key is absent, which lets each caller fall back to its own
        // default.
        if (PrintJobInfoUtil.hasAdvancedOption(printJobInfo, key)) {
            value = PrintJobInfoUtil.getAdvancedStringOption(printJobInfo, key);
        }
        return value;
    }

    private void setAdvancedOption(int id, String value) {
        // The builder copies the current job. The new option is added and the field is replaced
        // with the built result.
        PrintJobInfo.Builder builder = new PrintJobInfo.Builder(printJobInfo);
        switch (id) {
            case (R.id.spinner_duplex):
                builder.putAdvancedOption("DUPLEX", value);
                break;
            case (R.id.spinner_mediatype):
                builder.putAdvancedOption("MEDIATYPE", value);
                // This marker is what makes getAdvancedOptionMediaType return the stored type on
                // later reads.
                builder.putAdvancedOption("SETMEDIATYPE", "true");
                break;
            case (R.id.spinner_staple):
                builder.putAdvancedOption("STAPLE", value);
                break;
            case (R.id.spinner_binding):
                builder.putAdvancedOption("BINDING", value);
                break;
            // An unknown spinner id just rebuilds an unchanged copy of the job.
            default:
        }
        printJobInfo = builder.build();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Spinner spinner = (Spinner) parent;
        KeyValueStringPair selectedKeyValueStringPair = (KeyValueStringPair) spinner.getSelectedItem();
        // The selected pair's key, not its display text, is stored in the job.
        setAdvancedOption(spinner.getId(), selectedKeyValueStringPair.getKey());
        // A duplex change rebuilds the binding spinner, and a media type change rebuilds the
        // staple spinner. Each re-reads its option from the updated job, with the listener
        // detached during the rebuild.
        switch (spinner.getId()) {
            case (R.id.spinner_duplex):
                initializeSpinnerBinding();
                break;
            case (R.id.spinner_mediatype):
                initializeSpinnerStaple();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }
}
