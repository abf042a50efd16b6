/*
 * Connects mDNS discovery to printer detection. startDiscovery builds a NsdServiceHelper and a
 * PrinterDetectRunnable that share one PrinterInfoModel, and registers itself as the helper's
 * change listener. Each onChanged from the helper queues the runnable on a single-thread scheduled
 * executor, so detection runs one at a time and off the NSD callback thread. stopDiscovery stops
 * the helper, shuts the executor down and nulls both, so the next start rebuilds them. The two
 * listeners reach the runnable only when startDiscovery creates it, so they must be set before
 * that call.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.print.PrinterId;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.PrinterInfoModel;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * mDNS処理ヘルパークラス。
 */
public class DBNsdServiceHelper implements NsdServiceHelper.MDNSChangeListener {
    private static final String TAG = DBNsdServiceHelper.class.getSimpleName();

    private PrinterDetectRunnable printerDetectRunnable = null;
    private NsdServiceHelper nsdServiceHelper = null;
    /**
     * Only kept here until startDiscovery copies it into a newly built runnable. Setting it later
     * does not reach a runnable that already exists.
     */
    private PrinterDetectRunnable.OnDetectPrinterCompleteListener mOnDetectPrinterCompleteListener = null;
    private PrinterInfoGetRunnable.OnGetPrinterInfoListener mOnGetPrinterInfoListener = null;

    private ScheduledExecutorService printDetectRunnableExecutor = null;

    public DBNsdServiceHelper() {
    }

    /**
     * 印刷装置の検出を開始する。
     *
     * @param printerIds プリンターID一覧。
     */
    public void startDiscovery(List<PrinterId> printerIds) {
        // Builds new parts only when either one is missing. A repeated start with both present
        // only restarts NSD discovery on the existing helper, and printerIds is then ignored.
        if (nsdServiceHelper == null || printDetectRunnableExecutor == null) {
            // The application-wide detected-printer map is emptied so a fresh cycle starts with no
            // earlier detections.
            SpspApplication.DETECT_PRINTERID_MAP.clear();
            PrinterInfoModel printerInfoModel = new PrinterInfoModel();
            nsdServiceHelper = new NsdServiceHelper(printerInfoModel);
            nsdServiceHelper.setDiscoverUpdate(this);
            printDetectRunnableExecutor = Executors.newSingleThreadScheduledExecutor();

            printerDetectRunnable = new PrinterDetectRunnable(printerInfoModel, printerIds);
            printerDetectRunnable.setOnGetPrinterInfoListener(mOnGetPrinterInfoListener);
            printerDetectRunnable.setOnDetectPrinterCompleteListener(mOnDetectPrinterCompleteListener);
        }
        // The helper's startDiscovery calls onUpdate synchronously. Because all fields are
        // assigned by now, onChanged queues a first detection run straight away.
        nsdServiceHelper.startDiscovery();
    }

    /**
     * 印刷装置の検出を終了する。
     */
    public void stopDiscovery() {
        if (nsdServiceHelper != null) {
            nsdServiceHelper.stopDiscovery();
            nsdServiceHelper = null;
        }

        if (printDetectRunnableExecutor != null) {
            // shutdownNow interrupts a running detection and drops queued ones. Nulling the fields
            // makes onChanged ignore callbacks that arrive late.
            printDetectRunnableExecutor.shutdownNow();
            printDetectRunnableExecutor = null;
            printerDetectRunnable = null;
        }
    }

    /**
     * 印刷サービスから取得した印刷装置情報の追加が完了した際のリスナーを登録する。
     *
     * @param listener リスナー。
     */
    public void setOnGetPrinterInfoListener(PrinterInfoGetRunnable.OnGetPrinterInfoListener listener) {
        mOnGetPrinterInfoListener = listener;
    }

    /**
     * 印刷装置の追加処理が完了したときのリスナーを登録する。
     *
     * @param listener リスナー。
     */
    public void setOnDetectPrinterCompleteListener(PrinterDetectRunnable.OnDetectPrinterCompleteListener listener) {
        mOnDetectPrinterCompleteListener = listener;
    }

    @Override
    public void onChanged() {
        LogUtil.d(TAG, "onChanged");
        // All three must be present. Changes reported after stopDiscovery, or before the first
        // start, are dropped rather than run.
        if (printDetectRunnableExecutor != null && printerDetectRunnable != null && nsdServiceHelper != null) {
            printDetectRunnableExecutor.execute(printerDetectRunnable);
            LogUtil.d(TAG, "executed");
        }
    }
}
