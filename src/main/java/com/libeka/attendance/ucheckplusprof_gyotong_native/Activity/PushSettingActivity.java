/*
 * Offers one switch backed by the push preferences file: the switch shows the stored receive flag
 * and writes every change straight back.
 */
package com.libeka.attendance.ucheckplusprof_gyotong_native.Activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

/** Push settings: whether push notifications are received. */
public class PushSettingActivity extends Activity {

    /**
     * Public so that AppUtils.clearAllData can wipe this file together with the session and
     * consent data.
     */
    public static final String PREFS = "push";
    private static final String KEY_RECEIVE = "receive";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        Switch receiveSwitch = new Switch(this);
        receiveSwitch.setText(R.string.push_receive);
        // With nothing stored, the switch starts on, so push is received until the user turns it
        // off.
        receiveSwitch.setChecked(prefs.getBoolean(KEY_RECEIVE, true));
        receiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // commit writes synchronously, so the flag is stored before the listener returns.
                prefs.edit().putBoolean(KEY_RECEIVE, checked).commit();
            }
        });
        setContentView(receiveSwitch);
    }
}
