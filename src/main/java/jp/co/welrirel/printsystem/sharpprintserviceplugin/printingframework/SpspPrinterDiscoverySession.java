/*
 * Runs this print service's discovery session for the Android print framework. Printers reported
 * by background detection become PrinterInfo entries with one fixed capability set, and the
 * session adds or removes them in the framework. Discovery starts with a short blocking pass over
 * the framework's priority list. Ongoing detection is then handed to a DBNsdServiceHelper, which
 * calls back through onGetPrinterInfo, onDetectPrintersDelete and onDetectPrintersComplete. Each
 * callback posts its work to the handler, so map updates and addPrinters/removePrinters calls run
 * on that handler's thread. Two application-wide maps are shared: SPSP_PRINTERINFO_MAP holds
 * printer details by local id, and DETECT_PRINTERID_MAP records ids that were reported and added;
 * onDestroy clears both.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.print.PrintAttributes.Resolution;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.DBNsdServiceHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.PrinterDetectRunnable;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.PrinterInfoGetRunnable;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.PriorityPrinterDetectRunnable;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.SpspPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * Printer Discovery Session inherits PrinterDiscoverySession.
 */
public class SpspPrinterDiscoverySession extends PrinterDiscoverySession implements PrinterInfoGetRunnable.OnGetPrinterInfoListener, PrinterDetectRunnable.OnDetectPrinterCompleteListener {

    private static final String TAG = "SpspPrinterDiscoverySession";

    /**
     * Owning service, used to turn local id strings into PrinterIds and as the context for opening
     * the printers database.
     */
    private final PrintService mPrintService;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the session. Every posted callback body runs there, one at a time, which keeps the shared
     * maps and framework calls in step.
     */
    private final Handler handler = new Handler();

    /**
     * mDBNsdServiceHelper
     */
    private DBNsdServiceHelper mDBNsdServiceHelper = null;

    /**
     * constructor
     *
     * @param printService PrintService
     */
    public SpspPrinterDiscoverySession(PrintService printService) {
        super();
        mPrintService = printService;
    }

    /**
     * Create MediaSize List
     *
     * @return MediaSize List
     */
    public static List<MediaSize> getMediaSizeList() {
        // Builds a new list on every call. Each MediaSize gets an id, a localized label, and a
        // width and height in mils (thousandths of an inch), so LETTER's 8500 x 11000 is 8.5 x 11
        // inches. The ids must match what getDefaultPaperSize returns ("A4" or "LETTER"), or
        // createPrinterInfo marks no size as default.
        List<MediaSize> result = new ArrayList<>();
        result.add(new MediaSize("A3WIDE", SpspApplication.getResourceString(R.string.printoption_papersize_a3wide), 12008, 17992));
        result.add(new MediaSize("A3", SpspApplication.getResourceString(R.string.printoption_papersize_a3), 11690, 16540));
        result.add(new MediaSize("A4", SpspApplication.getResourceString(R.string.printoption_papersize_a4), 8270, 11690));
        result.add(new MediaSize("A5", SpspApplication.getResourceString(R.string.printoption_papersize_a5), 5830, 8270));
        result.add(new MediaSize("B4", SpspApplication.getResourceString(R.string.printoption_papersize_b4), 10118, 14331));
        result.add(new MediaSize("JISB5", SpspApplication.getResourceString(R.string.printoption_papersize_b5), 7165, 10118));
        result.add(new MediaSize("LEDGER", SpspApplication.getResourceString(R.string.printoption_papersize_ledger), 11000, 17000));
        result.add(new MediaSize("LETTER", SpspApplication.getResourceString(R.string.printoption_papersize_letter), 8500, 11000));
        result.add(new MediaSize("LEGAL", SpspApplication.getResourceString(R.string.printoption_papersize_legal), 8500, 14000));
        result.add(new MediaSize("EXECUTIVE", SpspApplication.getResourceString(R.string.printoption_papersize_executive), 7250, 10500));
        result.add(new MediaSize("INVOICE", SpspApplication.getResourceString(R.string.printoption_papersize_invoice), 5500, 8500));
        result.add(new MediaSize("FOOLSCAP", SpspApplication.getResourceString(R.string.printoption_papersize_foolscap), 8500, 13000));
        result.add(new MediaSize("CHINESE8K", SpspApplication.getResourceString(R.string.printoption_papersize_8k), 10629, 15354));
        result.add(new MediaSize("CHINESE16K", SpspApplication.getResourceString(R.string.printoption_papersize_16k), 7677, 10629));
        result.add(new MediaSize("DL", SpspApplication.getResourceString(R.string.printoption_papersize_dl), 4331, 8661));
        result.add(new MediaSize("C5", SpspApplication.getResourceString(R.string.printoption_papersize_c5), 6378, 9015));
        result.add(new MediaSize("COM10", SpspApplication.getResourceString(R.string.printoption_papersize_com10), 4120, 9500));
        result.add(new MediaSize("MONARCH", SpspApplication.getResourceString(R.string.printoption_papersize_monarch), 3870, 7500));
        result.add(new MediaSize("JPOST", SpspApplication.getResourceString(R.string.printoption_papersize_jpost), 3937, 5827));
        result.add(new MediaSize("KAKUGATA2", SpspApplication.getResourceString(R.string.printoption_papersize_kakugata2), 9449, 13071));
        result.add(new MediaSize("CHOKEI3", SpspApplication.getResourceString(R.string.printoption_papersize_chokei3), 4724, 9252));
        result.add(new MediaSize("YOKEI2", SpspApplication.getResourceString(R.string.printoption_papersize_yokei2), 4488, 6378));
        result.add(new MediaSize("YOKEI4", SpspApplication.getResourceString(R.string.printoption_papersize_yokei4), 4134, 9252));

        return result;
    }

    @Override
    public void onDestroy() {
        // The framework calls this when the session ends.
        LogUtil.d(TAG, "onDestroy()");
        // Clearing both shared maps means a later session starts with no printers carried over
        // from this one.
        SpspApplication.SPSP_PRINTERINFO_MAP.clear();
        SpspApplication.DETECT_PRINTERID_MAP.clear();
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        LogUtil.d(TAG, "onStartPrinterDiscovery()");
        // Lists the priority ids only for debugging; the filtering that matters happens below.
        for (PrinterId id : priorityList) {
            LogUtil.d(TAG, "priorityList:" + id.toString());
        }

        DefaultSharedPreferenceUtil.dump(TAG);

        // Keeps only the priority ids this service would itself generate for the same local id. A
        // PrinterId includes the service it belongs to, so ids from other print services fail the
        // equality check and are dropped.
        List<PrinterId> newPriorityList = new ArrayList<PrinterId>();
        for (PrinterId id : priorityList) {
            PrinterId generatePrinterId = mPrintService.generatePrinterId(id.getLocalId());
            if (generatePrinterId.equals(id)) {
                newPriorityList.add(id);
            }
        }

        // Runs before the helper starts and blocks this call for up to about one second, so known
        // priority printers can be reported first.
        onStartPrinterDiscoveryPriority(newPriorityList);

        // A helper is created and started only when none exists. onStopPrinterDiscovery sets it
        // back to null, so stop then start launches a new helper. A second start without a stop
        // keeps the running helper and its original priority list.
        if (mDBNsdServiceHelper == null) {
            mDBNsdServiceHelper = new DBNsdServiceHelper();
            mDBNsdServiceHelper.setOnGetPrinterInfoListener(this);
            mDBNsdServiceHelper.setOnDetectPrinterCompleteListener(this);
            mDBNsdServiceHelper.startDiscovery(newPriorityList);
        }
    }

    private void onStartPrinterDiscoveryPriority(List<PrinterId> priorityList) {
        // Uses a new single-thread executor for each call. shutdown lets the one queued runnable
        // finish while accepting no more work. awaitTermination then waits at most 1000 ms, and if
        // the task is still running, shutdownNow interrupts it.
        final ExecutorService executorService = Executors.newSingleThreadExecutor();
        PriorityPrinterDetectRunnable priorityPrinterDetectRunnable = new PriorityPrinterDetectRunnable(priorityList);
        priorityPrinterDetectRunnable.setOnGetPrinterInfoListener(this);
        executorService.execute(priorityPrinterDetectRunnable);

        try {
            executorService.shutdown();
            if (!executorService.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                LogUtil.d(TAG, "awaitTermination success.");
                if (!executorService.isTerminated()) {
                    LogUtil.d(TAG, "isTerminated: False");
                    executorService.shutdownNow();
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }

    /**
     * Create PrinterInfo
     *
     * @param id     printerId
     * @param name   printer name
     * @param status printer status
     * @return PrinterInfo
     */
    private PrinterInfo createPrinterInfo(String id, String name, int status) {
        // The same id string serves as the key in both shared maps, so a framework PrinterId can
        // be mapped back with getLocalId.
        PrinterId printerId = mPrintService.generatePrinterId(id);

        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, name, status);

        PrinterCapabilitiesInfo.Builder capBuilder = new PrinterCapabilitiesInfo.Builder(printerId);

        // Only one media size matches the default id, so only one is flagged as default in the
        // loop below.
        String defaultPaperSize = getDefaultPaperSize();

        for (MediaSize mediaSize : getMediaSizeList()) {
            capBuilder.addMediaSize(mediaSize, defaultPaperSize.equals(mediaSize.getId()));
        }

        // Offers six square resolutions; only 600 dpi passes true, which makes it the default.
        capBuilder.addResolution(new Resolution("100", "100dpi", 100, 100), false);
        capBuilder.addResolution(new Resolution("150", "150dpi", 150, 150), false);
        capBuilder.addResolution(new Resolution("200", "200dpi", 200, 200), false);
        capBuilder.addResolution(new Resolution("300", "300dpi", 300, 300), false);
        capBuilder.addResolution(new Resolution("400", "400dpi", 400, 400), false);
        capBuilder.addResolution(new Resolution("600", "600dpi", 600, 600), true);
        // The first argument is the bitmask of supported modes and the second is the default. Here
        // color and monochrome are both offered, and color is the default.
        capBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME
                , PrintAttributes.COLOR_MODE_COLOR);
        // All three duplex modes are offered, and one-sided (NONE) is the default.
        capBuilder.setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE
                        | PrintAttributes.DUPLEX_MODE_SHORT_EDGE | PrintAttributes.DUPLEX_MODE_NONE
                , PrintAttributes.DUPLEX_MODE_NONE);


        builder.setCapabilities(capBuilder.build());

        return builder.build();
    }

    /**
     * Get Default Paper Size
     * LETTER for US, CA, MX and PH; A4 otherwise.
     *
     * @return Default PaperSize
     */
    private String getDefaultPaperSize() {
        // Picks LETTER only for the four listed country codes and A4 for any other. For example, a
        // locale with country "US" gives LETTER, and one with "DE" gives A4.
        String paper;

        Locale locale = Locale.getDefault();
        if (locale.getCountry() != null) {
            final String country = locale.getCountry();
            switch (country) {
                case "US":
                case "CA":
                case "MX":
                case "PH":
                    paper = "LETTER";
                    break;
                default:
                    paper = "A4";
                    break;
            }
        } else {
            paper = "A4";
        }

        LogUtil.d(TAG, "Default PaperSize : " + paper + ", Locale : " + locale.getCountry());
        return paper;
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        // State tracking only logs; no per-printer state is kept or refreshed here.
        LogUtil.d(TAG, "onStartPrinterStateTracking(printerId: " + printerId.getLocalId() + ")");
    }

    @Override
    public void onStopPrinterDiscovery() {
        LogUtil.d(TAG, "onStopPrinterDiscovery()");

        if (mDBNsdServiceHelper != null) {
            // Stops the helper's detection and drops the reference, so the next
            // onStartPrinterDiscovery builds a fresh helper.
            mDBNsdServiceHelper.stopDiscovery();
            mDBNsdServiceHelper = null;
        }
    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        LogUtil.d(TAG, "onStopPrinterStateTracking(printerId: " + printerId.getLocalId() + ")");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        LogUtil.d(TAG, "onValidatePrinters()");
        // Validation only logs the ids; no printer info is rebuilt or re-sent.
        for (PrinterId id : printerIds) {
            LogUtil.d(TAG, "printerIds:printerId:" + id.getLocalId());
        }
    }

    @Override
    public void onDetectPrintersDelete(final List<String> removePrinterIdList) {
        LogUtil.d(TAG, "onDetectPrintersDelete()");
        for (String printerId : removePrinterIdList) {
            LogUtil.d(TAG, "removePrinterIdList:printerId:" + printerId);
        }

        // The ids are converted and removed on the handler thread, in order with the other
        // callbacks. Only SPSP_PRINTERINFO_MAP entries are dropped; DETECT_PRINTERID_MAP keeps its
        // entries.
        handler.post(new Runnable() {

            @Override
            public void run() {
                List<PrinterId> removePrinterList = new ArrayList<>();
                for (String printerId : removePrinterIdList) {
                    removePrinterList.add(mPrintService.generatePrinterId(printerId));
                }

                // An empty input list leads to no framework call and no map change.
                if (removePrinterList.size() > 0) {
                    removePrinters(removePrinterList);

                    for (PrinterId printerId : removePrinterList) {
                        SpspApplication.SPSP_PRINTERINFO_MAP.remove(printerId.getLocalId());
                    }
                }
            }

        });

    }

    @Override
    public void onDetectPrintersComplete() {
        LogUtil.d(TAG, "onDetectPrintersComplete()");

        // Runs in two phases on the handler thread. First, saved printers that are not yet listed
        // are added as unavailable. Then every map entry without a detection record is either
        // re-sent as unavailable (manual) or removed (auto).
        handler.post(new Runnable() {

            @Override
            public void run() {
                //Not Exists Manual Register Printer
                SQLiteDatabase db = new PrintersDatabaseHelper(mPrintService, null).getReadableDatabase();
                PrintersDAO pDao = new PrintersDAO(db);
                // Each database row is a manually registered printer. It counts as known when the
                // map already holds a manual entry with the same host name, whatever its key.
                for (DbPrinterInfo printerInfo : pDao.findAll()) {
                    //Is the manual printer already known
                    boolean isFound = false;
                    Iterator<Map.Entry<String, SpspPrinterInfo>> iterator = SpspApplication.SPSP_PRINTERINFO_MAP.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, SpspPrinterInfo> entry = iterator.next();
                        if (entry.getValue().isManualFlag() && entry.getValue().getHostName().equals(printerInfo.getHostName())) {
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound) {
                        SpspPrinterInfo spspPrinterInfo = new SpspPrinterInfo();
                        spspPrinterInfo.setHostName(printerInfo.getHostName());
                        spspPrinterInfo.setModelName(printerInfo.getModelName());
                        spspPrinterInfo.setLocation(printerInfo.getLocation());
                        // This entry gets FTP port "21". onGetPrinterInfo compares the FTP ports
                        // of same-host entries with the same manual flag and removes the older one
                        // when they differ. A later manual report for this host on another port
                        // would therefore replace this entry.
                        spspPrinterInfo.setFtpPort("21");
                        spspPrinterInfo.setManualFlag(true);

                        // The label is the printer name followed by the localized
                        // printerstatus_notexists text in square brackets, and the status is
                        // unavailable.
                        String name = spspPrinterInfo.getName() + "[" + SpspApplication.getResourceString(R.string.printerstatus_notexists) + "]";
                        PrinterInfo dnssdPrinterInfo = createPrinterInfo(spspPrinterInfo.getId(), name, PrinterInfo.STATUS_UNAVAILABLE);

                        List<PrinterInfo> addPrinterList = new ArrayList<PrinterInfo>();
                        addPrinterList.add(dnssdPrinterInfo);
                        LogUtil.d(TAG, "onDetectPrintersComplete():Not Exist Manual Printer Add:" + spspPrinterInfo.getId() + ":" + spspPrinterInfo.getHostName());
                        addPrinters(addPrinterList);
                        SpspApplication.SPSP_PRINTERINFO_MAP.put(spspPrinterInfo.getId(), spspPrinterInfo);
                        // Recording the id here lets the second phase treat this printer as
                        // detected, so it is not sent a second time in the same pass.
                        SpspApplication.DETECT_PRINTERID_MAP.put(spspPrinterInfo.getId(), dnssdPrinterInfo.getId());
                    }
                }

                List<PrinterInfo> addPrinterList = new ArrayList<PrinterInfo>();
                List<PrinterId> removePrinterList = new ArrayList<>();

                Iterator<Map.Entry<String, SpspPrinterInfo>> iterator = SpspApplication.SPSP_PRINTERINFO_MAP.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, SpspPrinterInfo> entry = iterator.next();
                    String key = entry.getKey();
                    //SPSP_PRINTERINFO_MAP has data, DETECT_PRINTERID_MAP has no data
                    if (!SpspApplication.DETECT_PRINTERID_MAP.containsKey(key)) {
                        // Reached only for entries with no detection record, which are entries the
                        // second phase must either re-send or remove.
                        SpspPrinterInfo spspPrinterInfo = entry.getValue();
                        if (spspPrinterInfo.isManualFlag()) {
                            //manual
                            String name = spspPrinterInfo.getName() + "[" + SpspApplication.getResourceString(R.string.printerstatus_notexists) + "]";
                            // Re-sending an id that is already known makes the framework update
                            // that printer, so a manual printer stays listed but is shown as
                            // unavailable.
                            PrinterInfo dnssdPrinterInfo = createPrinterInfo(key, name, PrinterInfo.STATUS_UNAVAILABLE);
                            addPrinterList.add(dnssdPrinterInfo);
                            LogUtil.d(TAG, "onDetectPrintersComplete():Not Exist Manual Printer Update:" + key + ":" + spspPrinterInfo.getHostName());
                        } else {
                            //auto
                            removePrinterList.add(mPrintService.generatePrinterId(key));
                            LogUtil.d(TAG, "onDetectPrintersComplete():Not Exist Auto Add Printer Remove:" + key);
                        }
                    }
                }

                // Updates are batched into one addPrinters call, and removals into one
                // removePrinters call below.
                if (addPrinterList.size() > 0) {
                    addPrinters(addPrinterList);
                }

                if (removePrinterList.size() > 0) {
                    removePrinters(removePrinterList);

                    for (PrinterId printerId : removePrinterList) {
                        // The map entry is removed only while the session is alive; after
                        // onDestroy the maps have already been cleared.
                        if (!isDestroyed()) {
                            SpspApplication.SPSP_PRINTERINFO_MAP.remove(printerId.getLocalId());
                            LogUtil.d(TAG, "removed printerId.getLocalId():" + printerId.getLocalId());
                        }
                        LogUtil.d(TAG, "removed printerId.getLocalId()");
                    }
                }
            }

        });

    }

    @Override
    public void onGetPrinterInfo(final SpspPrinterInfo spspPrinterInfo) {
        LogUtil.d(TAG, "onGetPrinterInfo()");
        LogUtil.d(TAG, "printerId:" + spspPrinterInfo.getId());

        // Runs on the handler thread. A printer is listed as idle unless isExistsPS is false. In
        // that case the localized printerstatus_nops text is added in brackets and the status
        // becomes unavailable.
        handler.post(new Runnable() {

            @Override
            public void run() {
                String id = spspPrinterInfo.getId();
                String name = spspPrinterInfo.getName();
                int status = PrinterInfo.STATUS_IDLE;

                if (!spspPrinterInfo.isExistsPS()) {
                    name = name + "[" + SpspApplication.getResourceString(R.string.printerstatus_nops) + "]";
                    status = PrinterInfo.STATUS_UNAVAILABLE;
                }

                // For manual printers, the stored row with the same host name is updated with the
                // reported model and location. Manual printers skip the IPv4/IPv6 check below.
                if (spspPrinterInfo.isManualFlag()) {
                    SQLiteDatabase db = new PrintersDatabaseHelper(mPrintService, null).getWritableDatabase();
                    PrintersDAO pDao = new PrintersDAO(db);
                    pDao.updateByHostName(new DbPrinterInfo(spspPrinterInfo.getModelName(), spspPrinterInfo.getHostName(), spspPrinterInfo.getLocation()));
                } else {
                    //Ignore an IPv6 printer when an IPv4 printer with the same MAC address is known
                    boolean ignorePrinterFlag = false;
                    // An automatic IPv6 report is ignored when an automatic IPv4 entry with the
                    // same MAC address is already in the map. The check only sees entries already
                    // stored, so an IPv6 report that arrives before its IPv4 twin is still added.
                    if (spspPrinterInfo.getInetAddress() instanceof Inet6Address) {
                        Iterator<Map.Entry<String, SpspPrinterInfo>> iterator = SpspApplication.SPSP_PRINTERINFO_MAP.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, SpspPrinterInfo> entry = iterator.next();
                            if (!entry.getValue().isManualFlag()) {
                                if (entry.getValue().getInetAddress() instanceof Inet4Address) {
                                    if (entry.getValue().getMacAddress().equals(spspPrinterInfo.getMacAddress())) {
                                        ignorePrinterFlag = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else if (spspPrinterInfo.getInetAddress() instanceof Inet4Address) {
                        //nothing
                    } else {
                        // Any other address, including null (instanceof is false for null), ends
                        // the callback without adding the printer.
                        return;
                    }
                    if (ignorePrinterFlag) {
                        return;
                    }
                }

                LogUtil.d(TAG, "onGetPrinterInfo():addPrinters:" + spspPrinterInfo.getId());

                String removePrinterId = "";
                // Looks for an existing entry with the same manual flag and host name but a
                // different FTP port, and the first match wins. For example, a known host with
                // port "21" followed by a report on port "2121" makes the old key the removal
                // target.
                Iterator<Map.Entry<String, SpspPrinterInfo>> iterator = SpspApplication.SPSP_PRINTERINFO_MAP.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, SpspPrinterInfo> entry = iterator.next();
                    if (entry.getValue().isManualFlag() == spspPrinterInfo.isManualFlag()) {
                        if (entry.getValue().getHostName().equals(spspPrinterInfo.getHostName())) {
                            if (!entry.getValue().getFtpPort().equals(spspPrinterInfo.getFtpPort())) {
                                removePrinterId = entry.getKey();
                                break;
                            }
                        }
                    }
                }

                // The new entry is added before the stale one is removed, so the host stays listed
                // throughout.
                PrinterInfo dnssdPrinterInfo = createPrinterInfo(id, name, status);

                List<PrinterInfo> addPrinterList = new ArrayList<PrinterInfo>();
                addPrinterList.add(dnssdPrinterInfo);

                addPrinters(addPrinterList);

                // put replaces any earlier details stored under the same id. The matching
                // DETECT_PRINTERID_MAP entry makes onDetectPrintersComplete keep this printer.
                SpspApplication.SPSP_PRINTERINFO_MAP.put(id, spspPrinterInfo);
                SpspApplication.DETECT_PRINTERID_MAP.put(id, dnssdPrinterInfo.getId());

                // A length of zero means the search found no stale entry, so nothing is removed.
                if (removePrinterId.length() > 0) {
                    List<PrinterId> removePrinterList = new ArrayList<>();
                    removePrinterList.add(mPrintService.generatePrinterId(removePrinterId));
                    removePrinters(removePrinterList);
                    SpspApplication.SPSP_PRINTERINFO_MAP.remove(removePrinterId);
                }
            }
        });
    }

}
