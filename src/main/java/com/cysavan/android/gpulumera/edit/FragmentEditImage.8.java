package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.support.constraint.ConstraintLayout;
import android.text.Html;
import android.view.GestureDetector;
import android.view.View;
import android.widget.TextView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;

/**
 * This is the edit screen. It slides the bottom bar, fades the save button, and asks whether to
 * save the edit as a new file or overwrite the old one.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener{

    public static class IntPair{
        private int second;
        private int first;

        public IntPair(int f, int s){
            this.first = f;
            this.second = s;
        }

        public int getSecond(){
            return second;
        }

        public int getFirst(){
            return first;
        }
    }

    public static class EffectItem{
        private int index;
        private String label;
        private int count;

        public EffectItem(String label, int index, int count){
            this.label = label;
            this.index = index;
            this.count = count;
        }

        public String getLabel(){return label;}
        public int getCount(){return count;}
        public int getIndex(){return index;}
    }

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
    }


    private ConstraintLayout bottomLayout2;
    private ScaleTextView saveButton;
    private boolean fromAlbum2 = false;

    private boolean saved;

    private JPBeautyFragment beautyFragment;
    private View rootView;


    public interface OnToggleListener {
        void onChanged(boolean visible);
    }

    public interface CancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        void onApply();

        void onCancel();
    }

    public interface ActionListener{
        void onCancel();

        void onStart2();
    }


    private boolean albumDirty;

    private ScaleTextView counterText;
    private ScaleTextView titleText;
    private ScaleTextView hintText;
    private ScaleTextView infoText;
    private ScaleTextView guideText;
    private TextView messageText;
    private TextView subMessageText;
    private Bitmap bitmap;
    private GestureDetector gestureDetector;

    private void showOkButton(boolean show){
        slideBottomLayout(show, R.drawable.album_btn_ok);
    }

    private void slideBottomLayout(boolean show, int imageResId){
        // setup initial position if button will go to show
        int dist = CameraAppState.skinLevel;
        if (show) {
            // A bar already resting at 0 is pushed down to dist first, so the show animation
            // starts from off screen instead of jumping.
            if (null != bottomLayout2 && bottomLayout2.getTranslationY() == 0)
                bottomLayout2.setTranslationY(dist);
        } else {
            // Hiding only goes ahead when the bar sits at 0. A bar that is already offset or
            // partway through a slide is left alone.
            if (null != bottomLayout2 && bottomLayout2.getTranslationY() != 0)
                return;
        }

        if (null != bottomLayout2 && bottomLayout2.getVisibility() != View.VISIBLE)
            bottomLayout2.setVisibility(View.VISIBLE);

        // Showing animates from the offset dist up to 0, and hiding animates from 0 down to dist,
        // so translation 0 means the bar is in view.
        ValueAnimator va = show ? ValueAnimator.ofFloat(dist, 0) : ValueAnimator.ofFloat(0, dist);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float off = (float) animation.getAnimatedValue();
                if (null != bottomLayout2)
                    bottomLayout2.setTranslationY(off);
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
                           // Cancel and end both lead here, so the buttons are enabled again and
                           // animating is cleared even when the slide is cut short.
                           private void finishAnimation() {
                               setButtonEnabled(true);
                               animating = false;
                           }

                           @Override
                           public void onAnimationCancel(Animator animator) {
                               super.onAnimationCancel(animator);
                               finishAnimation();
                           }

                           @Override
                           public void onAnimationEnd(Animator animation) {
                               super.onAnimationEnd(animation);
                               finishAnimation();
                           }

                           @Override
                           public void onAnimationStart(Animator animation) {
                               super.onAnimationStart(animation);
                               // Buttons stay disabled for the 250 ms slide so no tap can land
                               // while the bar is moving.
                               setButtonEnabled( false );
                               animating = true;
                           }
                       }

        );
        va.setDuration(250);
        va.start();
    }

    private void fadeTextView(boolean in){
        if (null == saveButton) return;
        if (in){ // fadeIn
            // A visibility of 0 is View.VISIBLE. Fading in a button that is already visible does
            // nothing.
            if (0 == saveButton.getVisibility())
                return;
        } else { // fadeOut
            // Fading out only runs on a visible button, so a hidden one is never shown again just
            // to be faded.
            if (0 != saveButton.getVisibility())
                return;
        }

        saveButton.clearAnimation();
        // The view is made visible with full alpha before starting, because the animator changes
        // alpha only and a GONE view would not draw the fade.
        saveButton.setVisibility( View.VISIBLE );
        saveButton.setAlpha(1.0f);

        ObjectAnimator anim;
        if (in)
            anim = ObjectAnimator.ofFloat(saveButton, View.ALPHA, 0f, 1f);
        else
            anim = ObjectAnimator.ofFloat(saveButton, View.ALPHA, 1f, 0f);

        anim.setDuration(250);

        anim.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Only a fade-out ends with GONE. After a fade-in the button stays visible at
                // alpha 1.
                if (!in){
                    saveButton.setVisibility( View.GONE );
                }
            }
        });

        anim.start();
    }

    private boolean animating;
    private boolean busy;

    private void closeMenu(){
        // Nothing opens while the beauty fragment holds its click lock or a save is running.
        if ((null != beautyFragment && beautyFragment.isClickLocked()) || busy)
            return;

        boolean fromAlbum = false;
        // The image counts as coming from the album only when the last path is non-empty and
        // contains a non-empty save folder path. The empty check keeps contains("") from always
        // matching.
        if(CameraAppState.lastImagePath != null &&
                !CameraAppState.lastImagePath.isEmpty() &&
                !StorageUtil.getSaveFolderPath(this.getActivity()).isEmpty() &&
                CameraAppState.lastImagePath.contains(StorageUtil.getSaveFolderPath(this.getActivity()))){
            fromAlbum = true;
        }

        String s = getString(R.string.edit_save_new_file);
        // Periods and commas are taken out of the message before it is parsed as HTML.
        s  = s.replace(".","");
        s  = s.replace(",","");
        final boolean blockOverwriteFinal = fromAlbum;
        final CandyDialog dialog = new CandyDialog(getContext(), Html.fromHtml(s), new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dlg) {
                // The positive button saves as a new file and the negative button overwrites, so
                // the flag is set before the branch reads it.
                fromAlbum2 = true;// create new one.

                if (fromAlbum2) startSave(); else saveEditedImage();
                // Both choices clear the dirty flag and set isFlashOn again, undoing what
                // markNeedSave set.
                albumDirty = false;

                CameraAppState.isFlashOn = true;

                dlg.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dlg) {
                fromAlbum2 = false; // overwrite old one.

                // fromAlbum2 has just been set to false, so this branch always calls
                // saveEditedImage.
                if (fromAlbum2) startSave(); else saveEditedImage();
                albumDirty = false;

                CameraAppState.isFlashOn = true;
                fromAlbum2 = false;

                dlg.dismiss();
            }
        }){
            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }

            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                View v = findViewById(R.id.dummy_softkey);
                if (v != null)
                    v.getLayoutParams().height = 0;

                if(ly_dialog != null)
                    ly_dialog.getLayoutParams().height = CameraAppState.baseHeight + CameraAppState.extraHeight;

            }
        };
        dialog.setSkipNegative( true );
        dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());

        dialog.setAlertButtonPosi(getString(R.string.edit_new_file)).setAlertButtonNega(getString(R.string.edit_overwrite));
        dialog.show();
        // The overwrite block is applied after show(), once the dialog layout has been set up.
        if(blockOverwriteFinal)
            dialog.setBlockOverwrite();
    }

    private ConstraintLayout outFocusLayout;




    /**
     * This sets up the unsaved state that closeMenu's save paths clear again. It sets albumDirty,
     * clears saved and isFlashOn, and turns ripple clicks on.
     */
    private void markNeedSave(){
        albumDirty = true;
        saved = false;

        CameraAppState.isFlashOn = false;

        setSaveState(SaveState.NEED_SAVE);
        setRippleClickEnabled( true);
    }
}
