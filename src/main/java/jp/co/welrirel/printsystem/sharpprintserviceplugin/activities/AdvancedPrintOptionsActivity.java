/*
 * Hosts the advanced print options screen that the print system opens for a print job, and returns
 * the job when the user leaves. onCreate fits the fragment container to the system bars. It then
 * reuses the fragment the FragmentManager restored under its tag, or creates and shows a new one.
 * A back-press callback later asks that same fragment for its PrintJobInfo, so the field must
 * point at the fragment actually on screen.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.printservice.PrintService;
import android.view.View;
import android.view.WindowInsetsController;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.AdvancedPrintOptionsFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * Application advanced print option screen display activity class
 */
public class AdvancedPrintOptionsActivity extends FragmentActivity{

    private static final String TAG = "AdvancedPrintOptionsActivity";

    /**Fragment Tag management*/
    private final String fragmentTag_Main = "optionsFragment";

    /**
     * Fragment on screen; it is set in onCreate before the back callback can run, and that
     * callback reads the result from it.
     */
    private AdvancedPrintOptionsFragment advancedPrintOptionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Display layout file
        setContentView(R.layout.advanced_print_options_activity);

        // Keeps only the night bits of uiMode; for example 0x21 (normal type, night yes) masked
        // with 0x30 gives 0x20, which equals UI_MODE_NIGHT_YES.
        int mode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        View rootView = findViewById(R.id.advanced_print_options_fragment_container);
        // Insets handling runs only on API 35 and above, and only if the layout contains the
        // container view.
        if ((rootView != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)) {
            WindowInsetsController windowInsetsController = getWindow().getInsetsController();
            if (windowInsetsController != null) {
                // setSystemBarsAppearance(value, mask) changes only the masked flag: clearing it
                // in night mode gives light status bar icons for a dark background, and setting it
                // otherwise gives dark icons.
                if (mode == Configuration.UI_MODE_NIGHT_YES) {
                    windowInsetsController.setSystemBarsAppearance(0,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    windowInsetsController.setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                }
            }
            // Pads the container by the combined system bar and display cutout insets, and returns
            // CONSUMED so child views do not apply the same insets again.
            ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() |
                        WindowInsetsCompat.Type.displayCutout());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // getting fragment from tag
        Fragment optionsFragmentbyTag = fragmentManager.findFragmentByTag(fragmentTag_Main);

        // After a restore, the FragmentManager has already recreated the fragment under this tag;
        // reusing it keeps the back callback reading the visible instance instead of an unattached
        // new one.
        if (optionsFragmentbyTag == null) {
            advancedPrintOptionsFragment = new AdvancedPrintOptionsFragment();
        }
        else {
            advancedPrintOptionsFragment =
                    (AdvancedPrintOptionsFragment)optionsFragmentbyTag;
        }

        // Only a first creation adds the fragment; on restore the restored fragment is already in
        // the container, and replacing it would discard its state.
        if (savedInstanceState == null) {

            // Show options fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.advanced_print_options_fragment_container,
                    advancedPrintOptionsFragment, fragmentTag_Main);
            transaction.commit();

        }

        //if the back button is pressed, return to the application and end the advanced print options screen.
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                // The result intent carries the fragment's current PrintJobInfo under the print
                // service extra, so the print system receives the options as edited on this
                // screen.
                Intent advancedPrintOptionsIntent = new Intent();
				advancedPrintOptionsIntent
                        .putExtra(PrintService.EXTRA_PRINT_JOB_INFO,
                                advancedPrintOptionsFragment.getPrintJobInfo());
				// The result is set before finish() so that it is delivered to the caller.
				setResult(Activity.RESULT_OK, advancedPrintOptionsIntent);

				// End this screen
				finish();
            }
        };
        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
