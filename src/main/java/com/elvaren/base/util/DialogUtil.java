/*
 * Holds a single static LoadingDialog; setCurrent overwrites the reference, and dismiss closes the
 * dialog only while it is showing.
 */
package com.elvaren.base.util;

import com.elvaren.base.ui.dialog.LoadingDialog;

/**
 * Keeps the loading dialog that is showing, so any screen can close it.
 */
public class DialogUtil {
    private static LoadingDialog current;

    public static void setCurrent(LoadingDialog dialog) {
        current = dialog;
    }

    public static void dismiss() {
        if (current != null) {
            if (current.isShowing()) {
                current.dismiss();
            }
            // Cleared even when the dialog was already hidden, so repeat calls do nothing.
            current = null;
        }
    }
}
