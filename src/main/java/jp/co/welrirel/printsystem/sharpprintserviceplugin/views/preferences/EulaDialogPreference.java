/*
 * A plain DialogPreference whose two constructors serve inflation from preference XML, which
 * supplies a context, attributes and optionally a default style attribute.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * EULAのダイアログ
 */
public class EulaDialogPreference extends DialogPreference {

    public EulaDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EulaDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
