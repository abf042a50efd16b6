/*
 * Loads printer information for one host name as a loader result. loadInBackground resolves the
 * host and starts one PrinterInfoGetRunnable per configured community string against the first
 * resolved address. It waits for all of them, then returns whatever onGetPrinterInfo last stored.
 * Because the loader registers itself as the listener, spspPrinterInfo is written from pool
 * threads and read after the pool has ended.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.content.Context;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.GetMibEndInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

public class PrinterInfoLoader extends AsyncLoader<SpspPrinterInfo> implements PrinterInfoGetRunnable.OnGetPrinterInfoListener {

    private static final String TAG = PrinterInfoLoader.class.getSimpleName();
    private final String mHostName;
    /**
     * Stays null unless some query reports a result; when several communities answer, the last
     * callback to run wins.
     */
    private SpspPrinterInfo spspPrinterInfo = null;

    public PrinterInfoLoader(Context context, String hostName) {
        super(context);
        mHostName = hostName;
    }

    @Override
    public SpspPrinterInfo loadInBackground() {
        try {
            InetAddress[] inetAddresses;
            // An unresolvable name throws UnknownHostException, which the outer catch turns into a
            // null result.
            inetAddresses = InetAddress.getAllByName(mHostName);

            if (inetAddresses == null || inetAddresses.length == 0) {
                return null;
            }

            List<String> communityStrings = DefaultSharedPreferenceUtil.getCommunityStrings();
            if (communityStrings.size() == 0) {
                return null;
            }

            // SNMP GETのスレッドプール起動.
            ExecutorService executor = Executors.newFixedThreadPool(3);
            // One end-info object is shared by every community query for this host.
            GetMibEndInfo getMibEndInfo = new GetMibEndInfo();

            for (String communityString : communityStrings) {
                PrinterInfoGetRunnable printerInfoGetRunnable = new PrinterInfoGetRunnable(communityString, mHostName, inetAddresses[0], true,
                        getMibEndInfo);
                printerInfoGetRunnable.setOnGetPrinterInfoListener(this);
                executor.execute(printerInfoGetRunnable);
            }

            try {
                executor.shutdown();
                // Blocks until all queries have ended, polling each second.
                while (executor.awaitTermination(1000, TimeUnit.MILLISECONDS) == false) {
                    // noop
                }
            } catch (InterruptedException e) {
                // 割り込み時はシャットダウン
                executor.shutdownNow();
            }
        } catch (Exception e) {
            // Any other failure is logged and yields null rather than a partial result.
            LogUtil.outputStackTrace(TAG, e);
            return null;
        }
        return spspPrinterInfo;

    }

    @Override
    public void onGetPrinterInfo(SpspPrinterInfo printerInfo) {
        LogUtil.d(TAG, "onGetPrinterInfo()");
        LogUtil.d(TAG, "printerInfo:printerId:" + printerInfo.getId());
        spspPrinterInfo = printerInfo;
    }

}
