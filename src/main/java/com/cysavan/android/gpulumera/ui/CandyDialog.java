/*
 * Shows a CustomDialog whose layout, text, sizing and touch handling depend on a CustomType chosen
 * by name through setCustomType. getChideLayoutRes picks the child layout for that type.
 * onCreatedView fills in the face-detect-failure content, and resizeLayout applies the
 * candy-induce text sizes and margins. Each type-specific branch runs only when the base alert
 * type is CUSTOM and setCustomType has stored a matching type. Back presses report a negative
 * result to the listener unless setSkipNegative(true) was called.
 */
package com.cysavan.android.gpulumera.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui2.HtmlColors;
import com.elvaren.base.util.FontHelper;

public class CandyDialog extends CustomDialog {

    /**
     * Constant names double as the strings given to setCustomType, because valueOf throws
     * IllegalArgumentException for any other name.
     */
    public enum CustomType {
        CUSTOM, CANDY_INDUCE, FACE_DETECT_FAILED
    }

    /**
     * The default CUSTOM gets no child layout from getChideLayoutRes (-1) and no type-specific
     * sizing or touch handling.
     */
    protected CustomType mCustomType = CustomType.CUSTOM;
    /**
     * Chooses between the two face-detect failure messages; only the boolean constructor sets it.
     */
    private boolean     mIsAutoBeauty = false;
    /**
     * When true, back presses go to the default handling even if a listener is set.
     */
    private boolean     isSkipNegative = false;

    public CandyDialog(Context context) {
        super(context);
    }


    public CandyDialog(Context context, Spanned title, Spanned message, OnDialogResultListener listener) {
        super(context, title, message, listener);
    }

    public CandyDialog(Context context, Spanned message, OnDialogResultListener listener) {
        super(context, message, listener);
    }

    public CandyDialog(Context context, Spanned title, String message, OnDialogResultListener listener) {
        super(context, title, message, listener);
    }

    public CandyDialog(Context context, String title, Spanned message, OnDialogResultListener listener) {
        super(context, title, message, listener);
    }

    public CandyDialog(Context context, String message, OnDialogResultListener listener) {
        super(context, message, listener);
    }

    public CandyDialog(Context context, String title, String message, OnDialogResultListener listener) {
        super(context, title, message, listener);
    }

    public CandyDialog(Context context, boolean isAutoBeauty) {
        super(context);
        mIsAutoBeauty = isAutoBeauty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreatedView() {
        super.onCreatedView();
        // Both checks are needed because mCustomType keeps its default unless setCustomType ran,
        // and the alert type comes from the base class.
        if(mAlertType == AlertType.CUSTOM) {
            if(mCustomType == CustomType.FACE_DETECT_FAILED) {
                mCautionIconID = R.drawable.edit_ic_failed;
                if(ly_dialog != null) {
                    ViewGroup.LayoutParams lp = ly_dialog.getLayoutParams();
                    // The failure layout gets the shared dialog height plus the extra height, both
                    // read from CameraAppState.
                    lp.height = CameraAppState.dialogHeight + CameraAppState.dialogExtraHeight;
                }
                // Auto-beauty mode shows edit_failed_detect_face; otherwise it shows
                // face_detect_failed.
                Spanned mMsgStr = mIsAutoBeauty ? HtmlColors.getSpanned(getContext(), R.string.edit_failed_detect_face, null) : HtmlColors.getSpanned(getContext(), R.string.face_detect_failed, null);

                TextView mTextView = (TextView) ly_dialog.findViewById(R.id.tv_face_detect_failed);
                mTextView.setText(mMsgStr, TextView.BufferType.SPANNABLE);
                mDisHelper.setTextSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_title_text_size, mTextView);

                // Uniform padding from the wrapper padding dimension applies only on large
                // displays; smaller ones keep the layout's own padding.
                if (mDisHelper.isLargeDisplay()) {
                    int padding = (int) mDisHelper.getDimension(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
                    ly_dialog.setPadding(padding, padding, padding, padding); // 전달한 상하좌우 값으로 적용
                }
            }
        }
    }

    public void setSkipNegative(boolean isSkipNegative) {
        this.isSkipNegative = isSkipNegative;
    }

    @Override
    public void onBackPressed() {
        // With a listener and skipping off, the dialog only reports onResultNegative and
        // super.onBackPressed is not called. With no listener, or skipping on, default back
        // handling runs.
        if (!isSkipNegative && mOnDialogResult != null) {
            mOnDialogResult.onResultNegative(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected int getChideLayoutRes() {
        // Returns -1 for non-CUSTOM alert types and for the plain CUSTOM type.
        if(mAlertType == AlertType.CUSTOM) {
            switch (mCustomType) {
                case CANDY_INDUCE:
                    return R.layout.custom_dialog_candy_induce;
                case FACE_DETECT_FAILED:
                    return R.layout.custom_face_detect_failed;
            }
        }
        return -1;
    }

    @Override
    public CustomDialog setCustomType(String typeName) {
        // The enum is parsed before super runs, so an unknown name throws before the base class
        // records it.
        mCustomType = CustomType.valueOf(typeName);
        return super.setCustomType(typeName);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(mAlertType == AlertType.CUSTOM) {
            if(mCustomType == CustomType.FACE_DETECT_FAILED) {
                // Every touch event on the failure dialog, not only a tap-up, dismisses it; the
                // event is still passed on to super.
                dismiss();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void resizeLayout() {
        // Super runs first so the type-specific sizes below override the base sizing.
        super.resizeLayout();
        if(mAlertType == AlertType.CUSTOM) {
            switch (mCustomType) {
                case CANDY_INDUCE:
                    resizeCandyInduce();
                    break;
                case FACE_DETECT_FAILED:
                    resizeFaceDetectFailed();
                    break;
            }
        }
    }

    @Override
    protected void onInitLayout() {
        super.onInitLayout();
        // Collapses the dummy_softkey view to zero height once the root layout exists.
        if(getContext() != null && ly_dialog_root != null) {
            View dummy_softkey = findViewById(R.id.dummy_softkey);
            DisplayHelper.setHeight(0, dummy_softkey);
        }
    }

    /**
     * Text sizes use the candy-induce dimensions; each button is resized only when it is a
     * TextView.
     */
    private void resizeCandyInduce() {
        mDisHelper.setTextSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_induce_title_text_size, tv_title);
        mDisHelper.setTextSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_induce_message_text_size, tv_msg);

        if (btn_nega != null && btn_nega instanceof TextView) {
            mDisHelper.setTextSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, (TextView) btn_nega);
        }
        if (btn_posi != null && btn_posi instanceof TextView) {
            mDisHelper.setTextSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, (TextView) btn_posi);
        }

        // On large displays only, the content wrapper, caution icon and title get margins from the
        // candy-induce dimensions.
        if (mDisHelper.isLargeDisplay()) {
            LinearLayout ly_wrapper = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
            if (ly_wrapper != null) {
                ViewGroup.MarginLayoutParams promoParams = (ViewGroup.MarginLayoutParams) ly_wrapper.getLayoutParams();
                promoParams.topMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_top);
                promoParams.leftMargin = promoParams.rightMargin = getSize(R.dimen.custom_dialog_induce_wrapper_margin_lr);
                promoParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_margin_bottom);
                ly_wrapper.setLayoutParams(promoParams);
            }

            ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
            iconParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_icon_margin_bottom);
            iv_caution.setLayoutParams(iconParams);

            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
            titleParams.bottomMargin = getSize(R.dimen.custom_dialog_induce_title_margin_bottom);
            tv_title.setLayoutParams(titleParams);
        }
    }

    /**
     * Left empty; the face-detect failure sizing is done in onCreatedView instead.
     */
    private void resizeFaceDetectFailed() {
    }
}
