/*
 * Pairs a weekday label with a checked flag; the label is fixed and the flag changes only by
 * toggling.
 */
package com.telvelia.yunpan.model.camera;

/** A weekday row of the timed-recording repetition list. */
public class RepetitionDate {
    private final String date;
    private boolean checked;

    public RepetitionDate(String date, boolean checked) {
        this.date = date;
        this.checked = checked;
    }

    public String getDate() {
        return date;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Each call inverts the flag, so two calls in a row restore the previous value.
     */
    public void toggleChecked() {
        checked = !checked;
    }
}
