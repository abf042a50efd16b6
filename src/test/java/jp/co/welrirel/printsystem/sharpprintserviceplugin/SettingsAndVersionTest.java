/*
 * Exercises application start-up, the settings screen's preference dialogs and the version screen
 * under Robolectric, checking each dialog's input rules and what DefaultSharedPreferenceUtil reads
 * after OK. open builds a new SettingPreferenceActivity, clicks a preference by key and returns
 * the dialog shown under the tag SettingPreferenceDialog. ok presses the positive button and
 * drains the main looper, so saving has finished before assertions run. Values read back through
 * both the default SharedPreferences and DefaultSharedPreferenceUtil show what each dialog stored.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.activities.SettingPreferenceActivity;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.activities.VersionInformationActivity;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.logic.SpspDefaultUncaughtExceptionHandler;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.network.WifiAccessKeepManager;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndVersionTest {

    /**
     * Activity created by the latest open, later used for assets and fragment lookups.
     */
    private SettingPreferenceActivity settings;

    /**
     * The default preferences of the application, which the dialogs write to.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call sets up a new activity, so reopening a dialog shows the values saved earlier.
     */
    private AlertDialog open(String key) {
        settings = Robolectric.setupActivity(SettingPreferenceActivity.class);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The dialog fragment is added through a transaction, so the looper must be idled before
        // it can be found.
        fragment.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("SettingPreferenceDialog")).getDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpKeepsContextSetsHandlerAndRequestsWifi() {
        // Application start-up, which Robolectric runs before each test, keeps a context, installs
        // the uncaught exception handler and registers the WifiAccessKeepManager singleton as a
        // network callback.
        assertNotNull(SpspApplication.getContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof SpspDefaultUncaughtExceptionHandler);
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(WifiAccessKeepManager.getInstance()));
        assertTrue(WifiAccessKeepManager.getInstance().isRegistNetwork());
    }

    @Test
    public void snmpSettingsAreCheckedAndSaved() {
        AlertDialog dialog = open("SnmpSetting");
        CheckBox searchPublic = dialog.findViewById(R.id.checkbox_searchpublic);
        EditText communities = dialog.findViewById(R.id.edittext_communitystrings);
        // Unchecking public search disables OK until valid community text is entered, as the
        // following steps show.
        searchPublic.setChecked(false);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Eleven lines exceed the ten-line limit.
        communities.setText("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11");
        assertEquals("Up to 10 lines.", communities.getError().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // "0123456789abcdef" has 16 characters, one over the limit of 15 a line.
        communities.setText("abc\n0123456789abcdef");
        assertEquals("Up to 15 letters, digits and symbols a line.", communities.getError().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        // Blank lines are dropped: "abc\n\nxyz\n" is saved as "abc\nxyz" and read back as two
        // strings.
        communities.setText("abc\n\nxyz\n");
        assertNull(communities.getError());
        ok(dialog);
        assertFalse(prefs().getBoolean("SearchPublic", true));
        assertEquals("abc\nxyz", prefs().getString("CommunityStrings", null));
        assertEquals(java.util.Arrays.asList("abc", "xyz"), DefaultSharedPreferenceUtil.getCommunityStrings());
    }

    @Test
    public void defaultJobNamesAreCheckedAndSaved() {
        AlertDialog dialog = open("DefaultJobId");
        EditText user = dialog.findViewById(R.id.edittext_username);
        EditText job = dialog.findViewById(R.id.edittext_jobname);
        // 33 ASCII characters are 33 bytes, one over the 32-byte limit.
        user.setText("a".repeat(33));
        assertEquals("Up to 32 bytes, without emoji.", user.getError().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        user.setText("bob");
        job.setText("Monthly report");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ok(dialog);
        assertEquals("bob", DefaultSharedPreferenceUtil.getUserName());
        assertEquals("Monthly report", DefaultSharedPreferenceUtil.getJobName());

        // Reopening shows the saved name. Checking the login-name option clears and disables the
        // user-name field, and an empty user name is saved with it.
        dialog = open("DefaultJobId");
        user = dialog.findViewById(R.id.edittext_username);
        assertEquals("bob", user.getText().toString());
        ((CheckBox) dialog.findViewById(R.id.checkbox_loginnametousername)).setChecked(true);
        assertEquals("", user.getText().toString());
        assertFalse(user.isEnabled());
        ok(dialog);
        assertTrue(DefaultSharedPreferenceUtil.isLoginNameToUserName());
        assertEquals("", DefaultSharedPreferenceUtil.getUserName());
    }

    @Test
    public void userInformationIsCheckedAndSaved() {
        AlertDialog dialog = open("UserInformation");
        RadioGroup mode = dialog.findViewById(R.id.radiogroup_authentication);
        EditText number = dialog.findViewById(R.id.edittext_usernumber);
        // Choosing user-number mode enables the number field; 4 digits are too few, and 8 are
        // accepted.
        mode.check(R.id.radiobuton_usernumber);
        assertTrue(number.isEnabled());
        number.setText("1234");
        assertEquals("5 to 8 digits.", number.getError().toString());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        number.setText("12345678");
        ok(dialog);
        assertEquals("12345678", DefaultSharedPreferenceUtil.getUserNumber());

        // The saved mode is restored on reopening. Switching to login-name mode saves the login
        // fields and clears the stored user number.
        dialog = open("UserInformation");
        assertEquals(R.id.radiobuton_usernumber,
                ((RadioGroup) dialog.findViewById(R.id.radiogroup_authentication)).getCheckedRadioButtonId());
        ((RadioGroup) dialog.findViewById(R.id.radiogroup_authentication)).check(R.id.radiobutton_loginname);
        ((EditText) dialog.findViewById(R.id.edittext_loginname)).setText("alice");
        ((EditText) dialog.findViewById(R.id.edittext_loginpassword)).setText("s3cret");
        ok(dialog);
        assertEquals("alice", DefaultSharedPreferenceUtil.getLoginName());
        assertEquals("s3cret", DefaultSharedPreferenceUtil.getLoginPassword());
        assertEquals("", DefaultSharedPreferenceUtil.getUserNumber());
    }

    @Test
    public void settingDialogsAreRebuiltOnTheNewScreenWhenItTurns() {
        // For each dialog key: open it, recreate the activity, and check the dialog is rebuilt and
        // showing on the new activity, with OK still working. The activity is then destroyed
        // before the next key.
        for (String key : new String[] {"SnmpSetting", "DefaultJobId", "UserInformation", "Eula"}) {
            ActivityController<SettingPreferenceActivity> controller =
                    Robolectric.buildActivity(SettingPreferenceActivity.class).setup();
            ((PreferenceFragmentCompat) controller.get().getSupportFragmentManager()
                    .findFragmentById(android.R.id.content)).findPreference(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            settings = controller.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                    .findFragmentByTag("SettingPreferenceDialog")).getDialog();
            Context owner = dialog.getContext();
            // Unwraps the dialog's context until the owning activity is reached.
            while (!(owner instanceof android.app.Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            assertTrue(key, owner == settings && dialog.isShowing());
            ok(dialog);
            controller.pause().stop().destroy();
        }
        // With false as the fallback, true proves the SNMP dialog's OK on the recreated screen
        // wrote SearchPublic.
        assertTrue(prefs().getBoolean("SearchPublic", false));
    }

    @Test
    public void eulaShowsTheAgreementText() throws Exception {
        AlertDialog dialog = open("Eula");
        String text;
        // The expected text is the English EULA file from the app assets.
        try (InputStream in = settings.getAssets().open("EULA/EULA-en.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The text view is found by its opening words, and its whole text must equal the asset.
        TextView view = findTextView(dialog.getWindow().getDecorView(), "END-USER LICENCE AGREEMENT");
        assertEquals(text, view.getText().toString());
    }

    /**
     * Depth-first search of the view tree; returns the first TextView whose text starts with the
     * prefix, or null if none does.
     */
    private static TextView findTextView(android.view.View view, String start) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void namingHighQualityAndVersionEntriesWork() {
        // Opening and dismissing a dialog only serves to create the settings activity.
        open("Eula").dismiss();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The naming method starts at "0", and setting the list preference writes through to
        // storage at once.
        assertEquals("0", DefaultSharedPreferenceUtil.getNamingMethod());
        ((ListPreference) fragment.findPreference("NamingMethod")).setValue("1");
        assertEquals("1", DefaultSharedPreferenceUtil.getNamingMethod());

        // High quality is on by default, and one click turns it off in storage.
        assertTrue(DefaultSharedPreferenceUtil.isPrintHighQuality());
        TwoStatePreference highQuality = fragment.findPreference("PrintHighQuality");
        assertTrue(highQuality.isChecked());
        highQuality.performClick();
        assertFalse(DefaultSharedPreferenceUtil.isPrintHighQuality());

        // The version entry starts VersionInformationActivity by component name.
        fragment.findPreference("VersionInformation").performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(VersionInformationActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void versionScreenShowsVersionLicenceAndSwitchesDeveloperMode() throws Exception {
        FragmentActivity version = Robolectric.setupActivity(VersionInformationActivity.class);
        assertEquals("Version 1.0.0", ((TextView) version.findViewById(R.id.textview_version)).getText().toString());

        version.findViewById(R.id.button_apachelicense).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog licence = (AlertDialog) ((DialogFragment) version.getSupportFragmentManager()
                .findFragmentByTag("ApacheLicenseDialogFragment")).getDialog();
        assertTrue(licence.isShowing());
        // The licence text view is found by its leading newline and spaces.
        assertNotNull(findTextView(licence.getWindow().getDecorView(), "\n                                 Apache License"));

        CheckBox developerMode = version.findViewById(R.id.checkbox_specialmode);
        assertFalse(developerMode.isChecked());
        // With the mode on, LogUtil.d appends to the single .log file in the external log
        // directory; with it off, the file size stays the same.
        developerMode.performClick();
        assertTrue(DefaultSharedPreferenceUtil.isSpecialMode());
        jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil.d("Test", "written");
        java.io.File[] logs = version.getExternalFilesDir("log").listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);
        long size = logs[0].length();
        assertTrue(size > 0);
        developerMode.performClick();
        assertFalse(DefaultSharedPreferenceUtil.isSpecialMode());
        jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil.d("Test", "not written");
        assertEquals(size, logs[0].length());
    }
}
