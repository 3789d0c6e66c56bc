package com.telvelia.yunpan.model.camera;

import java.util.ArrayList;

/** A day "yyyy-MM-dd" and its hours "00".."23" (Gson, as the "time" list of the camera clear command). */
public class VideoDateBean {
    private String date;
    private ArrayList<String> hours;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<String> getHours() {
        return hours;
    }

    public void setHours(ArrayList<String> hours) {
        this.hours = hours;
    }
}
