/*
 * Tests the advanced print options screen by starting AdvancedPrintOptionsActivity with a
 * PrintJobInfo and a PrinterInfo whose capabilities offer every media size of the discovery
 * session. Spinner contents and selections are read by key through KeyValueStringPair. The tests
 * cover which media types are offered for each paper size, stored options shown again, choices
 * kept across recreation and returned on back, and an intent without job info being cancelled.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.widget.Spinner;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.activities.AdvancedPrintOptionsActivity;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.models.KeyValueStringPair;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework.SpspPrintService;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.printingframework.SpspPrinterDiscoverySession;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.PrintJobInfoUtil;

@RunWith(RobolectricTestRunner.class)
public class AdvancedPrintOptionsTest {

    /** The intent the print spooler starts the screen with. */
    private static Intent intent(String mediaSizeId, Bundle advanced) {
        // The local id has the A_ form used for printers found over mDNS, as in A_127.0.0.1.
        PrinterId printerId = new PrinterId(new android.content.ComponentName(
                RuntimeEnvironment.getApplication(), SpspPrintService.class), "A_127.0.0.1");
        PrinterCapabilitiesInfo.Builder caps = new PrinterCapabilitiesInfo.Builder(printerId);
        PrintAttributes.MediaSize jobSize = null;
        for (PrintAttributes.MediaSize size : SpspPrinterDiscoverySession.getMediaSizeList()) {
            // Every session media size is offered, with A4 as the default. jobSize stays null when
            // mediaSizeId matches no entry.
            caps.addMediaSize(size, "A4".equals(size.getId()));
            if (size.getId().equals(mediaSizeId)) {
                jobSize = size;
            }
        }
        // build() requires a default media size, resolution and color mode, so each gets exactly
        // one default here.
        caps.addResolution(new PrintAttributes.Resolution("600", "600dpi", 600, 600), true);
        caps.setColorModes(PrintAttributes.COLOR_MODE_COLOR, PrintAttributes.COLOR_MODE_COLOR);
        PrinterInfo printer = new PrinterInfo.Builder(printerId, "Stand-in", PrinterInfo.STATUS_IDLE)
                .setCapabilities(caps.build()).build();

        PrintJobInfo job = new PrintJobInfo();
        job.setId(new PrintJobId());
        job.setPrinterId(printerId);
        // Only the media size is set on the job; the other attributes stay unset.
        job.setAttributes(new PrintAttributes.Builder().setMediaSize(jobSize).build());
        if (advanced != null) {
            job.setAdvancedOptions(advanced);
        }
        // These are the literal values of the platform's PrintService extra keys for the job info
        // and the printer info.
        return new Intent().putExtra("android.intent.extra.print.PRINT_JOB_INFO", job)
                .putExtra("android.intent.extra.print.EXTRA_PRINTER_INFO", printer);
    }

    private static List<String> keys(Spinner spinner) {
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // The key is compared rather than the label, so the test does not depend on localized
            // text.
            keys.add(((KeyValueStringPair) spinner.getItemAtPosition(i)).getKey());
        }
        return keys;
    }

    private static String selected(Activity activity, int spinnerId) {
        return ((KeyValueStringPair) ((Spinner) activity.findViewById(spinnerId)).getSelectedItem()).getKey();
    }

    @Test
    public void mediaTypesFollowThePaperSize() {
        Activity a4 = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("A4", null)).setup().get();
        List<String> types = keys(a4.findViewById(R.id.spinner_mediatype));
        // A4 offers ten types and neither paper-bound type, DL offers eleven with ENVELOPE
        // preselected, and JPOST preselects POSTCARD.
        assertEquals(10, types.size());
        assertFalse(types.contains("ENVELOPE") || types.contains("POSTCARD"));
        assertEquals("DEFAULTMEDIATYPE", selected(a4, R.id.spinner_mediatype));

        Activity dl = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("DL", null)).setup().get();
        assertEquals(11, keys(dl.findViewById(R.id.spinner_mediatype)).size());
        assertEquals("ENVELOPE", selected(dl, R.id.spinner_mediatype));

        Activity postcard = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("JPOST", null)).setup().get();
        assertTrue(keys(postcard.findViewById(R.id.spinner_mediatype)).contains("POSTCARD"));
        assertEquals("POSTCARD", selected(postcard, R.id.spinner_mediatype));

        // Options are stored as strings; SETMEDIATYPE is the text "true", as the screen itself
        // returns it.
        Bundle stored = new Bundle();
        stored.putString("MEDIATYPE", "BOND");
        stored.putString("SETMEDIATYPE", "true");
        stored.putString("STAPLE", "TWO");
        Activity chosen = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("DL", stored)).setup().get();
        assertEquals("BOND", selected(chosen, R.id.spinner_mediatype));
        assertEquals("TWO", selected(chosen, R.id.spinner_staple));

        // ENVELOPE kept from an envelope job is not offered for A4: the default takes its place
        stored.putString("MEDIATYPE", "ENVELOPE");
        // The same bundle is reused, so SETMEDIATYPE and STAPLE still hold their earlier values.
        Activity invalid = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("A4", stored)).setup().get();
        assertEquals("DEFAULTMEDIATYPE", selected(invalid, R.id.spinner_mediatype));
    }

    @Test
    public void backReturnsTheChoicesWhichSurviveRecreation() {
        ActivityController<AdvancedPrintOptionsActivity> controller =
                Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, intent("A4", null)).setup();
        Activity activity = controller.get();
        ((Spinner) activity.findViewById(R.id.spinner_mediatype)).setSelection(7);
        ((Spinner) activity.findViewById(R.id.spinner_binding)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.spinner_staple)).setSelection(1);
        // Runs pending main-looper work so the spinner selection callbacks fire before recreation.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // recreate goes through save and restore; spinner positions 7, 2 and 1 must come back as
        // LABELS, UPPEREDGE and ONE.
        controller.recreate();
        activity = controller.get();
        assertEquals("LABELS", selected(activity, R.id.spinner_mediatype));
        assertEquals("UPPEREDGE", selected(activity, R.id.spinner_binding));
        assertEquals("ONE", selected(activity, R.id.spinner_staple));

        ((AdvancedPrintOptionsActivity) activity).getOnBackPressedDispatcher().onBackPressed();
        // Back finishes the screen with RESULT_OK and the edited job info rather than cancelling
        // it.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        PrintJobInfo result = shadowOf(activity).getResultIntent()
                .getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
        assertEquals("LABELS", PrintJobInfoUtil.getAdvancedStringOption(result, "MEDIATYPE"));
        // Choosing a media type also stores SETMEDIATYPE, the option PjlUtil checks before it uses
        // MEDIATYPE.
        assertEquals("true", PrintJobInfoUtil.getAdvancedStringOption(result, "SETMEDIATYPE"));
        assertEquals("UPPEREDGE", PrintJobInfoUtil.getAdvancedStringOption(result, "BINDING"));
        assertEquals("ONE", PrintJobInfoUtil.getAdvancedStringOption(result, "STAPLE"));
    }

    @Test
    public void withoutJobInfoTheScreenIsCancelled() {
        // A bare Intent has no job info, so the screen finishes at once with RESULT_CANCELED.
        Activity activity = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class, new Intent()).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
