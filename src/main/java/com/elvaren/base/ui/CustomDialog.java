/*
 * Shows a modal dialog whose panel slides in once the window gains focus and slides out before the
 * dialog really closes, reporting positive or negative button taps to a result listener.
 * Constructors and chained setters store the title, message, button labels, type and layout before
 * the dialog is shown. onCreate then picks a layout, hides the root and panel, and runs
 * onCreatedView, onInitLayout and resizeLayout in that order so subclasses can hook in.
 * mIsBlocking is set while either animation runs, and onClickView ignores taps while it is set.
 * mIsDismissStart turns further animated dismiss calls into no-ops once the exit animation has
 * started.
 */
package com.elvaren.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.support.constraint.ConstraintLayout;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

/**
 * 메인에서 팝업처럼 보여지는 다이얼로그용 Dialog
 *
 */
public class CustomDialog extends Dialog implements View.OnClickListener, RippleClickListener {

    /**
     * Found in onInitLayout; onClickView compares the clicked view against these by identity to
     * choose the result callback.
     */
    protected View btn_nega, btn_posi;
    protected TextView tv_msg;
    protected TextView tv_title;
    protected ImageView iv_caution;
    protected OnDialogResultListener mOnDialogResult;
    protected DisplayHelper mDisHelper;
    protected String mContent;
    protected String mTitle;
    protected Spanned mSpannedTitle;
    protected Spanned mSpannedContent;
    protected OnDialogAnimationListener mOnDialogAnimationListener;
    /**
     * Chooses both the default layout in getLayoutRes and the resize path in resizeLayout, so it
     * must be set before the dialog is created to take effect.
     */
    protected AlertType mAlertType = AlertType.USER_INPUT;
    /**
     * Outer container, kept INVISIBLE from onCreate until the window first gains focus.
     */
    protected ViewGroup ly_dialog_root = null;
    /**
     * Inner panel that the enter and exit animations run on; while it is null, dismiss() does
     * nothing at all and only dismiss(false) closes the dialog.
     */
    protected ViewGroup ly_dialog = null;

    protected int mCautionIconID = -1;
    /**
     * Null means onInitLayout falls back to the default button strings.
     */
    protected String mButtonTxtPosi = null;
    protected String mButtonTxtNega = null;
    protected int mPosiBackground = -1;
    protected int mRippleColor = 0xff77cdc9;


    /**
     * True from the start of the exit animation until it ends; dismiss() returns early while it is
     * set.
     */
    protected boolean mIsDismissStart = false;
    /**
     * Set true when either animation starts and cleared only when the enter animation ends;
     * onClickView drops taps while it is true.
     */
    protected boolean mIsBlocking = false;

    /**
     * Replaced by setDefaultAnim and loaded each time an animation starts, so a change applies to
     * the next show or dismiss.
     */
    private int mEnterAnim = R.anim.content_noti_dialog_slide_up;
    private int mExitAnim = R.anim.slide_down;

    /**
     * -1 means no layout has been chosen; setLayoutView sets it for the CUSTOM type, and onCreate
     * overwrites it with the resolved layout.
     */
    private int mLayoutResourceID = -1;


    /**
     * The constructors differ only in whether title and message are plain or Spanned; onInitLayout
     * prefers a plain String over its Spanned counterpart when both are set.
     */
    public CustomDialog(Context context, String sTitle, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = sTitle;
        mOnDialogResult = rListener;
    }

    public CustomDialog(Context context, Spanned sTitle, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = sTitle;
        mOnDialogResult = rListener;
    }

    public CustomDialog(Context context, String sTitle, String sMsg, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = sTitle;
        mContent = sMsg;
        mOnDialogResult = rListener;
    }

    public CustomDialog(Context context, String sTitle, Spanned typedContent, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mTitle = sTitle;
        mSpannedContent = typedContent;
        mOnDialogResult = rListener;
    }

    public CustomDialog(Context context, Spanned typedTitle, Spanned typedContent, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = typedTitle;
        mSpannedContent = typedContent;
        mOnDialogResult = rListener;
    }

    public CustomDialog(Context context, Spanned typedTitle, String sMsg, OnDialogResultListener rListener) {
        super(context, R.style.CustomAlertDialog);
        mSpannedTitle = typedTitle;
        mContent = sMsg;
        mOnDialogResult = rListener;
    }

    /**
     * Leaves title, message and listener null; call setOnDialogResult, or taps are never reported.
     */
    public CustomDialog(Context context) {
        super(context, R.style.CustomAlertDialog);
    }


    /**
     * Returns this unchanged so calls can chain; subclasses may override it.
     */
    public CustomDialog setCustomType(String sCustomViewName) {
        // 기본 구현은 아무것도 하지 않음
        return this;
    }

    public CustomDialog setDialogType(AlertType type) {
        mAlertType = type;
        return this;
    }


    /**
     * Resolves the string resource now, through the dialog's context, and stores the result as the
     * label text.
     */
    public CustomDialog setAlertButtonPosi(int stringRes) {
        return setAlertButtonPosi(getContext().getString(stringRes));
    }

    public CustomDialog setAlertButtonNega(int stringRes) {
        return setAlertButtonNega(getContext().getString(stringRes));
    }

    public CustomDialog setAlertButtonPosi(String txt) {
        mButtonTxtPosi = txt;
        return this;
    }

    public CustomDialog setAlertButtonNega(String txt) {
        mButtonTxtNega = txt;
        return this;
    }

    /**
     * Used only when the type is CUSTOM and getChideLayoutRes returns -1.
     */
    public CustomDialog setLayoutView(@LayoutRes int layoutID) {
        mLayoutResourceID = layoutID;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The whole setup is wrapped, so a bad layout or a missing view is logged with the layout
        // id instead of crashing; whatever ran before the failure stays in place.
        try {
            mLayoutResourceID = getLayoutRes();
            setContentView(mLayoutResourceID);
            mDisHelper = DisplayHelper.getInstance(getContext());
            // Both containers start INVISIBLE, so nothing is drawn before onWindowFocusChanged
            // runs the enter animation.
            ly_dialog_root = (ViewGroup) findViewById(R.id.ly_dialog_root);
            if (ly_dialog_root != null) {
                ly_dialog_root.setVisibility(View.INVISIBLE);
            }
            ly_dialog = (ViewGroup) findViewById(R.id.ly_dialog);
            if (ly_dialog != null) {
                ly_dialog.setVisibility(View.INVISIBLE);
            }
            // Order matters here: subclasses get onCreatedView before views are bound, and
            // resizeLayout relies on the views that onInitLayout found.
            onCreatedView();
            onInitLayout();
            resizeLayout();
        } catch (Exception e) {
            Log2.Logger2.d("Jack", "Exception layout : " + mLayoutResourceID + " cause by " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A subclass override of getChideLayoutRes wins; otherwise CUSTOM uses the id from
     * setLayoutView and any other type uses custom_dialog_user_input.
     */
    @LayoutRes
    private int getLayoutRes() {
        int chideLayoutRes = getChideLayoutRes(); // 각 다이얼로그 클래스에서 구현하면 그 레이아웃을 우선으로 사용
        if (getChideLayoutRes() != -1) {
            return chideLayoutRes;
        } else {
            switch (mAlertType) {
                case CUSTOM: {
                    // In the CUSTOM case with no layout set, dismiss() is called and -1 is
                    // returned to onCreate; ly_dialog is still null at this point, so that
                    // dismiss() call returns without doing anything.
                    if (mLayoutResourceID == -1) {
                        Log2.Logger2.d("HJ", "Need Layout resource");
                        dismiss();
                    } else {
                        chideLayoutRes = mLayoutResourceID;
                    }
                    break;
                }
                default:
                    chideLayoutRes = R.layout.custom_dialog_user_input;
                    break;
            }
        }
        return chideLayoutRes;
    }

    /**
     * @param enterAnim : 보여질 때 애니메이션
     * @param exitAnim  : 사라질 때 애니메이션
     */
    public void setDefaultAnim(int enterAnim, int exitAnim) {
        // Takes effect only for animations loaded after this call.
        mEnterAnim = enterAnim;
        mExitAnim = exitAnim;
    }

    /**
     * 사라질 때 애니메이션을 재생한 뒤 닫음
     */
    @Override
    public void dismiss() {
        // The real Dialog.dismiss runs only in onAnimationEnd, so the window stays open until the
        // exit animation finishes. Listeners get onDismissStart when the animation starts and
        // onDismissEnd after the window has closed.
        if (mIsDismissStart) {
            // 이미 닫히는 중이면 무시
            return;
        }

        if (ly_dialog != null) {
            Animation hideAnim = AnimationUtils.loadAnimation(getContext(), mExitAnim);
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Set here rather than before startAnimation, so a call made before the first
                    // frame still passes the guard above.
                    mIsDismissStart = true;
                    mIsBlocking = true;
                    if (mOnDialogAnimationListener != null) {
                        mOnDialogAnimationListener.onDismissStart();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Both containers are hidden before the real dismiss, so if the same dialog is
                    // shown again it starts hidden and the enter animation reveals it.
                    if (ly_dialog != null) {
                        ly_dialog.setVisibility(View.INVISIBLE);
                    }
                    mIsDismissStart = false;
                    if (ly_dialog_root != null) {
                        ly_dialog_root.setVisibility(View.INVISIBLE);
                    }
                    CustomDialog.super.dismiss(); // 애니메이션이 끝났으니 실제로 닫음

                    if (mOnDialogAnimationListener != null) {
                        mOnDialogAnimationListener.onDismissEnd();
                    }
                }
            });
            ly_dialog.startAnimation(hideAnim);
        }
    }

    /**
     * @param isAnim 애니메이션 여부
     */
    public void dismiss(boolean isAnim) {
        // False closes the dialog at once through Dialog.dismiss, skipping the exit animation, its
        // listener callbacks and the guard flag.
        if (isAnim) {
            dismiss();
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs every time the window gains focus, not only on first show, so returning from
        // another window replays the slide-in.
        if (hasFocus) {
            if (ly_dialog_root != null) {
                ly_dialog_root.setVisibility(View.VISIBLE);
            }
            if (ly_dialog != null) {
                Animation showAnim = AnimationUtils.loadAnimation(getContext(), mEnterAnim);
                showAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The panel becomes visible only as the animation starts, keeping it
                        // hidden before the first frame.
                        if (ly_dialog != null) {
                            ly_dialog.setVisibility(View.VISIBLE);
                        }
                        mIsBlocking = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted only from this point on.
                        mIsBlocking = false;

                    }
                });
                ly_dialog.startAnimation(showAnim);
            }
        }
    }

    /**
     * Hook for subclasses, called after setContentView and before onInitLayout; empty by default.
     */
    protected void onCreatedView() {

    }

    /**
     * 레이아웃의 뷰를 찾아 내용과 리스너를 설정하는 부분
     */
    protected void onInitLayout() {
        // Sizes the dummy_softkey spacer to the navigation bar height. Under a ConstraintLayout
        // root a zero height is skipped, so the spacer keeps its layout height; other roots, or no
        // root, always get the value, even 0.
        if (getContext() != null) {
            if (ly_dialog_root != null) {
                int height = DisplayHelper.getInstance(getContext()).getNavigationBarHeight();
                if (ly_dialog_root instanceof ConstraintLayout) {
                    if (height > 0) {
                        DisplayHelper.setHeight(height, findViewById(R.id.dummy_softkey));
                    }
                } else {
                    DisplayHelper.setHeight(height, findViewById(R.id.dummy_softkey));
                }
            } else {
                DisplayHelper.setHeight(DisplayHelper.getInstance(getContext()).getNavigationBarHeight(), findViewById(R.id.dummy_softkey));
            }
        }


        tv_title = (TextView) findViewById(R.id.tv_title);
        if (tv_title != null) {
            // A plain title wins; if both are null the view keeps its layout text.
            if (mTitle != null) {
                tv_title.setText(mTitle);
            } else if (mSpannedTitle != null) {
                tv_title.setText(mSpannedTitle);
            }
        }

        tv_msg = (TextView) findViewById(R.id.tv_msg);
        if (tv_msg != null) {
            if (mContent != null) {
                tv_msg.setText(mContent);
            } else if (mSpannedContent != null) {
                tv_msg.setText(mSpannedContent);
            } else {
                // With no message the view is GONE, so it takes up no space.
                tv_msg.setVisibility(View.GONE);
            }
        }

        iv_caution = (ImageView) findViewById(R.id.iv_caution);


        /**
         * posi type
         */
        btn_posi = findViewById(R.id.btn_posi);
        // Only TextView buttons get a label, with text from setAlertButtonPosi winning over the
        // default string; either way the button is wired to onClick.
        if (btn_posi != null) {
            if (btn_posi instanceof TextView) {
                if (mButtonTxtPosi != null) {
                    ((TextView) btn_posi).setText(mButtonTxtPosi);
                } else {
                    ((TextView) btn_posi).setText(getContext().getString(R.string.dialog_button_posi));
                }
                btn_posi.setOnClickListener(this);
            } else {
                btn_posi.setOnClickListener(this);
            }
        }

        /**
         * nega type
         */
        btn_nega = findViewById(R.id.btn_nega);
        if (btn_nega != null) {
            if (btn_nega instanceof TextView) {
                if (mButtonTxtNega != null) {
                    ((TextView) btn_nega).setText(mButtonTxtNega);
                } else {
                    ((TextView) btn_nega).setText(getContext().getString(R.string.dialog_button_nega));
                }
                btn_nega.setOnClickListener(this);
            } else {
                btn_nega.setOnClickListener(this);
            }
        }
    }

    public void setCautionIcon(int caution_resourse) {
        mCautionIconID = caution_resourse;
    }

    public void setPosiBackground(int posi_resourse) {
        mPosiBackground = posi_resourse;
    }

    public void setRippleColor(int color) {
        mRippleColor = color;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }


    /**
     * onClick and onClickRipple both route to onClickView, so plain and ripple clicks behave the
     * same.
     */
    @Override
    public void onClick(View v) {
        onClickView(v);
    }

    @Override
    public void onClickRipple(View v) {
        onClickView(v);
    }

    private void onClickView(View v) {
        // Taps are dropped when no listener is set or while an animation runs, and a view that is
        // neither button is ignored. The dialog never closes itself here; the listener decides.
        if (v != null && mOnDialogResult != null && mIsBlocking == false) {
            if (v == btn_posi) {
                mOnDialogResult.onResultPositive(this);
            } else if (v == btn_nega) {
                mOnDialogResult.onResultNegative(this);
            }
        }
    }

    public void setOnDialogResult(OnDialogResultListener l) {
        mOnDialogResult = l;
    }

    protected int getSize(@DimenRes int id) {
        // Converts a dimen resource to pixels through DisplayHelper scaling, truncating any
        // fraction; mDisHelper is set only in onCreate.
        return (int) mDisHelper.scaleDimenIdToPx(id);
    }

    protected void resizeLayout() {
        // USER_INPUT gets the built-in resize; CUSTOM passes the root to resizeCustomResizeLayout
        // so a subclass can handle it.
        switch (mAlertType) {
            case USER_INPUT: {
                resizeUserInput();
                break;
            }
            case CUSTOM: {
                resizeCustomResizeLayout(ly_dialog_root);
                break;
            }
        }
    }

    /**
     * 해당 함수안으로 들어왔다면 각 클래스에서 구현시켜 주세요
     *
     * @param viewById
     */
    protected void resizeCustomResizeLayout(View viewById) {

    }

    public void setBlockOverwrite() {
        // Greys out the negative button, disables it and removes its listener so it no longer
        // reaches onClickView. It must be called after onCreate, since btn_nega is null before
        // that, and nothing shown restores the button.
        if (btn_nega != null) {
            if (btn_nega instanceof TextView) {
                int selectBtnDisableColor = Color.parseColor("#e7e7e7");
                ((TextView) btn_nega).setTextColor(selectBtnDisableColor);
            }
            btn_nega.setEnabled(false);
            btn_nega.setOnClickListener(null);
        }
    }

    private void resizeUserInput() {
        // Applies the app typeface and scaled text sizes to the title, message and both buttons.
        mDisHelper.applyTypefaceAndSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_title_text_size, new TextView[]{tv_title});
        mDisHelper.applyTypefaceAndSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_message_text_size, new TextView[]{tv_msg});
        if (btn_nega != null) {
            if (btn_nega instanceof TextView) {
                mDisHelper.applyTypefaceAndSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_nega});
            }
        }
        if (btn_posi != null) {
            if (btn_posi instanceof TextView) {
                mDisHelper.applyTypefaceAndSize(FontHelper.getTypeface(getContext()), R.dimen.custom_dialog_user_input_btn_text_size, new TextView[]{(TextView) btn_posi});
            }
        }

        // Only for a custom display ratio are the panel, wrapper, icon and title margins rescaled.
        // This branch needs ly_dialog, ly_dialog_content_wrapper and iv_caution to exist;
        // otherwise it throws and onCreate's catch logs it.
        if (mDisHelper.isCustomRatio()) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ly_dialog.getLayoutParams();
            lp.bottomMargin = getSize(R.dimen.custom_dialog_user_input_margin_bottom);
            // Left and right margins share one value, so the panel stays centered.
            lp.rightMargin = lp.leftMargin = getSize(R.dimen.custom_dialog_user_input_margin_lr);
            ly_dialog.setLayoutParams(lp);

            LinearLayout ly_dialog_content_wrapper = (LinearLayout) ly_dialog.findViewById(R.id.ly_dialog_content_wrapper);
            ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) ly_dialog_content_wrapper.getLayoutParams();
            lp2.rightMargin = lp2.leftMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            lp2.topMargin = getSize(R.dimen.custom_dialog_user_input_wrapper_padding_lrt);
            ly_dialog_content_wrapper.setLayoutParams(lp2);

            ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams) iv_caution.getLayoutParams();
            lp3.bottomMargin = getSize(R.dimen.custom_dialog_user_input_icon_margin_bottom);
            iv_caution.setLayoutParams(lp3);

            if (tv_title != null) {
                ViewGroup.MarginLayoutParams lp4 = (ViewGroup.MarginLayoutParams) tv_title.getLayoutParams();
                lp4.bottomMargin = getSize(R.dimen.custom_dialog_user_input_title_margin_bottom);
                tv_title.setLayoutParams(lp4);
            }
        }
    }

    public void setOnDialogAnimationListener(OnDialogAnimationListener animationListener) {
        mOnDialogAnimationListener = animationListener;
    }


    // 화면 구분에 사용
    public enum AlertType {
        USER_INPUT,
        CUSTOM
    }

    /**
     * Called at the start of the exit animation and after the dialog has actually closed;
     * dismiss(false) calls neither.
     */
    public interface OnDialogAnimationListener {

        void onDismissStart();

        void onDismissEnd();
    }

    /**
     * Gets the dialog itself, so the listener can dismiss it or read its state.
     */
    public interface OnDialogResultListener {
        void onResultPositive(CustomDialog dialog);

        void onResultNegative(CustomDialog dialog);
    }

    /**
     * Subclasses return a layout id here to override every other layout choice; -1 means no
     * override.
     */
    @LayoutRes
    protected int getChideLayoutRes() {
        return -1;
    }
}
