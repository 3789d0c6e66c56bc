// Stand-in for com.eli.midialog.DialogInputType (MiDialog library, served by no registry).
package com.eli.midialog;

import android.text.InputType;

/** Kind of input field of a MiDialog. */
public enum DialogInputType {
    /** Free text. */
    TEXT(InputType.TYPE_CLASS_TEXT),
    /** Hidden text; with two fields (input(label, InputCallbacks)) the user types it twice. */
    PASSWORD(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD),
    /** Typed confirmation: the positive button is enabled only when the input equals the hint. */
    PIN(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

    final int inputType;

    DialogInputType(int inputType) {
        this.inputType = inputType;
    }
}
