/*
 * Drives printer discovery through the print service the way the spooler does. A spooler helper
 * connects to the service and starts or stops discovery, an mDNS helper announces or loses
 * services through NsdManager, and TestPrinters starts a local printer that answers queries,
 * optionally with some values overridden. Each test waits on a condition with a time limit and
 * then checks the printers the spooler holds (local ids, names, status) and the static maps in
 * SpspApplication. tearDown stops discovery and the printer so that each test starts from a clean
 * state.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.preference.PreferenceManager;
import android.print.PrinterInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.MdnsStandIn;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrintSpoolerStandIn;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    /**
     * Default limit of 20 seconds; the stored-printer test waits up to 30 seconds.
     */
    private static final long WAIT = 20000;
    private PrinterStandIn printer;
    private PrintSpoolerStandIn spooler;

    /**
     * A test that has already destroyed the session sets spooler to null so this block does not
     * stop and destroy it again.
     */
    @After
    public void tearDown() throws Exception {
        if (spooler != null) {
            spooler.stopDiscovery();
            spooler.destroyDiscoverySession();
        }
        if (printer != null) {
            printer.stop();
        }
    }

    private Context context() {
        // The context is the connected print service, so it is only usable after the spooler
        // helper has connected.
        return spooler.getPrintService();
    }

    private void startDiscovery() throws Exception {
        spooler = PrintSpoolerStandIn.connect();
        spooler.startDiscovery(Collections.emptyList());
    }

    private void storeManualPrinter(String hostName) {
        // Each call opens a new helper and database. "unknown" is the model name the spooler later
        // shows for a host that does not answer.
        new PrintersDAO(new PrintersDatabaseHelper(context(), null).getWritableDatabase())
                .insert(new DbPrinterInfo("unknown", hostName, ""));
    }

    private List<DbPrinterInfo> storedPrinters() {
        return new PrintersDAO(new PrintersDatabaseHelper(context(), null).getReadableDatabase()).findAll();
    }

    @Test
    public void mdnsPrinterIsAddedNamedByLocationThenRemovedWhenLost() throws Exception {
        printer = TestPrinters.start();
        startDiscovery();
        MdnsStandIn mdns = new MdnsStandIn(context());
        mdns.announce("printer-1", "127.0.0.1", 9100);

        // The listed name is the model followed by the location reported by the printer, in
        // parentheses.
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in Model 101(Room 101)") != null, WAIT));
        PrinterInfo info = spooler.findPrinter("Stand-in");
        // Printers found over mDNS get local ids prefixed A_; stored manual printers get M_.
        assertEquals("A_127.0.0.1", info.getId().getLocalId());
        assertEquals(PrinterInfo.STATUS_IDLE, info.getStatus());
        assertNotNull(info.getCapabilities());
        // The announced port is kept as text in the shared info map, under the printer's local id.
        assertEquals("9100", SpspApplication.SPSP_PRINTERINFO_MAP.get("A_127.0.0.1").getRawPort());

        mdns.lose("printer-1");
        // Losing the service removes both the spooler's entry and the map entry.
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.printers.isEmpty(), WAIT));
        assertFalse(SpspApplication.SPSP_PRINTERINFO_MAP.containsKey("A_127.0.0.1"));
    }

    @Test
    public void printerAnnouncedOverIpv6IsReachedAtTheIpv4HostOfItsAdminUrl() throws Exception {
        printer = TestPrinters.start();
        startDiscovery();
        MdnsStandIn mdns = new MdnsStandIn(context());
        // Both services announce only the IPv6 loopback, so each printer is reached through the
        // host of its admin URL. The .invalid host never resolves, which is why exactly one
        // printer appears.
        mdns.announce("printer-6", "::1", 9100, "http://printer.invalid/");
        mdns.announce("printer-1", "::1", 9100, "http://127.0.0.1/");

        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in Model 101(Room 101)") != null, WAIT));
        assertEquals("A_127.0.0.1", spooler.findPrinter("Stand-in").getId().getLocalId());
        assertEquals(1, spooler.printers.size());
    }

    @Test
    public void namingMethodHostNameNamesPrinterByHost() throws Exception {
        printer = TestPrinters.start();
        spooler = PrintSpoolerStandIn.connect();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("NamingMethod", "1").commit();
        spooler.startDiscovery(Collections.emptyList());
        new MdnsStandIn(context()).announce("printer-1", "127.0.0.1", 9100);

        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in Model 101(127.0.0.1)") != null, WAIT));
    }

    @Test
    public void printerNeedingPostScriptWalkWithoutPostScriptIsUnavailable() throws Exception {
        // 201 is a Griffin-type model: the plug-in walks the description rows for PostScript.
        printer = TestPrinters.start("1.3.6.1.2.1.1.2.0", "oid:1.3.6.1.4.1.2385.3.1.201.1",
                "1.3.6.1.2.1.43.15.1.1.5.1.3", null);
        startDiscovery();
        new MdnsStandIn(context()).announce("printer-1", "127.0.0.1", 9100);

        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in") != null, WAIT));
        PrinterInfo info = spooler.findPrinter("Stand-in");
        // The printer is still listed, but with [no PS] added to its name and marked unavailable.
        assertEquals("Stand-in Model 101(Room 101)[no PS]", info.getName());
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, info.getStatus());
    }

    @Test
    public void maintenanceFreeModelWithPostScriptRowIsAvailable() throws Exception {
        // Only the model value is overridden; with the remaining default answers this model is
        // listed as idle.
        printer = TestPrinters.start("1.3.6.1.2.1.1.2.0", "oid:1.3.6.1.4.1.2385.3.1.512.1");
        startDiscovery();
        new MdnsStandIn(context()).announce("printer-1", "127.0.0.1", 9100);

        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in") != null, WAIT));
        assertEquals(PrinterInfo.STATUS_IDLE, spooler.findPrinter("Stand-in").getStatus());
    }

    @Test
    public void printerWhoseModelIsInNoListOrWhoseNameIsForeignIsNotAdded() throws Exception {
        printer = TestPrinters.start("1.3.6.1.2.1.1.2.0", "oid:1.3.6.1.4.1.2385.3.1.300.1");
        startDiscovery();
        MdnsStandIn mdns = new MdnsStandIn(context());
        mdns.announce("printer-1", "127.0.0.1", 9100);
        // A condition that never holds turns waitFor into a fixed 3-second pause, giving discovery
        // time to add the printer if it were going to.
        PrintSpoolerStandIn.waitFor(() -> false, 3000);
        assertTrue(spooler.printers.isEmpty());

        printer.stop();
        // The second printer answers a different description value than the default one.
        printer = TestPrinters.start("1.3.6.1.2.1.1.1.0", "Other Vendor LaserJet");
        // The service is lost and announced again so that discovery queries the restarted printer.
        mdns.lose("printer-1");
        mdns.announce("printer-1", "127.0.0.1", 9100);
        PrintSpoolerStandIn.waitFor(() -> false, 3000);
        assertTrue(spooler.printers.isEmpty());
    }

    @Test
    public void storedManualPrintersAreQueriedShownNotExistingAndRemovedWhenDeleted() throws Exception {
        printer = TestPrinters.start();
        spooler = PrintSpoolerStandIn.connect();
        // Rows are stored before startDiscovery, so that pass includes both hosts.
        storeManualPrinter("127.0.0.1");
        storeManualPrinter("127.0.0.2");
        spooler.startDiscovery(Collections.emptyList());

        // Both stored hosts appear: one answers, and the other is listed even though it stays
        // silent.
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.printers.size() == 2, 30000));
        PrinterInfo answering = spooler.findPrinter("Stand-in Model 101(Room 101)");
        assertEquals("M_127.0.0.1", answering.getId().getLocalId());
        assertEquals(PrinterInfo.STATUS_IDLE, answering.getStatus());
        PrinterInfo silent = spooler.findPrinter("unknown");
        assertEquals("unknown[not exists]", silent.getName());
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, silent.getStatus());
        // Querying writes the model name and location the printer reported back into its stored
        // row.
        DbPrinterInfo row = storedPrinters().get(0);
        assertEquals("Sharp Stand-in Model 101", row.getModelName());
        assertEquals("Room 101", row.getLocation());

        // delete the silent printer from the database: the next pass removes it
        new PrintersDAO(new PrintersDatabaseHelper(context(), null).getWritableDatabase()).delete(storedPrinters().get(1));
        // Stopping and restarting discovery runs a new pass over the stored rows, which drops the
        // deleted host and keeps the answering one.
        spooler.stopDiscovery();
        spooler.startDiscovery(Collections.emptyList());
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("unknown") == null, 30000));
        assertNotNull(spooler.findPrinter("Stand-in"));
    }

    @Test
    public void storedCommunityStringsAreUsedAndOthersAreNot() throws Exception {
        // The printer answers only to community abc, the one value stored below.
        printer = TestPrinters.start("community", "abc");
        spooler = PrintSpoolerStandIn.connect();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("CommunityStrings", "abc").commit();
        spooler.startDiscovery(Collections.emptyList());
        MdnsStandIn mdns = new MdnsStandIn(context());
        mdns.announce("printer-1", "127.0.0.1", 9100);
        assertTrue(PrintSpoolerStandIn.waitFor(() -> spooler.findPrinter("Stand-in") != null, WAIT));

        printer.stop();
        // The restarted printer answers only to xyz, which is not among the stored strings.
        printer = TestPrinters.start("community", "xyz");
        spooler.stopDiscovery();
        // The session is destroyed as well, so the printer found earlier does not carry over into
        // the new pass.
        spooler.destroyDiscoverySession();
        spooler.startDiscovery(Collections.emptyList());
        // A new service name makes this a fresh announcement.
        new MdnsStandIn(context()).announce("printer-2", "127.0.0.1", 9100);
        // Waits a fixed 8 seconds, then expects no printer, because no stored community string
        // matches.
        PrintSpoolerStandIn.waitFor(() -> false, 8000);
        assertNull(spooler.findPrinter("Stand-in"));
    }

    @Test
    public void stoppingStopsNsdDiscoveryAndDestroyClearsMaps() throws Exception {
        printer = TestPrinters.start();
        startDiscovery();
        NsdManager nsd = context().getSystemService(NsdManager.class);
        // Starting discovery registers exactly one NsdManager listener for the service type.
        assertEquals(1, shadowOf(nsd).getDiscoveryListeners(MdnsStandIn.SERVICE_TYPE).size());
        new MdnsStandIn(context()).announce("printer-1", "127.0.0.1", 9100);
        assertTrue(PrintSpoolerStandIn.waitFor(() -> !SpspApplication.SPSP_PRINTERINFO_MAP.isEmpty(), WAIT));

        spooler.stopDiscovery();
        List<NsdManager.DiscoveryListener> listeners = shadowOf(nsd).getDiscoveryListeners(MdnsStandIn.SERVICE_TYPE);
        // After stop, the shadow holds no listener for that type, whether it reports that as null
        // or as an empty list.
        assertTrue(listeners == null || listeners.isEmpty());
        spooler.destroyDiscoverySession();
        // Destroying the session empties both static maps in SpspApplication.
        assertTrue(SpspApplication.SPSP_PRINTERINFO_MAP.isEmpty());
        assertTrue(SpspApplication.DETECT_PRINTERID_MAP.isEmpty());
        // Cleared so that tearDown skips the stop and destroy already done here.
        spooler = null;
    }
}
