package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import jp.co.welrirel.printsystem.sharpprintserviceplugin.R;
import jp.co.welrirel.printsystem.sharpprintserviceplugin.application.SpspApplication;

/**
 * End-User Licence Agreementを表示する
 */
public class EulaDialogPrefFragCompat extends DialogFragment {

    /**
     * Set by onCreateDialog from the fragment's current activity and target fragment. preference
     * is not read in this class.
     */
    private Preference preference;
    private Activity mActivity;

    /**
     * フラグメント生成
     * @param key    キー名（レイアウトXMLで指定したキー）
     * @param preference   プリファレンスオブジェクト (found again by key in onCreateDialog)
     * @param activity コンテキスト（アクティビティ） (taken again in onCreateDialog)
     * @return インスタンス
     */
    public static EulaDialogPrefFragCompat newInstance(String key, Preference preference, Activity activity) {
        EulaDialogPrefFragCompat fragment = new EulaDialogPrefFragCompat();
        Bundle args = new Bundle(1);
        args.putString("ARG_KEY", key);
        fragment.setArguments(args);
        return fragment;   // Fragment を返す
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The system recreates this fragment without newInstance after a rotation or a process
        // restore, so the activity and the preference are taken from the current host and the
        // target fragment that opened this dialog.
        mActivity = requireActivity();
        preference = ((PreferenceFragmentCompat) getTargetFragment())
                .findPreference(requireArguments().getString("ARG_KEY"));
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.settingpreference_eula));

        // 言語が日本語か英語以外もEULAファイルは英語とする
        String lang = SpspApplication.getResourceString(R.string.lang);
        // Only ja and en have their own files. Every other language reads EULA/EULA-en.txt from
        // assets.
        switch(lang){
            case "ja":
                break;
            case "en":
                break;
            default:
                lang = "en";
                break;
        }

        String inputFileName = String.format("EULA/EULA-%s.txt", lang);
        StringBuilder eulaBuilder = new StringBuilder();
        TextView textView = new TextView(getContext());

        // TextViewをスクロールビューに追加
        ScrollView scrollView = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, and setTextSize(float) takes sp.
        layoutParams.setMargins(16, 16, 16, 16);
        scrollView.setLayoutParams(layoutParams);
        textView.setTextSize(16f);

        scrollView.addView(textView);
        layout.addView(scrollView);
        builder.setView(layout);

        //assetsからテキストファイルを読み込んで文字列変数に格納
        BufferedReader bufferReader = null;
        try {
            String line;
            AssetManager assetManager = getContext().getResources().getAssets();
            bufferReader = new BufferedReader(new InputStreamReader(assetManager.open(inputFileName), StandardCharsets.UTF_8));
            // The file is read as UTF-8, and each line gets a trailing newline, including the
            // last. On a read error the dialog still opens, with empty text.
            while( (line = bufferReader.readLine()) != null ) {
                eulaBuilder.append(line).append("\n");
            }
            textView.setText(eulaBuilder.toString());
        } catch(IOException e) {
                // ファイル読み込みできない場合は処理しない
        } finally {
            if (bufferReader != null) {
                try {
                    bufferReader.close();
                } catch (IOException e) {
                    // クローズ失敗は無視する
                }
            }
        }

        // OKボタン
        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

}
