// Stand-in for com.eli.midialog.ListItemGenerator (MiDialog library, served by no registry).
package com.eli.midialog;

/** One row of a MiDialog list: its text, the value it stands for, its text colour and whether it can be chosen. */
public class ListItemGenerator {
    private final String text;
    private final String useValue;
    private int textColor;
    private final boolean enabled;

    /**
     * @param colorRes colour resource id of the text
     */
    public ListItemGenerator(String text, String useValue, int colorRes, boolean enabled) {
        this.text = text;
        this.useValue = useValue;
        this.textColor = colorRes;
        this.enabled = enabled;
    }

    /** An item whose value is its text. */
    public ListItemGenerator(String text, int colorRes, boolean enabled) {
        this(text, text, colorRes, enabled);
    }

    public String getUseValue() {
        return useValue;
    }

    /** @param colorRes colour resource id */
    public void setTextColor(int colorRes) {
        this.textColor = colorRes;
    }

    String getText() {
        return text;
    }

    int getTextColor() {
        return textColor;
    }

    boolean isEnabled() {
        return enabled;
    }
}
