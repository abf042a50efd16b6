/*
 * Builds a dialog that shows the text of the LICENSE-2.0.txt asset in a scrolling small-text view,
 * with an OK button that only closes it. If reading fails, the dialog still appears with an empty
 * text view.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;

/**
 * アパッチライセンスダイアログ.
 */
public class ApacheLicenseDialogFragment extends DialogFragment {

    /**
     * ApacheLicenseDialogFragmentクラスのオブジェクト生成.
     *
     * @return このクラスのオブジェクト
     */
    public static ApacheLicenseDialogFragment newInstance() {
        return new ApacheLicenseDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BufferedReader br = null;
        StringBuilder sb;

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final TextView tv = new TextView(getActivity());

        ScrollView sv = new ScrollView(getActivity());
        tv.setTextSize(10);
        sv.addView(tv);

        try {
            sb = new StringBuilder();
            AssetManager asset = getResources().getAssets();
            String fileName = "LICENSE-2.0.txt";
            // The asset is decoded as UTF-8 regardless of the device's default charset.
            br = new BufferedReader(new InputStreamReader(asset.open(fileName), StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips line endings, so each line gets "\n" back to keep the file's
                // layout.
                sb.append(line).append("\n");
            }

            // Text is only set after the whole file has been read. A failure partway through
            // leaves the view empty.
            tv.setText(sb.toString());

        } catch (IOException e) {
            // Do nothing.
        } finally {
            // br stays null when opening the asset fails, so there is nothing to close.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    // Do nothing.
                }
            }
        }

        builder.setTitle(R.string.apachelicense_title);
        builder.setView(sv);
        // The empty listener is enough because AlertDialog dismisses itself when a button is
        // pressed.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Do nothing. クリックされたら、ダイアログが消えるだけ。
            }
        });

        return builder.create();
    }
}
