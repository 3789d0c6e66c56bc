package com.telvelia.yunpan.model.oneos.aria;

/**
 * A file of an aria2 task (aria2's files[] entry; numbers come as strings).
 */
public class AriaFile {
    private String path;
    private String length;
    private String completedLength;
    private String selected;

    /** Path on the device ("" until aria2 knows the file name). */
    public String getPath() {
        return path;
    }

    public String getLength() {
        return length;
    }

    public String getCompletedLength() {
        return completedLength;
    }

    public boolean isSelected() {
        return "true".equals(selected);
    }

    public void setSelected(boolean selected) {
        this.selected = String.valueOf(selected);
    }
}
