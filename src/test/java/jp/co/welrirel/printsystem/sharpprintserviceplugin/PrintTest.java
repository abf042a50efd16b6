/*
 * Sends sample.pdf through PrintSpoolerStandIn to the print service and inspects what the
 * PrinterStandIn writes to its output directory. That output is a PJL header of "@PJL SET" lines
 * built from print attributes, advanced options and saved preferences, then the unchanged PDF
 * bytes, then an end-of-job trailer. The print helper queues a job and polls until it reaches a
 * final state, and waitForJobs then polls the printer's output directory and returns its files
 * sorted. Further tests cover failure when nothing listens, the envelope media type, and
 * developer-mode copies in the log directory.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.activities.VersionInformationActivity;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.MdnsStandIn;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrintSpoolerStandIn;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    /**
     * Relative path, resolved against the test working directory.
     */
    private static final File PDF = new File("stubs/sample.pdf");
    /**
     * Stays null in the test that starts no printer, which is why tearDown checks it.
     */
    private PrinterStandIn printer;

    @After
    public void tearDown() throws Exception {
        if (printer != null) {
            printer.stop();
        }
    }

    /**
     * Resolution is fixed at 600 dpi and margins at none, so only size, colour and duplex vary;
     * RESOLUTION=600 in the header comes from here.
     */
    private static PrintAttributes attributes(PrintAttributes.MediaSize size, int colorMode, int duplexMode) {
        return new PrintAttributes.Builder().setMediaSize(size)
                .setResolution(new PrintAttributes.Resolution("600", "600dpi", 600, 600))
                .setColorMode(colorMode).setDuplexMode(duplexMode)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    /**
     * Returns the last state seen. The >= test counts every state numbered from STATE_COMPLETED
     * upward as final, so failed and cancelled jobs also end the wait; the test fails if none is
     * reached in 20 s.
     */
    private static int print(PrintSpoolerStandIn spooler, PrinterId printerId, PrintAttributes attributes,
                             int copies, Bundle advanced) throws Exception {
        PrintJobId job = spooler.queue(PDF, printerId, attributes, copies, advanced, "sample.pdf");
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.getState(job) >= PrintJobInfo.STATE_COMPLETED, 20000));
        return spooler.getState(job);
    }

    /**
     * The wait's result is ignored, so after a timeout whatever files exist are returned, and the
     * caller's length check reports the shortfall.
     */
    private File[] waitForJobs(int count) throws InterruptedException {
        PrintSpoolerStandIn.waitFor(() -> printer.getOutputDir().listFiles().length >= count, 5000);
        File[] jobs = printer.getOutputDir().listFiles();
        Arrays.sort(jobs);
        return jobs;
    }

    /**
     * Returns the first offset where part occurs, or -1 if it is absent or longer than data; for a
     * 3-byte part in 10 bytes it tries offsets 0 to 7.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void jobToDiscoveredPrinterCarriesEverySettingAndThePdfUnchanged() throws Exception {
        // the printer reports raw port 9101: the job must go where discovery said
        printer = TestPrinters.start("1.3.6.1.4.1.2385.2.1.3.2.1.3.10760.14.1", "int:9101");
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
        // The user name is cut to 32 bytes, giving "a-user-name-that-is-longer-than-"; JobName and
        // UserNumber pass through unchanged.
        PreferenceManager.getDefaultSharedPreferences(spooler.getPrintService()).edit()
                .putString("UserName", "a-user-name-that-is-longer-than-32-bytes")
                .putString("JobName", "Quarterly report")
                .putString("UserNumber", "12345").commit();
        spooler.startDiscovery(Collections.emptyList());
        new MdnsStandIn(spooler.getPrintService()).announce("printer-1", "127.0.0.1", 9101);
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in") != null, 20000));

        // Advanced options arrive as strings. MEDIATYPE and STAPLE are echoed, and BINDING becomes
        // BINDINGEDGE, while BINDING=LONGEDGE in the header comes from the long-edge duplex mode.
        Bundle advanced = new Bundle();
        advanced.putString("MEDIATYPE", "LABELS");
        advanced.putString("SETMEDIATYPE", "true");
        advanced.putString("STAPLE", "ONE");
        advanced.putString("BINDING", "LEFTEDGE");
        int state = print(spooler, spooler.findPrinter("Stand-in").getId(),
                attributes(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.COLOR_MODE_MONOCHROME,
                        PrintAttributes.DUPLEX_MODE_LONG_EDGE), 2, advanced);
        assertEquals(PrintJobInfo.STATE_COMPLETED, state);

        File[] jobs = waitForJobs(1);
        assertEquals(1, jobs.length);
        byte[] data = Files.readAllBytes(jobs[0].toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // The header is everything before the language switch, and it must open with the PJL
        // universal exit language sequence.
        String header = text.substring(0, text.indexOf("@PJL ENTER LANGUAGE=PDF"));
        assertTrue(header.startsWith("\u001B%-12345X@PJL\r\n"));
        for (String line : new String[]{"QTY=2", "DUPLEX=ON", "BINDING=LONGEDGE", "BINDINGEDGE=LEFTEDGE",
                "PAPER=A4", "ORIENTATION=PORTRAIT", "RENDERMODE=GRAYSCALE", "RESOLUTION=600",
                "MEDIATYPE=LABELS", "STAPLE=ONE", "PRINTQUALITY=HIGH",
                "USERNAME=\"a-user-name-that-is-longer-than-\"", "JOBNAME=\"Quarterly report\"",
                "USERNUMBER=\"12345\""}) {
            assertTrue(line + " in " + header, header.contains("@PJL SET " + line + "\r\n"));
        }
        // No login name line appears when none has been saved.
        assertFalse(header.contains("LOGINNAME"));
        byte[] pdf = Files.readAllBytes(PDF.toPath());
        // 25 is the length of "@PJL ENTER LANGUAGE=PDF" (23 characters) plus CR LF, so start is
        // the first PDF byte.
        int start = indexOf(data, "@PJL ENTER LANGUAGE=PDF\r\n".getBytes(StandardCharsets.US_ASCII)) + 25;
        assertArrayEquals(pdf, Arrays.copyOfRange(data, start, start + pdf.length));
        // After the PDF comes only the end-of-job command wrapped in exit sequences.
        assertEquals("\u001B%-12345X@PJL EOJ\r\n\u001B%-12345X",
                new String(data, start + pdf.length, data.length - start - pdf.length, StandardCharsets.ISO_8859_1));
        // the temporary print file is gone
        assertEquals(0, spooler.getPrintService().getCacheDir().listFiles((dir, name) -> name.endsWith(".pjl")).length);
        // Ends discovery before the test finishes.
        spooler.stopDiscovery();
        spooler.destroyDiscoverySession();
    }

    @Test
    public void jobToPrinterUnknownToDiscoveryGoesToTheHostInItsId() throws Exception {
        printer = TestPrinters.start();
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
        // LoginNameToUserName makes USERNAME equal the login name, PrintHighQuality off gives
        // PRINTQUALITY=NORMAL, and with no saved job name the document name is used.
        PreferenceManager.getDefaultSharedPreferences(spooler.getPrintService()).edit()
                .putBoolean("LoginNameToUserName", true).putString("LoginName", "alice")
                .putString("LoginPassword", "secret").putBoolean("PrintHighQuality", false).commit();
        // The id is never announced by discovery, yet the job reaches the host embedded in it.
        PrinterId id = spooler.getPrintService().generatePrinterId("M_127.0.0.1");
        // Letter turned to landscape gives PAPER=LETTER with ORIENTATION=LANDSCAPE, and short-edge
        // duplex gives BINDING=SHORTEDGE.
        int state = print(spooler, id, attributes(PrintAttributes.MediaSize.NA_LETTER.asLandscape(),
                PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.DUPLEX_MODE_SHORT_EDGE), 1, null);
        assertEquals(PrintJobInfo.STATE_COMPLETED, state);

        String text = new String(Files.readAllBytes(waitForJobs(1)[0].toPath()), StandardCharsets.ISO_8859_1);
        for (String line : new String[]{"QTY=1", "DUPLEX=ON", "BINDING=SHORTEDGE", "PAPER=LETTER",
                "ORIENTATION=LANDSCAPE", "RENDERMODE=COLOR", "PRINTQUALITY=NORMAL",
                "USERNAME=\"alice\"", "JOBNAME=\"sample.pdf\"", "LOGINNAME=\"alice\"", "LOGINPASSWORD=\"secret\""}) {
            assertTrue(line + " in " + text, text.contains("@PJL SET " + line + "\r\n"));
        }
        // With no advanced bundle, neither media type nor staple lines are written.
        assertFalse(text.contains("MEDIATYPE"));
        assertFalse(text.contains("STAPLE"));
    }

    @Test
    public void envelopePaperGetsEnvelopeMediaTypeWithoutAChoice() throws Exception {
        printer = TestPrinters.start();
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
        PrinterId id = spooler.getPrintService().generatePrinterId("A_127.0.0.1");
        // A custom size named DL (in mils, the MediaSize unit) gets MEDIATYPE=ENVELOPE with no
        // advanced option; height above width gives PORTRAIT.
        print(spooler, id, attributes(new PrintAttributes.MediaSize("DL", "DL", 4331, 8661),
                PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.DUPLEX_MODE_NONE), 1, null);
        String text = new String(Files.readAllBytes(waitForJobs(1)[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("@PJL SET PAPER=DL\r\n@PJL SET ORIENTATION=PORTRAIT\r\n"));
        assertTrue(text.contains("@PJL SET MEDIATYPE=ENVELOPE\r\n"));
        assertTrue(text.contains("@PJL SET DUPLEX=OFF\r\n"));
    }

    @Test
    public void jobFailsWithPrintFailureMessageWhenRawPortIsClosed() throws Exception {
        // No printer is started, so nothing accepts the connection at 127.0.0.1.
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
        PrinterId id = spooler.getPrintService().generatePrinterId("A_127.0.0.1");
        PrintJobId job = spooler.queue(PDF, id, attributes(PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.DUPLEX_MODE_NONE), 1, null, "sample.pdf");
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.getState(job) >= PrintJobInfo.STATE_COMPLETED, 20000));
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.getState(job));
        assertEquals("Printing failed.", spooler.getStatusMessage(job));
        // The job goes straight from started to failed, with no states in between.
        assertEquals(Arrays.asList(PrintJobInfo.STATE_QUEUED, PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_FAILED),
                spooler.getStateHistory(job));
        // The temporary .pjl file is removed on failure too.
        assertEquals(0, spooler.getPrintService().getCacheDir().listFiles((dir, name) -> name.endsWith(".pjl")).length);
    }

    @Test
    public void developerModeKeepsLogAndCopiesOfPdfAndPjlOnlyWhileOn() throws Exception {
        printer = TestPrinters.start();
        PrintSpoolerStandIn spooler = PrintSpoolerStandIn.connect();
        File logDir = spooler.getPrintService().getExternalFilesDir("log");
        VersionInformationActivity version = Robolectric.setupActivity(VersionInformationActivity.class);
        CheckBox developerMode = version.findViewById(R.id.checkbox_specialmode);
        // Clicking the checkbox on the version screen switches developer mode on for the print
        // service as well.
        developerMode.performClick();

        PrinterId id = spooler.getPrintService().generatePrinterId("A_127.0.0.1");
        PrintAttributes a4 = attributes(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.COLOR_MODE_COLOR,
                PrintAttributes.DUPLEX_MODE_NONE);
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(spooler, id, a4, 1, null));
        // While the mode is on, the log directory gets a copy of the PDF, a copy of the PJL and a
        // daily log; the loop picks the file of each kind by extension.
        File[] logs = logDir.listFiles();
        assertNotNull(logs);
        File pdfCopy = null;
        File pjlCopy = null;
        File dailyLog = null;
        for (File f : logs) {
            if (f.getName().endsWith(".pdf")) {
                pdfCopy = f;
            } else if (f.getName().endsWith(".pjl")) {
                pjlCopy = f;
            } else if (f.getName().endsWith(".log")) {
                dailyLog = f;
            }
        }
        assertArrayEquals(Files.readAllBytes(PDF.toPath()), Files.readAllBytes(pdfCopy.toPath()));
        // The PJL copy matches byte for byte what the printer received.
        assertArrayEquals(Files.readAllBytes(waitForJobs(1)[0].toPath()), Files.readAllBytes(pjlCopy.toPath()));
        assertTrue(new String(Files.readAllBytes(dailyLog.toPath()), StandardCharsets.UTF_8)
                .contains("\tD\tSpspPrintService\tonPrintJobQueued("));

        // Switches the mode off and deletes everything but the log, so any new file after the next
        // job would show that copies are still made.
        developerMode.performClick();
        long logSize = dailyLog.length();
        for (File f : logs) {
            if (f != dailyLog) {
                assertTrue(f.delete());
            }
        }
        Thread.sleep(1100);
        assertEquals(PrintJobInfo.STATE_COMPLETED, print(spooler, id, a4, 1, null));
        // Only the log remains, with its size unchanged: nothing is copied or logged while the
        // mode is off.
        assertEquals(1, logDir.listFiles().length);
        assertEquals(logSize, dailyLog.length());
    }
}
