/*
 * Base fragment for editing screens that holds two scaled image views, a flag for back handling,
 * and close and exit hooks that subclasses can override. onCloseRequested forwards to onClosed.
 * showExitDialog asks for confirmation and calls onExitConfirmed only on the positive answer, and
 * either answer dismisses the dialog.
 */
package com.cysavan.android.gpulumera.edit;

import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.ScaleImageView;

public class EditFragment extends CandyFragment {

    protected ScaleImageView contentView;
    protected ScaleImageView sideView;

    /**
     * When true, onBackPressed reports the back press as handled; when false, it reports it as not
     * handled.
     */
    protected boolean consumesBack = false;

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void findViews(View view) {

    }

    /**
     * Subclasses can override this to intercept a close; by default it goes straight to onClosed.
     */
    protected void onCloseRequested() {
        onClosed();
    }

    protected void onClosed() {

    }

    protected void onExitConfirmed() {

    }

    protected void showExitDialog() {
        String message = getString(R.string.are_you_sure);
        CandyDialog dialog = new CandyDialog(getContext(), message, new CustomDialog.OnDialogResultListener() {

            @Override
            public void onResultPositive(CustomDialog dialog) {
                onExitConfirmed();

                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        }) {
            // The anonymous dialog subclass swaps in the edit layout and resizes it once that
            // layout is initialised.
            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }

            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // Collapses the dummy soft-key view to zero height when the layout contains one.
                View dummy = findViewById(R.id.dummy_softkey);
                if (dummy != null) {
                    dummy.getLayoutParams().height = 0;
                }

                if (this.ly_dialog != null) {
                    // The dialog body is sized to the bottom menu plus the bottom padding, e.g.
                    // 100 + 20 = 120 px.
                    this.ly_dialog.getLayoutParams().height = CameraAppState.bottomMenuHeight + CameraAppState.bottomPaddingHeight;
                }
            }
        };
        dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.show();
    }

    @Override
    public boolean onBackPressed() {
        if (consumesBack) {
            return true;
        }
        return false;
    }
}
