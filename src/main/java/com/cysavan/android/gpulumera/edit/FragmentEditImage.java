package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.camera.NamedSelection;
import com.cysavan.android.gpulumera.camera.PageState;
import com.cysavan.android.gpulumera.camera.ScanEvent;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.common.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.edit.EditOptionsItem;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.logo.LogoData;
import com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.FolderItem;
import com.cysavan.android.gpulumera.gallery.FragmentAlbumDetail;
import com.cysavan.android.gpulumera.gallery.FragmentGridAlbum;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.ui.EditDrawView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.ad.AdManager;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.AdjustFilter;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.FocusFilter;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ImageFilterGroup;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.dialog.LoadingDialog;
import com.elvaren.base.ui.flexibleadapter.items.FlexibleItem;
import com.elvaren.base.util.DialogUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.log.Logger;

import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    public static class EffectItem {
        private String label;
        private int index, count;

        public EffectItem(String label, int index, int count) {
            this.label = label;
            this.index = index;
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

    public interface OnToggleListener {
        void onChanged(boolean isOn);
    }

    public interface ActionListener {
        void onStart();
        void onFinish();
    }

    public interface SaveListener {
        void onSaveStart();
        void onSaveComplete();
    }

    public interface DoneListener {
        void onDone();
    }

    public interface CancelListener {
        void onCancel();
    }

    public enum SaveState {
        SAVED, EDIT, NEED_SAVE
    }

    private ConstraintLayout subMenuLayout;
    private ScaleTextView confirmButton;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton;
    private ScaleTextView titleText;
    private ScaleTextView filterFavorText;
    private ScaleTextView editText;
    private ScaleTextView saveButton;
    private ScaleTextView guideText;
    private ScaleTextView filterLabelSubText;
    private ScaleTextView autoLabel;
    private ScaleTextView autoBeautyButton;
    private ScaleTextView beautyItemNose;
    private ScaleTextView beautyItemEye;
    private ScaleTextView beautyItemFaceLift;
    private ScaleTextView beautyItemDarkCircle;
    private ScaleTextView beautyItemAutoBeauty;
    private ScaleTextView beautyItemSmile;
    private ScaleTextView beautyItemSkin;
    private ScaleTextView bodyItemAbs;
    private ScaleTextView bodyItemWaist;
    private ScaleTextView bodyItemChest;
    private ScaleTextView bodyItemPelvis;
    private ScaleTextView bodyItemSpring;
    private ScaleTextView bodyItemPecs;
    private AdjustFilter brightnessFilter;
    private AdjustFilter contrastFilter;
    private AdjustFilter saturationFilter;
    private AdjustFilter vignetteFilter;
    private AdjustFilter warmthFilter;
    private AdjustFilter highlightFilter;
    private AdjustFilter shadowFilter;
    private ConstraintLayout adjustLayout;
    private StartPointSeekBar adjustSeekBar;
    private ShaderChainFilter filterChain;
    private Bitmap originalBitmap;
    private ConstraintLayout blurLayout;
    private StartPointSeekBar blurSeekBar;
    private BlurFilter blurFilterV;
    private BlurFilter blurFilterH;
    private PointF focusPoint;
    private ConstraintLayout focusLayout;
    private FocusFilter focusFilter;
    private StartPointSeekBar focusSeekBar;
    private int imageWidth;
    private int imageHeight;
    private EditDrawView drawView;
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private ImageSaver imageSaver;
    private ScaleTextView bodyItemSkintone;
    private ScaleTextView autoBeautyText;
    private ScaleTextView hintText;
    private ScaleTextView bottomLabel;
    private ScaleTextView bottomText;
    private ScaleTextView dimLabel;
    private ConstraintLayout childFragmentLayout;
    private ScaleImageView cancelButton;
    private ScaleImageView okButton;
    private ScaleImageView compareButton;
    private ScaleImageView deleteButton;
    private ScaleTextView tipText;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ConstraintLayout adBoxMain;
    private ConstraintLayout adBoxBeauty;
    private TextView adTitleMain;
    private TextView adDescMain;
    private TextView adTitleBeauty;
    private TextView adDescBeauty;
    private boolean finishAfterSave;
    private String currentFilterName;
    private ScaleConstraintLayout adLayoutLeft;
    private ScaleConstraintLayout adLayoutRight;
    private ImageView adImageLeft;
    private ImageView adImageRight;
    private Uri imageUri;
    private boolean isEditing;
    private boolean fromAlbum;
    private boolean gpuReady;
    private boolean dataSet;
    private boolean uiToggle;
    private boolean imageDecoded;
    private boolean isSmallImage;
    private Uri lastPath;
    private float lastProgress;
    private float progressValue;
    private int screenWidth;
    private boolean isSaving;
    private boolean inShowTransition;
    private Animation slideDownAnimation;
    private Animation runningAnimation;
    private Animation slideUpAnimation;
    private boolean animating;
    private boolean isBusy;
    private boolean hasUnsavedChanges;
    private int[] loadedImageSize;
    private int[] editImageSize;
    private boolean imageLoaded;
    private String guideTag;
    private boolean needReloadImage;
    private ImageView logoView;
    private LoadingDialog loadingDialog;
    private PointF logoOffset;
    private NumberSeekbar beautySeekBar;
    private NumberSeekbar numberSeekbarSecond;
    private ConstraintLayout logoLayout;
    private float logoSize;
    private ImageView firstLogoView;
    private LogoData logoData;
    private boolean stickerMode;
    private ConstraintLayout stickerLayout;
    private DisplayHelper layoutHelper;
    private CandyFilterManager filterManager;
    private boolean fromPip;
    private Uri pendingImageUri;
    private io.reactivex.e.a_2 imageLoadTask;
    private io.reactivex.e.a_2 externalLoadTask;
    private boolean isMenuBusy;
    private boolean filterAsync;
    private boolean editable;
    private boolean hasPendingDetach;
    private JPBeautyFragment beautyFragment;
    private SaveListener saveListener;
    private TextView titleText2;
    private TextView guideText2;
    private ConstraintLayout guideLayout;
    private ImageView arrowImage;
    private ConstraintLayout guideVideoLayout;
    private VideoView guideVideo;
    private TextView guideVideoText;
    private FilterRenderer filterFactory;
    public CancelListener cancelListener;
    private CompositeDisposable disposables;
    private UriListener editListener;
    private View editContentView;
    private ConstraintLayout rootLayout;
    private GLImageView glView;
    private View dimView;
    private ConstraintLayout bottomLayout;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private MoveGestureDetector moveGestureDetector;
    private ConstraintLayout topLayout;
    private ScaleTextView topTitle;
    private View topDivider;
    private ConstraintLayout menuLayout;
    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View menuDivider;
    private ConstraintLayout editPanel;
    /**
     * A completed save message sets this back to SAVED; removeChildAndShowError picks NEED_SAVE or
     * SAVED from hasUnsavedChanges.
     */
    private SaveState saveState = SaveState.SAVED;
    private boolean saveRequested = false;
    private int moveThreshold = 120;
    private FragmentLogo logoFragment = null;
    private boolean pendingLogoRefresh = false;
    private float logoScale = 1.0F;
    private boolean isLogoChanged = false;
    private boolean logoDrawing = false;
    private boolean logoVisible = true;
    private int selectedLogoIndex = -1;
    private float logoRotation = 0.0F;
    private boolean adjustShowing = false;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
    private boolean fromCollage = false;
    private boolean isFirstLoad = true;
    private boolean adAlwaysClickable = false;
    private boolean fromAlbum2 = false;
    private boolean finishFlag = false;
    private boolean isBlocking = false;
    private int navigation = -1;
    private boolean guideShowing = false;
    private int guideMenuIndex = -1;
    private int guideItemIndex = -1;

    // Handles UI refresh, save completion, GL surface change and blocking messages.
    private MessageHandler handler = new MessageHandler() {
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 806) {
                if (what != 4000) {
                    if (what != 5859) {
                        if (what != 5863) {
                            if (what == 9911) {
                                Logger.d("KTW", "blocking End");
                                FragmentEditImage.this.isBlocking = false;
                            }
                        } else {
                            DialogUtil.dismiss();
                        }
                    } else {
                        Logger.e("gpuimage surface changed");
                        FragmentEditImage.this.gpuReady = true;
                        // The bitmap is handed to the GL view once per image: only when the view
                        // exists, no data has been set yet and the image has finished loading. If
                        // the image loads later, this branch does nothing on a repeated surface
                        // change until those conditions hold.
                        if (FragmentEditImage.this.glView != null && !FragmentEditImage.this.dataSet && FragmentEditImage.this.imageLoaded) {
                            Logger.e("gpuimage set data "
                                    + (CameraAppState.editBitmap != null && !CameraAppState.editBitmap.isRecycled()));
                            // A null or recycled shared bitmap would fail inside setImage, so it
                            // is skipped and dataSet stays false, letting a later surface change
                            // try again.
                            if (CameraAppState.editBitmap != null && !CameraAppState.editBitmap.isRecycled()) {
                                FragmentEditImage.this.dataSet = true;
                                FragmentEditImage.this.glView.setImage(CameraAppState.editBitmap,
                                        FragmentEditImage.this.handler, new ImageFilterGroup(new ImageFilter()),
                                        Rotation.NORMAL, false, false);
                                // Images opened from the album are not faded in here; other
                                // sources make the GL view opaque and play the fade-in.
                                if (!FragmentEditImage.this.fromAlbum) {
                                    ((View) FragmentEditImage.this.glView).setAlpha(1.0F);
                                    ((View) FragmentEditImage.this.glView)
                                            .startAnimation(AnimationUtils.loadAnimation(FragmentEditImage.this.getActivity(), R.anim.fade_in));
                                }
                            }
                            // Pending navigation is applied only after the first load, so a
                            // surface change during the initial load leaves it untouched.
                            if (!FragmentEditImage.this.isFirstLoad) {
                                FragmentEditImage.this.applyPendingNavigation();
                            }
                        }
                    }
                } else {
                    if (FragmentEditImage.this.saveListener != null) {
                        FragmentEditImage.this.saveListener.onSaveComplete();
                    }
                    // For a capture intent the activity returns RESULT_OK (-1) and finishes right
                    // away, so none of the later bookkeeping runs and the save button, state and
                    // toast are never updated.
                    if (CameraAppState.isCaptureIntent) {
                        if (FragmentEditImage.this.getActivity() != null) {
                            FragmentEditImage.this.getActivity().setResult(-1);
                            FragmentEditImage.this.getActivity().finish();
                        }
                        return;
                    }
                    // The album refresh is asynchronous; the callback re-checks the activity and
                    // fragment manager because the editor may have been closed before it fires.
                    if (FragmentEditImage.this.getActivity() != null
                            && FragmentEditImage.this.getActivity() instanceof ActivityAlbum) {
                        ((ActivityAlbum) FragmentEditImage.this.getActivity()).refreshAlbum(new ActivityAlbum.RefreshCallback() {
                            @Override
                            public void onRefresh() {
                                if (FragmentEditImage.this.getActivity() == null) {
                                    return;
                                }
                                if (FragmentEditImage.this.getActivity().getSupportFragmentManager() == null) {
                                    return;
                                }
                                FragmentGridAlbum album = (FragmentGridAlbum) FragmentEditImage.this.getActivity()
                                        .getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                                if (album != null) {
                                    album.reload();
                                    List items = album.getItems();
                                    ArrayList filtered = new ArrayList<>(items);
                                    // Keep only enabled items that are not headers
                                    for (int index = filtered.size() - 1; index >= 0; index--) {
                                        if (!((FlexibleItem) filtered.get(index)).isEnabled()) {
                                            filtered.remove(index);
                                        } else if (filtered.get(index) instanceof FolderItem
                                                && ((FolderItem) filtered.get(index)).isHeader()) {
                                            filtered.remove(index);
                                        }
                                    }
                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) FragmentEditImage.this.getActivity()
                                            .getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.setItems(filtered);
                                        detail.refresh();
                                        // After new items are set the detail view is reset to the
                                        // first position, which is where a just-saved image is
                                        // expected to appear.
                                        detail.moveTo(0);
                                    }
                                }
                            }
                        });
                    }
                    // message.obj must be a Long for a save-complete message; any other type
                    // throws a ClassCastException here, and null throws a NullPointerException.
                    CameraAppState.lastSavedTime = "" + ((Long) message.obj).longValue();
                    FragmentEditImage.this.hasUnsavedChanges = false;
                    CameraAppState.needRefreshGallery = true;
                    FragmentEditImage.this.isSaving = false;
                    FragmentEditImage.this.updateSaveButton(true);
                    if (FragmentEditImage.this.editPanel != null && FragmentEditImage.this.editPanel.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.animateEditPanel(false);
                    }
                    if (FragmentEditImage.this.subMenuLayout != null && FragmentEditImage.this.subMenuLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.animateSubMenu(false, false);
                    }
                    FragmentEditImage.this.setSaveState(SaveState.SAVED);
                    FragmentEditImage.this.refreshEditState();
                    // The toast is best-effort: getString throws if the fragment is no longer
                    // attached, and that must not stop the rest of the handler.
                    try {
                        FragmentEditImage.this.showToast(FragmentEditImage.this.getString(R.string.saved));
                    } catch (Exception e) {}
                    if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                    // Listeners are told last, after the state is marked SAVED, so they see the
                    // final state.
                    if (FragmentEditImage.this.editListener != null) {
                        FragmentEditImage.this.editListener.onSaved(CameraAppState.lastSavedUri);
                    }
                }
            } else if (FragmentEditImage.this.isFirstLoad) {
                if (CameraAppState.isUiHidden) {
                    FragmentEditImage.this.keepUiHidden();
                } else {
                    Logger.e("refresh_state : show ui");
                    FragmentEditImage.this.showUi();
                }
            }
        }
    };

    /**
     * Assumes the host is an ActivityAlbum; any other activity throws a ClassCastException when
     * the animation ends.
     */
    private Animator.AnimatorListener finishAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            if (FragmentEditImage.this.getActivity() == null) {
                return;
            }
            ((ActivityAlbum) FragmentEditImage.this.getActivity()).closeEditor();
            FragmentEditImage.this.getActivity().onBackPressed();
        }

        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {}

        @Override
        public void onAnimationStart(Animator animator) {}
    };

    private boolean beautyApplied = false;
    private boolean bodyApplied = false;
    private ArrayList<String> beautyMenuNames = null;
    private ArrayList<String> bodyMenuNames = null;

    /**
     * Relays toggle changes to onToggleChanged so callers hold a listener instead of a reference
     * to the fragment.
     */
    private OnToggleListener toggleListener = new OnToggleListener() {
        @Override
        public void onChanged(boolean isOn) {
            FragmentEditImage.this.onToggleChanged(isOn);
        }
    };

    private ErrorListener actionRunner = () -> checkBitmapValid();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.e("");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromAlbum = getArguments().getBoolean("isFromAlbum", false);
            guideTag = getArguments().getString("navFunction", null);
            // isFirstUse is read only when a navigation function was passed; otherwise
            // adAlwaysClickable keeps its default of false.
            if (guideTag != null)
                adAlwaysClickable = getArguments().getBoolean("isFirstUse");
            // Without a "navigation" argument getInt returns 0, not the field default of -1.
            navigation = getArguments().getInt("navigation");
        }

        disposables = new CompositeDisposable();

        loadMenuConfig();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_edit_fragment, container, false);
        layoutHelper = DisplayHelper.getInstance(getContext());
        screenWidth = CameraAppState.screenSize.x;
        // Filter changes reported by the renderer are posted as a ScanEvent, which onClearCache
        // handles by clearing the GL view.
        filterFactory = FilterRenderer.Companion.create(() -> postFilterRefresh());
        filterFactory.init(getContext());
        setupViews(view);
        resizeLayouts();
        layoutBottomMenus();
        // The edit content stays invisible until the image is ready, so no empty frame is shown.
        if (editContentView != null)
            editContentView.setVisibility(View.INVISIBLE);
        applyLogoState();
        return view;
    }

    private static void postFilterRefresh() {
        EventBus.getInstance().post(new ScanEvent());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Analytics failures are logged and ignored so they never block view creation. An empty ad
        // name is reported as "Unknown".
        try {
            AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp",
                    fromAlbum ? "Gallery_detail" : "Unknown",
                    "Value1",
                    AdManager.getInstance().getAdName().isEmpty()
                            ? "Unknown" : AdManager.getInstance().getAdName());
        } catch (Exception e) {
            Logger.e("sendFirebaseAnalytics error");
        }

        // Both branches call showUi; the only difference is that uiToggle is flipped each time.
        if (uiToggle) {
            showUi();
            uiToggle = false;
        } else {
            showUi();
            uiToggle = true;
        }

        // An image requested before the view existed is loaded now that the views are set up.
        if (pendingImageUri != null) {
            Logger.i("mRequestPreLoadingUri setImage!!");
            setImage(pendingImageUri);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.e("");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.e("");
        // A finish requested while paused is carried out on resume, before any subscriptions are
        // made, so nothing is left subscribed.
        if (finishFlag) {
            onBackPressed();
            return;
        }
        if (finishAfterSave)
            finishAfterSave = false;

        // Subscriptions are added on every resume and cleared in onPause, so they are active only
        // while the fragment is resumed.
        disposables.add(EventBus.getInstance().subscribe(IntPair.class, e -> onImageInfo(e)));
        disposables.add(EventBus.getInstance().subscribe(EffectItem.class, e -> onSizeChanged(e)));
        disposables.add(EventBus.getInstance().subscribe(NamedSelection.class, e -> onShowToastEvent(e)));
        disposables.add(EventBus.getInstance().subscribe(EditOptionsItem.class, e -> onEditOptions(e)));
        disposables.add(EventBus.getInstance().subscribe(PageState.class, e -> onSeekValue(e)));
        disposables.add(EventBus.getInstance().subscribe(ScanEvent.class, e -> onClearCache(e)));

        turnOffKeepScreen();

        if (isGuideVisible() && guideVideo != null)
            guideVideo.start();
    }

    private void onImageInfo(IntPair event) throws Exception {
        playGuideVideo(event.getFirst(), event.getSecond());
    }

    private void onSizeChanged(EffectItem event) throws Exception {
        showGuideOnce(event.getLabel(), event.getIndex(), event.getCount());
    }

    private void onShowToastEvent(NamedSelection event) throws Exception {
        showToast(event.getSelected(), event.getName());
    }

    private void onEditOptions(EditOptionsItem event) throws Exception {
        // Posted to the root layout so the child fragment is removed on the UI thread after the
        // current layout pass, not inside the event callback.
        rootLayout.post(() -> removeChildAndShowError());
    }

    private void removeChildAndShowError() {
        // getFragments().get(0) throws if there are no child fragments; the null check only covers
        // a null entry, not an empty list.
        if (getChildFragmentManager().getFragments().get(0) != null)
            getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().getFragments().get(0)).commitNow();
        if (hasUnsavedChanges)
            setSaveState(SaveState.NEED_SAVE);
        else
            setSaveState(SaveState.SAVED);
        if (childFragmentLayout != null)
            childFragmentLayout.setVisibility(View.INVISIBLE);
        showToast(true, getString(R.string.error_edit));
    }

    private void onSeekValue(PageState event) throws Exception {
        // Ignored until the second seek bar exists.
        if (numberSeekbarSecond != null) numberSeekbarSecond.setValue(event.getFilter().getValue());
    }

    private void onClearCache(ScanEvent event) throws Exception {
        // Uses glView without a null check, so a ScanEvent must not arrive before the views are
        // created.
        glView.clear();
    }

    @Override
    public void onPause() {
        Logger.e("");
        // clear() disposes the current subscriptions but keeps the container usable, so onResume
        // can add new ones.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onStop() {
        Logger.e("");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Logger.e("");
        // The filter manager is released only if it was created; release comes before
        // super.onDestroy.
        if (filterManager != null) {
            filterManager.release();
        }
        super.onDestroy();
    }

}
