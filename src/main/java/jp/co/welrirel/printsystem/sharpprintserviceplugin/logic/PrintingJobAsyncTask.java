/*
 * Prints one Android PrintJob to a networked printer. onPreExecute runs on the UI thread: it
 * starts the job, logs the received PDF and builds the PJL print file with PjlUtil, recording any
 * failure in isPreExecuteError. doInBackground either reports that failure, or sends the file over
 * FTP or a raw port as a preference selects, maps the client status to a message and deletes the
 * temp file. onPostExecute then completes or fails the job unless it was cancelled, and
 * doInBackground depends on the mTmp and localId that onPreExecute sets.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintJob;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterIdInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.FtpClient;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.FtpStatus;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.RawClient;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.RawStatus;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PjlUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrinterIdInfoUtil;

/**
 * プリントジョブの印刷を行うAsyncTask
 */
public class PrintingJobAsyncTask extends AsyncTask<Void, Void, PrintStatus> {

    private static final String TAG = PrintingJobAsyncTask.class.getSimpleName();
    /**
     * Its printer local ID is read in onPreExecute and used to rebuild connection details when
     * info is null.
     */
    private PrintJob printJob;
    /** PjlUtilにて作成された印刷ファイル */
    private File mTmp = null;
    /**
     * May be null; doInBackground then fills it in from the job's local ID.
     */
    private SpspPrinterInfo info;
    private String localId = null;
    /**
     * Directory given to PjlUtil.createPjlFile for the temp print file.
     */
    private String pjlDir;
    /**
     * 前処理でエラーが発生するとtrue
     */
    private boolean isPreExecuteError = false;

    public PrintingJobAsyncTask(PrintJob printJob, SpspPrinterInfo info, String pjlDir) {
        this.printJob = printJob;
        this.info = info;
        this.pjlDir = pjlDir;
    }

    @Override
    protected void onPreExecute() {
        // The job is started before any file work, so even a preprocessing failure ends in fail
        // rather than leaving it unstarted.
        printJob.start();
        localId = printJob.getInfo().getPrinterId().getLocalId();
        try {
            ParcelFileDescriptor inFd = printJob.getDocument().getData();

            // 受け取ったPDFをログ出力してからクローズする
            LogUtil.writeFile(inFd.getFileDescriptor(), LogUtil.FILETYPE.PDF);
            // The descriptor from getData is closed once the PDF is logged; the print file is then
            // built from the job by PjlUtil.
            inFd.close();

            mTmp = PjlUtil.createPjlFile(pjlDir, printJob);

            if (mTmp == null) {
                isPreExecuteError = true;
            } else {
                LogUtil.writeFile(mTmp, LogUtil.FILETYPE.WITHPJL);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isPreExecuteError = true;
            mTmp = null;
        }
    }

    @Override
    protected PrintStatus doInBackground(Void... arg0) {
        LogUtil.d(TAG, "send start.");
        PrintStatus printStatus = new PrintStatus();

        // Past this check mTmp is non-null, since it is null only when isPreExecuteError is set.
        if (isPreExecuteError) {
            printStatus.setMessage(SpspApplication.getResourceString(R.string.preprint_error));
            printStatus.setError(true);
            return printStatus;
        }

        if (info == null) {
            // Rebuilds connection details from the job's local ID, using the first resolved
            // address and the FTP port held in the ID.
            SpspPrinterIdInfo printerIdInfo = PrinterIdInfoUtil.getPrinterIdInfo(localId);

            InetAddress[] inetAddresses = null;
            try {
                inetAddresses = InetAddress.getAllByName(printerIdInfo.getHostName());
            } catch (UnknownHostException e) {
            }
            // An unresolvable host fails the job with the general print-failure message. The
            // temp file is deleted here, since this return skips the cleanup below.
            if (inetAddresses == null || inetAddresses.length == 0) {
                mTmp.delete();
                printStatus.setMessage(SpspApplication.getResourceString(R.string.generalprintfail_error));
                printStatus.setError(true);
                return printStatus;
            }

            info = new SpspPrinterInfo();
            info.setHostName(printerIdInfo.getHostName());
            info.setInetAddress(inetAddresses[0]);
            info.setFtpPort(printerIdInfo.getFtpPort());
        }

        // FTP is used unless raw-port printing is enabled in the preferences.
        if (!DefaultSharedPreferenceUtil.isUseRawPort()) {
            LogUtil.d(TAG, "FTP send start.");

            FtpClient ftpClient = new FtpClient();
            FtpStatus status = ftpClient.sendData(info, mTmp);

            // FTP connection and login failures show the same message as raw timeouts and
            // illegal-state errors. Any status not listed counts as success and leaves printStatus
            // unchanged.
            switch (status) {
                case CONNECT_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.rawillegalstate_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "FTP CONNECT ERROR!");
                }
                break;
                case LOGIN_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.rawillegalstate_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "FTP LOG-IN ERROR!");
                }
                break;
                case INVALID_FILE_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.filenotfoundprintfail_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "FTP FILE NOT FOUND ERROR!");
                }
                break;
                case PRINT_FAILER_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.generalprintfail_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "FTP UNKNOWN ERROR!");
                }
                break;
                default: {
                    LogUtil.d(TAG, "FTP FINISH !!!!");
                }
            }
        } else {
            LogUtil.d(TAG, "RAW send start.");

            RawClient rawClient = new RawClient();
            RawStatus status = rawClient.sendData(info, mTmp);

            // Same mapping for the raw client; statuses not listed count as success.
            switch (status) {
                case TIMEOUT_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.rawillegalstate_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "RAW TIMEOUT ERROR!");
                }
                break;
                case ILLEGALSTATE_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.rawillegalstate_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "RAW ILLEGAL-STATE ERROR!");
                }
                break;
                case INVALID_FILE_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.filenotfoundprintfail_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "RAW FILE NOT FOUND ERROR!");
                }
                break;
                case PRINT_FAILER_ERROR: {
                    printStatus.setMessage(SpspApplication.getResourceString(R.string.generalprintfail_error));
                    printStatus.setError(true);
                    LogUtil.d(TAG, "RAW UNKNOWN ERROR!");
                }
                break;
                default: {
                    LogUtil.d(TAG, "RAW FINISH !!!!");
                }
            }
        }

        // 一時ファイルの削除
        if (mTmp.exists()) {
            if (!mTmp.delete()) {
                LogUtil.d(TAG, "DELETE FILE UNKNOWN ERROR!");
            }
        }

        return printStatus;
    }

    @Override
    protected void onPostExecute(PrintStatus result) {
        // A job cancelled in the meantime is left as it is, neither failed nor completed.
        if (printJob.isCancelled()) {
            LogUtil.d(TAG, "キャンセルされました");
        } else {
            if (result.isError()) {
                // The message chosen in doInBackground becomes the failure reason reported for the
                // job.
                printJob.fail(result.getMessage());
                LogUtil.d(TAG, result.getMessage());
            } else {
                printJob.complete();
                LogUtil.d(TAG, "正常に完了しました");
            }
        }
    }
}
