package com.cysavan.android.gpulumera.edit;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.ImageUtils;
import com.cysavan.android.gpulumera.camera.ScanEvent;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.imaging.SaveCallback;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.filter.FadeEffect;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.log.Logger2;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentEditImage extends EditFragment implements SaveCallback, StartPointSeekBar.OnSeekListener {

    private ConstraintLayout guideLayout;
    private VideoView guideVideo;
    private TextView guideText;

    private ImageView logoView;
    private ConstraintLayout rootLayout;
    private ConstraintLayout bottomLayout2;

    private int guideMenuId = -1;
    private int guideStepId = -1;
    private boolean busy;

    private GLImageView glView;
    private ConstraintLayout beautyLayout;
    private ConstraintLayout bottomPanel2;

    private TextView moveModeText;
    private boolean faceLiftFlag;

    private CustomHorizontalScrollView bodyScroll;
    private ScaleTextView autoBeautyByCvButton;

    private ScaleTextView bottomLabel;
    private ScaleTextView bottomText;
    private ScaleTextView cropButton;
    private ScaleTextView dimLabel;
    private ScaleTextView autoBeautyButton;

    private ScaleTextView titleText;
    private ScaleTextView autoBeautyText;
    private ScaleTextView bodyButton;
    private ScaleTextView hintText;

    private boolean isDimmed = false;
    private boolean hasLogo = false;
    private LogoDateStamp logoManager;
    private boolean fromAlbum;
    private boolean isMenuBusy = false;
    private boolean isSmallImage;
    private boolean animating;

    private CandyFilterManager filterManager;

    private ConstraintLayout outFocusLayout;

    private View adjustView;
    private ScaleTextView nextButton;

    private FilterRenderer filterFactory;

    private DisplayHelper layoutHelper;

    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    private FadeEffect blurFilterH;
    private FadeEffect blurFilterV;
    private PointF focusPoint;
    private EditDrawView drawView;

    private View rootView;

    private ConstraintLayout beautyLayout2;

    private ObjectAnimator animatorB;

    private ScaleTextView confirmButton;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton2;
    private ScaleImageView okButton;
    private ScaleImageView cancelButton;
    private ScaleImageView femaleAbsButton;
    private ScaleImageView deleteButton;

    private ActionListener actionListener;

    public enum EditState {
        SAVED,
        EDIT,
        NEED_SAVE
    }

    /**
     * Routes a numeric menu code to a beauty or body submenu. Codes outside the listed cases do
     * nothing, and isMenuBusy makes any code arriving while a menu is opening get ignored.
     */
    private void handleMenuCode(int result) {
        if(isMenuBusy) return;

        switch(result) {
            case 100:
                isMenuBusy = true;
                onClickView(beautyButton);
                break;
            case 200:
                isMenuBusy = true;
                onFilterClicked();
                break;

            case 108:
                // A submenu is only opened directly while beautyLayout is visible. Otherwise the
                // parent panel's button is clicked instead, and isMenuBusy stays unchanged on that
                // path.
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    // Only code 108 sets faceLiftFlag. Code 101 opens the same menu without
                    // setting it.
                    faceLiftFlag = true;
                    showFaceLiftMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 110:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showNoseMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 102:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showBlemishMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 103:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showBodyShapeMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 107:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showSoftenMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 111:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showWhitenMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 115:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    // Codes 115 and 116 share one menu method and differ only in the fragment tag
                    // passed.
                    showSkintoneMenu("frag_skintone");
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 101:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showFaceLiftMenu();
                } else {
                    onClickView(beautyButton);
                }
                break;
            case 104:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showFemaleAbsMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 105:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showMaleAbsMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 106:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showWaistMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;

            case 112:
                // Codes 100, 200 and 112 always mark the menu busy, whatever panel is showing.
                isMenuBusy = true;
                onClickView(bodyButton2);
                break;

            case 109:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showPelvisMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 116:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showSkintoneMenu("frag_white_skintone");
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 113:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showFemaleBreastMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
            case 114:
                if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                    isMenuBusy = true;
                    showPecsMenu();
                } else {
                    onClickView(bodyButton2);
                }
                break;
        }
    }

    /**
     * Analytics failures are logged and swallowed so saving never fails because of tracking.
     */
    private void sendSaveEvent(String bg) {
        try {
            AnalyticsTracker.getInstance(getActivity()).logEvent("Edit_Save", "Edit", "Save", bg);
        } catch(Exception e) {
            Logger2.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    private void sendBackEvent(String bg) {
        try {
            // Value1 is "2" when the image came from the album, otherwise "Unknown".
            AnalyticsTracker.getInstance(getActivity()).logEvent("Edit_Back", "Edit", "Back", bg, "Value1", fromAlbum ? "2" : "Unknown");
        } catch(Exception e) {
            Logger2.error("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }
    }

    /**
     * This only sets the busy flag.
     */
    public void setBodyMode(boolean b) {
        this.busy = b;
    }

    public void setEditListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Returns false when the shared bitmap is missing or recycled. In that case it clears
     * CameraAppState.lastBitmap and hides the editing panels so no tool works on a dead bitmap.
     */
    private boolean checkBitmapValid() {
        if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
            showToast(true, getString(R.string.error_edit_bitmap_recycle));
            if(CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                CameraAppState.lastBitmap.recycle();
            }
            CameraAppState.lastBitmap = null;

            if(bottomLayout2 != null) {
                bottomLayout2.setVisibility(View.INVISIBLE);
            }
            // Only one panel is hidden: bottomPanel2 if it is visible, otherwise beautyLayout.
            if(bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
                bottomPanel2.setVisibility(View.GONE);
            } else if(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                beautyLayout.setVisibility(View.GONE);
            }
            return false;
        }
        return true;

    }

    /**
     * When visible is true, layout changes only apply for small images; with a normal image the
     * method returns before the dim state is touched. The button width is a fraction of the screen
     * width: 4.25 when tools are reduced and 5.75 otherwise, so on a 1080 px screen about 254 or
     * 188 units before scaling.
     */
    private void updateToolVisibility(boolean visible) {
        if(visible) {
            if(!isSmallImage) return; // exit if preview size is not smaller than constraint
            if(cropButton != null) cropButton.setVisibility(View.GONE);
            if(titleText != null) titleText.setVisibility(View.GONE);
            if(layoutHelper != null) {
                int px = (int)layoutHelper.getScaledSize(CameraAppState.screenSize.x / 4.25f);
                DisplayHelper.applySize(px, new View[]{autoBeautyText, bodyButton, bottomLabel, bottomText, dimLabel});
            }
        } else {
            if(cropButton != null) cropButton.setVisibility(View.VISIBLE);
            if(titleText != null) titleText.setVisibility(View.VISIBLE);
            if(layoutHelper != null) {
                int px = (int)layoutHelper.getScaledSize(CameraAppState.screenSize.x / 5.75f);
                DisplayHelper.applySize(px, new View[]{autoBeautyText, bodyButton, bottomLabel, bottomText, dimLabel});
            }
        }
        // Dimming is cleared only when there is no logo, tools are not reduced, and the view is
        // not already dimmed. Every other case ends dimmed.
        if(!hasLogo && !visible && !isDimmed) {
            setDimmed(false);
        } else {
            setDimmed(true);
        }
    }

    /**
     * Always clears and hides the logo preview first, then sets the visibility from the flag.
     * Dimming marks the logo save info as updated so it is regenerated later.
     */
    private void setDimmed(boolean isDimmed) {
        if(logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
        }
        if(dimLabel != null) {
            dimLabel.setAlpha(isDimmed ? 0.3f : 1.0f);
        }
        setPreviewVisibility(isDimmed ? View.INVISIBLE : View.VISIBLE);
        if(logoManager != null && isDimmed) {
            logoManager.getSaveInfo().setUpdated(true);
        }
        this.isDimmed = isDimmed;
    }


    public void setPreviewVisibility(int vis) {
        if(logoView != null) logoView.setVisibility(vis);
    }

    private void updateSmallImageFlag() {
        // With no usable bitmap the flag and tool layout are left as they were.
        if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
            return;
        }
        // An image narrower or shorter than 200 px counts as small. For example, 1200x150 is
        // small.
        if(CameraAppState.lastBitmap.getWidth() < 200 || CameraAppState.lastBitmap.getHeight() < 200) {
            isSmallImage = true;
        } else {
            isSmallImage = false;
        }
        updateToolVisibility(isSmallImage);
    }

    /**
     * Menu names are built from fixed JSON text. A parse failure is only printed and leaves
     * whichever list had not been parsed yet unchanged.
     */
    public void loadMenuConfig() {
        if(getContext() == null) return;
        try {
            // Parse the beauty menu list from string.
            JSONObject jObj = new JSONObject("" +
                    "{" +
                    "\n" + "\t" + "\"version\": 1," +
                    "\n" + "\t" + "\"beautyMenuMap\": [{" +
                    "\n" + "\t\t" + "\"name\": \"auto_beauty\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"liquify\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"remove_mean\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"facelift\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"bulge_eye\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"darkcircle\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"smile\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"noselift\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"smoothskin\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"whitenning\"" +
                    "\n" + "\t" + "}]" +
                    "\n" + "}");
            parseBeautyMenu(jObj);

            // Parse the body menu list from string.
            jObj = new JSONObject("" +
                    "{" +
                    "\n" + "\t" + "\"version\": 1," +
                    "\n" + "\t" + "\"bodyMenuMap\": [{" +
                    "\n" + "\t\t" + "\"name\": \"sexy\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"waist\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"pelvis\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"spring\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"female_abs\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"male_abs\"" +
                    "\n" + "\t" + "}, {" +
                    "\n" + "\t\t" + "\"name\": \"pecs\"" +
                    "\n" + "\t" + "}]" +
                    "\n" + "}");
            parseBodyMenu(jObj);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    private void parseBeautyMenu(JSONObject beautyJObj) {
        // The list is cleared before filling, so reloading replaces the names instead of appending
        // duplicates. A bad entry stops the loop and keeps the names read before it.
        if(beautyMenuNames == null) beautyMenuNames = new ArrayList<>();
        try {
            beautyMenuNames.clear();
            JSONArray array = beautyJObj.getJSONArray("beautyMenuMap");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                beautyMenuNames.add(json.getString("name"));
            }
        } catch (JSONException e) {
            Logger2.error("cache parsed 2 "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    private void parseBodyMenu(JSONObject bodyJObj) {
        // Same rule as the beauty list: cleared first, and filled up to the first bad entry.
        if(bodyMenuNames == null) bodyMenuNames = new ArrayList<>();
        try {
            bodyMenuNames.clear();
            JSONArray array = bodyJObj.getJSONArray("bodyMenuMap");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                bodyMenuNames.add(json.getString("name"));
            }
        } catch (JSONException e) {
            Logger2.error("cache parsed 2 "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }


    public void setSlideHintVisible(boolean visible) {
        if(visible) {
            if(moveModeText != null) {
                moveModeText.setVisibility(View.VISIBLE);
                moveModeText.bringToFront();
                // The hint is brought to the front before animating so it is not drawn behind the
                // GL view.
                moveModeText.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));
            }
        } else {
            if(moveModeText != null) {
                moveModeText.setVisibility(View.INVISIBLE);
                moveModeText.startAnimation(android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.slide_down));
            }
        }
    }

    /**
     * Reports the animating flag, not any view's visibility.
     */
    public boolean getActive() {
        return animating;
    }

    /**
     *
     * @param mId - menu string id
     * @param vId - video res id
     * @param rId - string res id for description
     */
    protected void showGuideOnce(String mId, int vId, int rId) {
        guideMenuId = vId;
        guideStepId = rId;
        boolean isGuide = getPref().getBoolean("isGuide" + mId, true);
        if (isGuide) {
            playGuideVideo(vId, rId);
            getPref().edit().putBoolean("isGuide" + mId, false).apply();
        }
    }

    /**
     *
     * @param videoResId    - video res id
     * @param descTextId    - string res id for description
     */
    private void playGuideVideo(int videoResId, int descTextId) {
        // -1 marks an unset resource, matching the initial guide ids, so nothing plays in that
        // case.
        if (videoResId == -1 || descTextId == -1)
            return;
        if (guideLayout == null || guideVideo == null || guideText == null)
            return;
        ConstraintLayout bg = (ConstraintLayout) rootLayout.findViewById(R.id.ly_guide_video);
        if (bg != null) bg.setVisibility(View.VISIBLE);
        guideLayout.setVisibility(View.VISIBLE);
        guideLayout.bringToFront();
        // The video is addressed as a raw resource URI built from the package name and resource
        // id.
        String vPath = "android.resource://" + getContext().getPackageName() + "/" + videoResId;
        Uri uri = Uri.parse(vPath);
        guideVideo.setVideoURI(uri);
        guideVideo.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The placeholder background is hidden only once the first video frame renders, which
            // avoids a blank flash. Before API 17 this listener is not set, and the placeholder
            // stays.
            guideVideo.setOnInfoListener((mediaPlayer, what, extra) -> {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    View v = rootLayout.findViewById(R.id.bg_video);
                    if (v != null) v.setVisibility(View.GONE);
                    return true;
                }
                return false;
            });
        }
        guideVideo.setOnPreparedListener(mediaPlayer -> {
            // Looping is set on prepare because the MediaPlayer only exists once the video is
            // prepared.
            mediaPlayer.setLooping(true);
        });
        guideVideo.start();
        guideText.setText(descTextId);
    }

    protected boolean isGuideVisible() {
        return guideLayout != null && guideLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1003 with result 2002 rebuilds the filter manager. The manager is dropped
        // first so setup starts fresh from the returned id, or from -1 when the extra is absent.
        if(requestCode == 1003 && resultCode == 2002) {
            filterManager = null;
            setupFilterManager(data.getIntExtra("filterId", -1));
            replaceEditFragment("frag_filter", false);
        }
    }

    private void applyFilter(int value) {
        if(filterFactory != null) {
            // The slider value is mapped to an intensity from 0 to 1.0. A ScanEvent is then posted
            // so listeners refresh after each change; if there is no renderer, nothing happens.
            float v = ImageUtils.interpolate(value, 0, 1.0f);
            filterFactory.setIntensity(v);
            EventBus.getInstance().post(new ScanEvent());
        }
    }

    protected float interpolate(int value, float left, float right) {
        // Maps a 0..80 slider value linearly onto left..right, and values outside 0..80 go past
        // the ends. For example, 40 with (0, 1.0) gives 0.5, and 80 gives right exactly.
        return (right - left) * value / 80.0F + left;
    }

    private class MoveListener extends MoveGestureDetector.SimpleOnMoveGestureListener {

        @Override
        public boolean onMove(MoveGestureDetector detector) {

            // Dragging only moves the focus while the out-focus panel is shown. The method still
            // returns true so the detector keeps delivering the gesture.
            if(outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
                PointF delta = detector.getFocusDelta();
                // getCenter is read fresh on every move, so each delta is added to where the
                // filter currently is rather than to a stored start point.
                focusPoint = blurFilterH.getCenter();
                PointF dd = blurFilterV.getCenter();
                // The drag delta is in pixels, so it is divided by the view size to move the
                // centre in 0..1 units. Y is subtracted because screen Y grows downward while the
                // filter centre's Y grows upward.
                focusPoint.x += delta.x / glView.getWidth();
                focusPoint.y -= delta.y / glView.getHeight();
                // Clamping keeps the centre inside the image. Without it a long drag would push
                // the focus point off the picture.
                focusPoint.x = Math.max(Math.min(focusPoint.x, 1.0f), 0.0f);
                focusPoint.y = Math.max(Math.min(focusPoint.y, 1.0f), 0.0f);
                blurFilterH.setActive(true);
                blurFilterV.setActive(true);
                blurFilterH.setCenter(focusPoint);
                // The vertical pass keeps its own PointF and takes a copy of the values. Both blur
                // passes then share one centre without holding the same object.
                dd.set(focusPoint.x, focusPoint.y);
                blurFilterV.setCenter(dd);
                if(drawView != null)
                    drawView.drawFadeGuide(drawView.getWidth() * focusPoint.x, drawView.getHeight() * (1.0f - focusPoint.y));
                Logger2.debug("OUTFOCUS MOVE " + focusPoint + " " + delta);
            }
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            super.onMoveEnd(detector);
            // glView is used here without its own null check; it is only reached when blurFilterH
            // and drawView are set. The render request makes the last centre show once the guide
            // is hidden.
            if(blurFilterH != null && drawView != null) {
                drawView.hideFadeGuide();
                // redraw GL view.
                glView.requestRender();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(StartPointSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(StartPointSeekBar seekBar) {

    }

    public static class IntPair {
        private int first;
        private int second;

        public IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
        public int getSecond() {
            return second;
        }
        public int getFirst() {
            return first;
        }
    }
    public static class EffectItem {
        private String label;
        private int index;
        private int count;
        public EffectItem(String str, int id, int count) {
            this.label = str;
            this.index = id;
            this.count = count;
        }
        public String getLabel() {
            return label;
        }
        public int getCount() {
            return count;
        }
        public int getIndex() {
            return index;
        }
    }

    public interface ToggleListener {
        void onToggle(boolean value);
    }

    public interface StateListener {
        void onStart();

        void onFinish();
    }

    public interface ActionListener {
        void onStart();

        void onFinish();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface CloseListener {
        void onClose();
    }
}
