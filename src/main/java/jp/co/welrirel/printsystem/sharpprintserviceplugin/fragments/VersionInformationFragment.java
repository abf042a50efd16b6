/*
 * Builds the version information screen. It reads the app's versionName from the PackageManager
 * into a formatted label, opens the license dialog from a button, and binds a checkbox to the
 * stored special-mode flag. Each checkbox change is written straight through
 * DefaultSharedPreferenceUtil, so the screen has no separate save step.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.utils.DefaultSharedPreferenceUtil;

/**
 * バージョン情報画面のフラグメント: the version from the manifest, the Apache License dialog, and
 * the developer (special) mode switch.
 */
public class VersionInformationFragment extends Fragment {

    private static final String fragmentTag_License = "ApacheLicenseDialogFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.version_information_fragment, container, false);

        // Starts empty so the label is still formatted through version_format when the lookup
        // throws.
        String versionName = "";
        try {
            versionName = requireContext().getPackageManager()
                    .getPackageInfo(requireContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // 自パッケージは必ず存在する
        }
        ((TextView) view.findViewById(R.id.textview_version)).setText(getString(R.string.version_format, versionName));

        // The license dialog is added to the manager holding this fragment, not to this fragment's
        // child manager.
        view.findViewById(R.id.button_apachelicense).setOnClickListener(v ->
                ApacheLicenseDialogFragment.newInstance().show(getParentFragmentManager(), fragmentTag_License));

        final CheckBox specialMode = view.findViewById(R.id.checkbox_specialmode);
        // The stored state is applied before the listener is attached, so showing the screen does
        // not write the preference back.
        specialMode.setChecked(DefaultSharedPreferenceUtil.isSpecialMode());
        specialMode.setOnCheckedChangeListener((button, isChecked) ->
                DefaultSharedPreferenceUtil.setSpecialMode(isChecked));
        return view;
    }
}
