/*
 * Shows one student's attendance as a single text view: onCreate takes the StudentItem from the
 * launching intent and formats its fields through one string resource.
 */
package com.libeka.attendance.ucheckplusprof_gyotong_native.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.libeka.attendance.ucheckplusprof_gyotong_native.R;
import com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList.StudentItem;

/** Shows the attendance of the student handed in as FOREIGN_STUDENT_ITEM. */
public class AttendanceViewingDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must hold a StudentItem, which can travel in an intent because RootItem is
        // Serializable.
        StudentItem item = (StudentItem) getIntent().getSerializableExtra("FOREIGN_STUDENT_ITEM");
        TextView detailText = new TextView(this);
        detailText.setText(getString(R.string.student_detail, item.accountName, item.accountId, item.deptName,
                item.totalAccrueTime, item.attendTime, item.attendNo));
        setContentView(detailText);
    }
}
