/*
 * Fetches printer information for one host with one SNMP community string and hands any non-null
 * result to a listener. The constructor fixes all query parameters, and run() builds an
 * SnmpManager, calls getPrinterInfo and forwards the result. setOnGetPrinterInfoListener must be
 * called before the task starts, or the result is dropped. Callers run many of these on a thread
 * pool, so the listener is invoked on pool threads.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import java.net.InetAddress;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.GetMibEndInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.SnmpManager;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class PrinterInfoGetRunnable implements Runnable {

    private static final String TAG = PrinterInfoGetRunnable.class.getSimpleName();
    private final String mCommunityString;
    private final String mHostName;
    private final InetAddress mInetAddress;
    private final boolean mManualFlag;
    /**
     * Passed straight to SnmpManager.getPrinterInfo; callers share one instance across all
     * community strings for the same manual printer and pass null for mDNS targets.
     */
    private final GetMibEndInfo mEndInfo;
    private OnGetPrinterInfoListener mOnGetPrinterInfoListener = null;

    public interface OnGetPrinterInfoListener {
        public void onGetPrinterInfo(SpspPrinterInfo printerInfo);
    }

    public PrinterInfoGetRunnable(String communityString, String hostName, InetAddress inetAddress, boolean manualFlag,
            GetMibEndInfo endInfo) {
        mCommunityString = communityString;
        mHostName = hostName;
        mInetAddress = inetAddress;
        mManualFlag = manualFlag;
        mEndInfo = endInfo;
    }

    @Override
    public void run() {

        // Logs, then rethrows, so a failure still reaches the executor's thread.
        try {
            runDetail();
        } catch (Throwable e) {
            LogUtil.outputStackTrace(TAG, e);
            throw e;
        }
    }

    private void runDetail() {

        // プリンタ情報を取得する
        SnmpManager snmpManager = new SnmpManager(mCommunityString);
        SpspPrinterInfo printerInfo = snmpManager.getPrinterInfo(mHostName, mInetAddress, mManualFlag, mEndInfo);

        LogUtil.d(TAG, "SnmpManager.getPrinterInfo End:" + mHostName);

        // A null result, such as no answer for this community string, produces no callback.
        if (null != printerInfo) {

            // 取得したプリンタ情報をリスナーに通知する
            if (null != mOnGetPrinterInfoListener) {
                mOnGetPrinterInfoListener.onGetPrinterInfo(printerInfo);
            }
        }
    }

    /**
     * @param listener Listenerの設定
     */
    public void setOnGetPrinterInfoListener(OnGetPrinterInfoListener listener) {
        mOnGetPrinterInfoListener = listener;
    }
}
