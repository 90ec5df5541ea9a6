/*
 * Hosts the two main fragments in one container. Each button builds a new fragment instance and
 * swaps it in, so neither screen keeps its state between switches.
 */
package com.libeka.attendance.ucheckplusprof_gyotong_native.Activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import com.libeka.attendance.ucheckplusprof_gyotong_native.R;

import unnamed.SettingFragment;
import unnamed.StudentListFragment;

/** The main screen: the student list and the settings, switched by the two buttons below them. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        findViewById(R.id.main_students_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new StudentListFragment());
            }
        });
        findViewById(R.id.main_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show(new SettingFragment());
            }
        });
        // After a recreation the fragment manager restores the previous fragment itself, so a new
        // list is added only on a first start.
        if ( savedInstanceState == null ) show(new StudentListFragment());
    }

    private void show(Fragment fragment) {
        // replace removes the fragment currently in main_container; with no back stack entry it is
        // destroyed, and BaseFragment.onDestroy then cancels its pending requests.
        getFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }
}
