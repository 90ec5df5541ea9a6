package com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList;

import java.io.Serializable;

/** An entry of a list; type tells the kind of entry. */
public class RootItem implements Serializable {
    public int type;
}
