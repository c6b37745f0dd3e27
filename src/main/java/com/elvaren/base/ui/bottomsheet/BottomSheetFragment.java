package com.elvaren.base.ui.bottomsheet;

import android.support.design.widget.BottomSheetDialogFragment;

/**
 * Base of the app's bottom sheets.
 */
public class BottomSheetFragment extends BottomSheetDialogFragment {
}
