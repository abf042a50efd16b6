/*
 * A DialogPreference that adds only the four standard constructors, so it can be declared in
 * preference XML. It also holds byte limits equal to those in DefaultJobDialogPrefFragCompat: 32
 * for the user name and 80 for the job name.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

public class DefaultJobIdDialogPreference extends DialogPreference {

    /** ユーザー名・ジョブ名の最大文字列サイズ(バイト数) */
    public static final int USERNAME_MAXLEN = 32;
    public static final int JOBNAME_MAXLEN = 80;

    public DefaultJobIdDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    public DefaultJobIdDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public DefaultJobIdDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public DefaultJobIdDialogPreference(Context context) {
        super(context);
    }
}
