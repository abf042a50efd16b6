/*
 * Declares a DialogPreference subclass whose four constructors only pass their arguments to the
 * matching superclass constructors. It adds no fields or overrides, so it behaves exactly as
 * DialogPreference, and the attribute-set constructors let it be inflated from preference XML.
 */
package jp.co.welrirel.printsystem.sharpprintserviceplugin.views.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * SNMP設定
 *
 */
public class SnmpSettingDialogPreference extends DialogPreference {
    public SnmpSettingDialogPreference(Context context) {
        super(context);
    }

    public SnmpSettingDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnmpSettingDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SnmpSettingDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
