// Stand-in for com.eli.midialog.DialogAction (MiDialog library, served by no registry).
package com.eli.midialog;

/** The dialog button that was pressed. */
public enum DialogAction {
    POSITIVE, NEGATIVE, NEUTRAL
}
