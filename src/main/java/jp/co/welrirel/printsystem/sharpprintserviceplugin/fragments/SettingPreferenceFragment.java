/*
 * Inflates the settings screen from the setting_preference XML and handles its dialog requests.
 * The support preference library calls onDisplayPreferenceDialog when a dialog preference is
 * clicked. For the four custom preference types, this picks the matching dialog fragment, makes
 * this fragment its target and shows it. Any other preference falls back to the library's default
 * handling.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.DefaultJobDialogPrefFragCompat;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.DefaultJobIdDialogPreference;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.EulaDialogPrefFragCompat;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.EulaDialogPreference;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.SnmpSettingDialogPrefFragCompat;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.SnmpSettingDialogPreference;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.UserInfoDialogPrefFragCompat;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences.UserInformationDialogPreference;

/**
 * 設定画面のフラグメント. Each of the four dialog preferences opens its own dialog fragment.
 */
public class SettingPreferenceFragment extends PreferenceFragmentCompat {

    private static final String fragmentTag_Dialog = "SettingPreferenceDialog";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // rootKey is passed through so the library can open a nested screen of the same XML when
        // one is requested.
        setPreferencesFromResource(R.xml.setting_preference, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // The preference key is read once and handed to whichever newInstance is chosen below.
        final String key = preference.getKey();
        final DialogFragment dialog;
        if (preference instanceof SnmpSettingDialogPreference) {
            dialog = SnmpSettingDialogPrefFragCompat.newInstance(key, preference, getActivity());
        } else if (preference instanceof DefaultJobIdDialogPreference) {
            dialog = DefaultJobDialogPrefFragCompat.newInstance(key, preference, getActivity());
        } else if (preference instanceof UserInformationDialogPreference) {
            dialog = UserInfoDialogPrefFragCompat.newInstance(key, preference, getActivity());
        } else if (preference instanceof EulaDialogPreference) {
            dialog = EulaDialogPrefFragCompat.newInstance(key, preference, getActivity());
        } else {
            // Returning here matters: on this path dialog is never assigned, so the target and
            // show steps below must not run.
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // The dialog finds its preference again through this target after it is recreated.
        dialog.setTargetFragment(this, 0);
        // getParentFragmentManager is the manager that holds this fragment. setTargetFragment
        // requires the dialog and its target to share one FragmentManager, so a different manager
        // would not work.
        dialog.show(getParentFragmentManager(), fragmentTag_Dialog);
    }
}
