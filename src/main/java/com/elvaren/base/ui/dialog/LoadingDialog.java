/*
 * Shows a bare ProgressBar as content, in a dialog styled CustomAlertDialog. Each time it is
 * shown, it registers itself with DialogUtil as the current dialog.
 */
package com.elvaren.base.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.elvaren.base.R;
import com.elvaren.base.util.DialogUtil;

/**
 * A spinner over the screen while work runs; DialogUtil.dismiss() closes the one showing.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomAlertDialog);
        // Not cancelable, so back presses and outside taps don't close it; it closes only from
        // code.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(getContext()));
    }

    @Override
    public void show() {
        super.show();
        // Registered after super.show(), so the dialog is recorded as current only once it is
        // showing.
        DialogUtil.setCurrent(this);
    }
}
