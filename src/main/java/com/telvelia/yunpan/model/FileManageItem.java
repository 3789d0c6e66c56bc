package com.telvelia.yunpan.model;

/**
 * One button of the file manage bar: id, icons, label and the action it runs; a disabled item is
 * shown but does nothing.
 */
public class FileManageItem {
    private final int id;
    private final int normalIcon;
    private final int pressedIcon;
    private final int textId;
    private final FileManageAction action;
    private boolean disable = false;

    public FileManageItem(int id, int normalIcon, int pressedIcon, int textId, FileManageAction action) {
        this.id = id;
        this.normalIcon = normalIcon;
        this.pressedIcon = pressedIcon;
        this.textId = textId;
        this.action = action;
    }

    public int getId() {
        return id;
    }

    public int getNormalIcon() {
        return normalIcon;
    }

    public int getPressedIcon() {
        return pressedIcon;
    }

    public int getTextId() {
        return textId;
    }

    public FileManageAction getAction() {
        return action;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
