/*
 * Shows a dialog for typing a new folder name and hands the text to a caller-set listener when
 * confirm is tapped. onCreate inflates the layout, finds the views and wires the handlers: cancel
 * only dismisses, and confirm leaves the dialog open. A clear icon and a hint label trade
 * visibility by focus. Focusing the field shows the icon. Tapping clear, or losing focus with
 * empty text, brings the hint back and hides the keyboard.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;

public class MkdirDialog extends Dialog {
    private TextView hintText;
    private EditText pathEdit;
    private RippleRelativeLayout cancelButton;
    private RippleRelativeLayout confirmButton;
    private ImageView clearIcon;
    /**
     * Set through setConfirmListener, and it must be set before confirm is tapped, because the
     * handler calls it directly.
     */
    private ConfirmListener confirmListener;

    public MkdirDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views exist only after this call, so the lookups below must come after it.
        setContentView(R.layout.dialog_setting_mkdir);

        pathEdit = (EditText) findViewById(R.id.et_mkdir_name);
        hintText = (TextView) findViewById(R.id.tv_mkdir_hint);
        clearIcon = (ImageView) findViewById(R.id.iv_mkdir_clear);
        cancelButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_cancel);
        confirmButton = (RippleRelativeLayout) findViewById(R.id.ly_mkdir_confirm);

        cancelButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                MkdirDialog.this.dismiss();
            }
        });

        confirmButton.setOnClickRippleListener(new RippleClickListener() {
            @Override
            public void onClickRipple(View v) {
                // The text is passed exactly as typed, even when empty, so any checks belong to
                // the listener.
                String newPath = pathEdit.getText().toString();
                confirmListener.confirmPathName(newPath);
            }
        });

        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting visibility, text and focus together returns the field to its idle
                // look.
                clearIcon.setVisibility(View.INVISIBLE);
                hintText.setVisibility(View.VISIBLE);
                pathEdit.setText("");
                pathEdit.clearFocus();
                // SOFT_INPUT_STATE_ALWAYS_HIDDEN asks the window to keep the soft keyboard hidden.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });

        pathEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    clearIcon.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.INVISIBLE);
                } else {
                    // When text remains, the clear icon stays and the hint stays hidden so it does
                    // not cover the typed name.
                    if (pathEdit.getText().toString().isEmpty()) {
                        clearIcon.setVisibility(View.INVISIBLE);
                        hintText.setVisibility(View.VISIBLE);
                        pathEdit.clearFocus();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                }
            }
        });
    }

    /**
     * Replaces any earlier listener, so only one listener receives the name.
     */
    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Receives the raw text from the name field on each confirm tap.
     */
    public interface ConfirmListener {
        void confirmPathName(String newName);
    }
}
