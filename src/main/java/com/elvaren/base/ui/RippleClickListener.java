/*
 * Callback for ripple clicks; CustomDialog handles them exactly like plain clicks.
 */
package com.elvaren.base.ui;

import android.view.View;

public interface RippleClickListener {
    void onClickRipple(View v);
}
