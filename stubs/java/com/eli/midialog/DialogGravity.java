// Stand-in for com.eli.midialog.DialogGravity (MiDialog library, served by no registry).
package com.eli.midialog;

import android.view.Gravity;

/** Horizontal alignment of the list items of a MiDialog. */
public enum DialogGravity {
    START(Gravity.START), CENTER(Gravity.CENTER_HORIZONTAL), END(Gravity.END);

    final int gravity;

    DialogGravity(int gravity) {
        this.gravity = gravity;
    }
}
