/*
 * Collects SNMP property targets for a list of print-framework printer IDs, queries them in
 * parallel, and blocks until every query ends. Each ID's local ID is turned into an
 * SpspPrinterIdInfo. Manually added printers are then looked up in the printers database by host
 * name, while the others use their host name directly. Each printer whose name resolves yields one
 * SnmpTargetInfo per configured community string, and these share one GetMibEndInfo. Each target
 * becomes a PrinterInfoGetRunnable on a three-thread pool, carrying the listener that was set
 * before run() was called.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.database.sqlite.SQLiteDatabase;
import android.print.PrinterId;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.GetMibEndInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SnmpTargetInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterIdInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.NetworkUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrinterIdInfoUtil;

/**
 * プロパティ取得必須プリンタリスト情報からプリンタプロパティを取得するRunnable
 */
public class PriorityPrinterDetectRunnable implements Runnable {

    /**
     * ログ表示のTAG
     */
    private static final String TAG = PriorityPrinterDetectRunnable.class.getSimpleName();

    /**
     * プロパティ取得プリンタリスト
     */
    private final List<PrinterId> mPriorityList;

    /**
     * プリンタ情報取得のListener
     */
    private PrinterInfoGetRunnable.OnGetPrinterInfoListener mOnGetPrinterInfoListener = null;

    /**
     * コンストラクタ
     * @param priorityList プロパティ取得プリンタリスト
     */
    public PriorityPrinterDetectRunnable(List<PrinterId> priorityList) {
        mPriorityList = priorityList;
    }

    /**
     * Logs any Throwable from the detection pass and rethrows it unchanged, so the executing
     * thread still sees the failure. Rethrowing a Throwable compiles here because runDetail
     * declares no checked exceptions.
     */
    @Override
    public void run() {
        try {
            runDetail();
        }catch(Throwable th) {
            LogUtil.outputStackTrace(TAG, th);
            throw th;
        }

    }

    private void runDetail() {
        // Without a Wi-Fi or Ethernet address no SNMP query could succeed, so the pass ends before
        // any name lookup or database access.
        if (NetworkUtil.getWifiOrEthernetInetAddress(SpspApplication.getContext()) == null) {
            // ネットワーク接続なし
            return;
        }

        // プロパティ取得プリンタリストのホスト名からSNMP取得対象を作成
        List<SnmpTargetInfo> targetInfoList = new ArrayList<SnmpTargetInfo>();

        // コミュニティ名一覧
        List<String> communityStrings = DefaultSharedPreferenceUtil.getCommunityStrings();

        // Targets are built for every printer first and only started afterwards, so the pool and
        // the wait below cover the whole list. Example: two resolvable printers and three
        // community strings give six targets, with at most three running at once.
        for (PrinterId printerId : mPriorityList) {
            SpspPrinterIdInfo spspPrinterIdInfo = PrinterIdInfoUtil.getPrinterIdInfo(printerId.getLocalId());
            if (spspPrinterIdInfo.isManualFlag()) {
                // 手動プリンタ追加
                String hostname = spspPrinterIdInfo.getHostName();

                SQLiteDatabase db = new PrintersDatabaseHelper(SpspApplication.getContext(), null).getReadableDatabase();

                // A manual printer is queried only if a database row with the same host name
                // exists; that row's host name is what gets resolved and passed on.
                DbPrinterInfo info = (new PrintersDAO(db)).findByHostName(hostname);
                if (info == null) {
                    continue;
                }

                // A failed lookup leaves the array null, and only this printer is skipped rather
                // than the whole pass.
                InetAddress[] inetAddresses = null;
                try {
                    inetAddresses = InetAddress.getAllByName(info.getHostName());
                } catch (UnknownHostException e) {
                    // 名前解決に失敗
                }
                if (inetAddresses == null || inetAddresses.length == 0) {
                    continue;
                }

                // 同一プリンタのコミュニティ名ごとの取得で共有する
                GetMibEndInfo endInfo = new GetMibEndInfo();

                for (String communityString : communityStrings) {
                    SnmpTargetInfo targetInfo = new SnmpTargetInfo();
                    targetInfo.setCommunityString(communityString);
                    targetInfo.setHostName(info.getHostName());
                    // Only the first resolved address is queried, even when the name resolves to
                    // several.
                    targetInfo.setInetAddress(inetAddresses[0]);
                    targetInfo.setManualFlag(true);
                    targetInfo.setEndInfo(endInfo);

                    targetInfoList.add(targetInfo);
                }
            }else {
                String hostname = spspPrinterIdInfo.getHostName();
                // 自動検索プリンタを登録
                InetAddress[] inetAddresses = null;
                try {
                    inetAddresses = InetAddress.getAllByName(hostname);
                } catch (UnknownHostException e) {
                    // 名前解決に失敗
                }
                if (inetAddresses == null || inetAddresses.length == 0) {
                    continue;
                }

                // 同一プリンタのコミュニティ名ごとの取得で共有する
                GetMibEndInfo endInfo = new GetMibEndInfo();

                for (String communityString : communityStrings) {
                    SnmpTargetInfo targetInfo = new SnmpTargetInfo();
                    targetInfo.setCommunityString(communityString);
                    // For automatically found printers the host name handed on is the text form of
                    // the first resolved address, whereas manual targets keep the database host
                    // name.
                    targetInfo.setHostName(inetAddresses[0].getHostAddress());
                    targetInfo.setInetAddress(inetAddresses[0]);
                    targetInfo.setManualFlag(false);
                    targetInfo.setEndInfo(endInfo);

                    targetInfoList.add(targetInfo);
                }
            }
        }

        // With no targets, for example when no community strings are configured or no name
        // resolves, no pool is created.
        if(targetInfoList.size() != 0) {
            ExecutorService pool = Executors.newFixedThreadPool(3);

            // 取得対象毎にスレッド起動
            for (SnmpTargetInfo targetInfo : targetInfoList) {
                // SNMPでプリンタ情報取得
                PrinterInfoGetRunnable printerInfoGetRunnable = new PrinterInfoGetRunnable(
                        targetInfo.getCommunityString(), targetInfo.getHostName(), targetInfo.getInetAddress(),
                        targetInfo.isManualFlag(), targetInfo.getEndInfo());

                // The listener is copied into each task here, so setOnGetPrinterInfoListener must
                // be called before run() for results to be reported.
                printerInfoGetRunnable.setOnGetPrinterInfoListener(mOnGetPrinterInfoListener);

                pool.execute(printerInfoGetRunnable);
            }

            try {
                // shutdown lets queued tasks finish but refuses new ones, and the loop polls once
                // a second until all have ended, so run() returns only after every query
                // completes. If the waiting thread is interrupted, shutdownNow interrupts running
                // tasks and drops queued ones.
                pool.shutdown();
                while(!pool.awaitTermination(1000, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                pool.shutdownNow();
            }
        }

    }


    /**
     * プリンタ情報取得Listenerの設定
     * @param onGetPrinterInfoListener プリンタ情報取得Listener
     */
    public void setOnGetPrinterInfoListener(PrinterInfoGetRunnable.OnGetPrinterInfoListener onGetPrinterInfoListener) {
        mOnGetPrinterInfoListener = onGetPrinterInfoListener;
    }

}
