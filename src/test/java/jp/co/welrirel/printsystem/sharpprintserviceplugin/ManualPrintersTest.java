/*
 * Drives the manual printer list screen under Robolectric. Rows are seeded straight into the
 * database through PrintersDAO, then the tests check the list, the add, update and remove dialogs,
 * host-name checks, lookups against the printer started before each test, and that work carries on
 * when the activity is recreated. The helpers find fragments by tag in the activity's support
 * fragment manager, so each test assigns the activity field first; only store falls back to the
 * application context while it is still null. Lookups finish off the main thread, so tests poll
 * with PrintSpoolerStandIn.waitFor rather than only idling the looper.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.activities.ManualAddPrintersActivity;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDAO;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.database.PrintersDatabaseHelper;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.PrintersListFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.DbPrinterInfo;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrintSpoolerStandIn;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.stubs.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class ManualPrintersTest {

    private PrinterStandIn printer;
    /**
     * Current screen, reassigned whenever a test sets up or recreates the activity; every helper
     * except idle reads it.
     */
    private ManualAddPrintersActivity activity;

    @Before
    public void setUp() throws Exception {
        printer = TestPrinters.start();
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
    }

    /**
     * Inserts a row with a fixed model and location, so rows differ only by host name; it works
     * before any activity exists because it falls back to the application context.
     */
    private void store(String hostName) {
        new PrintersDAO(new PrintersDatabaseHelper(activity != null ? activity : org.robolectric.RuntimeEnvironment.getApplication(), null)
                .getWritableDatabase()).insert(new DbPrinterInfo("Stored model", hostName, "Hall"));
    }

    /**
     * Reads every stored row back; the tests treat index order as the order in which rows were
     * stored, and this needs activity to be set.
     */
    private List<DbPrinterInfo> stored() {
        return new PrintersDAO(new PrintersDatabaseHelper(activity, null).getReadableDatabase()).findAll();
    }

    /**
     * The list fragment is registered under the tag listFragment; the cast fails if the activity
     * has not created it yet.
     */
    private ListView listView() {
        return ((PrintersListFragment) activity.getSupportFragmentManager().findFragmentByTag("listFragment")).getListView();
    }

    /**
     * Returns null when no fragment has the tag, which lets tests poll until a dialog has been
     * dismissed.
     */
    private AlertDialog dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Runs pending main-looper work, such as the fragment transaction behind a menu click, so the
     * dialog can be found right after.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsEmptyTextThenStoredPrinters() throws Exception {
        // Each setup reloads the list from the database, which is why the second setup after store
        // sees one row.
        activity = Robolectric.setupActivity(ManualAddPrintersActivity.class);
        assertEquals(0, listView().getCount());
        assertEquals("No printers have been added.", ((TextView) listView().getEmptyView()).getText().toString());

        store("printer.invalid");
        activity = Robolectric.setupActivity(ManualAddPrintersActivity.class);
        assertEquals(1, listView().getCount());
        // The shown name is the model name followed by the location in parentheses: "Stored model"
        // and "Hall" give "Stored model(Hall)".
        assertEquals("Stored model(Hall)", ((DbPrinterInfo) listView().getItemAtPosition(0)).getName());
    }

    @Test
    public void addChecksInputAndStoresTheAnsweringPrinter() throws Exception {
        store("printer.invalid");
        activity = Robolectric.setupActivity(ManualAddPrintersActivity.class);
        // The add action is a menu item, and its dialog is only reachable after the looper is
        // idled.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.addButton));
        idle();
        AlertDialog dialog = dialog("PrintersListAddDialogFragment");
        EditText host = dialog.findViewById(R.id.printers_add_hostname_edittext);
        // OK starts disabled while the host field is empty.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // A non-ASCII character sets an error and keeps OK disabled; a 256-character name also
        // keeps it disabled.
        host.setText("prïnter");
        assertNotNull(host.getError());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        host.setText("a".repeat(256));
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        host.setText("printer.invalid");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // The duplicate check against stored rows happens during the click, so the error can be
        // read straight after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This printer has already been added.", host.getError().toString());

        host.setText("127.0.0.2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PrintSpoolerStandIn.waitFor(() ->
                "No printer answered at this address.".equals(String.valueOf(host.getError())), 30000));
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(1, stored().size());

        // A successful lookup appends the printer at position 1 in both the list and the database,
        // with the same id, and then closes the dialog.
        host.setText("127.0.0.1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PrintSpoolerStandIn.waitFor(() -> listView().getCount() == 2, 20000));
        DbPrinterInfo added = (DbPrinterInfo) listView().getItemAtPosition(1);
        assertEquals("127.0.0.1", added.getHostName());
        // The list name does not repeat the stored model name as is; compare the model name
        // asserted for the database row below.
        assertEquals("Stand-in Model 101(Room 101)", added.getName());
        DbPrinterInfo row = stored().get(1);
        assertEquals("Sharp Stand-in Model 101", row.getModelName());
        assertEquals("Room 101", row.getLocation());
        assertEquals(added.getId(), row.getId());
        // The dialog closes after the list update, so its disappearance is polled too.
        assertTrue(PrintSpoolerStandIn.waitFor(() -> dialog("PrintersListAddDialogFragment") == null, 5000));
    }

    @Test
    public void editingARowLooksUpTheNewHostAndUpdatesRowAndDatabase() throws Exception {
        store("printer.invalid");
        store("127.0.0.1");
        activity = Robolectric.setupActivity(ManualAddPrintersActivity.class);
        // Clicking position 1 opens the update dialog filled with that row's host.
        listView().performItemClick(null, 1, 1);
        idle();
        AlertDialog dialog = dialog("PrintersListUpdateDialogFragment");
        EditText host = dialog.findViewById(R.id.printers_add_hostname_edittext);
        assertEquals("127.0.0.1", host.getText().toString());

        // Renaming a row to another row's host is refused in the same way as adding one.
        host.setText("printer.invalid");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("This printer has already been added.", host.getError().toString());

        // The lookup for localhost reaches the same printer, and only row 1 gets the new host,
        // model and location; row 0 is untouched.
        host.setText("localhost");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PrintSpoolerStandIn.waitFor(() -> "localhost".equals(stored().get(1).getHostName()), 20000));
        DbPrinterInfo row = stored().get(1);
        assertEquals("Sharp Stand-in Model 101", row.getModelName());
        assertEquals("Room 101", row.getLocation());
        assertEquals("printer.invalid", stored().get(0).getHostName());
        // The list may refresh after the database write, so it is polled separately.
        assertTrue(PrintSpoolerStandIn.waitFor(() ->
                "localhost".equals(((DbPrinterInfo) listView().getItemAtPosition(1)).getHostName()), 5000));
        assertTrue(PrintSpoolerStandIn.waitFor(() -> dialog("PrintersListUpdateDialogFragment") == null, 5000));
    }

    /**
     * Fetches the list's running multi-choice action mode and its callback through private
     * AbsListView fields, then calls the callback with the delete menu item as a tap would; this
     * relies on checked items having started that action mode.
     */
    private void chooseDelete() throws Exception {
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ActionMode mode = (ActionMode) modeField.get(listView());
        Field callbackField = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
        callbackField.setAccessible(true);
        ((AbsListView.MultiChoiceModeListener) callbackField.get(listView()))
                .onActionItemClicked(mode, mode.getMenu().findItem(R.id.deleteButton));
        idle();
    }

    @Test
    public void deletingSelectedRowsRemovesExactlyThemAndCancelRemovesNothing() throws Exception {
        store("first.invalid");
        store("second.invalid");
        store("third.invalid");
        activity = Robolectric.setupActivity(ManualAddPrintersActivity.class);
        // Checking positions 0 and 2, the first and third stored hosts, starts the action mode
        // that chooseDelete reads.
        listView().setItemChecked(0, true);
        listView().setItemChecked(2, true);
        chooseDelete();
        // Cancel deletes nothing, and the action mode stays, so the second chooseDelete needs no
        // new selection.
        dialog("PrintersListRemoveDialogFragment").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, stored().size());
        assertEquals(3, listView().getCount());

        chooseDelete();
        // Confirming removes exactly the two checked rows, leaving second.invalid in both the
        // database and the list, and closes the dialog.
        dialog("PrintersListRemoveDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, stored().size());
        assertEquals("second.invalid", stored().get(0).getHostName());
        assertEquals(1, listView().getCount());
        assertEquals("second.invalid", ((DbPrinterInfo) listView().getItemAtPosition(0)).getHostName());
        assertNull(dialog("PrintersListRemoveDialogFragment"));
    }

    /**
     * Opens the add dialog, types the host, presses OK and at once recreates the activity, so the
     * lookup ends on the new screen. After the progress dialog is gone it returns the host field
     * of an add dialog that is still shown, or null when the dialog has closed after a successful
     * add.
     */
    private EditText typeAndAdd(ActivityController<ManualAddPrintersActivity> controller, String hostName)
            throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.addButton));
        idle();
        AlertDialog dialog = dialog("PrintersListAddDialogFragment");
        ((EditText) dialog.findViewById(R.id.printers_add_hostname_edittext)).setText(hostName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreation replaces the activity, and reassigning the field points every helper at the
        // new screen.
        activity = controller.recreate().get();
        assertTrue(PrintSpoolerStandIn.waitFor(() -> activity.getSupportFragmentManager()
                .findFragmentByTag("ProgressDialogFragment") == null, 20000));
        AlertDialog shown = dialog("PrintersListAddDialogFragment");
        return shown == null ? null : shown.findViewById(R.id.printers_add_hostname_edittext);
    }

    @Test
    public void deletingAndAddingCarryOnWhenTheScreenTurns() throws Exception {
        store("first.invalid");
        store("second.invalid");
        ActivityController<ManualAddPrintersActivity> controller =
                Robolectric.buildActivity(ManualAddPrintersActivity.class).setup();
        activity = controller.get();
        listView().setItemChecked(0, true);
        chooseDelete();
        // The remove dialog is recreated with the activity, and its OK still deletes the row
        // checked before the turn.
        activity = controller.recreate().get();
        idle();
        dialog("PrintersListRemoveDialogFragment").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, stored().size());
        assertEquals("second.invalid", ((DbPrinterInfo) listView().getItemAtPosition(0)).getHostName());

        // Null means the add dialog closed after success; the new row follows second.invalid in
        // the database.
        assertNull(typeAndAdd(controller, "127.0.0.1"));
        assertEquals("127.0.0.1", stored().get(1).getHostName());

        new PrintersDAO(new PrintersDatabaseHelper(activity, null).getWritableDatabase()).delete(stored().get(0));
        EditText host = typeAndAdd(controller, "localhost");
        assertEquals("This printer has already been added.", String.valueOf(host.getError()));
        assertEquals(1, stored().size());
    }
}
