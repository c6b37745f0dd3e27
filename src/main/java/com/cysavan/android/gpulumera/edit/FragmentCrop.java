/*
 * Runs the crop step of photo editing: it shows the handed-in bitmap in a CropImageView, builds a
 * horizontal strip of aspect-ratio buttons, and turns taps on those buttons into fixed or free
 * crop frames. applyLayoutSizes wires everything up and ends by selecting the free ratio, so the
 * view starts unlocked. Each tap goes through onClickView, which sets a base ratio, and then
 * through updateRatioSelection, which highlights the chosen label and, for five ratios, swaps
 * between portrait and landscape on repeated taps. Five boolean flags shared between those two
 * methods and onPostSave remember which orientation each of those five buttons currently shows.
 * crop then asks the view for the cropped result as a Single.
 */
package com.cysavan.android.gpulumera.edit;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.CropImageView;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.elvaren.base.ui.ScaleRelativeLayout;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Crop panel fragment; the panel height, screen size and label styling come from CameraAppState
 * and the inherited layoutHelper, and clicks arrive through the inherited onClickView.
 */
public class FragmentCrop extends JPBeautyFragment {
    private CropImageView cropImageView;
    /**
     * Source image given to newInstance; it is only pushed into cropImageView once
     * applyLayoutSizes runs.
     */
    private Bitmap bitmap2;

    private TextView ratioFreeLabel;
    private TextView ratioCircleLabel;
    private TextView ratioKakao6x7Label;
    private TextView ratioInsta1x1Label;
    private TextView ratioInsta4x5Label;
    private TextView ratioInsta191x1Label;
    private TextView ratioFacebook3x1Label;
    private TextView ratio16x9Label;
    private TextView ratio3x2Label;
    private TextView ratio4x3Label;
    private TextView ratio4x5Label;
    private TextView ratio6x7Label;

    private ScaleRelativeLayout ratioFreeButton;
    private ScaleRelativeLayout ratioCircleButton;
    private ScaleRelativeLayout ratioKakao6x7Button;
    private ScaleRelativeLayout ratioInsta1x1Button;
    private ScaleRelativeLayout ratioInsta4x5Button;
    private ScaleRelativeLayout ratioInsta191x1Button;
    private ScaleRelativeLayout ratioFacebook3x1Button;
    private ScaleRelativeLayout ratio16x9Button;
    private ScaleRelativeLayout ratio3x2Button;
    private ScaleRelativeLayout ratio4x3Button;
    private ScaleRelativeLayout ratio4x5Button;
    private ScaleRelativeLayout ratio6x7Button;

    /**
     * Scroll hint arrow at the strip's right edge; its alpha is animated by the scroll listener
     * set up in onSelectedAgain.
     */
    private ImageView rightArrow;

    /**
     * True means the button currently shows its listed orientation (here 16:9), so the next tap on
     * it flips to 9:16; false (the start value) means the next tap shows the listed orientation.
     * Only updateRatioSelection and onPostSave change these five flags, so a tap on a
     * non-flippable ratio leaves them as they are.
     */
    private boolean ratio16x9Flipped = false;
    private boolean ratio3x2Flipped = false;
    private boolean ratio4x3Flipped = false;
    private boolean ratio4x5Flipped = false;
    private boolean ratio6x7Flipped = false;

    /**
     * Creates the fragment and stores the bitmap in a field before any view exists; the view picks
     * it up later in applyLayoutSizes.
     */
    public static FragmentCrop newInstance(Bitmap bitmap){
        FragmentCrop f = new FragmentCrop();
        f.setBitmap(bitmap);
        return f;
    }

    private void setBitmap(Bitmap bitmap){
        bitmap2 = bitmap;
    }

    @Override
    protected void init() {}

    @Override
    protected void setExiting(boolean flag){}

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_crop;
    }

    /**
     * Order matters here: cropImageView must be assigned before onSelectedAgain, because that
     * method ends by simulating a tap on the free button, which calls into cropImageView.
     */
    @Override
    protected void applyLayoutSizes(View root){
        cropImageView = (CropImageView) this.root.findViewById(R.id.layout_crop);
        // Also selects the free ratio as its last step, which sets the label highlights and
        // guideline mode before the image is loaded.
        onSelectedAgain();
        // The image and guideline mode are set after the simulated tap, and
        // setFixedAspectRatio(false) repeats the free setting so the first frame the user sees is
        // unlocked.
        cropImageView.setImageBitmap(bitmap2, false, false);
        cropImageView.setGuidelines(2);
        cropImageView.setFixedAspectRatio(false);
        backAllowed = true;
        Log2.e("end");
    }

    /**
     * Sizes the bottom panel and strip, binds all twelve ratio buttons to this fragment's click
     * handler, styles the labels and hints, and sizes each button from the screen width.
     */
    private void onSelectedAgain() {
        // The panel and the scroll strip inside it both get CameraAppState.cropPanelHeight; both
        // casts need their parents to be RelativeLayouts.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
        layoutParams.height = CameraAppState.cropPanelHeight;
        bottomLayout.setLayoutParams(layoutParams);

        CustomHorizontalScrollView hListCrop = (CustomHorizontalScrollView) bottomLayout.findViewById(R.id.layout_crop_scroll);
        layoutParams = (RelativeLayout.LayoutParams) hListCrop.getLayoutParams();
        layoutParams.height = CameraAppState.cropPanelHeight;
        hListCrop.setLayoutParams(layoutParams);

        // Each button sends its clicks to this fragment, so they all end up in onClickView and are
        // told apart there by view id.
        ratioFreeButton = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_free);
        ratioFreeButton.setOnClickListener(this);

        ratioCircleButton = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_circle);
        ratioCircleButton.setOnClickListener(this);

        ratioKakao6x7Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_kakao_6x7);
        ratioKakao6x7Button.setOnClickListener(this);

        ratioInsta1x1Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_insta_1x1);
        ratioInsta1x1Button.setOnClickListener(this);

        ratioInsta4x5Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_insta_4x5);
        ratioInsta4x5Button.setOnClickListener(this);

        ratioInsta191x1Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_insta_1_91x1);
        ratioInsta191x1Button.setOnClickListener(this);

        ratioFacebook3x1Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_facebook_3x1_11);
        ratioFacebook3x1Button.setOnClickListener(this);

        ratio16x9Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_16x9);
        ratio16x9Button.setOnClickListener(this);

        ratio3x2Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_3x2);
        ratio3x2Button.setOnClickListener(this);

        ratio4x3Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_4x3);
        ratio4x3Button.setOnClickListener(this);

        ratio4x5Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_4x5);
        ratio4x5Button.setOnClickListener(this);

        ratio6x7Button = (ScaleRelativeLayout) hListCrop.findViewById(R.id.btn_ratio_6x7);
        ratio6x7Button.setOnClickListener(this);

        // Labels are kept apart from their buttons because updateRatioSelection compares against
        // the label, not the button, to find the selection.
        ratioFreeLabel = (TextView) hListCrop.findViewById(R.id.ro_ratio_free);
        ratioCircleLabel = (TextView) hListCrop.findViewById(R.id.ro_ratio_circle);
        ratioKakao6x7Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_kakao_6x7);
        ratioInsta1x1Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_insta_1x1);
        ratioInsta4x5Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_insta_4x5);
        ratioInsta191x1Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_insta_1_91x1);
        ratioFacebook3x1Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_facebook_3x1_11);
        ratio16x9Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_16x9);
        ratio3x2Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_3x2);
        ratio4x3Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_4x3);
        ratio4x5Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_4x5);
        ratio6x7Label = (TextView) hListCrop.findViewById(R.id.ro_ratio_6x7);
        layoutHelper.setLabelStyle(0, DisplayHelper.EffectType.NONE, -2f, ratioFreeLabel, ratioCircleLabel, ratioKakao6x7Label, ratioInsta1x1Label, ratioInsta4x5Label, ratioInsta191x1Label, ratioFacebook3x1Label, ratio16x9Label, ratio3x2Label, ratio4x3Label, ratio4x5Label, ratio6x7Label);

        // Two widths from the screen width: the wide buttons get width/5.5 and the ratio buttons
        // width/9.3. With a 1080 px screen, w_free is about 196.36 and w_ratio about 116.13, which
        // gives dw_free = 49 and dw_ratio = 29 after the cast to int.
        float w_free = CameraAppState.screenSize.x / 5.5f;
        float w_ratio = CameraAppState.screenSize.x / 9.3f;
        int dw_free = (int) (w_free / 4f);
        int dw_ratio = (int) (w_ratio / 4f);

        // Wide-button width is w_free plus a fifth of (w_free - dw_free); for 1080 px that is
        // (int)(196.36 + 29.47) = 225. These four buttons carry an extra hint line, which gets
        // styled below.
        int lastSpacing = (int) (w_free + ((w_free - dw_free) / 5f));
        DisplayHelper.setWidths(lastSpacing, ratioFreeButton, ratioCircleButton, ratioKakao6x7Button, ratioFacebook3x1Button);
        // Same rule for the eight narrow ratio buttons; for 1080 px it is (int)(116.13 + 17.43) =
        // 133.
        lastSpacing = (int) (w_ratio + ((w_ratio - dw_ratio) / 5f));
        DisplayHelper.setWidths(lastSpacing, ratioInsta1x1Button, ratioInsta191x1Button, ratioInsta4x5Button, ratio16x9Button, ratio3x2Button, ratio4x3Button, ratio4x5Button, ratio6x7Button);

        // The left and right edge shadow views get the same fixed width, taken from a dimension
        // resource.
        DisplayHelper.setWidths((int) layoutHelper.getDimensionPixel(R.dimen.hlist_shadow_size), bottomLayout.findViewById(R.id.v_shadow_left), bottomLayout.findViewById(R.id.v_shadow_right));
        // Styles the four hint texts inside the wide buttons with the app font, a pixel text size
        // and a bottom margin.
        applyRatioLabelStyle((int) layoutHelper.getDimensionPixel(R.dimen.fragment_edit_crop_hint_font_margin_bottom), layoutHelper.getDimensionSize(R.dimen.fragment_edit_crop_hint_font_size), (TextView) ratioCircleButton.findViewById(R.id.tv_ratio_circle_hint), (TextView) ratioKakao6x7Button.findViewById(R.id.tv_ratio_kakao_hint), (TextView) ratioInsta4x5Button.findViewById(R.id.tv_ratio_insta_hint), (TextView) ratioFacebook3x1Button.findViewById(R.id.tv_ratio_facebook_hint));
        ((CustomHorizontalScrollView) this.root.findViewById(R.id.layout_crop_scroll)).setShowArrow(false);
        // The arrow is pulled in from the right edge by a dimension-based margin; the next line
        // looks it up through a fresh DisplayHelper instance for the activity.
        rightArrow = (ImageView) bottomLayout.findViewById(R.id.iv_right_arrow);
        ((RelativeLayout.LayoutParams) rightArrow.getLayoutParams()).rightMargin = (int) DisplayHelper.getInstance(getActivity()).getDimensionPixel(R.dimen.di_9);
        // Shows the arrow again at the left end of the strip and hides it while the user scrolls
        // right.
        hListCrop.setOnCustomScrollListener(new CustomHorizontalScrollView.OnCustomScrollListener() {
            @Override
            public void onCustomScroll(int scrollX, int scrollY, int oldX, int oldY) {
                // Back at the start: fade the arrow to 0.7 over 250 ms, not to fully opaque.
                if (scrollX == 0) {
                    if (rightArrow != null) {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(rightArrow, View.ALPHA, rightArrow.getAlpha(), 0.7f);
                        animator.setDuration(250);
                        animator.start();
                    }
                } else {
                    // Hide the arrow only when moving right from a position already past zero;
                    // scrolling left without reaching zero leaves the alpha as it is.
                    if ((oldX > 0) && (oldX < scrollX)) {
                        if (rightArrow != null) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(rightArrow, View.ALPHA, rightArrow.getAlpha(), 0f);
                            animator.setDuration(250);
                            animator.start();
                        }
                    }
                }
            }
        });
        // The crop area gets right padding equal to dw_free (49 px on a 1080 px screen).
        this.root.findViewById(R.id.layout_crop_wrapper).setPadding(0, 0, dw_free, 0);
        // Routed through onClickView so the default goes through the same lock checks and label
        // updates as a user tap. This also marks the edit as changed.
        onClickView(ratioFreeButton);
    }

    /**
     * Applies the app font, a text size in raw pixels and a bottom margin to each view; each
     * view's layout params must be RelativeLayout params or the cast fails.
     */
    private void applyRatioLabelStyle(int marginButtom, float textSize, TextView... views) {
        for (TextView view : views) {
            view.setTypeface(FontHelper.getTypeface(getContext()));
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
            layoutParams.bottomMargin = marginButtom;
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts a crop of the given bitmap through cropImageView and returns the Single that will
     * produce the result, or null when a crop is already running or the view returns nothing.
     */
    public Single<Bitmap> crop(Bitmap bitmap2) {
        // A visible progress bar works as the busy flag: a second call while it is showing returns
        // null without starting another crop.
        if (progressBar != null) {
            if (progressBar.getVisibility() == View.VISIBLE) {
                return null;
            }
            progressBar.setVisibility(View.VISIBLE);
        }
        // On success the progress bar is left visible here and the Single is returned as is;
        // nothing in this method hides the bar on that path.
        Single<Bitmap> croppedImage = this.cropImageView.getCroppedImage(bitmap2);
        if (croppedImage != null) {
            return croppedImage;
        }
        // A null result from the view undoes the busy state so a later call can try again.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return null;
    }

    @Override
    protected void onClickView(View v){
        // Taps are ignored while clicks are locked or the fragment is exiting. Otherwise any tap,
        // even on an unknown id, marks the edit as changed.
        if(clickLocked == true) return;
        if(exiting == true) return;
        super.onClickView(v);
        // Set on every accepted tap, whatever its id.
        slideEnabled = true;
        // Each case first sets a base ratio, and updateRatioSelection then runs after it, so for
        // the five flippable buttons the orientation chosen there overrides the value set in the
        // case.
        switch(v.getId()){
            default:
                break;
            case R.id.btn_ratio_free:
                this.cropImageView.setFixedAspectRatio(false);
                updateRatioSelection(this.ratioFreeLabel);
                RelativeLayout.LayoutParams fitLayout = (RelativeLayout.LayoutParams) this.ratio6x7Button.getLayoutParams();
                break;
            case R.id.btn_ratio_circle:
                this.cropImageView.setFixedAspectRatio(true);
                // Circle uses a locked 1:1 frame, given as 10:10; its round look is handled by the
                // guideline mode that updateRatioSelection sets.
                this.cropImageView.setAspectRatio(10, 10);
                updateRatioSelection(this.ratioCircleLabel);
                break;
            case R.id.btn_ratio_kakao_6x7:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(60, 70);
                updateRatioSelection(this.ratioKakao6x7Label);
                break;
            case R.id.btn_ratio_insta_1x1:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(10, 10);
                updateRatioSelection(this.ratioInsta1x1Label);
                break;
            case R.id.btn_ratio_insta_4x5:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(40, 50);
                updateRatioSelection(this.ratioInsta4x5Label);
                break;
            case R.id.btn_ratio_insta_1_91x1:
                this.cropImageView.setFixedAspectRatio(true);
                // 191:100 gives a frame 1.91 times as wide as it is tall.
                this.cropImageView.setAspectRatio(191, 100);
                updateRatioSelection(this.ratioInsta191x1Label);
                break;
            case R.id.btn_ratio_facebook_3x1_11:
                this.cropImageView.setFixedAspectRatio(true);
                // 300:111 gives a frame about 2.70 times as wide as it is tall.
                this.cropImageView.setAspectRatio(300, 111);
                updateRatioSelection(this.ratioFacebook3x1Label);
                break;
            case R.id.btn_ratio_16x9:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(160, 90);
                updateRatioSelection(this.ratio16x9Label);
                break;
            case R.id.btn_ratio_3x2:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(30, 20);
                updateRatioSelection(this.ratio3x2Label);
                break;
            case R.id.btn_ratio_4x3:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(40, 30);
                updateRatioSelection(this.ratio4x3Label);
                break;
            case R.id.btn_ratio_4x5:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(40, 50);
                updateRatioSelection(this.ratio4x5Label);
                break;
            case R.id.btn_ratio_6x7:
                this.cropImageView.setFixedAspectRatio(true);
                this.cropImageView.setAspectRatio(60, 70);
                updateRatioSelection(this.ratio6x7Label);
                break;
        }
    }

    /**
     * Highlights the selected label (alpha 1.0) and dims all others (0.4), picks the guideline
     * mode, and for the five flippable ratios decides the orientation from its flag. The argument
     * is compared by reference against the label fields, so passing a button, or any other view,
     * leaves every label dimmed.
     */
    private void updateRatioSelection(View v) {
        if (v == this.ratioFreeLabel) {
            this.ratioFreeLabel.setAlpha(1.0f);
        } else {
            this.ratioFreeLabel.setAlpha(0.4f);
        }
        // Guideline mode 3 is used only while circle is selected; every other selection, free
        // included, puts mode 2 back.
        if (v == this.ratioCircleLabel) {
            this.ratioCircleLabel.setAlpha(1.0f);
            this.cropImageView.setGuidelines(3);
        } else {
            this.ratioCircleLabel.setAlpha(0.4f);
            this.cropImageView.setGuidelines(2);
        }
        if (v == this.ratioKakao6x7Label) {
            this.ratioKakao6x7Label.setAlpha(1.0f);
        } else {
            this.ratioKakao6x7Label.setAlpha(0.4f);
        }
        if (v == this.ratioInsta1x1Label) {
            this.ratioInsta1x1Label.setAlpha(1.0f);
        } else {
            this.ratioInsta1x1Label.setAlpha(0.4f);
        }
        if (v == this.ratioInsta4x5Label) {
            this.ratioInsta4x5Label.setAlpha(1.0f);
        } else {
            this.ratioInsta4x5Label.setAlpha(0.4f);
        }
        if (v == this.ratioInsta191x1Label) {
            this.ratioInsta191x1Label.setAlpha(1.0f);
        } else {
            this.ratioInsta191x1Label.setAlpha(0.4f);
        }
        if (v == this.ratioFacebook3x1Label) {
            this.ratioFacebook3x1Label.setAlpha(1.0f);
        } else {
            this.ratioFacebook3x1Label.setAlpha(0.4f);
        }

        // 16:9
        if (v == this.ratio16x9Label) {
            // A flag of true means the previous tap on this button showed 16:9, so this tap flips
            // to portrait 9:16, clears the flag and swaps the icon and text to match. Example
            // sequence of taps: 16:9, then 9:16, then 16:9 again.
            if (ratio16x9Flipped) {
                ratio16x9Flipped = false;
                this.ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_9x16_sel, 0, 0);
                this.ratio16x9Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(90, 160);
                this.ratio16x9Label.setText("9 : 16");
            } else {
                // Unflipped branch: all five flags are cleared first so that the other flippable
                // buttons open in their listed orientation next time, then this button's flag is
                // set to true.
                onPostSave();
                ratio16x9Flipped = true;
                this.ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_16x9_sel, 0, 0);
                this.ratio16x9Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(160, 90);
                this.ratio16x9Label.setText("16 : 9");
            }
        } else {
            // Not selected: back to the plain landscape icon, the dimmed alpha and the listed
            // text, so a button flipped to 9:16 shows "16 : 9" again once another ratio is chosen.
            // Its flag stays as it was.
            this.ratio16x9Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_16x9, 0, 0);
            this.ratio16x9Label.setAlpha(0.4f);
            this.ratio16x9Label.setText("16 : 9");
        }

        // 3:2
        if (v == this.ratio3x2Label) {
            if (ratio3x2Flipped) {
                ratio3x2Flipped = false;
                this.ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_2x3_sel, 0, 0);
                this.ratio3x2Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(20, 30);
                this.ratio3x2Label.setText("2 : 3");
            } else {
                onPostSave();
                ratio3x2Flipped = true;
                this.ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x2_sel, 0, 0);
                this.ratio3x2Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(30, 20);
                this.ratio3x2Label.setText("3 : 2");
            }
        } else {
            this.ratio3x2Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x2, 0, 0);
            this.ratio3x2Label.setAlpha(0.4f);
            this.ratio3x2Label.setText("3 : 2");
        }

        // 4:3
        if (v == this.ratio4x3Label) {
            if (ratio4x3Flipped) {
                ratio4x3Flipped = false;
                this.ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_3x4_sel, 0, 0);
                this.ratio4x3Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(30, 40);
                this.ratio4x3Label.setText("3 : 4");
            } else {
                onPostSave();
                ratio4x3Flipped = true;
                this.ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x3_sel, 0, 0);
                this.ratio4x3Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(40, 30);
                this.ratio4x3Label.setText("4 : 3");
            }
        } else {
            this.ratio4x3Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x3, 0, 0);
            this.ratio4x3Label.setAlpha(0.4f);
            this.ratio4x3Label.setText("4 : 3");
        }
        // 4:5
        if (v == this.ratio4x5Label) {
            if (ratio4x5Flipped) {
                ratio4x5Flipped = false;
                this.ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_5x4_sel, 0, 0);
                this.ratio4x5Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(50, 40);
                this.ratio4x5Label.setText("5 : 4");
            } else {
                onPostSave();
                ratio4x5Flipped = true;
                this.ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x5_sel, 0, 0);
                this.ratio4x5Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(40, 50);
                this.ratio4x5Label.setText("4 : 5");
            }
        } else {
            this.ratio4x5Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_4x5, 0, 0);
            this.ratio4x5Label.setAlpha(0.4f);
            this.ratio4x5Label.setText("4 : 5");
        }
        // 6:7
        if (v == this.ratio6x7Label) {
            if (ratio6x7Flipped) {
                ratio6x7Flipped = false;
                this.ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_7x6_sel, 0, 0);
                this.ratio6x7Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(70, 60);
                this.ratio6x7Label.setText("7 : 6");
            } else {
                onPostSave();
                ratio6x7Flipped = true;
                this.ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_6x7_sel, 0, 0);
                this.ratio6x7Label.setAlpha(1.0f);
                this.cropImageView.setAspectRatio(60, 70);
                this.ratio6x7Label.setText("6 : 7");
            }
        } else {
            this.ratio6x7Label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.edit_btn_ratio_6x7, 0, 0);
            this.ratio6x7Label.setAlpha(0.4f);
            this.ratio6x7Label.setText("6 : 7");
        }
    }

    /**
     * Clears all five orientation flags. It is called only from the unflipped branch of a
     * flippable button, just before that button sets its own flag to true.
     */
    private void onPostSave(){
        ratio6x7Flipped = false;
        ratio4x5Flipped = false;
        ratio4x3Flipped = false;
        ratio3x2Flipped = false;
        ratio16x9Flipped = false;
    }

    /**
     * Recycles the view tree when there is one and then clears the shared cache in BaseUtil.
     */
    @Override
    protected void releaseResources(){
        if(this.root != null) ViewRecycler.recycle(this.root);
        BaseUtil.clearCache();
    }

}
