package com.telvelia.yunpan.model;

import com.telvelia.yunpan.model.phone.LocalFileType;

/**
 * An entry of the "+" panel: title, icons and the phone file type it uploads (null for other
 * actions).
 */
public class FileTypeItem {
    private final int title;
    private final int normalIcon;
    private final int pressedIcon;
    private final LocalFileType fileType;

    public FileTypeItem(int title, int normalIcon, int pressedIcon, LocalFileType fileType) {
        this.title = title;
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
        this.fileType = fileType;
    }

    public int getTitle() {
        return title;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public LocalFileType getFileType() {
        return fileType;
    }
}
