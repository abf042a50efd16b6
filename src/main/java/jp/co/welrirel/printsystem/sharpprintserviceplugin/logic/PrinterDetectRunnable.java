/*
 * Runs one printer discovery pass. It first drops manually registered printers that are no longer
 * in the database. Then, when Ethernet or Wi-Fi is up, it queries every manual printer and every
 * mDNS-found address over SNMP in parallel. Manual printers are read through PrintersDAO and
 * compared against the shared SpspApplication.SPSP_PRINTERINFO_MAP. The mDNS addresses come from
 * the injected PrinterInfoModel; they are deduplicated while stale entries are pruned from
 * SpspApplication.DETECT_PRINTERID_MAP. Each query runs as a PrinterInfoGetRunnable reporting to
 * the info listener, and the completion listener fires once the pool drains, so both listeners
 * must be set before run() to receive anything.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.logic;

import android.database.sqlite.SQLiteDatabase;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.print.PrinterId;
import android.text.TextUtils;
import android.util.ArrayMap;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.GetMibEndInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.PrinterInfoModel;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SnmpTargetInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterIdInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.NetworkUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrinterIdInfoUtil;

public class PrinterDetectRunnable implements Runnable {

    private static final String TAG = PrinterDetectRunnable.class.getSimpleName();

    /**
     * Receives the keys of removed manual printers and the end-of-pass signal; while null, both
     * notifications are skipped.
     */
    private OnDetectPrinterCompleteListener mOnDetectPrinterCompleteListener = null;
    /**
     * Handed unchanged to every PrinterInfoGetRunnable, so its callback runs on pool threads,
     * possibly several at once.
     */
    private PrinterInfoGetRunnable.OnGetPrinterInfoListener mOnGetPrinterInfoListener = null;
    /**
     * Supplies the IPv4 and IPv6 mDNS service maps read during run.
     */
    private final PrinterInfoModel mDNSPrinterList;
    /**
     * Printer IDs that are never pruned as lost from DETECT_PRINTERID_MAP; null means there are no
     * exemptions.
     */
    private List<PrinterId> priorityList = null;

    /**
     * Callback pair used by runDetail. onDetectPrintersDelete gets the SPSP_PRINTERINFO_MAP keys
     * whose manual printer has left the database. onDetectPrintersComplete marks the end of a
     * pass, including passes with no network or no targets.
     */
    public interface OnDetectPrinterCompleteListener {
        public void onDetectPrintersComplete();
        public void onDetectPrintersDelete(List<String> keys);
    }

    /**
     * @param mdnsPrinterList mDNSに応答のあった機種を保持するモデル
     */
    public PrinterDetectRunnable(PrinterInfoModel mdnsPrinterList, List<PrinterId> priorityList) {
        this.mDNSPrinterList = mdnsPrinterList;
        this.priorityList = priorityList;
    }

    /**
     * スレッド実行
     */
    @Override
    public void run() {

        // Logs any throwable with its stack trace, then rethrows it so the executing thread still
        // fails with it.
        try {
            runDetail();
        } catch (Throwable e) {
            LogUtil.outputStackTrace(TAG, e);
            throw e;
        }
    }

    /**
     * スレッド実行
     */
    private void runDetail() {

        List<SnmpTargetInfo> snmpInfoList = new ArrayList<SnmpTargetInfo>();
        // Each target is queried once per community string, so an empty list yields no SNMP
        // targets at all.
        List<String> communityStrings = DefaultSharedPreferenceUtil.getCommunityStrings();

        // 手動登録されたプリンタの一覧を取得し、削除されたものを抽出する
        PrintersDatabaseHelper helper = new PrintersDatabaseHelper(SpspApplication.getContext(), null);
        SQLiteDatabase db = helper.getReadableDatabase();
        PrintersDAO dao = new PrintersDAO(db);
        List<DbPrinterInfo> printersInfo = dao.findAll();
        List<String> deleteKeyList = new ArrayList<String>();

        // A manual entry counts as deleted when no database row has an exactly equal host name;
        // for example, a map entry for "printer-a" with database rows only for "printer-b" is
        // reported.
        for (Map.Entry<String, SpspPrinterInfo> entry : SpspApplication.SPSP_PRINTERINFO_MAP.entrySet()) {
            //マッピングの中がマニュアルの場合のみ抽出
            if (entry.getValue().isManualFlag()) {
                boolean existFlag = false;
                String hostName = entry.getValue().getHostName();
                for (DbPrinterInfo dbEntry : printersInfo) {
                    if (dbEntry.getHostName().equals(hostName)) {
                        existFlag = true;
                        break;
                    }
                }
                if (!existFlag) {
                    LogUtil.d(TAG, "Manual Printer Delete:" + entry.getKey() + ":" + entry.getValue().getHostName());
                    deleteKeyList.add(entry.getKey());
                }
            }
        }
        // 手動登録で削除されたプリンタ情報を削除、プリントスプーラーに通知する
        if (deleteKeyList.size() > 0 && mOnDetectPrinterCompleteListener != null) {
            mOnDetectPrinterCompleteListener.onDetectPrintersDelete(deleteKeyList);
        }

        // Without Ethernet or Wi-Fi no SNMP query is attempted, and the else branch forgets
        // detected printers instead.
        if (NetworkUtil.isEthernetConnected(SpspApplication.getContext()) || NetworkUtil.isWifiConnected(SpspApplication.getContext())) {

            // 手動登録された機種のSNMP取得対象リストを作成する
            for (DbPrinterInfo entry : printersInfo) {
                String hostName = entry.getHostName();
                InetAddress[] inetAddresses = null;
                try {
                    // A name that fails to resolve leaves inetAddresses null, and that printer is
                    // skipped for this pass without a log entry.
                    inetAddresses = InetAddress.getAllByName(hostName);

                } catch (UnknownHostException e) {
                }
                if (inetAddresses != null && inetAddresses.length != 0) {
                    GetMibEndInfo endInfo = new GetMibEndInfo(); //EndInfoは全コミュニティー統合してループ外で1つ用意する
                    for (String communityString : communityStrings) {
                        SnmpTargetInfo info = new SnmpTargetInfo();
                        info.setCommunityString(communityString);
                        info.setHostName(entry.getHostName());
                        // Only the first resolved address is queried, while the registered host
                        // name is kept on the target.
                        info.setInetAddress(inetAddresses[0]);
                        info.setManualFlag(true);
                        info.setEndInfo(endInfo);
                        snmpInfoList.add(info);
                    }
                }
            }

            // プリンタごとにDiscoverPrintersのsnmpInfoListを重複しない組み合わせで作る
            List<InetAddress> inetAddressList = removeDuplicateAndLostDevice(getInetListFromIPv4IPv6(mDNSPrinterList.getIPv4Service(),
                    mDNSPrinterList.getIPv6Service()));
            // Community is the outer loop, so tasks are queued grouped by community, and mDNS
            // targets get a null end info, unlike manual ones. Example: 2 communities, 3 resolved
            // manual printers and 5 mDNS addresses give 6 + 10 = 16 targets.
            for (String communityString : communityStrings) {
                for (InetAddress inetAddressInfo : inetAddressList) {
                    SnmpTargetInfo info = new SnmpTargetInfo();
                    info.setCommunityString(communityString);
                    info.setHostName(inetAddressInfo.getHostAddress());
                    info.setInetAddress(inetAddressInfo);
                    info.setManualFlag(false);
                    info.setEndInfo(null);
                    snmpInfoList.add(info);
                }

            }

            if (snmpInfoList.size() == 0) {        // プリンタが0台でも通知する.
                if (null != mOnDetectPrinterCompleteListener) {
                    mOnDetectPrinterCompleteListener.onDetectPrintersComplete();
                }
            } else {
                // 並列実行
                int threadMax = snmpInfoList.size();
                ExecutorService executor;
                if (threadMax > 20) {
                    executor = Executors.newFixedThreadPool(20);
                } else {
                    executor = Executors.newFixedThreadPool(threadMax);
                }

                for (SnmpTargetInfo info : snmpInfoList) {
                    PrinterInfoGetRunnable printerInfoGetRunnable = new PrinterInfoGetRunnable(info.getCommunityString(), info.getHostName(),
                            info.getInetAddress(), info.isManualFlag(), info.getEndInfo());
                    printerInfoGetRunnable.setOnGetPrinterInfoListener(mOnGetPrinterInfoListener);
                    executor.execute(printerInfoGetRunnable);
                }
                try {
                    // shutdown refuses new tasks but lets queued ones finish. The loop then polls
                    // each second until every task has ended, blocking this thread with no overall
                    // time limit.
                    executor.shutdown();
                    while (executor.awaitTermination(1000, TimeUnit.MILLISECONDS) == false) {
                        // noop
                    }

                    // スレッドのタスク完了後、最後に呼び出される
                    if (null != mOnDetectPrinterCompleteListener) {
                        mOnDetectPrinterCompleteListener.onDetectPrintersComplete();
                    }
                } catch (InterruptedException e) {
                    // 割り込み時はシャットダウン
                    executor.shutdownNow();
                }
            }
        } else {
            // With no usable network, every detected printer, manual or not, is forgotten, and
            // completion is still signalled.
            SpspApplication.DETECT_PRINTERID_MAP.clear();
            if (null != mOnDetectPrinterCompleteListener) {
                mOnDetectPrinterCompleteListener.onDetectPrintersComplete();
            }
        }
    }

    /**
     * Every IPv4 service contributes one address. An IPv6 service contributes only when the IPv4
     * map has no service under the same key, so a printer advertised on both yields only its IPv4
     * entry. The list holds IPv4 entries first, then the remaining IPv6 ones.
     */
    private List<InetAddress> getInetListFromIPv4IPv6(ArrayMap<String, NsdServiceInfo> mDnsIPv4Services,
                                                      ArrayMap<String, NsdServiceInfo> mDnsIPv6Services) {

        List<InetAddress> inetAddressList = new ArrayList<InetAddress>();

        for (int i = 0; i < mDnsIPv4Services.size(); i++) {
            String key = mDnsIPv4Services.keyAt(i);
            LogUtil.d(TAG, "getInetListFromIPv4IPv6, iPv4Service key: " + key);
            NsdServiceInfo service = mDnsIPv4Services.valueAt(i);
            inetAddressList.add(getInetAddress(service));
        }

        for (int i = 0; i < mDnsIPv6Services.size(); i++) {
            NsdServiceInfo service = mDnsIPv6Services.valueAt(i);
            InetAddress info = getInetAddress(service);
            String key = mDnsIPv6Services.keyAt(i);
            LogUtil.d(TAG, "getInetListFromIPv4IPv6, iPv6Service key: " + key);
            if (!mDnsIPv4Services.containsKey(key)) {
                inetAddressList.add(info);
            }
        }
        return inetAddressList;
    }

    /**
     * On Android 14 (API 34) and later this scans getHostAddresses and returns the first IPv4
     * address, the last address if none is IPv4, or null if the list is empty. Older versions use
     * the single getHost value.
     */
    private InetAddress getInetAddress(NsdServiceInfo service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // IPv4アドレスを優先し、無ければ最後のアドレスを使う
            InetAddress result = null;
            for (InetAddress address : service.getHostAddresses()) {
                result = address;
                if (address instanceof Inet4Address) {
                    break;
                }

            }
            return result;
        } else {
            return service.getHost();
        }
    }

    /**
     * Returns the addresses with duplicate textual host addresses removed, keeping the first of
     * each in order. It then drops from DETECT_PRINTERID_MAP each non-manual printer whose host
     * name, parsed from its local ID, is not among these addresses, unless its ID is in
     * priorityList.
     */
    private List<InetAddress> removeDuplicateAndLostDevice(List<InetAddress> target) {
        // 重複したアドレスを除き、消失したデバイスを検出済みマップから削除する
        Set<String> set = new HashSet<String>();
        List<InetAddress> resultTarget = new ArrayList<InetAddress>();
        for (InetAddress addressInfo : target) {
            String ipAddress = addressInfo.getHostAddress();
            if (!set.contains(ipAddress)) {
                set.add(ipAddress);
                resultTarget.add(addressInfo);
            }
        }
        LogUtil.d(TAG, "removeDuplicateAndLostDevice, addresses:" + set);
        Set<String> lostIdList = new HashSet<String>();
        for (Map.Entry<String, PrinterId> entry : SpspApplication.DETECT_PRINTERID_MAP.entrySet()) {
            String localId = entry.getKey();
            if (localId.startsWith(PrinterIdInfoUtil.printerLocalIdPrefix_Manual)) {
                // 手動登録のプリンタは除外
                continue;
            }
            // The host name parsed from the local ID is compared with the textual addresses
            // collected above.
            SpspPrinterIdInfo idInfo = PrinterIdInfoUtil.getPrinterIdInfo(localId);
            String idStr = idInfo.getHostName();
            // ホストネームの抽出に失敗した場合は、一度UI上の情報を初期化する
            if (TextUtils.isEmpty(idStr)) {
                lostIdList.clear();
                SpspApplication.DETECT_PRINTERID_MAP.clear();
                LogUtil.d(TAG, "removeDuplicateAndLostDevice, clear UI");
                break;
            } else if (!set.contains(idStr)) {
                lostIdList.add(localId);
                LogUtil.d(TAG, "removeDuplicateAndLostDevice, lost hostName:" + idStr);
            }
        }
        // Priority printers are kept even when they are absent from this pass's mDNS results.
        if (priorityList != null) {
            for (PrinterId id : priorityList) {
                lostIdList.remove(id.getLocalId());
            }
        }
        // Removal happens after the scan, so the map is not modified while its entry set is being
        // iterated.
        for (String localId : lostIdList) {
            SpspApplication.DETECT_PRINTERID_MAP.remove(localId);
        }

        return resultTarget;
    }

    /**
     * @param listener Listenerの設定
     */
    public void setOnGetPrinterInfoListener(PrinterInfoGetRunnable.OnGetPrinterInfoListener listener) {
        mOnGetPrinterInfoListener = listener;
    }

    /**
     * @param listener Listenerの設定
     */
    public void setOnDetectPrinterCompleteListener(OnDetectPrinterCompleteListener listener) {
        mOnDetectPrinterCompleteListener = listener;
    }


}
