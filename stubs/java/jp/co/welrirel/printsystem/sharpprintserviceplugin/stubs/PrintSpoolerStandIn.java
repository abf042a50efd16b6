/*
 * STAND-IN for the print spooler's side of Android's print system (a host part Robolectric
 * lacks): what the system does around a PrintService, through the service's real binder. It
 * creates SpspPrintService as the system does, shows the device's network to the code as
 * Ethernet, starts and stops a discovery session, keeps the printers the session adds and
 * removes, queues print jobs whose document is a PDF file and records each job's states and
 * failure message.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework.SpspPrintService;

public class PrintSpoolerStandIn extends IPrintServiceClient.Stub {

    /** The printers the discovery session has added and not removed, by id. */
    public final Map<PrinterId, PrinterInfo> printers = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<PrintJobId, PrintJobInfo> jobs = new LinkedHashMap<>();
    private final Map<PrintJobId, File> documents = new LinkedHashMap<>();
    /** Each job's states in the order the service set them. */
    private final Map<PrintJobId, List<Integer>> stateHistory = new LinkedHashMap<>();
    private final SpspPrintService printService;
    private final IPrintService binder;
    private boolean sessionCreated;

    private PrintSpoolerStandIn() throws Exception {
        printService = Robolectric.setupService(SpspPrintService.class);
        showNetworkAsEthernet(printService);
        binder = IPrintService.Stub.asInterface(printService.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
        binder.setClient(this);
    }

    /** Creates the print service and connects to it, as the system does. */
    public static PrintSpoolerStandIn connect() throws Exception {
        return new PrintSpoolerStandIn();
    }

    /** The device is on a wired network; Robolectric reports no transport by itself. */
    public static void showNetworkAsEthernet(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    public SpspPrintService getPrintService() {
        return printService;
    }

    /** Starts discovery, creating the session first when there is none (as a print dialog does). */
    public void startDiscovery(List<PrinterId> priorityList) throws Exception {
        if (!sessionCreated) {
            binder.createPrinterDiscoverySession();
            sessionCreated = true;
        }
        binder.startPrinterDiscovery(new ArrayList<>(priorityList));
        idle();
    }

    public void stopDiscovery() throws Exception {
        binder.stopPrinterDiscovery();
        idle();
    }

    public void destroyDiscoverySession() throws Exception {
        binder.destroyPrinterDiscoverySession();
        sessionCreated = false;
        // the printers of a destroyed session leave the print dialog with it
        printers.clear();
        idle();
    }

    /** The printer this session lists under a name starting with the given text, or null. */
    public PrinterInfo findPrinter(String namePrefix) {
        synchronized (printers) {
            for (PrinterInfo info : printers.values()) {
                if (info.getName().startsWith(namePrefix)) {
                    return info;
                }
            }
        }
        return null;
    }

    /** Queues a job printing the PDF file with the given settings; advanced may be null. */
    public PrintJobId queue(File pdf, PrinterId printerId, PrintAttributes attributes, int copies,
                            Bundle advanced, String label) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel(label);
        info.setPrinterId(printerId);
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setCopies(copies);
        info.setAttributes(attributes);
        info.setDocumentInfo(new PrintDocumentInfo.Builder(pdf.getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        if (advanced != null) {
            info.setAdvancedOptions(advanced);
        }
        synchronized (this) {
            jobs.put(info.getId(), info);
            documents.put(info.getId(), pdf);
            stateHistory.put(info.getId(), new ArrayList<>(List.of(PrintJobInfo.STATE_QUEUED)));
        }
        binder.onPrintJobQueued(new PrintJobInfo(info));
        idle();
        return info.getId();
    }

    public synchronized int getState(PrintJobId id) {
        return jobs.get(id).getState();
    }

    public synchronized List<Integer> getStateHistory(PrintJobId id) {
        return new ArrayList<>(stateHistory.get(id));
    }

    public synchronized String getStatusMessage(PrintJobId id) {
        CharSequence status = jobs.get(id).getStatus(null);
        return status == null ? null : status.toString();
    }

    /** Runs the main looper until the condition holds or the time is up; says whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- IPrintServiceClient: what the service calls ----

    @Override
    public synchronized List<PrintJobInfo> getPrintJobInfos() {
        List<PrintJobInfo> list = new ArrayList<>();
        for (PrintJobInfo info : jobs.values()) {
            list.add(new PrintJobInfo(info));
        }
        return list;
    }

    @Override
    public synchronized PrintJobInfo getPrintJobInfo(PrintJobId printJobId) {
        PrintJobInfo info = jobs.get(printJobId);
        return info == null ? null : new PrintJobInfo(info);
    }

    @Override
    public synchronized boolean setPrintJobState(PrintJobId printJobId, int state, String error) {
        PrintJobInfo info = jobs.get(printJobId);
        if (info == null) {
            return false;
        }
        info.setState(state);
        info.setStatus(error);
        stateHistory.get(printJobId).add(state);
        return true;
    }

    @Override
    public synchronized boolean setPrintJobTag(PrintJobId printJobId, String tag) {
        PrintJobInfo info = jobs.get(printJobId);
        if (info != null) {
            info.setTag(tag);
        }
        return info != null;
    }

    /**
     * Writes the job's PDF into the pipe the service opened. Robolectric's pipe is backed by a
     * file and the service closes its end when this returns, so the data is written here, not on
     * another thread as the system does with a real pipe.
     */
    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId printJobId) {
        File pdf;
        synchronized (this) {
            pdf = documents.get(printJobId);
        }
        try {
            FileOutputStream out = new FileOutputStream(fd.getFileDescriptor());
            out.write(Files.readAllBytes(pdf.toPath()));
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("could not write the job's document", e);
        }
    }

    @Override
    public void setProgress(PrintJobId printJobId, float progress) {
    }

    @Override
    public synchronized void setStatus(PrintJobId printJobId, CharSequence status) {
        jobs.get(printJobId).setStatus(status);
    }

    @Override
    public void setStatusRes(PrintJobId printJobId, int status, CharSequence appPackageName) {
    }

    @Override
    public void onPrintersAdded(ParceledListSlice printerInfos) {
        for (Object info : printerInfos.getList()) {
            printers.put(((PrinterInfo) info).getId(), (PrinterInfo) info);
        }
    }

    @Override
    public void onPrintersRemoved(ParceledListSlice printerIds) {
        for (Object id : printerIds.getList()) {
            printers.remove(id);
        }
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId printerId, Icon icon) {
    }
}
