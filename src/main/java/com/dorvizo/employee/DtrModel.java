/*
 * Holds one attendance record as package-visible fields that DtrAdapter reads directly when it
 * binds a row. The constructor only copies its arguments and does no checks.
 */
package com.dorvizo.employee;

public class DtrModel {

    String attendanceDate;
    String timeIn;
    String timeOut;
    String status;
    int lateMinutes;
    int overtimeMinutes;

    public DtrModel(String attendanceDate,
                    String timeIn,
                    String timeOut,
                    String status,
                    int lateMinutes,
                    int overtimeMinutes){

        this.attendanceDate = attendanceDate;
        this.timeIn = timeIn;
        this.timeOut = timeOut;
        this.status = status;
        this.lateMinutes = lateMinutes;
        this.overtimeMinutes = overtimeMinutes;

    }

}
