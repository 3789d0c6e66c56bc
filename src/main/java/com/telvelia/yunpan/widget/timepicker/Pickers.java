package com.telvelia.yunpan.widget.timepicker;

/** An item of a WheelPicker: the text it shows and the id it stands for. */
public class Pickers {
    private final String showContent;
    private final String showId;

    public Pickers(String showContent, String showId) {
        this.showContent = showContent;
        this.showId = showId;
    }

    public String getShowContent() {
        return showContent;
    }

    public String getShowId() {
        return showId;
    }
}
