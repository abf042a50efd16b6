/*
 * Android print service entry point for this plugin: it hands printer discovery to
 * SpspPrinterDiscoverySession and turns each queued print job into a background printing task. For
 * a queued job it looks up the stored SpspPrinterInfo by the job's printer local id in
 * SpspApplication.SPSP_PRINTERINFO_MAP, logs the job and shared preferences, and starts
 * PrintingJobAsyncTask with the job, that printer info and the service's cache directory path.
 * Cancellation requests are only logged.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework;

import android.os.AsyncTask;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.PrintingJobAsyncTask;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class SpspPrintService extends PrintService {

    /** Debug Tag */
    private static final String TAG = "SpspPrintService";

    /* (非 Javadoc)
     * @see android.printservice.PrintService#onCreatePrinterDiscoverySession()
     */
    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        LogUtil.d(TAG, "onCreatePrinterDiscoverySession()");
        // The framework calls this for each discovery session, and each call gets a new session
        // object built with this service.
        return new SpspPrinterDiscoverySession(this);
    }

    /* (非 Javadoc)
     * @see android.printservice.PrintService#onPrintJobQueued(android.printservice.PrintJob)
     */
    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        LogUtil.d(TAG, "onPrintJobQueued(printer id = " + printJob.getInfo()
                         .getPrinterId().getLocalId() + ", job id = " + printJob.getId() + ")");

        // プリンタのローカルIDを取得し、PrinterInfoオブジェクトを取得する。
        String lid = printJob.getInfo().getPrinterId().getLocalId();

        // PrintJobのダンプ
        dumpPrintJob(printJob);

        // SharedPreferenceのダンプ
        DefaultSharedPreferenceUtil.dump(TAG);

        // A local id absent from the map yields null, which is passed to the task unchanged.
        SpspPrinterInfo printerInfo = SpspApplication.SPSP_PRINTERINFO_MAP.get(lid);

        //印刷処理(非同期)実行
        PrintingJobAsyncTask asyncTask = new PrintingJobAsyncTask(printJob, printerInfo
                , getCacheDir().getAbsolutePath());
        // SERIAL_EXECUTOR runs its tasks one after another, so jobs queued here are processed in
        // arrival order and never overlap with each other or with other tasks on that executor.
        asyncTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Dump of print job.<br>
     * @param printJob PrintJob object.
     */
    private void dumpPrintJob(PrintJob printJob) {
        // Logs the job settings for debugging only; nothing read here is passed to the printing
        // task.
        LogUtil.d(TAG, "PrintJob dump Start");

        // FileName
        LogUtil.d(TAG, "FileName:" + printJob.getDocument().getInfo().getName());

        // Copies
        LogUtil.d(TAG, "Copies:" + printJob.getInfo().getCopies());

        // Duplex
        LogUtil.d(TAG, "DuplexMode:" + printJob.getInfo().getAttributes().getDuplexMode());

        // Media
        LogUtil.d(TAG, "MediaSize:" + printJob.getInfo().getAttributes().getMediaSize().getId());

        // PaperRotation
        LogUtil.d(TAG, "isPortrait:" + printJob.getInfo().getAttributes().getMediaSize().isPortrait());

        // MediaType
        if (printJob.hasAdvancedOption("SETMEDIATYPE")) {
            // Media type is logged only when the option exists and has a non-null string value;
            // both other cases log Null.
            if (printJob.getAdvancedStringOption("SETMEDIATYPE") != null) {
                LogUtil.d(TAG, "MediaType:" + printJob.getAdvancedStringOption("MEDIATYPE"));
            } else {
                LogUtil.d(TAG, "MediaType:Null");
            }
        } else {
            LogUtil.d(TAG, "MediaType:Null");
        }

        // Binding
        if (printJob.hasAdvancedOption("BINDING")) {
            // Binding and staple are logged whenever the option exists, as whatever string the job
            // returns for it.
            LogUtil.d(TAG, "Binding:" + printJob.getAdvancedStringOption("BINDING"));
        } else {
            LogUtil.d(TAG, "Binding:Null");
        }

        // Staple
        if (printJob.hasAdvancedOption("STAPLE")) {
            LogUtil.d(TAG, "Staple:" + printJob.getAdvancedStringOption("STAPLE"));
        } else {
            LogUtil.d(TAG, "Staple:Null");
        }

        // ColorMode
        LogUtil.d(TAG, "ColorMode:" + printJob.getInfo().getAttributes().getColorMode());

        // Resolution
        LogUtil.d(TAG, "Resolution:" + printJob.getInfo().getAttributes().getResolution()
        .getVerticalDpi());

        LogUtil.d(TAG, "PrintJob dump End");
    }

    /* (非 Javadoc)
     * @see android.printservice.PrintService#onRequestCancelPrintJob(android.printservice.PrintJob)
     */
    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        // Only logs the request; nothing here stops a job already handed to PrintingJobAsyncTask
        // or changes its state.
        LogUtil.d(TAG, "onRequestCancelPrintJob(printer id = " + printJob.getInfo()
                         .getPrinterId().getLocalId() + ", job id = " + printJob.getId() + ")");
    }

}
