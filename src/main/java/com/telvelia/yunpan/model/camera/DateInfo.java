/*
 * Holds one hour cell of the recordings grid. The day, hour and selection flag are fixed at
 * construction; only the status can change afterwards, through setStatus.
 */
package com.telvelia.yunpan.model.camera;

/** One hour cell of the recordings grid: day "yyyy-MM-dd", hour "00".."23", status 1 = has recordings. */
public class DateInfo {
    private final String day;
    private final String hours;
    private int status;
    private final boolean selected;

    public DateInfo(String day, String hours, int status, boolean selected) {
        this.day = day;
        this.hours = hours;
        this.status = status;
        this.selected = selected;
    }

    public String getDay() {
        return day;
    }

    public String getHours() {
        return hours;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
