/*
 * Shows the app's preference screen by placing a preference fragment directly in the content view,
 * and recreates the activity when the night mode changes. uiMode holds the night bits that the
 * fragment was last shown under: onCreate sets it and onConfigurationChanged compares against it.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.SettingPreferenceFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * Application Preference Display Activity Class
 */
public class SettingPreferenceActivity extends AppCompatActivity {

    private static final String TAG = "SettingPreferenceActivity";
    int uiMode = Configuration.UI_MODE_NIGHT_UNDEFINED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Masks to the night bits; for example 0x21 & 0x30 = 0x20, which is UI_MODE_NIGHT_YES.
        int mode = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        // Replace the fragment unless restoring with an unchanged night mode
        if (savedInstanceState == null || uiMode != mode) {

            // Show preference fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingPreferenceFragment())
                    .commit();
            // Saved for the comparison in onConfigurationChanged.
            uiMode = mode;
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int mode = (newConfig.uiMode
                & Configuration.UI_MODE_NIGHT_MASK);
        // Only a switch to NIGHT_NO or NIGHT_YES recreates the activity; an undefined night value
        // is ignored.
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
}
