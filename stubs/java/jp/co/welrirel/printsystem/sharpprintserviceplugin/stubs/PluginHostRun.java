/*
 * THE START: runs the plug-in in its host, Robolectric, with the stand-ins of stubs/ - the
 * printer (stubs/printer.properties), the print spooler's side and mDNS. It lists the printers a
 * discovery finds and prints one PDF file to the first of them. Not part of `mvn test`:
 *   mvn -B test -Dtest=PluginHostRun [-Dpdf=path/to/file.pdf] [-Dprinter=path/to/table.properties]
 * Every printer and job state it prints comes from the plug-in's own code.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs;

import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PluginHostRun {

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        File base = new File(System.getProperty("basedir", "."));
        File pdf = new File(base, System.getProperty("pdf", "stubs/sample.pdf"));
        File table = new File(base, System.getProperty("printer", "stubs/printer.properties"));
        PrinterStandIn printer = new PrinterStandIn(PrinterStandIn.load(table));
        printer.start();
        try {
            PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
            spooler.startDiscovery(Collections.emptyList());
            new MdnsStandIn(spooler.getPrintService()).announce("Stand-in printer", "127.0.0.1", printer.getRawPort());
            PrintSpoolerStandIn.waitFor(() -> !spooler.printers.isEmpty(), 30000);
            System.out.println("printers found: " + spooler.printers.size());
            PrinterInfo first = null;
            for (PrinterInfo info : spooler.printers.values()) {
                System.out.println("  " + info.getName() + "  id=" + info.getId().getLocalId() + "  status="
                        + (info.getStatus() == PrinterInfo.STATUS_UNAVAILABLE ? "unavailable" : "available"));
                first = first == null ? info : first;
            }
            spooler.stopDiscovery();
            if (first == null) {
                return;
            }
            PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("600", "600dpi", 600, 600))
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setDuplexMode(PrintAttributes.DUPLEX_MODE_NONE)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            System.out.println("printing " + pdf.getAbsolutePath() + " to " + first.getName());
            PrintJobId job = spooler.queue(pdf, first.getId(), attributes, 1, null, pdf.getName());
            PrintSpoolerStandIn.waitFor(() -> spooler.getState(job) >= PrintJobInfo.STATE_COMPLETED, 60000);
            int state = spooler.getState(job);
            System.out.println("job state: " + (state == PrintJobInfo.STATE_COMPLETED ? "completed"
                    : state == PrintJobInfo.STATE_FAILED ? "failed: " + spooler.getStatusMessage(job) : "state " + state));
            Thread.sleep(500);
            System.out.println("the printer stand-in stores its jobs in " + printer.getOutputDir().getAbsolutePath());
        } finally {
            printer.stop();
        }
    }
}
