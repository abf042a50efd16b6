/*
 * Lets the user view the printer list and add printers by hand. onCreate fits the list container
 * to the system bars, sets the title, and shows the list fragment, reusing the one restored under
 * its tag if there is one. The action bar's add item opens a dialog fragment under a fixed tag.
 * When its OK is pressed, the dialog calls onAddDialogClicked, which adds the entry to the list
 * fragment and then looks the dialog up by that tag to dismiss it. A night mode change reported to
 * onConfigurationChanged recreates the activity.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.PrintersListAddDialogFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.PrintersListFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * Printer manual addition window display Activity class
 */
public class ManualAddPrintersActivity extends AppCompatActivity
                                    implements PrintersListAddDialogFragment.OnAddDialogClickListener {

    private static final String TAG = "ManualAddPrintersActivity";

    /**Fragment Tag management*/
    private final String fragmentTag_Main = "listFragment";
    /**
     * Tag used both to show the add dialog and to find it again for dismissal, so both places
     * depend on this one value.
     */
    private final String fragmentTag_AddDialog = "PrintersListAddDialogFragment";

    /**
     * List fragment in the container; onAddDialogClicked adds printers to it, so after recreation
     * it must be the restored instance.
     */
    private PrintersListFragment printersListFragment;
    /**
     * Bound to the looper of the main thread that constructs the activity, so posted work runs
     * there after the current message finishes.
     */
    private final Handler mHandler = new Handler();
    /**
     * Night bits of the mode the list was last shown under; it holds UI_MODE_NIGHT_UNDEFINED until
     * onCreate stores the current value.
     */
    int uiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Display layout file
        setContentView(R.layout.manual_add_printers_fragment);

        // Night bits only, as in onConfigurationChanged; for example 0x11 masked with 0x30 gives
        // 0x10, which is UI_MODE_NIGHT_NO.
        int mode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        View rootView = findViewById(R.id.printers_list_fragment_container);
        // On API 35 and above, with the container present, the light status bar flag is cleared in
        // night mode and set otherwise.
        if ((rootView != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                if (mode == Configuration.UI_MODE_NIGHT_YES) {
                    windowInsetsController.setSystemBarsAppearance(0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    windowInsetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
            // Pads the container by the system bar and cutout insets, and consumes them so that
            // children are not padded a second time.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Application title management
        setTitle(R.string.manual_add_printers_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // getting fragment from tag
        Fragment listFragmentbyTag = fragmentManager.findFragmentByTag(fragmentTag_Main);

        // With no restored fragment under the tag a new list is created; otherwise the restored
        // one is kept so that added printers go to the visible list.
        if (listFragmentbyTag == null) {
            printersListFragment = new PrintersListFragment();
        }
        else {
            printersListFragment = (PrintersListFragment)listFragmentbyTag;
        }

        // Replace the fragment unless restoring with an unchanged night mode
        if (savedInstanceState == null || uiMode != mode) {

            // Show main fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Adding with the tag is what lets findFragmentByTag locate this fragment when the
            // activity is restored.
            transaction.replace(R.id.printers_list_fragment_container,
                    printersListFragment, fragmentTag_Main);
            transaction.commit();
            // Records the mode this fragment was shown under, for comparison in
            // onConfigurationChanged.
            uiMode = mode;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int mode = (newConfig.uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        // Only a real change to NIGHT_NO or NIGHT_YES recreates the activity, which reruns
        // onCreate with resources for the new mode; an undefined night value is ignored.
        if (uiMode != mode) {
            switch (mode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    recreate();
                    // falls through
                case Configuration.UI_MODE_NIGHT_YES:
                    recreate();
                    break;
                default:
                    break;
            }
        }
    }

    // Options menu creation
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Application title and Add menu settings
        if(getActionBar() != null) {

            // The framework action bar is adjusted only when one exists; the menu is inflated
            // either way.
            getActionBar().setDisplayShowHomeEnabled(false);
            getActionBar().setTitle(R.string.manual_add_printers_title);
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbarmenu, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    // Options menu selection control
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The add item opens the dialog under fragmentTag_AddDialog and reports the click as
        // handled; any other item returns false so default handling applies.
        if (R.id.addButton == item.getItemId()) {

            PrintersListAddDialogFragment addFragment
                    = PrintersListAddDialogFragment.newInstance();
            addFragment.show(getSupportFragmentManager(),fragmentTag_AddDialog);

            return true;
        }
        return false;
    }

    /**
     * This function is called when the OK button of the printer manual addition dialog is pressed.
     */
    @Override
    public void onAddDialogClicked(Bundle dialogResult) {

        // Add printer to list
        String result_HostName = dialogResult.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_HOSTNAME);
        String result_ModelName = dialogResult.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_MODELNAME);
        String result_Location = dialogResult.getString(PrintersListAddDialogFragment.ONADDDIALOGCLICKED_BUNDLEKEY_LOCATION);
        // Bundle.getString returns null for a missing key, so a missing field reaches addPrinter
        // as null.
        printersListFragment.addPrinter(result_HostName, result_ModelName, result_Location);

        // Dismissal is posted rather than done inline, so it runs in a later message after this
        // click callback has returned.
        mHandler.post(new Runnable() {
            @Override
			public void run() {
                // Close the printer manual dialog
                PrintersListAddDialogFragment addDialog
                        = (PrintersListAddDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag(fragmentTag_AddDialog);

                // The lookup returns null if the dialog is already gone; in that case nothing is
                // dismissed.
                if (addDialog != null) {
                    addDialog.dismiss();
            }
        }});
    }
}
