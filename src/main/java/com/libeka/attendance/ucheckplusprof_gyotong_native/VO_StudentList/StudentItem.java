/*
 * A student record, Serializable through RootItem so the list can pass it to the detail screen in
 * an intent.
 */
package com.libeka.attendance.ucheckplusprof_gyotong_native.VO_StudentList;

/** A student as userList.do gives it. */
public class StudentItem extends RootItem {
    public int accountNo;
    public String accountId;
    public String accountName;
    public String photoFileNo;
    public String photoFileId;
    public String deptName;
    public long totalAccrueTime;
    public String attendTime;
    public int attendNo;
}
