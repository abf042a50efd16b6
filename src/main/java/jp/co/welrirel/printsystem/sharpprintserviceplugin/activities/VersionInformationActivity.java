/*
 * Shows version information by placing its fragment in the content view, and only on first
 * creation. After a restore, the FragmentManager puts back the fragment it saved, and replacing it
 * again would discard that fragment's state.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments.VersionInformationFragment;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.LogUtil;

/**
 * Application Version Information Display Activity Class
 */
public class VersionInformationActivity extends AppCompatActivity{

    private static final String TAG = "VersionInformationActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        LogUtil.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Only add the fragment on first creation
        if (savedInstanceState == null) {

            // Show version information fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new VersionInformationFragment())
                    .commit();
        }
    }
}
