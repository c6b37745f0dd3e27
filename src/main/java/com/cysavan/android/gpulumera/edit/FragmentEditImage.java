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
import android.support.v4.app.Fragment;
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
import com.cysavan.android.gpulumera.camera.CameraData.NamedSelection;
import com.cysavan.android.gpulumera.camera.CameraData.PageState;
import com.cysavan.android.gpulumera.camera.CameraData.ScanEvent;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.edit.EditOptions.EditOptionsItem;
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
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.BlurFilter;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.filter.ShaderChainFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.NumberSeekbar;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui.dialog.LoadingDialog;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.elvaren.base.util.DialogUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.Log2.Logger;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.List;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.imaging.SaveCallback;
import com.cysavan.android.gpulumera.util.AppUtil;
import com.elvaren.android.engine.filter.FilterAdjuster;
import com.elvaren.base.util.BaseUtil.MemoryUtil;
import com.elvaren.base.util.ViewRecycler;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.elvaren.base.util.BaseUtil;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.concurrent.TimeUnit;
import com.crashlytics.android.Crashlytics;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ColorParams;
import com.elvaren.android.engine.filter.ExtraParams;
import com.elvaren.base.JPActivity;
import com.elvaren.base.util.EventBus.EventDispatcher;
import android.animation.ValueAnimator;
import android.text.Html;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.ui.CustomDialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import android.animation.AnimatorSet;
import android.graphics.Color;
import com.elvaren.android.engine.filter.FilterGroup;
import com.elvaren.android.engine.filter.SkinSmoothHeightFilter;
import com.elvaren.android.engine.filter.SkinSmoothWidthFilter;
import com.elvaren.android.engine.filter.SkinToneFilter;
import com.elvaren.base.animation.AnimationType;
import com.elvaren.base.animation.AnimatorBuilder;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewTreeObserver;
import com.cysavan.android.gpulumera.edit.beauty.FragmentAutoBeauty;
import com.cysavan.android.gpulumera.edit.beauty.FragmentBlur;
import com.cysavan.android.gpulumera.edit.beauty.FragmentDarkCircle;
import com.cysavan.android.gpulumera.edit.beauty.FragmentEye;
import com.cysavan.android.gpulumera.edit.beauty.FragmentFaceLift;
import com.cysavan.android.gpulumera.edit.beauty.FragmentNose;
import com.cysavan.android.gpulumera.edit.beauty.FragmentSmile;
import com.cysavan.android.gpulumera.edit.body.FragmentAbs;
import com.cysavan.android.gpulumera.edit.body.FragmentBreast;
import com.cysavan.android.gpulumera.edit.body.FragmentPelvis;
import com.cysavan.android.gpulumera.edit.body.FragmentSkintone;
import com.cysavan.android.gpulumera.edit.body.FragmentSpring;
import com.cysavan.android.gpulumera.edit.body.FragmentWaist;
import com.cysavan.android.gpulumera.filter.ui.FilterFragment;
import com.elvaren.android.sticker.base.StickerListenerAdapter;
import com.elvaren.base.ui.StampBuilder;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.camera.CameraData;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.filter.FilterSetLoader;
import com.elvaren.android.ad.AdController;
import com.elvaren.android.filter.pack.FilterPackManager.FilterPackLoader;
import com.elvaren.base.util.AssetReader;
import android.text.Spanned;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Looper;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.base.util.Log2.Logger2;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.observers.DisposableObserver;
import java.io.InputStream;
import android.util.DisplayMetrics;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cysavan.android.gpulumera.util.GlideApp;
import android.media.MediaPlayer;
import com.cysavan.android.gpulumera.camera.ImageUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edit screen for a single image. Builds the edit, beauty, body, filter and sticker menus and
 * routes seek bar changes straight into the GL filters on glView.
 * Edit screen that routes every tool button to its sub-editor, saves through
 * ImageSaver.SaveCallback and takes seek events from the focus slider. Most tools need
 * CameraAppState.lastBitmap to be present and not recycled before they open.
 * Hosts the image edit screen; every tool entry point checks that CameraAppState.lastBitmap exists
 * and is not recycled before it shows GPU output or opens a tool fragment.
 * This is the edit screen. It slides the bottom bar, fades the save button, and asks whether to
 * save the edit as a new file or overwrite the old one.
 * 사진를 편집할 수 있는 Fragment class이다. 
 * Hosts the image editor's gestures. Swipes switch filters or open and close panels, and a pinch
 * sets the out-focus blur. Every handler first checks the visible layouts and open sub-fragments,
 * so a gesture only acts when nothing with higher priority is showing.
 */
public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback, StartPointSeekBar.OnSeekListener {

    public interface OnToggleListener {
        void onChanged(boolean isOn);
    }

    public interface SaveListener {
        void onSaveStart();
        void onSaveComplete();
    }

    public interface DoneListener {
        void onDone();
    }

    private ConstraintLayout subMenuLayout;
    private ScaleTextView confirmButton;
    private ScaleTextView editButton;
    private ScaleTextView beautyButton;
    private ScaleTextView bodyButton;
    private ScaleTextView titleText;
    private ScaleTextView editText;
    private ScaleTextView saveButton;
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
    private FilterAdjuster warmthFilter;
    private FilterAdjuster highlightFilter;
    private FilterAdjuster shadowFilter;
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
    private BlurFilter focusFilter;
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
    private float lastProgress;
    private float progressValue;
    private int screenWidth;
    private boolean isSaving;
    private boolean inShowTransition;
    private Animation slideDownAnimation;
    private Animation runningAnimation;
    private Animation slideUpAnimation;
    private boolean animating;
    private int[] loadedImageSize;
    private int[] editImageSize;
    private boolean imageLoaded;
    private String guideTag;
    private boolean needReloadImage;
    private ImageView logoView;
    private LoadingDialog loadingDialog;
    private PointF logoOffset;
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
    private boolean isMenuBusy;
    private boolean filterAsync;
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
    private CompositeDisposable disposables;
    private UriListener editListener;
    private View editContentView;
    private ConstraintLayout rootLayout;
    private GLImageView glView;
    private View dimView;
    private ConstraintLayout bottomLayout;
    private GestureDetector gestureDetector;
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
    private FragmentLogo logoFragment = null;
    private boolean pendingLogoRefresh = false;
    private float logoScale = 1.0F;
    private boolean isLogoChanged = false;
    private boolean logoDrawing = false;
    private boolean logoVisible = true;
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

    // Handles UI refresh, save completion, GL surface change and blocking messages.
    private MessageHandler messageHandler = new MessageHandler() {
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
                        if (FragmentEditImage.this.glView != null && !FragmentEditImage.this.dataSet && FragmentEditImage.this.imageDecoded) {
                            Logger.e("gpuimage set data "
                                    + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));
                            // A null or recycled shared bitmap would fail inside setImage, so it
                            // is skipped and dataSet stays false, letting a later surface change
                            // try again.
                            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                                FragmentEditImage.this.dataSet = true;
                                FragmentEditImage.this.glView.setImage(CameraAppState.lastBitmap,
                                        FragmentEditImage.this.messageHandler, new AdjustShader(new ImageFilter()),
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
                                    album.notifyChanged();
                                    List items = album.getItems();
                                    ArrayList filtered = new ArrayList<>(items);
                                    // Keep only enabled items that are not headers
                                    for (int index = filtered.size() - 1; index >= 0; index--) {
                                        if (!((IFlexible) filtered.get(index)).isEnabled()) {
                                            filtered.remove(index);
                                        } else if (filtered.get(index) instanceof FolderItem
                                                && ((FolderItem) filtered.get(index)).isHeader()) {
                                            filtered.remove(index);
                                        }
                                    }
                                    FragmentAlbumDetail detail = (FragmentAlbumDetail) FragmentEditImage.this.getActivity()
                                            .getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                    if (detail != null) {
                                        detail.replaceItems(filtered);
                                        detail.refresh();
                                        // After new items are set the detail view is reset to the
                                        // first position, which is where a just-saved image is
                                        // expected to appear.
                                        detail.selectItem(0);
                                    }
                                }
                            }
                        });
                    }
                    // message.obj must be a Long for a save-complete message; any other type
                    // throws a ClassCastException here, and null throws a NullPointerException.
                    CameraAppState.lastSavedTime = "" + ((Long) message.obj).longValue();
                    FragmentEditImage.this.albumDirty = false;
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
                        FragmentEditImage.this.editListener.onUriReceived(CameraAppState.lastSavedUri);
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
            FragmentEditImage.this.setSlideHintVisible(isOn);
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
                    AdController.getInstance().getAdName().isEmpty()
                            ? "Unknown" : AdController.getInstance().getAdName());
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
        if (albumDirty)
            setSaveState(SaveState.NEED_SAVE);
        else
            setSaveState(SaveState.SAVED);
        if (childFragmentLayout != null)
            childFragmentLayout.setVisibility(View.INVISIBLE);
        showToast(true, getString(R.string.error_edit));
    }

    private void onSeekValue(PageState event) throws Exception {
        // Ignored until the second seek bar exists.
        if (strengthSeekBar != null) strengthSeekBar.setValue(event.getFilter().getStrength());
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

    public interface OnResultListener {
        void onResult(boolean result);
    }

    public interface OnProgressListener {
        void onStart();

        void onEnd();
    }

    public interface OnLoadListener {
        void onStart();

        void onEnd();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    private ScaleTextView cropButton;
    private ScaleTextView bodyItemBreast;

    private FilterAdjuster adjustItemF;
    private StartPointSeekBar intensitySeekBar;

    private StartPointSeekBar bottomSeekBar;
    private TextView bottomText2;

    private View adjustView;
    private ShaderChainFilter engineView;
    private View rootView;

    private Bitmap bitmap;

    private String imagePath;
    private LogoDateStamp logoManager;
    private int logoIndex = -1;

    public void setEditListener(UriListener listener) {
        editListener = listener;
    }

    @Override
    public void onDestroyView() {
        Logger.e("");

        stopLandingAnimation();

        if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
            drawView.setVisibility(View.INVISIBLE);
        }

        // The bitmap is recycled before the views are recycled, and the field is cleared so later
        // calls do not touch a recycled bitmap.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        // A null handler makes scheduleFinish skip its delayed post once the view is gone.
        messageHandler = null;
        glView = null;

        ViewRecycler.recycle(rootView);
        MemoryUtil.release();

        // The base class is called last so the cleanup above runs while the fields still point at
        // the old views.
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Logger.e("");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Logger.e(hidden + " " + (CameraAppState.lastBitmap != null) + " " + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));
        if (!hidden) {
            if (rootView != null) {
                rootView.setVisibility(View.INVISIBLE);
            }
            // Runs a refresh deferred by updateLogo, and always runs one for album images.
            if (pendingLogoRefresh || fromAlbum) {
                updateLogo();
                pendingLogoRefresh = false;
            }
            try {
                String action;
                if (fromAlbum) {
                    action = "Gallery_detail";
                } else {
                    action = "Unknown";
                }
                // An empty ad name is reported as "Unknown". Any failure while logging is caught
                // so that showing the fragment still goes on.
                AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp", action, "Value1",
                    AdController.getInstance().getAdName().isEmpty() ? "Unknown" : AdController.getInstance().getAdName());
            } catch (Exception e) {
                Logger.e("sendFirebaseAnalytics error");
            }

        } else {
            // The GL view is paused only for camera images. Album images leave it running.
            if (!fromAlbum && glView != null) {
                glView.pause();
            }
            stopLandingAnimation();
        }
    }

    private void stopLandingAnimation() {
        try {
            // 화면이 넘어갈때 애니메이션 일시 멈춤.
            if (adImageLeft != null) {
                // Throws ClassCastException if the background is not an AnimationDrawable. The
                // outer catch absorbs it, so a failure on the left image also skips the right one.
                AnimationDrawable animationDrawable = (AnimationDrawable) adImageLeft.getBackground();
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }

            if (adImageRight != null) {
                AnimationDrawable animationDrawable = (AnimationDrawable) adImageRight.getBackground();
                if (animationDrawable != null && animationDrawable.isRunning()) {
                    animationDrawable.stop();
                }
            }
        } catch (Exception e) {
            try {
                Logger.e("morgan landing error : " + e.toString());
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private float logoOffsetRatio = 0f;
    private boolean editable = true;

    public void updateLogo() {
        // Until the layout is complete or while the fragment is hidden, the refresh is only
        // flagged. onHiddenChanged runs it again when the fragment is shown.
        if (!mIsLayoutComplete) {
            pendingLogoRefresh = true;
            return;
        }
        if (isHidden()) {
            pendingLogoRefresh = true;
            return;
        }

        resetThumbs();
        resetEditState();

        // An album image with a guide tag either loads the external image or goes straight to the
        // pending navigation, depending on adAlwaysClickable.
        if (fromAlbum && guideTag != null) {
            if (!adAlwaysClickable) {
                loadExternalImage();
            } else {
                applyPendingNavigation();
            }
        }

        showEditPanel();

        if (getContext() != null) {
            logoManager = LogoDateStamp.getInstance(getContext());
            logoManager.applyDefault();

            // The user-comment check runs only for album images or when editing is off, matching
            // the early return in refreshLogoVisibility.
            if (fromAlbum || !editable) {
                if (logoManager != null) {
                    logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                        @Override
                        public void onFinished() {
                            if (logoManager.isTagged()) {
                                hasLogo = true;
                            } else {
                                hasLogo = false;
                            }
                            refreshLogoVisibility();
                        }
                    });
                }
            }
        }
    }

    private void resetEditState() {
        finishAfterSave = false;
        inShowTransition = false;
        imageDecoded = false;
        // Clears the per-image flags before the ad views are set up again for the new image.
        setupAdViews();
    }

    private void scheduleFinish() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (messageHandler != null) {
            // The 100 ms delay lets the progress bar hide before the GPU image is shown.
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGpuImage();
                }
            }, 100);
        }
    }

    public void clearLogo() {
        if (logoView != null) {
            logoView.setImageBitmap(null);
            logoView.setVisibility(View.INVISIBLE);
            // Resetting the index makes placeLogo keep the old drawable unless a new outside index
            // is given.
            logoIndex = -1;
        }
        if (logoManager != null) {
            logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                @Override
                public void onFinished() {
                    if (logoManager != null) {
                        hasLogo = logoManager.isTagged();
                        if (!hasLogo) {
                            // Dimming is lifted only when no tag remains. refreshLogoVisibility
                            // then sets the final state.
                            setDimmed(false);
                        }
                        refreshLogoVisibility();
                    }
                }
            });
        }
    }

    public void refreshLogoVisibility() {
        if (CameraAppState.screenSize == null) {
            return;
        }
        // Logo dimming applies only to album images or non-editable views. The camera edit flow
        // returns here untouched.
        if (!fromAlbum && editable) {
            return;
        }
        isDimmed = false;

        if (logoManager != null) {
            if (logoManager.isTagged()) {
                setDimmed(true);
                if (firstLogoView != null) {
                    firstLogoView.setVisibility(View.GONE);
                }
            } else {
                setDimmed(false);
                // The first-logo hint shows while the preference is missing or true.
                if (preferences != null && preferences.getBoolean("isFirstLogo", true)) {
                    if (firstLogoView != null) {
                        firstLogoView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private boolean isDimmed = false;
    private boolean hasLogo = false;

    private void applyLogoState() {
        if (getContext() == null || logoPlaced) {
            return;
        }

        LogoDateStamp stamp = LogoDateStamp.getInstance(getContext());
        LogoDateStamp.LogoSaveInfo info = stamp.getSaveInfo();
        StampBuilder.StampDrawable item = null;
        // Picks a stamp only when auto-save is on and lastResultCode is a valid index into the
        // stamp list. Any other case leaves the saved info untagged by this method.
        if (CameraAppState.lastResultCode > -1 && CameraAppState.isAutoSave && stamp != null && stamp.getStampItems() != null && stamp.getStampItems().size() > CameraAppState.lastResultCode) {
            item = (StampBuilder.StampDrawable) stamp.getStampItems().get(CameraAppState.lastResultCode);
            if (item != null) {
                info.setDate(item);
            }
        }

        if (item != null) {
            info.setTagged(true);
        }

        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (CameraAppState.screenSize.y - CameraAppState.skinLevel < CameraAppState.lastBitmap.getHeight()) {
                // Shifts the logo by the height that does not fit above skinLevel, as a negative
                // fraction of the bitmap height. Example: screen height 1920, skinLevel 200,
                // bitmap height 2000 gives (1720 - 2000) / 2000 = -0.14. If the bitmap fits, the
                // ratio keeps its previous value.
                logoOffsetRatio = (float) (CameraAppState.screenSize.y - CameraAppState.skinLevel - CameraAppState.lastBitmap.getHeight()) / (float) CameraAppState.lastBitmap.getHeight();
            }
            placeLogoWithActivity(CameraAppState.lastBitmap.getWidth(), CameraAppState.lastBitmap.getHeight(), true, true);
        }
    }

    /**
     * The width and height are the source image size. editScroll must already be laid out, since
     * its height is subtracted from the screen height.
     */
    public void placeLogo(int width, int height, Context context, boolean isOutSide, boolean isCameraView) {
        int targetWidth = width;
        if (isCameraView) {
            // For the camera view the width is widened by the size of that ratio. Example: width
            // 1000 with ratio -0.14 gives targetWidth 1140. The unwidened size, defaultP, is still
            // what drives the offset and the scale.
            targetWidth = (int) ((float) width * (Math.abs(logoOffsetRatio) + 1));
        }

        if (context != null) {
            logoManager = LogoDateStamp.getInstance(context);
        }

        if (logoOffset == null) {
            logoOffset = new PointF();
        }

        Point changed = AppUtil.adjustImageScaling(CameraAppState.screenSize.x, CameraAppState.screenSize.y - editScroll.getHeight(), targetWidth, height);

        Point defaultP = AppUtil.adjustImageScaling(CameraAppState.screenSize.x, CameraAppState.screenSize.y - editScroll.getHeight(), width, height);

        if (changed != null && defaultP != null) {
            if (logoOffset != null) {
                // Holds the empty space left around the fitted image inside the screen area above
                // editScroll. Half of each side's gap gives the translation below.
                logoOffset.set((float) (CameraAppState.screenSize.x - defaultP.x), (float) (CameraAppState.screenSize.y - editScroll.getHeight() - defaultP.y));
            }

            // The scale is always divided by the screen width, whichever side of the fitted image
            // is taken. A landscape image therefore scales by its fitted height over the screen
            // width.
            if (defaultP.x < defaultP.y) {
                logoScale = (float) defaultP.x / (float) CameraAppState.screenSize.x;
            } else {
                logoScale = (float) defaultP.y / (float) CameraAppState.screenSize.x;
            }
        }

        float dx = 0f;
        float dy = 0f;

        if (logoOffset != null) {
            dx = logoOffset.x / 2.0f;
            dy = logoOffset.y / 2.0f;
        }

        if (isOutSide) {
            logoIndex = CameraAppState.lastResultCode;
        }

        if (logoManager != null) {
            logoManager.checkUserComment(new LogoDateStamp.LogoCallback() {
                @Override
                public void onFinished() {
                    refreshLogoVisibility();
                }
            });

            if (context != null) {
                logoSize = DisplayHelper.getInstance(context).getPixel(10) * logoScale;
            }

            if (logoView != null) {
                // logoIndex may come from CameraAppState.lastResultCode. The size check keeps
                // get() inside the list. A value of -1 leaves the current drawable in place.
                if (logoIndex > -1 && logoManager.getStampItems().size() > logoIndex) {
                    StampBuilder.StampDrawable item = (StampBuilder.StampDrawable) logoManager.getStampItems().get(logoIndex);
                    if (item != null) {
                        item.clearColorFilter();
                        item.prepare();
                        item.setBounds(new Rect(0, 0, (int) item.getStampWidth(), (int) item.getStampHeight()));
                        DisplayHelper.setViewSize((int) item.getStampWidth(), (int) item.getStampHeight(), logoView);
                        logoView.setImageDrawable(item);
                        // The pivot sits at the bottom-left of the stamp, so scaling keeps the
                        // logo anchored to the bottom-left corner.
                        logoView.setPivotX(0f);
                        logoView.setPivotY(item.getStampHeight());
                        logoView.setScaleX(logoScale);
                        logoView.setScaleY(logoScale);
                    }
                }
                logoView.setTranslationX(dx);
                // Moves the logo up by half the vertical gap, while the horizontal move goes
                // right.
                logoView.setTranslationY(-dy);
                DisplayHelper.setMargins((int) logoSize, 0, 0, (int) (logoSize * 2), logoView);
            }
            // Set only when logoManager exists. Once it is set, applyLogoState returns early, so
            // the logo is placed once until something clears this flag.
            logoPlaced = true;
        }
    }

    public void placeLogoWithActivity(int width, int height, boolean isOutside, boolean isCameraView) {
        if (getActivity() != null) {
            placeLogo(width, height, getContext(), isOutside, isCameraView);
        }
    }

    private boolean logoPlaced = false;

    public void setScale(float scale) {
        lastProgress = scale;
    }

    private void resetThumbs() {
        try {
            // Each thumb reset has its own try, so a failure on one seek bar does not skip the
            // other, or the crop check below.
            if (intensitySeekBar != null) {
                intensitySeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (bottomSeekBar != null) {
                bottomSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.thumb_zoom));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (bodyItemWaist != null) {
            bodyItemWaist.setVisibility(View.VISIBLE);
        }

        if (cropButton != null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            // Crop is hidden for bitmaps under 50 px on either side. Once hidden it is not made
            // visible again here.
            if (CameraAppState.lastBitmap.getWidth() < 50 || CameraAppState.lastBitmap.getHeight() < 50) {
                cropButton.setVisibility(View.GONE);
            }
        }
    }

    private ConstraintLayout beautyLayout;
    private ScaleTextView counterText;
    private ConstraintLayout whitenLayout;
    private ConstraintLayout outFocusLayout;
    private int progressRes;
    private ScaleTextView femaleBreastButton;
    private ScaleTextView bodyButton2;
    private ScaleTextView filterTabButton;
    private ScaleTextView decorationTabButton;
    private ConstraintLayout bottomLayout2;
    private ScaleImageView btnShare;
    private ConstraintLayout beautyLayout2;
    private ConstraintLayout editToolLayout;
    private TextView filterLabelSubText;
    private TextView filterFavorText;
    private TextView labelSub;
    private ScaleConstraintLayout adBoxMain;
    private ScaleConstraintLayout adBoxBeauty;
    private NumberSeekbar mBeautySb;
    private NumberSeekbar strengthSeekBar;
    private ConstraintLayout mFilterLayout;
    private TextView moveModeText;
    private TextView beautyTitleText;
    private ConstraintLayout beautyTitleLayout;
    private View cameraLayout;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout bottomLayout3;
    private ConstraintLayout bottomPanel2;
    private int defaultSize = 120;

    /**
     * Immutable pairing of a label with two int values. Fields are set only in the constructor.
     */
    public static class TextEntry {
        private String text;
        private int firstValue;
        private int secondValue;

        public TextEntry(String text, int firstValue, int secondValue) {
            this.text = text;
            this.firstValue = firstValue;
            this.secondValue = secondValue;
        }

        public String getText() {
            return text;
        }

        public int getSecondValue() {
            return secondValue;
        }

        public int getFirstValue() {
            return firstValue;
        }
    }

    /**
     * Immutable pair of ints. It has no equals or hashCode, so two instances holding the same
     * numbers are different keys.
     */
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

    /**
     * Callback pair for marking the start and end of a piece of work.
     */
    public interface ProcessListener {
        void onStart();

        void onEnd();
    }

    /**
     * Looks up every view and wires its listeners. If the fragment has no activity it returns
     * before touching any field, so all view fields stay null and later users must check for that.
     * layoutHelper is dereferenced below and has to be assigned before this runs.
     */
    private void setupViews(View v) {
        if(getActivity() == null) {
            Log2.Logger2.e("start get acitivity is null");
            return;
        }
        Log2.Logger2.e("start");
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = getActivity().getSharedPreferences(CameraAppState.prefsName, 0);

        // The editor is kept in a field, so writes through it only persist once something calls
        // apply or commit on it.
        preferencesEditor = preferences.edit();
        imageSaver = new ImageSaver(getActivity(), messageHandler);
        rootView = v;
        layout_toast = (ConstraintLayout) v.findViewById(R.id.layout_toast);
        beautyLayout2 = (ConstraintLayout) v.findViewById(R.id.layout_filter_label);
        editToolLayout = (ConstraintLayout) v.findViewById(R.id.layout_filter_favor);
        filterFavorText = (TextView) v.findViewById(R.id.tv_filter_favor);
        filterFavorText.setTypeface(FontHelper.getPrimaryFont(getContext()));
        labelSub = (TextView) v.findViewById(R.id.tv_filter_favor_sub);
        labelSub.setTypeface(FontHelper.getPrimaryFont(getContext()));
        titleText2 = (TextView) v.findViewById(R.id.tv_filter_label);
        titleText2.setTypeface(FontHelper.getPrimaryFont(getContext()));
        filterLabelSubText = (TextView) v.findViewById(R.id.tv_filter_label_sub);
        filterLabelSubText.setTypeface(FontHelper.getPrimaryFont(getContext()));
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_save);
        progressBar.setVisibility(View.GONE);

        rootLayout = (ConstraintLayout) rootView.findViewById(R.id.ly_root);

        beautyLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_edit_beauty);

        glView = (GLTextureBase) rootView.findViewById(R.id.surfaceView);
        ((GLTextureBase) glView).setColorAdjust(1.f , 1.f, 1.f);
        ((View) glView).setVisibility(View.VISIBLE);
        ((View) glView).setAlpha(0.0f);
        ((GLTextureBase) glView).setHandler(messageHandler);

        cameraLayout = rootView.findViewById(R.id.layout_camera);
        // This listener is installed before gestureDetector is created further down. A touch
        // arriving in between throws inside the try and is answered with false.
        cameraLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the save progress bar is showing, touches are not consumed and fall
                // through to other views.
                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE)
                    return false;

                try {
                    boolean retVal = gestureDetector.onTouchEvent(motionEvent);
                    Log2.Logger2.e("reval " + retVal + " " + motionEvent.getAction());
                    // For album images the gesture result decides the return value, but any open
                    // whitening or smooth-skin panel, a rotate fragment, or a fully shown GL view
                    // forces it to be consumed. Outside album mode every touch is consumed.
                    if (fromAlbum) {
                        if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
                            retVal = true;
                        } else if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                            retVal = true;
                        }

                        FragmentRotate frag = getRotateFragment();
                        if (frag != null) {
                            retVal = true;
                        }

                        if (glView != null && ((View) glView).getAlpha() == 1.0f && ((View) glView).getVisibility() == View.VISIBLE) {
                            retVal = true;
                        }

                        // Returning false here stops further events of this gesture from reaching
                        // the listener, so gestureDetector will not see the rest of it.
                        return retVal;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }

                return true;
            }
        });

        stickerLayout = (ConstraintLayout) rootView.findViewById(R.id.sticker_view);
        // The sticker area is the screen between the top and bottom margins, the same area as
        // the layer the stickers are drawn into when they are applied.
        if (CameraAppState.lastPosition == null) {
            CameraAppState.lastPosition = new Point(CameraAppState.screenSize.x, CameraAppState.screenSize.y - CameraAppState.topMargin - CameraAppState.bottomMargin);
        }
        filterContainer = (ConstraintLayout) rootView.findViewById(R.id.ly_edit_filter_fragment);

        gestureDetector = new GestureDetector(getActivity(), new EditGestureListener());

        scaleDetector = new ScaleGestureDetector(getActivity(), new FadeScaleListener());
        moveDetector = new MoveGestureDetector(getActivity(), new MoveListener());

        // Replaces the initial 120 with a pixel size from resources, so the field's default is
        // used only if this method never gets here.
        defaultSize = getResources().getDimensionPixelSize(R.dimen.dp_swipe_distance);

        bottomPanel2 = (ConstraintLayout) rootView.findViewById(R.id.layout_edit);
        // An empty click listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views beneath.
        bottomPanel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        adjustLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_top);

        saveButton = (ScaleTextView) rootView.findViewById(R.id.btn_save);
        saveButton.setOnClickListener(this);
        Drawable drawable = saveButton.getBackground();
        if (drawable != null) {
            // SRC_ATOP tints only the drawable's opaque pixels with the main color and keeps its
            // shape.
            drawable.setColorFilter(getActivity().getResources().getColor(R.color.main_color), PorterDuff.Mode.SRC_ATOP);
        }

        dimView = rootView.findViewById(R.id.view_background);

        bottomLayout3 = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom);
        bottomLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        adjustView = rootView.findViewById(R.id.layout_edit_bottom_dummy);

        bottomLayout2 = (ConstraintLayout) rootView.findViewById(R.id.layout_bottom_ox);
        cancelButton = (ScaleImageView) rootView.findViewById(R.id.btn_edit_cancel);
        // Cancel and OK each take half the display width, so together they span the screen.
        cancelButton.getLayoutParams().width = CameraAppState.screenSize.x / 2;
        cancelButton.setOnClickListener(this);
        okButton = (ScaleImageView) rootView.findViewById(R.id.btn_edit_ok);
        okButton.getLayoutParams().width = CameraAppState.screenSize.x / 2;
        okButton.setOnClickListener(this);

        btnShare = (ScaleImageView) rootView.findViewById(R.id.btn_share);
        btnShare.setOnClickListener(this);
        deleteButton = (ScaleImageView) rootView.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        // editable starts as true, so the share button is hidden only if something clears it
        // before this runs.
        if (!editable) {
            btnShare.setVisibility(View.GONE);
        }

        int pagerMode = CameraAppState.pagerMode;
        try {
            // The looked-up dimension is discarded. The try only keeps a missing resource from
            // aborting setup.
            getResources().getDimension(R.dimen.btn_guide_margin_album);
        } catch (Exception e) {

        }

        editScroll = (CustomHorizontalScrollView) rootView.findViewById(R.id.layout_edit_scroll);
        editScroll.setShowArrow(false);
        editScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        editScroll.setFadingEdgeLength(0);
        editScroll.setHorizontalFadingEdgeEnabled(false);
        editScroll.setVerticalFadingEdgeEnabled(false);
        editScroll.setEnableBounceOverScroll(true);

        filterTabButton = (ScaleTextView) bottomLayout3.findViewById(R.id.btn_edit_filter);
        filterTabButton.setOnClickListener(this);
        editButton = (ScaleTextView) bottomLayout3.findViewById(R.id.btn_edit_edit);
        editButton.setOnClickListener(this);
        beautyButton = (ScaleTextView) bottomLayout3.findViewById(R.id.btn_edit_beauty);
        beautyButton.setOnClickListener(this);
        bodyButton2 = (ScaleTextView) bottomLayout3.findViewById(R.id.btn_edit_body);
        bodyButton2.setOnClickListener(this);
        decorationTabButton = (ScaleTextView) bottomLayout3.findViewById(R.id.btn_edit_sticker);
        decorationTabButton.setOnClickListener(this);

        adBoxMain = (ScaleConstraintLayout) rootView.findViewById(R.id.layout_iconAdPresent);
        adBoxBeauty = (ScaleConstraintLayout) rootView.findViewById(R.id.layout_iconAdPresent_beauty);

        // The ad boxes are shown only on the first launch.
        adBoxMain.setVisibility(CameraAppState.isFirstLaunch ? View.VISIBLE : View.GONE);
        adBoxBeauty.setVisibility(CameraAppState.isFirstLaunch ? View.VISIBLE : View.GONE);

        autoBeautyText = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_color_setting);
        autoBeautyText.setOnClickListener(this);
        autoBeautyText.setTypeface(getMainFont());
        bodyButton = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_outfocusing);
        bodyButton.setOnClickListener(this);
        bodyButton.setTypeface(getMainFont());
        bottomLabel = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_rotate);
        bottomLabel.setTypeface(getMainFont());
        bottomLabel.setOnClickListener(this);
        cropButton = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_crop);
        cropButton.setTypeface(getMainFont());
        cropButton.setOnClickListener(this);
        dimLabel = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_watermark);
        dimLabel.setTypeface(getMainFont());
        dimLabel.setOnClickListener(this);
        bottomText = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_mosaic);
        bottomText.setTypeface(getMainFont());
        bottomText.setOnClickListener(this);
        titleText = (ScaleTextView) bottomPanel2.findViewById(R.id.btn_edit_tilt);
        titleText.setTypeface(getMainFont());
        titleText.setOnClickListener(this);

        beautyScroll = (CustomHorizontalScrollView) beautyLayout.findViewById(R.id.layout_beauty_scroll);
        beautyScroll.setShowArrow(false);
        beautyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        beautyScroll.setFadingEdgeLength(0);
        beautyScroll.setHorizontalFadingEdgeEnabled(false);
        beautyScroll.setVerticalFadingEdgeEnabled(false);
        beautyScroll.setEnableBounceOverScroll(true);

        bodyScroll = (CustomHorizontalScrollView) beautyLayout.findViewById(R.id.layout_body_scroll);
        bodyScroll.setShowArrow(false);
        bodyScroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        bodyScroll.setFadingEdgeLength(0);
        bodyScroll.setHorizontalFadingEdgeEnabled(false);
        bodyScroll.setVerticalFadingEdgeEnabled(false);
        bodyScroll.setEnableBounceOverScroll(true);

        // Tags identify each menu when reordering the scroll lists below
        autoLabel = (ScaleTextView) beautyLayout.findViewById(R.id.btn_remove_mean);
        // These tags are compared case-insensitively against beautyMenuNames and bodyMenuNames. A
        // tag that matches no list entry leaves its menu in its layout position.
        autoLabel.setTag("remove_mean");
        autoLabel.setTypeface(getMainFont());
        autoLabel.setOnClickListener(this);
        autoBeautyButton = (ScaleTextView) beautyLayout.findViewById(R.id.btn_whitenning);
        autoBeautyButton.setTag("whitenning");
        autoBeautyButton.setTypeface(getMainFont());
        autoBeautyButton.setOnClickListener(this);
        beautyItemSkin = (ScaleTextView) beautyLayout.findViewById(R.id.btn_smoothskin);
        beautyItemSkin.setTag("smoothskin");
        beautyItemSkin.setTypeface(getMainFont());
        beautyItemSkin.setOnClickListener(this);
        beautyItemFaceLift = (ScaleTextView) beautyLayout.findViewById(R.id.btn_facelift);
        beautyItemFaceLift.setTag("facelift");
        beautyItemFaceLift.setTypeface(getMainFont());
        beautyItemFaceLift.setOnClickListener(this);
        bodyItemSpring = (ScaleTextView) beautyLayout.findViewById(R.id.btn_spring);
        bodyItemSpring.setTag("spring");
        bodyItemSpring.setTypeface(getMainFont());
        bodyItemSpring.setOnClickListener(this);
        beautyItemEye = (ScaleTextView) beautyLayout.findViewById(R.id.btn_bulge_eye);
        beautyItemEye.setTag("bulge_eye");
        beautyItemEye.setTypeface(getMainFont());
        beautyItemEye.setOnClickListener(this);
        beautyItemAutoBeauty = (ScaleTextView) beautyLayout.findViewById(R.id.btn_beauty_automation);
        beautyItemAutoBeauty.setTag("auto_beauty");
        beautyItemAutoBeauty.setTypeface(getMainFont());
        beautyItemAutoBeauty.setOnClickListener(this);
        beautyItemDarkCircle = (ScaleTextView) beautyLayout.findViewById(R.id.btn_darkcircle);
        beautyItemDarkCircle.setTag("darkcircle");
        beautyItemDarkCircle.setTypeface(getMainFont());
        beautyItemDarkCircle.setOnClickListener(this);
        beautyItemNose = (ScaleTextView) beautyLayout.findViewById(R.id.btn_noselift);
        beautyItemNose.setTag("noselift");
        beautyItemNose.setTypeface(getMainFont());
        beautyItemNose.setOnClickListener(this);
        beautyItemSmile = (ScaleTextView) beautyLayout.findViewById(R.id.btn_smile);
        beautyItemSmile.setTag("smile");
        beautyItemSmile.setTypeface(getMainFont());
        beautyItemSmile.setOnClickListener(this);
        bodyItemWaist = (ScaleTextView) beautyLayout.findViewById(R.id.btn_waist);
        bodyItemWaist.setTag("waist");
        bodyItemWaist.setTypeface(getMainFont());
        bodyItemWaist.setOnClickListener(this);
        bodyItemPelvis = (ScaleTextView) beautyLayout.findViewById(R.id.btn_pelvis);
        bodyItemPelvis.setTag("pelvis");
        bodyItemPelvis.setTypeface(getMainFont());
        bodyItemPelvis.setOnClickListener(this);
        editText = (ScaleTextView) beautyLayout.findViewById(R.id.btn_liquify);
        editText.setTag("liquify");
        editText.setTypeface(getMainFont());
        editText.setOnClickListener(this);
        bodyItemBreast = (ScaleTextView) beautyLayout.findViewById(R.id.btn_sexy);
        bodyItemBreast.setTag("sexy");
        bodyItemBreast.setTypeface(getMainFont());
        bodyItemBreast.setOnClickListener(this);
        hintText = (ScaleTextView) beautyLayout.findViewById(R.id.btn_female_abs);
        hintText.setTag("female_abs");
        hintText.setTypeface(getMainFont());
        hintText.setOnClickListener(this);
        bodyItemAbs = (ScaleTextView) beautyLayout.findViewById(R.id.btn_male_abs);
        bodyItemAbs.setTag("male_abs");
        bodyItemAbs.setTypeface(getMainFont());
        bodyItemAbs.setOnClickListener(this);
        bodyItemChest = (ScaleTextView) beautyLayout.findViewById(R.id.btn_pecs);
        bodyItemChest.setTag("pecs");
        bodyItemChest.setTypeface(getMainFont());
        bodyItemChest.setOnClickListener(this);
        bodyItemSkintone = (ScaleTextView) beautyLayout.findViewById(R.id.btn_skintone);
        bodyItemSkintone.setTag("skintone");
        bodyItemSkintone.setTypeface(getMainFont());
        bodyItemSkintone.setOnClickListener(this);
        counterText = (ScaleTextView) beautyLayout.findViewById(R.id.btn_liquify_body);
        counterText.setTag("liquify_body");
        counterText.setTypeface(getMainFont());
        counterText.setOnClickListener(this);
        femaleBreastButton = (ScaleTextView) beautyLayout.findViewById(R.id.btn_female_breast);
        femaleBreastButton.setTag("female_abs");
        femaleBreastButton.setTypeface(getMainFont());
        femaleBreastButton.setOnClickListener(this);

        moveModeText = (TextView) rootLayout.findViewById(R.id.tv_move);
        if (moveModeText != null) {
            moveModeText.setText(getString(R.string.beauty_move_mode));
            layoutHelper.setTextSize(FontHelper.getSecondaryFont(getContext()), R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{moveModeText});
            moveModeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        beautyTitleText = (TextView) rootLayout.findViewById(R.id.tv_beauty_title);
        beautyTitleLayout = (ConstraintLayout) rootLayout.findViewById(R.id.ly_beauty_title);
        beautyTitleLayout.setOnClickListener(this);
        arrowImage = (ImageView) rootLayout.findViewById(R.id.btn_guide);

        // Move the listed menus to the front, keeping the list's order
        if (beautyScroll != null && beautyMenuNames != null && beautyMenuNames.size() > 0) {
            final ViewGroup viewGroup = (ViewGroup) beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            ArrayList<String> list;
            list = beautyMenuNames;
            // Walking the list from its end and inserting each match at index 0 leaves the listed
            // menus at the front in list order. For example, [a, b] first moves b to 0, then a to
            // 0, giving a, b, followed by the rest.
            for (int i = list.size()-1 ; i >= 0 ; i--) {
                String name = list.get(i);
                // Only RippleConstraintLayout children with a tag can match. A name with no
                // matching child is skipped. The break moves at most one child per name. A name
                // listed twice is moved again, to the position of its earlier occurrence.
                for (int j = 0 ; j < viewGroup.getChildCount() ; j++) {
                    View childView = viewGroup.getChildAt(j);
                    if (childView instanceof RippleConstraintLayout && childView.getTag() != null && childView.getTag().toString().equalsIgnoreCase(name)) {
                        viewGroup.removeView( childView);
                        viewGroup.addView( childView, 0);
                        break;
                    }
                }
            }
            viewGroup.requestLayout();
        }

        // Same front-reordering as the beauty list, applied to the body menus.
        if (bodyScroll != null && bodyMenuNames != null && bodyMenuNames.size() > 0) {
            final ViewGroup viewGroup = (ViewGroup) bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            ArrayList<String> list;
            list = bodyMenuNames;

            for (int i = list.size()-1 ; i >= 0 ; i--) {
                String name = list.get(i);
                for (int j = 0 ; j < viewGroup.getChildCount() ; j++) {
                    View childView = viewGroup.getChildAt(j);
                    if (childView instanceof RippleConstraintLayout && childView.getTag() != null && childView.getTag().toString().equalsIgnoreCase(name)) {
                        viewGroup.removeView( childView);
                        viewGroup.addView( childView, 0);
                        break;
                    }
                }
            }

            viewGroup.requestLayout();
        }

        // These two resource ids are stored for later seek bar styling and are not used inside
        // this method.
        thumbResId = R.drawable.draw_thumb_zoom;
        progressRes = R.drawable.progress_horizon;

        layoutHelper.getDimension(R.dimen.seekbar_thumb_offset);
        // The thumb padding (ri) and left/right margin (mi) are passed to every setupSeekBar call
        // below, so all three effect bars share the same insets.
        int ri = (int) layoutHelper.getDimension(R.dimen.seekbar_thumb_offset_padding);
        int mi = (int) layoutHelper.getDimension(R.dimen.seekbar_margin_lr);

        whitenLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_whitenning_bottom);
        whitenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params = whitenLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params).height = CameraAppState.bottomPanelHeight;

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_whitenning_amount)});
        // The last argument, 50, is this bar's initial value. The listener is attached afterwards,
        // so that value is not pushed into the filter here.
        intensitySeekBar = this.setupSeekBar(whitenLayout, R.id.sb_effect_whitenning_one , mi, ri, 50);
        if (CameraAppState.screenSize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) intensitySeekBar.getLayoutParams();
            // The bar is 60% of the display width, centred by tying both sides to the parent. On a
            // 1080 px wide display it is 648 px.
            vgp.width = (int) (CameraAppState.screenSize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            intensitySeekBar.setLayoutParams(vgp);
        }

        intensitySeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (engineView != null) {
                    // Maps the bar value to an intensity with a floor of 0.3. A value of 0 gives
                    // 0.3, 50 gives 0.8, and 100 gives 1.3.
                    engineView.setLookupIntensity((float) v / 100.0f + 0.3f);
                    if (glView != null) {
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
        });

        outFocusLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_outfocusing_bottom);
        outFocusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params2 = outFocusLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params2).height = CameraAppState.bottomPanelHeight;

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_outfocusing_amount)});

        focusSeekBar = this.setupSeekBar(outFocusLayout, R.id.sb_effect_outfocusing_one , mi, ri, 30);

        if (CameraAppState.screenSize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) focusSeekBar.getLayoutParams();
            vgp.width = (int) (CameraAppState.screenSize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            focusSeekBar.setLayoutParams(vgp);
        }

        focusSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (blurFilterH != null) {
                    // Blur size grows by 1/200 per step from 0.1 and is capped at 0.5, which it
                    // reaches at v = 80. For example, v = 30 gives 0.25.
                    float blurSize = Math.min((float) v / 200.f + 0.1f, 0.5f);
                    // The filters get the size plus 0.1 more, so their blur ranges from 0.2 to
                    // 0.6. At v = 30 this is 0.35.
                    float blurEffect = 0.1f + blurSize;
                    blurFilterH.setBlurSize(blurEffect);
                    // Both passes must get the same size, or the horizontal and vertical blur
                    // would differ.
                    blurFilterV.setBlurSize(blurEffect);

                    glView.requestRender();

                    if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                        // The guide radius uses the uncapped-by-0.1 blurSize, not blurEffect. With
                        // a 1080 × 1440 view and blurSize 0.25 the radius is 270 px.
                        int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * blurSize);
                        drawView.setFadeRadius(radius);
                        drawView.invalidate();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {
                // The fade guide is visible only while the bar is being dragged, and only if
                // drawView is visible.
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.showFadeGuide();
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (drawView != null && drawView.getVisibility() == View.VISIBLE) {
                    drawView.hideFadeGuide();
                }
            }
        });

        bottomLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_effect_smoothskin_bottom);
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        ViewGroup.LayoutParams params3 = bottomLayout.getLayoutParams();
        ((ConstraintLayout.LayoutParams) params3).height = CameraAppState.bottomPanelHeight;

        bottomSeekBar = this.setupSeekBar(bottomLayout, R.id.sb_effect_smoothskin_one, mi, ri, 50);

        if (CameraAppState.screenSize != null) {
            ConstraintLayout.LayoutParams vgp = (ConstraintLayout.LayoutParams) bottomSeekBar.getLayoutParams();
            vgp.width = (int) (CameraAppState.screenSize.x * 0.6f);
            vgp.leftToLeft = 0;
            vgp.rightToRight = 0;
            bottomSeekBar.setLayoutParams(vgp);
        }

        layoutHelper.setTextSize(getMainFont(), R.dimen.fragment_edit_beauty_tv_comment_text_size, new TextView[]{(TextView) rootLayout.findViewById(R.id.tv_smoothskin_amount)});
        bottomSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                if (engineParams != null) {
                    int newValue = (int) v;
                    // A value of 0 turns the filter off rather than running it at zero intensity.
                    // In that case the previous intensity is left unchanged.
                    if (newValue == 0) {
                        engineParams.setEnabled(false);
                    } else {
                        engineParams.setEnabled(true);
                        // Any non-zero value enables the filter and maps it through interpolate to
                        // the 0 to 1 range.
                        engineParams.setIntensity(interpolate(newValue, 0.0f, 1.0f));
                    }

                    if (glView != null) {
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
        });

        logoLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_logo_wrapper);
        logoView = (ImageView) logoLayout.findViewById(R.id.iv_date);

        drawView = (EditDrawView) rootView.findViewById(R.id.mEditDrawView);
        // Forces drawView to render in software rather than with a hardware layer.
        drawView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // drawView starts INVISIBLE, so the out-focus seek callbacks skip their radius and guide
        // updates until it is shown.
        drawView.setVisibility(View.INVISIBLE);
        drawView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // progressBar is dereferenced without a null check here, unlike the other touch
                // listener.
                if(progressBar.isShown()) {
                    return false;
                }
                try {
                    // The scale detector sees every event, even when the out-focus panel is closed
                    // and the touch is not consumed.
                    scaleDetector.onTouchEvent(motionEvent);

                    if (outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
                        // Show the unblurred image while the finger is down
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            // Both blur passes are toggled together and re-rendered at once, so
                            // the preview never shows only one direction blurred.
                            if (blurFilterH != null) {
                                blurFilterH.setEnabled(false);
                                blurFilterV.setEnabled(false);

                                glView.requestRender();
                            }
                        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            if (blurFilterH != null) {
                                blurFilterH.setEnabled(true);
                                blurFilterV.setEnabled(true);

                                glView.requestRender();
                            }
                        }

                        // Moves reach moveDetector only while the out-focus panel is open.
                        moveDetector.onTouchEvent(motionEvent);

                        // The touch is consumed only while the out-focus panel is open. Otherwise
                        // it passes through to the views beneath.
                        return true;
                    }

                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });

        mFilterLayout = (ConstraintLayout) rootView.findViewById(R.id.layout_sb);
        strengthSeekBar = (NumberSeekbar) rootView.findViewById(R.id.sb_strength);
        strengthSeekBar.setTypeface(FontHelper.getSecondaryFont(getContext()));
        strengthSeekBar.setThumb(ContextCompat.getDrawable(getContext(), R.drawable.draw_sb_thumb_b));
        strengthSeekBar.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        strengthSeekBar.setSuffix("%");
        strengthSeekBar.setMagnetic(false);
        strengthSeekBar.setRangeColor(0xFF454545);
        strengthSeekBar.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                FilterRenderer fr = FilterRenderer.Holder.getInstance();

                if (fr != null) {
                    final int i = (int) v;
                    // Writes the truncated int back without notifying, so the bar shows whole
                    // steps and the write does not re-enter this listener.
                    strengthSeekBar.setValue(i, false);
                    // The renderer and the filter manager get the same int so they stay in step
                    // during a drag. The manager keeps it only once commitStrength runs at the end
                    // of the drag.
                    fr.setStrength(i);
                    if (filterManager != null) {
                        filterManager.onStrengthChanged(i);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
                if (filterManager != null) {
                    // Committing once on release, rather than on every change, records one final
                    // strength per drag.
                    filterManager.release();
                }
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }
        });

        mBeautySb = (NumberSeekbar) rootView.findViewById(R.id.sb_beauty);
        mBeautySb.setVisibility(View.VISIBLE);
        mBeautySb.setTypeface(FontHelper.getSecondaryFont(getContext()));
        mBeautySb.setOnSeekBarChangeListener(new StartPointSeekBar.OnSeekListener() {
            @Override
            public void onProgressChanged(StartPointSeekBar seekBar, double v) {
                int progress = (int) v;
                // Every change, including 0, is passed on to applyFilter.
                applyFilter(progress);
            }

            @Override
            public void onStartTrackingTouch(StartPointSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(StartPointSeekBar seekBar) {
            }
        });
        // The bar's zero position is labelled "OFF". Magnetic mode is on here but off for
        // strengthSeekBar.
        mBeautySb.setZero("OFF");
        mBeautySb.setMagnetic(true);
        mBeautySb.setRangeColor(0xFF454545);
        mBeautySb.setFontSize(getResources().getDimension(R.dimen.filter_sb_font_size));
        mBeautySb.setThumb(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_thumb_b));
        mBeautySb.setPeekDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.draw_sb_peek_b));


        guideLayout = (ConstraintLayout) v.findViewById(R.id.ly_guide);
        // The guide views may be absent from the layout. Only guideLayout is null-checked, while
        // vv_guide and tv_guide may stay null.
        if (guideLayout != null) {
            guideLayout.setOnClickListener(this);
        }
        guideVideo = (VideoView) v.findViewById(R.id.video_guide);
        guideText = (TextView) v.findViewById(R.id.tv_guide);
        Log2.Logger2.e("end");
    }
    private String lastPath;

    private ScaleTextView adjustButton;
    private ScaleImageView femaleAbsButton;

    private ConstraintLayout containerLayout;

    private int thumbResId;

    /**
     * Hides the layout, sets the thumb and starting value of its seek bar, and on small screens
     * drops vertical padding and applies the given side margins and padding.
     */
    private StartPointSeekBar setupSeekBar(ViewGroup layout, @IdRes int id, int rightMargin, int padding, int defaultValue) {
        layout.setVisibility(View.INVISIBLE);
        StartPointSeekBar spsb = (StartPointSeekBar) layout.findViewById(id);
        spsb.setThumb(ResourcesCompat.getDrawable(getResources(), thumbResId, null));
        spsb.setValue(defaultValue);
        if (layoutHelper.isSmallScreen()) {
            layout.setPadding(layout.getPaddingLeft(), 0, layout.getPaddingRight(), 0);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) spsb.getLayoutParams();
            // Both margins take the rightMargin value, so the bar stays centred.
            params.leftMargin = rightMargin;
            params.rightMargin = rightMargin;
            spsb.setLayoutParams(params);
            spsb.setPadding(padding, 0, padding, 0);
        }
        return spsb;
    }

    /**
     * Sizes the panels from the heights of the top and bottom areas; every view is null checked so
     * this can run before all of them exist.
     */
    private void resizeLayouts() {
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams param = bottomLayout3.getLayoutParams();
            // Half the sum of the two areas, e.g. top 300 and bottom 500 give a height of 400.
            param.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight) / 2;
            bottomLayout3.setLayoutParams(param);

            whitenLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
            outFocusLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
            bottomLayout.setMinimumHeight(com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight);
        }

        if (dimView != null) {
            ViewGroup.LayoutParams param = dimView.getLayoutParams();
            // The dim view covers the top and bottom areas together.
            param.height = com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight;
        }

        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }

        if (bottomLayout2 != null) {
            bottomLayout2.getLayoutParams().height = com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight;
            // Moved down by its own height so it starts fully below its resting place.
            bottomLayout2.setTranslationY(com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
        }

        if (adjustLayout != null) {
            adjustLayout.getLayoutParams().height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight) / 2;
        }

        if (bottomPanel2 != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)bottomPanel2.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
            bottomPanel2.setLayoutParams(params);
        }

        if (beautyLayout != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) beautyLayout.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight);
            beautyLayout.setLayoutParams(params);
        }

        if (femaleAbsButton != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)femaleAbsButton.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            femaleAbsButton.setLayoutParams(params);
        }

        if (deleteButton != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)deleteButton.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            deleteButton.setLayoutParams(params);
        }

        if (adBoxMain != null) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)adBoxMain.getLayoutParams();
            params.height = (com.cysavan.android.gpulumera.common.CameraAppState.topAreaHeight + com.cysavan.android.gpulumera.common.CameraAppState.bottomAreaHeight)/2;;
            adBoxMain.setLayoutParams(params);
        }
    }

    private ObjectAnimator greetingAnimator, messageAnimator;

    private void showMessage(String sub, String title) {
        titleText2.setText(sub);
        if (title != null && title.isEmpty() == false) {
            title = "(" + title + ")";
            filterLabelSubText.setText(title);
            filterLabelSubText.setVisibility(View.VISIBLE);
        } else {
            filterLabelSubText.setVisibility(View.GONE);
        }

        if (messageAnimator == null) {
            // The keyframes 1, 1, 1 hold the view opaque for the middle of the one second run
            // before it fades to 0, so the message stays readable about three quarters of the
            // time.
            messageAnimator = ObjectAnimator.ofFloat(beautyLayout2, View.ALPHA, beautyLayout2.getAlpha(), 1f, 1f, 1f, 0f);
            messageAnimator.setDuration(1000);
            messageAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (beautyLayout2 != null) {
                        beautyLayout2.setVisibility(View.GONE);
                    }
                }
            });
        } else {
            // The animator is reused; a running one is cancelled so the fade restarts from the
            // current alpha for the new text.
            if (messageAnimator.isRunning()) {
                messageAnimator.cancel();
            }
        }
        beautyLayout2.setVisibility(View.VISIBLE);
        messageAnimator.start();
    }

    private void showGreeting(boolean isIn) {
        if (editToolLayout == null) return;
        if (isIn) {
            if (filterFavorText != null) {
                filterFavorText.setText("Hello, ");
            }
        } else {
            if (filterFavorText != null) {
                filterFavorText.setText("Bye, ");
            }
        }

        if (beautyLayout2 != null) {
            // A view animation left on beautyLayout2 is cleared so it does not run at the same
            // time as this fade.
            if (beautyLayout2.getAnimation() != null) {
                beautyLayout2.clearAnimation();
            }
        }

        if (greetingAnimator == null) {
            editToolLayout.setVisibility(View.VISIBLE);
            // Same timing as the message fade: up to opaque, held, then faded out over one second
            // in all.
            greetingAnimator = ObjectAnimator.ofFloat(editToolLayout, View.ALPHA, editToolLayout.getAlpha(), 1f, 1f, 1f, 0f);
            greetingAnimator.setDuration(1000);
            greetingAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    if (editToolLayout != null) {
                        editToolLayout.setVisibility(View.GONE);
                    }
                }
            });
            greetingAnimator.start();
        } else {
            editToolLayout.setVisibility(View.VISIBLE);
            greetingAnimator.start();
        }
    }

    private void animateEditPanel(boolean isShow) {
        // The edit panel stays put while the beauty panel is showing, so both panels never slide
        // at once.
        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) return;
        if (isShow) { //show: панель появляется снизу
            // animating is set in onAnimationStart and cleared in onAnimationEnd, so a show or
            // hide asked for during a slide is dropped rather than queued.
            if (!animating) {
                bottomPanel2.setVisibility(View.VISIBLE);
                if (slideUpAnimation == null) {
                    if (getActivity() != null) {
                        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    }
                }
                // The listener is set on each call because slideUpAnimation is shared with the
                // beauty panel, whose listener points at another view.
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        bottomPanel2.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bottomPanel2.setVisibility(View.VISIBLE);
                        Log2.Logger2.e("SHOW EDIT ANI SHOE END");
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomPanel2.clearAnimation();
                bottomPanel2.startAnimation(slideUpAnimation);
                if (editScroll != null) {
                    editScroll.setScrollX(0);
                }
            }
        } else { //hide
            // Without an activity the animation cannot be loaded, so the panel is hidden at once
            // and the busy flag is reset.
            if (getActivity() != null) {
                if (!animating) {
                    if (slideDownAnimation == null) {
                        slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                    }
                    slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            animating = false;
                            bottomPanel2.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    bottomPanel2.clearAnimation();
                    bottomPanel2.startAnimation(slideDownAnimation);
                }

            } else {
                animating = false;
                if (bottomPanel2 != null) {
                    bottomPanel2.clearAnimation();
                    bottomPanel2.setVisibility(View.GONE);
                }
            }
        }
    }

    private void animateBeautyPanel(boolean isShow, boolean isBeauty) {
        if (isShow) { //show: панель появляется снизу
            // Both scroll views start at the left; isBeauty picks which of the two is shown, and
            // the other is set GONE.
            if (beautyScroll != null) {
                beautyScroll.setScrollX(0);
                beautyScroll.setVisibility(isBeauty ? View.VISIBLE : View.GONE);
            }
            if (bodyScroll != null) {
                bodyScroll.setScrollX(0);
                bodyScroll.setVisibility(isBeauty ? View.GONE : View.VISIBLE);
            }
            if (!animating) {
                beautyLayout.setVisibility(View.VISIBLE);
                if (slideUpAnimation == null) {
                    if (getActivity() != null) {
                        slideUpAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
                    }
                }
                slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                        beautyLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.VISIBLE);
                        animating = false;
                        Log2.Logger2.e("SHOW BEAUTY ANI SHOW END");

                        // The analytics event is sent only after the panel has finished sliding
                        // in; failures are logged and do not affect the panel.
                        try {
                            AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Imp", "AdBox", "Imp", "Gallery_Beauty", "Value1", com.elvaren.android.ad.AdManager.getInstance().getCurrentAdName().isEmpty() ? "Unknown" : com.elvaren.android.ad.AdManager.getInstance().getCurrentAdName());
                        } catch (Exception e) {
                            Log2.Logger2.e("sendFirebaseAnalytics error");
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(slideUpAnimation);
            }
        } else { //hide

            if (!animating) {

                // If no activity is available and the animation was never loaded,
                // slideDownAnimation stays null here.
                if (slideDownAnimation == null && getActivity() != null) {
                    slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
                }
                slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        animating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beautyLayout.setVisibility(View.GONE);

                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                beautyLayout.clearAnimation();
                beautyLayout.startAnimation(slideDownAnimation);

            }

        }
    }

    private FilterAdjuster brightnessFilter, contrastFilter, saturationFilter, noiseFilter, vignetteFilter, vibranceFilter, whiteBalanceFilter;

    @Override
    public void onProgressChanged(StartPointSeekBar seekBar, double progress) {
        // The seek value is cut to an int, and most filters get it shifted by 50, e.g. a bar value
        // of -20 gives adjust(30) and +20 gives adjust(70).
        int pro = (int) progress;
        switch (seekBar.getId()) {
            case R.id.sb_white_balance:
                if (whiteBalanceFilter != null) {
                    whiteBalanceFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_brightness:
                if (brightnessFilter != null) {
                    brightnessFilter.adjust(50 + pro);
                }
                break;

            case R.id.sb_contrast:
                if (contrastFilter != null) {
                    contrastFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_saturation:
                if (saturationFilter != null) {
                    saturationFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_noise:
                if (noiseFilter != null) {
                    noiseFilter.adjust(50 + pro);
                }
                break;
            case R.id.sb_vinet:
                if (vignetteFilter != null) {
                    // Vignette takes the raw value with no shift of 50, unlike the other sliders.
                    vignetteFilter.adjust(pro);
                }
                break;
            case R.id.sb_vibrance:
                if (vibranceFilter != null) {
                    vibranceFilter.adjust(50 + pro);
                }
                break;
            default:
                break;
        }
        // The GL view only redraws on request, so a new render is asked for after any filter
        // change.
        if (glView != null) {
            glView.requestRender();
        }
    }

    /**
     * Unsaved edits are saved first, as a new file, and the save shares what it wrote at its end
     * (finishAfterSave); with none the picture is shared as it is.
     */
    private void share() {
        if (saveState == SaveState.NEED_SAVE) {
            finishAfterSave = true;
            fromAlbum2 = true;
            startSave();
        } else {
            shareImage();
        }
    }

    private void shareImage() {
        if (getActivity() == null) return;
        // From the album the photo is shared by its MediaStore URI, as saveEditedImage resolves it.
        if (imageUri == null && fromAlbum) imageUri = getMediaUri(CameraAppState.imagePath);

        // With no target chosen yet, the share sheet lists the apps and hands the choice back.
        if (lastPath == null && imageUri != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.ly_effect_fragment, ShareFragment.newInstance(item -> {
                Fragment sheet = getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
                if (sheet != null) {
                    getChildFragmentManager().beginTransaction().remove(sheet).commitAllowingStateLoss();
                }
                lastPath = item.getName();
                shareImage();
                lastPath = null;
            }), ShareFragment.TAG).commitAllowingStateLoss();
            return;
        }
        if (lastPath == null) return;
        if (imageUri != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            // The value "..." marks a share with no chosen target package, so the system chooser
            // can list every app that accepts images.
            if (!lastPath.equals("...")) {
                intent.setPackage(lastPath);
            }
            intent.putExtra(Intent.EXTRA_STREAM, imageUri.toString().contains("content://") ? imageUri : getShareableUri(imageUri));
            try {
                startActivityForResult(intent, 1001);
                // When the screen is not editable, finishFlag records that the share was started
                // and the screen may close afterwards.
                finishFlag = !editable;
            } catch (Exception e) {
                // target app missing: open its store page instead
                final Intent intent1 = new Intent(Intent.ACTION_VIEW);
                // lastPath is used as a package name here, so the store page opens for the app
                // that could not be started.
                intent1.setData(Uri.parse("market://details?id=" + lastPath));
                startActivityForResult(intent1, 1001);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the activity delivers the result with request code 1001 to the activity
        // and not to this fragment.
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri uri, @NonNull String extension) {
        String fromPath = uri.getPath();
        // Built from the same cache directory and name as cacheFile, so each share overwrites a
        // single file per extension, e.g. ".jpg" gives "sharedPicture.jpg" in the cache directory.
        String toPath = context.getCacheDir() + "/sharedPicture" + extension;
        File cacheFile = new File(context.getCacheDir(), "sharedPicture" + extension);
        // The old copy is removed first so that a shorter new image cannot leave trailing bytes;
        // the stream below also opens with append set to false.
        if (cacheFile.exists()) {
            Log2.Logger2.e("robin delete old shared file");
            cacheFile.delete();
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean copied = false;
        try {
            bis = new BufferedInputStream(new FileInputStream(fromPath));
            bos = new BufferedOutputStream(new FileOutputStream(toPath, false));
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream, and len may be less than 1024 on any pass, so
            // only the first len bytes of buf are written.
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                if (bos != null) bos.close();
                // The result is true only when both the copy and closing the streams succeed.
                return copied;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public interface ConfirmListener {
        void onApply();

        void onCancel();
    }
    //endregion

    // region Listeners
    public CancelListener completionListener;
    private ConfirmListener actionListener;
    private ScaleTextView subtitleText;
    private ScaleTextView valueText;
    private ScaleTextView labelText;
    private ScaleTextView infoText;
    private ScaleTextView menuText;
    private TextView descriptionText;
    private CustomHorizontalScrollView filterScrollView;
    private CustomHorizontalScrollView menuScrollView;

    private boolean pendingSave;
    private boolean pendingFlag;
    private Uri pendingUri;

    private boolean albumDirty;

    /**
     * Below Android N the URI is returned unchanged. From N on, a file URI is turned into a
     * FileProvider content URI under the package's ".provider" authority.
     */
    private Uri getShareableUri(Uri uri) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String sdPath = StorageUtil.getStoragePath(getActivity());

            // The path check is a plain substring match on the whole URI string, so an SD path
            // that also occurs inside an internal path would be taken as SD.
            boolean isFromSd = uri.toString().contains(sdPath);
            Log2.Logger2.e("jayden Nougat file share, is from Sd ? " + isFromSd);
            if(isFromSd) {
                String extension = ".jpg";
                if(uri.toString().endsWith(".png")) {
                    extension = ".png";
                }

                // SD card files are copied into the cache first so that a cache path is handed to
                // FileProvider instead of the SD path. Every share overwrites the same
                // "sharedPicture" file, so only the latest image is kept there.
                if(copyToCache(getActivity(), uri, extension)) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(getActivity().getCacheDir(), "/sharedPicture" + extension));
                } else {
                    Log2.Logger2.e("jayden fail to create file");
                }
            } else {
                // Splitting on the external storage path keeps only the part after it, which is
                // then resolved again under that directory. If the URI does not contain the path,
                // split returns the whole string as its only element, and that string is used as
                // the relative name.
                String [] splitByExternalPath = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if(splitByExternalPath != null && splitByExternalPath.length > 0) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(Environment.getExternalStorageDirectory(), splitByExternalPath[splitByExternalPath.length - 1]));
                } else {
                    Log2.Logger2.e("jayden fail to make content uri");
                }
            }
            Log2.Logger2.e("jayden converted uri : " + uri);
        }

        return uri;
    }

    /**
     * A fresh capture that is still editable is written as a new file. Album images and read-only
     * images only close the menu.
     */
    private void chooseSaveAction() {
        if(!fromAlbum && editable) {
            startSave();
        } else {
            closeMenu();
        }
    }

    /**
     * The content URI is resolved first, so imageUri is set even when the method returns early for
     * a fresh editable capture. In that case it only hides the progress bar and re-enables clicks,
     * without saving.
     */
    private void saveEditedImage() {
        if(CameraAppState.imagePath != null)
            imageUri = getMediaUri(CameraAppState.imagePath);

        if(!fromAlbum && editable){
            if(progressBar != null && progressBar.getVisibility() == View.VISIBLE){
                progressBar.setVisibility(View.GONE);
            }
            setRippleClickEnabled(true);
            return;
        }

        Log2.Logger2.e("start " + (CameraAppState.lastBitmap != null && CameraAppState.lastBitmap.isRecycled()));
        // The second null test can never be true once the first has passed, so this is just
        // "bitmap present and not recycled".
        if (CameraAppState.lastBitmap != null && (CameraAppState.lastBitmap == null || !CameraAppState.lastBitmap.isRecycled())) {
            long dataTaken = System.currentTimeMillis();
            Log2.Logger2.e("datataken : " + dataTaken);
            // For a read-only image the saved state is taken from the original file, and the
            // MediaStore id is looked up by its DATA path. If no row matches, imageId keeps its
            // previous value.
            if(!editable){
                File edFile = new File(CameraAppState.originalImage.getPath());
                CameraAppState.imagePath = edFile.getPath();
                CameraAppState.imageName = edFile.getName();
                CameraAppState.dateTaken = String.valueOf(dataTaken);
                String path = Uri.parse(edFile.getPath()).getPath();
                Cursor cursor= getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + " = ?", new String[]{path}, null);
                if(cursor != null && cursor.getCount() > 0){
                    cursor.moveToNext();
                    CameraAppState.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    cursor.close();
                }
            }

            // The location is passed only when the user allowed it. The logo is drawn only while
            // its view is visible.
            imageSaver.saveAlbumImage(getActivity(), dataTaken, CameraAppState.lastBitmap, getActivity().getContentResolver(), CameraAppState.isGpsEnabled ? CameraAppState.lastLocation : null, CameraAppState.imagePath, CameraAppState.imageName, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, CameraAppState.dateTaken, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
        } else {
            Log2.Logger2.d("TAG", "!#!# C.imgBitmap is null");
        }
    }

    private void saveImage2() {
        Log2.Logger2.e("saveImage start " + (CameraAppState.lastBitmap != null && CameraAppState.lastBitmap.isRecycled()));

        if (glView == null) {
            Log2.Logger2.d("TAG", "!#!# saveImage() mGPUImageView is null");
            // onSaved is posted with a null URI so the save flow still completes and the UI resets
            // when there is no GL view.
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSaved(null, CameraAppState.lastBitmap);
                }
            });
            return;
        }
        if (CameraAppState.lastBitmap != null && (CameraAppState.lastBitmap == null || !CameraAppState.lastBitmap.isRecycled())) {
            if(progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }

            // Save the final image to a file.
            long dataTaken = System.currentTimeMillis();
            String imageName = ImageSaver.formatImageName(dataTaken);
            Log2.Logger2.e("datataken : " + dataTaken);
            // formatImageName may return a name with no extension, so ".jpg" is added. Names
            // already ending in .png or .jpg are left as they are.
            if (imageName != null && !imageName.isEmpty() && !imageName.endsWith(".png") && !imageName.endsWith(".jpg")) {
                imageName = imageName + ".jpg";
            }
            if (CameraAppState.isGpsEnabled) {
                imageSaver.saveInBackground(CameraAppState.lastBitmap, getActivity().getContentResolver(), imageName, dataTaken, CameraAppState.lastLocation, CameraAppState.videoSavePath, imageName, this, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
            }
            else {
                imageSaver.saveInBackground(CameraAppState.lastBitmap, getActivity().getContentResolver(), imageName, dataTaken, null, CameraAppState.videoSavePath, imageName, this, logoManager != null ? logoManager.getSaveInfo() : null, logoScale, logoView!=null&&logoView.getVisibility()==View.VISIBLE);
            }
            // Cleanup runs right after saveInBackground is queued, not after the save finishes.
            BaseUtil.cleanUp();
        } else {
            Log2.Logger2.d("TAG", "!#!# saveImage() C.imgBitmap is null");
            messageHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSaved(null, CameraAppState.lastBitmap);
                }
            });
        }
    }

    private void startSave() {
        saveImage2();
    }

    // 이미지 스캔
    private void scanMediaFile(Uri photoUri) {
        if (photoUri != null) {
            try{
                String[] proj = { MediaStore.Images.Media._ID };
                File file = new File(photoUri.getPath());

                Cursor mediaCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=? ",
                        new String[]{file.getPath()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    int contentUriId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri contentUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + contentUriId);
                    mediaCursor.close();
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * This returns the content URI of the MediaStore row whose DATA equals the path. If there is
     * none and the file exists, it inserts a row and returns that URI. It returns null for a null
     * path, a missing file or any exception.
     */
    private Uri getMediaUri(String path) {
        if (path != null) {
            try {
                String[] proj = { MediaStore.Images.Media._ID };
                File file = new File(path);

                Cursor mediaCursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=? ", new String[]{file.getPath()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    int contentUriId = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    mediaCursor.close();
                    // The cursor is not closed when it is empty, because close() is only called on
                    // the match branch.
                    return Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + contentUriId);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onSaved(final Uri uri, final Bitmap result) {
        if(uri != null) {
            scanMediaFile(uri);
        }

        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE) {
            animateEditPanel(false);
        }

        if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
            animateBeautyPanel(false, false);
        }

        // If the layout is not ready yet, the outcome is stored in the pending fields and the
        // method returns. The stored values are meant to be replayed later through
        // handleSaveResult.
        if((editable && guideTag == null)|| finishAfterSave){
            if (!mIsLayoutComplete) {
                pendingSave = true;
                // A recycled result bitmap counts as a failed save, the same as a null one.
                pendingFlag = result != null && !result.isRecycled();
                pendingUri = uri;
                return;
            }

            setSaveState(SaveState.SAVED);

            final boolean result1 = result != null && !result.isRecycled();
            handleSaveResult(uri, result1);
            return;
        }

        if(getActivity() == null) {
            return;
        }
        boolean isTryFinish = true;
        // An external request that did not come through the album returns RESULT_OK and finishes
        // at once, without the toast or the delayed close.
        if (CameraAppState.externalRequest) {
            if (fromAlbum2) {
                isTryFinish = true;
            } else {
                isTryFinish = false;
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        }

        if (isTryFinish) {
            // The "%" in the saved message is replaced with the save path label shown to the user.
            String saveInfoLabel = preferences.getString("imageSavePathVisible", CameraAppState.defaultSavePath);
            setButtonEnabled(false);
            // Buttons stay disabled and Back is consumed for the 3000 ms before the activity
            // finishes. Errors from the timer are ignored.
            consumesBack = true;
            showToast(getString(R.string.edit_save_noti).replace("%",saveInfoLabel));
            Observable.timer(3000L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(new Observer<Long>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Long l) {

                        }

                        @Override
                        public void onComplete() {
                            // The fragment may already be detached when the timer ends.
                            if(getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }
                    });
        }
    }
    private void handleSaveResult(final Uri uri, boolean result1) {
        Log2.Logger2.e("result bitmap : " + result1);

        // actionListener.onCancel is called on every result, whether the save worked or failed.
        if(actionListener != null) {
            actionListener.onCancel();
        }

        if (!result1) {
            if (getActivity() != null) {
                showToast(true, getString(R.string.not_saved_error));
            }

            if(progressBar != null){
                progressBar.setVisibility(View.GONE);
            }
        } else {
            showToast(getString(R.string.saved));
            CameraAppState.imageSaved = true;

            // imageUri keeps its old value when the save returns no URI.
            if(uri != null)
                imageUri = uri;

            if(progressBar != null){
                progressBar.setVisibility(View.GONE);
            }

            if (fromAlbum) {
                if (editListener != null) {
                    editListener.onUriReceived(uri);
                }
                if (fromAlbum2) {
                    ((ActivityAlbum) getActivity()).whenAlbumReady(new ActivityAlbum.AlbumCallback() {
                        @Override
                        public void onAlbumReady() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (getActivity().getSupportFragmentManager() == null) {
                                return;
                            }
                            FragmentGridAlbum fragment = (FragmentGridAlbum)
                                    getActivity().getSupportFragmentManager().findFragmentByTag("frag_grid_album");
                            if (fragment != null) {
                                fragment.notifyChanged();
                                List selected = fragment.getItems();
                                ArrayList list = new ArrayList<>(selected);
                                // The loop goes from the end backwards, so removing an item does
                                // not move the ones not yet checked. It drops items whose isEnabled() is
                                // false, and also FolderItems that are enabled. The rest becomes
                                // the detail list, and its first item is selected.
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    if (!((IFlexible) list.get(i)).isEnabled()) {
                                        list.remove(i);
                                    } else if (list.get(i) instanceof FolderItem) {
                                        if(((FolderItem) list.get(i)).isEnabled()) {
                                            list.remove(i);
                                        }
                                    }
                                }
                                FragmentAlbumDetail fragment2 = (FragmentAlbumDetail)
                                        getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                                if (fragment2 != null) {
                                    fragment2.replaceItems(list);
                                    fragment2.refresh();
                                    fragment2.selectItem(0);
                                }
                            }
                        }
                    });
                }
                albumDirty = false;

                // The shared bitmap is recycled and cleared only for album edits, after the result
                // has been handed on. Any later reader must handle null.
                if (CameraAppState.lastBitmap != null) {
                    if (!CameraAppState.lastBitmap.isRecycled()) {
                        CameraAppState.lastBitmap.recycle();
                    }
                    CameraAppState.lastBitmap = null;
                }

                hideGpuImage();
            }

            // The flag is cleared after sharing so the next save does not share again.
            if (finishAfterSave) {
                shareImage();
                finishAfterSave = false;
            }
        }
    }

    @Override
    public void onSavedFlag(final Uri uri, final boolean result) {
        Log2.Logger2.e("jayden");
        // This dereferences uri, so a null uri throws before the activity check.
        Log2.Logger2.e("onCallSaved uri : " + new File(uri.getPath()).length() + " hasPath : " + result);

        if(getActivity() == null)
            return;

        // The bitmap is recycled but not set to null, so later checks must test isRecycled.
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            CameraAppState.lastBitmap.recycle();
        }

        BaseUtil.cleanUp();
        getActivity().finish();
    }
    private FilterAdjuster sharpenFilter;
    private FilterAdjuster colorFilter;
    private FilterAdjuster extraFilter;
    private ConstraintLayout bodyLayout;
    private ConstraintLayout bottomSubLayout;
    private TextView guideText;
    private ScaleTextView eyeText;
    private ScaleTextView darkCircleText;
    private ScaleTextView smileText;
    private ScaleTextView noseText;
    private ScaleTextView faceliftText;
    private ScaleTextView blemishText;
    private ScaleTextView whiteningText;
    private ScaleTextView smoothSkinText;
    private ScaleTextView skintoneText;
    private ScaleTextView springText;
    private ScaleTextView waistText;
    private ScaleTextView pelvisText;
    private ScaleTextView pecsText;
    private ScaleTextView femaleAbsText;
    private ScaleTextView maleAbsText;
    private ScaleTextView breastText;
    private ScaleTextView sexyText;
    private ScaleImageView resetButton;
    private boolean canEdit;
    private boolean busy;

	@Override
	@TargetApi(23)
	public void onClickView(View v) {
        // Ignore all clicks while the progress bar is visible, so a second tap cannot start
        // another load or fragment swap on top of the one in progress.
        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) return;
        // While a panel animation runs, clicks are dropped, but only in editable mode.
        if(animating && editable) return;

		// When busy, refuse clicks while any of these sub-editors is attached, so it is not
		// replaced before it finishes its own work.
		if(busy && (getBlurFragment() != null
                || getFaceLiftFragment() != null
                || getNoseFragment() != null
                || getMosaicFragment() != null
                || getEyeFragment() != null
                || getBreastFragment() != null
                || getDarkCircleFragment() != null
                || getSpringFragment() != null
                || getSmileFragment()!= null
                || getWaistFragment() != null
                || getPelvisFragment() != null
        )) {
			return;
		}

		// With editing disabled, clicks pass only when ad views are set to stay clickable.
		if(!canEdit && editable && !this.adAlwaysClickable) {
			return;
		}

        // In album or non-editable mode, once the watermark dim flag is set, the watermark tool is
        // refused with a toast instead of stamping twice.
        if(v.getId() == R.id.btn_watermark && (fromAlbum || !editable) && logoManager != null && isDimmed) {
            showToast(getContext().getString(R.string.watermark_already_applied_in_edit));
            return;
        }
        // Analytics is best effort. Any failure, including a first child that is not a TextView,
        // is only logged and never stops the click.
        try {
            if(v != null && v instanceof RippleConstraintLayout) {

                // Assumes the ripple layout's first child is its label TextView; the label text
                // names the event.
                TextView textView = (TextView) ((RippleConstraintLayout) v).getChildAt(0);
                AnalyticsTracker.getInstance(getActivity()).logEvent("Edit_Click", textView.getText().toString(), "Click", fromAlbum ? "album" : "extern");
                Log2.Logger2.e("sendFirebaseAnalytics send success edit click " + textView.getText().toString() + " / " + (fromAlbum ? "album" : "extern"));
            }
        } catch(Exception e) {
            Log2.Logger2.e("sendFirebaseAnalytics error " + e.getLocalizedMessage());
        }

		switch(v.getId()) {
            case R.id.btn_watermark:    // goto logo fragment
                // Open the logo fragment only if it is not showing already, so repeated taps don't
                // stack replacements.
                if(!isLogoShowing()) {
                    if(progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "watermark");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    // Without a usable bitmap, the image is loaded first and the fragment is
                    // swapped only in onStart2. onCancel just hides the spinner, so a failed load
                    // leaves the current screen as it was.
                    if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                        loadExternalImageAsync(new ActionListener() {
                            @Override
                            public void onStart2() {
                                replaceEditFragment("frag_logo", false);
                                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onCancel() {
                                if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });
                    } else {
                        // The title text and arrow are set only when the title layout exists; both
                        // views are assumed to be inflated along with it.
                        if(beautyTitleLayout != null) {
                            beautyTitleText.setText(R.string.edit_watermark);
                            arrowImage.setVisibility(View.GONE);
                            beautyTitleLayout.setVisibility(View.VISIBLE);
                        }
                        replaceEditFragment("frag_logo", false);
                        if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case R.id.btn_rotate:   // goto rotate fragment
                // A missing or recycled bitmap makes the tool do nothing.
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled())
                    break;
                if(glView == null) return;

                // Replace only when the rotate fragment is not already attached.
                if(getRotateFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "rotate");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.rotation);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_rotate", false);
                }
                break;
            case R.id.btn_crop: // goto crop fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled())
                    break;
                if(getCropFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "crop");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.crop);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_crop", false);
                }
                break;
            case R.id.btn_color_setting: // goto adjust fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                // Each time the adjust panel opens, it builds a fresh shader chain, so earlier
                // slider values do not carry over.
                if(!isAdjustShowing()) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "adjust");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.adjust);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }

                    replaceEditFragment("frag_adjust", false);

                    // The chain runs sharpen, brightness, saturation, contrast, vignette in the
                    // order added. Reordering changes the output, because later shaders see the
                    // earlier results.
                    ShaderChainFilter chainFilter = new ShaderChainFilter();
                    chainFilter.addShader(ShaderChainFilter.ShaderType.SHARPEN);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.BRIGHTENESS);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.SATURATION);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.CONTRAST);
                    chainFilter.addShader(ShaderChainFilter.ShaderType.VIGNETTE);

                    // Neutral start values: brightness 0 and sharpness 0 add nothing, and
                    // saturation 1 and contrast 1 multiply by one, so the image first shows
                    // unchanged.
                    chainFilter.setBrightness(0f);
                    chainFilter.setSaturation(1f);
                    chainFilter.setContrast(1f);
                    chainFilter.setSharpness(0f);
                    ColorParams colorParams = new ColorParams();
                    ExtraParams extraParams = new ExtraParams();

                    // The color and extra params are handed to both the shader and the adjusters,
                    // so slider changes reach what glView draws.
                    AdjustShader adjustShader = new AdjustShader(chainFilter, colorParams, extraParams);
                    glView.setShader(adjustShader);

                    Log2.Logger2.e("button color setting : " + (CameraAppState.lastBitmap != null) + " " + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));

                    // Adjusters are created once and later rebound to the new chain with update.
                    // Rebinding is required, or the sliders would drive the discarded chain from
                    // the last opening.
                    if(brightnessFilter == null) {

                        brightnessFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.BRIGHTENESS);
                        contrastFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.CONTRAST);
                        saturationFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.SATURATION);
                        sharpenFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.SHARPEN);
                        vignetteFilter = new FilterAdjuster(chainFilter, ShaderChainFilter.ShaderType.VIGNETTE);
                        colorFilter = new FilterAdjuster(colorParams);
                        extraFilter = new FilterAdjuster(extraParams);
                    } else {
                        brightnessFilter.update(chainFilter, ShaderChainFilter.ShaderType.BRIGHTENESS);
                        contrastFilter.update(chainFilter, ShaderChainFilter.ShaderType.CONTRAST);
                        saturationFilter.update(chainFilter, ShaderChainFilter.ShaderType.SATURATION);
                        sharpenFilter.update(chainFilter, ShaderChainFilter.ShaderType.SHARPEN);
                        vignetteFilter.update(chainFilter, ShaderChainFilter.ShaderType.VIGNETTE);
                        // The color and extra adjusters are rebound with a null second argument,
                        // as they were first built from params alone.
                        colorFilter.update(colorParams, null);
                        extraFilter.update(extraParams, null);
                    }
                }
                break;
            case R.id.ly_guide:
                onBackPressed();
                break;
            case R.id.btn_edit_edit:
                onEditClicked();
                break;
            case R.id.btn_edit_filter:
                onFilterClicked();
                break;
            case R.id.btn_edit_sticker:
                onStickerClicked();
                break;
            case R.id.btn_edit_cancel:
                if(getActivity() != null) ((JPActivity) getActivity()).isBackBlocked();
                break;
            case R.id.btn_edit_ok:
                // A fully transparent OK button counts as hidden, and the tap is treated as
                // cancel.
                if(okButton.getAlpha() > 0f) {
                    finishCurrentEdit();
                } else {
                    onClickView(cancelButton);
                }
                break;
            case R.id.btn_outfocusing:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                // Skip when the focus layout is missing or already visible, so the blur filters
                // are not set up twice.
                if(outFocusLayout == null || outFocusLayout.getVisibility() == View.VISIBLE) {
                    break;
                }

                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "focusing");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                // Ripple clicks stay off while the focus panel is open; they must be turned back
                // on when it closes.
                setRippleClickEnabled(false);
                if(beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.focusing);
                    arrowImage.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                animateViewSlide(true, outFocusLayout);
                setOutfocusFilter();
                // Default slider position is 30.
                focusSeekBar.setValue(30d);
                // fade = min(0.8 * 0.5, 0.5) = 0.4. Both blur passes get a size of 0.4 + 0.1 =
                // 0.5.
                float fade = Math.min(0.8f * .5f, 0.5f);
                // Horizontal and vertical passes get the same size, so the blur is even in both
                // directions.
                blurFilterH.setBlurSize(fade + 0.1f);
                blurFilterV.setBlurSize(fade + 0.1f);

                // Redraw after changing the blur so the preview matches the new values.
                glView.refresh();

                if(drawView != null) {

                    drawView.setVisibility(View.VISIBLE);
                    // The draw view is told the final image size so that its touch area lines up
                    // with the rendered picture.
                    drawView.setMode(glView.getFinalWidth(), glView.getFinalHeight());

                    // The sharp circle starts centered with a radius of 0.4 of the shorter side.
                    // For a 1080x1920 view that is 432 px. A view not yet laid out has width 0,
                    // which gives radius 0.
                    int radius = (int) (Math.min(drawView.getWidth(), drawView.getHeight()) * fade);

                    drawView.setFadeXY(drawView.getWidth() / 2, drawView.getHeight() / 2);
                    drawView.setFadeRadius(radius);
                }
                break;
            case R.id.btn_share:
                share();
                break;
            case R.id.ly_beauty_title:
                // The title opens a guide only when its arrow is visible. Whitening and softening
                // have their own videos; other tools post the stored guide ids, which stay -1
                // until set.
                if(arrowImage != null && arrowImage.getVisibility() == View.VISIBLE) {
                    if(whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_whitening, R.string.guide_whitening);
                    } else if(bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
                        playGuideVideo(R.raw.guide_softening, R.string.guide_softning);
                    } else {
                        EventDispatcher.getInstance().post(new IntPair(guideMenuId, guideStepId));
                    }
                }
                break;
            case R.id.btn_delete:
                showExitDialog();
                break;
            case R.id.btn_beauty_automation:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }
                if(glView == null) return;

                if(getAutoBeautyFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "auto");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.auto_beauty);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_autobeauty", false);
                }
                break;
            case R.id.btn_bulge_eye:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getEyeFragment() == null) {

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "eye");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.bulge_eye);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_eye", false);
                }
                break;
            case R.id.btn_smile:
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getSmileFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "smile");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.smile);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_smile", false);
                }
                break;
            case R.id.btn_noselift: // goto beauty fragment
                showNoseMenu();
                break;
            case R.id.btn_remove_mean:
                showBlemishMenu();
                break;
            case R.id.btn_mosaic: // goto edit fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getMosaicFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "mosaic");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.mosaic);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_mosaic", false);
                }
                break;
            case R.id.btn_edit_tilt: // goto tilt fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getTiltFragment() == null) {

                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_start", AnalyticsTracker.EventType.ACTION, "sub_category", "tilt");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.tilt);
                        arrowImage.setVisibility(View.GONE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_tilt", false);
                }
                break;
            case R.id.btn_darkcircle: // goto edit fragment
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    break;
                }

                if(getDarkCircleFragment() == null) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "darkcircle");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    if(beautyTitleLayout != null) {
                        beautyTitleText.setText(R.string.darkcircle);
                        arrowImage.setVisibility(View.VISIBLE);
                        beautyTitleLayout.setVisibility(View.VISIBLE);
                    }
                    replaceEditFragment("frag_darkcircle", false);
                }
                break;
            case R.id.btn_skintone:
                showSkintoneMenu("frag_skintone");
                break;
            case R.id.btn_liquify:
            case R.id.btn_liquify_body:
                // Sets the flag before falling into the face lift case, so the same menu opens in
                // liquify mode.
                faceLiftFlag = true;
                // falls through: liquify opens the face lift menu
            case R.id.btn_facelift:
                showFaceLiftMenu();
                break;
            case R.id.btn_female_abs:
                showFemaleAbsMenu();
                break;
            case R.id.btn_male_abs:
                showMaleAbsMenu();
                break;
            case R.id.btn_pecs:
                showPecsMenu();
                break;
            case R.id.btn_pelvis:
                showPelvisMenu();
                break;
            case R.id.btn_sexy:
                showSexyMenu();
                break;
            case R.id.btn_smoothskin:
                showSoftenMenu();
                break;
            case R.id.btn_spring:
                showSpringMenu();
                break;
            case R.id.btn_waist:
                showWaistMenu();
                break;
            case R.id.btn_whitenning:
                showWhitenMenu();
                break;
            case R.id.btn_edit_body:
            case R.id.btn_edit_beauty:

                //  check whether edit ui exist or not
                if(beautyLayout == null) {
                    return;
                }

                // Ignored while the adjust view is showing, so the two panels don't overlap.
                if(adjustView != null && adjustView.getVisibility() == View.VISIBLE) return;

                // A second tap on body or beauty closes the open panel instead of opening it
                // again.
                if(beautyLayout.getVisibility() == View.VISIBLE) {
                    animateBeautyPanel(false, false);
                    break;
                }

                try {
                    AnalyticsTracker.getInstance(getActivity()).logTypedEvent(v.getId() == R.id.btn_edit_beauty ? "beauty_click" : "body_click", AnalyticsTracker.EventType.ACTION);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                if(progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // With no bitmap loaded, a toast warns first if unsaved edits exist, since
                // reloading the image drops them. The panel then opens only after the load
                // succeeds.
                if(CameraAppState.lastBitmap == null || CameraAppState.lastBitmap.isRecycled()) {
                    if(saveState == SaveState.NEED_SAVE) {
                        showToast(true, getString(R.string.error_edit_bitmap_recycle));
                    }

                    loadExternalImageAsync(new ActionListener() {

                        @Override
                        public void onStart2() {
                            // Runs inside the load callback. The true or false flag picks the
                            // beauty or body panel, and navigation (-1 by default) selects an
                            // initial menu.
                            animateBeautyPanel(true, v.getId() == R.id.btn_edit_beauty);
                            handleMenuCode(navigation);
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onCancel() {
                            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }
                    });
                } else {
                    // The bitmap is already loaded, so the GPU preview is shown right away, before
                    // the panel animates in.
                    showGpuImage();
                    animateBeautyPanel(true, v.getId() == R.id.btn_edit_beauty);
                    handleMenuCode(navigation);
                    if(progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                // Stop the left ad animation and start the right one. Failures, such as a
                // background that is not an AnimationDrawable, are only printed.
                try {
                    if(adImageLeft != null){
                        AnimationDrawable mAnimBg = (AnimationDrawable) adImageLeft.getBackground();
                        if(mAnimBg != null && mAnimBg.isRunning()) mAnimBg.stop();
                    }
                    if(adImageRight != null){
                        AnimationDrawable mAnimText = (AnimationDrawable) adImageRight.getBackground();
                        if(mAnimText != null && !mAnimText.isRunning()) mAnimText.start();
                    }
                }catch (Exception e){e.printStackTrace();}
                break;
            case R.id.btn_female_breast:
                showFemaleBreastMenu();
                break;
			case R.id.btn_save:
                chooseSaveAction();
				break;
            default:
                break;
        }
	}

	/**
	 * Guide target posted from the title tap; -1 means not set.
	 */
	private int guideMenuId = -1;
	private int guideStepId = -1;

	/**
	 * Result of an asynchronous image load: onStart2 once the image is ready, onCancel when
	 * loading stops without one.
	 */
	public interface ActionListener {
		void onStart2();
		void onCancel();
	}

    /**
     * SAVED means edits are kept and saved, EDIT means an editor is open, and NEED_SAVE means
     * edits exist but no editor is open.
     */
    public enum SaveState {
        SAVED, // 편집 상태유지. (저장됨)
        EDIT, // 편집 중
        NEED_SAVE // 편집이 있으나, 편집 중은 아닌상태.
    }

    public interface CancelListener {
        /**
         * 사용자가 취소 버튼을 눌렀을 경우 Return 됨.
         */
        void onCancel();
    }
    private boolean faceLiftFlag;
    private boolean clearUriOnClose;
    private boolean uriCleared;

    private ScaleTextView menuLabelFaceLift;
    private ScaleTextView menuLabelNose;
    private ScaleTextView menuLabelBlemish;

    private ScaleTextView menuLabelWaist;
    private ScaleTextView menuLabelPelvis;
    private ScaleTextView menuLabelSpring;
    private ScaleTextView createText;

    private ObjectAnimator animatorA, animatorB;

    public void setSaveState(SaveState state) {
        // A null state is ignored entirely: neither the views nor the stored state change.
        if (state == null) {
            return;
        }

        // UI updates run only once layout is complete, but the state below is still recorded, so a
        // call made before layout changes the stored value without touching any view.
        if (mIsLayoutComplete) {
            switch (state) {
                case SAVED:
                    showOkButton(false);
                    fadeTextView(false);
                    isEditing = false;
                    break;
                case NEED_SAVE:
                    showOkButton(false);
                    fadeTextView(true);
                    isEditing = false;
                    break;
                case EDIT:
                    showOkButton(true);
                    fadeTextView(false);
                    isEditing = true;
                    break;
                default:
                    break;
            }
        }

        // Entering EDIT while the state is NEED_SAVE keeps NEED_SAVE, so the record of pending
        // changes survives opening another editor; every other transition overwrites the stored
        // state.
        if (state != SaveState.EDIT || saveState != SaveState.NEED_SAVE) {
            saveState = state;
        }
    }

    /**
     * Toggles the edit panel. Opening it needs a live bitmap, so a missing or recycled one is
     * reloaded first and the panel animates in from the load callback.
     */
    private void onEditClicked() {

        // While the adjust view is showing, no other tool may open; the sticker and filter
        // handlers apply the same guard.
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }
        // A failure in analytics is logged and never blocks the UI action.
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("edit_click", AnalyticsTracker.EventType.ACTION);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (bottomPanel2.isShown()) {
            animateEditPanel(false);
        }
        else {
            // The spinner covers the bitmap check or the load; every path below, including a
            // cancelled load, hides it again.
            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                showGpuImage();
                animateEditPanel(true);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // The user is warned only when unsaved edits exist, since a reload here would
                // start again from the bitmap instead of the pending edits.
                if (saveState == SaveState.NEED_SAVE) {
                    showToast(true, getString(R.string.error_edit_bitmap_recycle));
                }
                // The bitmap is not ready yet; load it first, then continue.
                loadExternalImageAsync(new ActionListener() {
                    @Override
                    public void onStart2() {
                        animateEditPanel(true);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the sticker tool only when it is not already visible; GPU output and the OK button are
     * shown first so the sticker fragment starts on a rendered image.
     */
    private void onStickerClicked() {
        if (glView == null) {
            return;
        }
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (!isStickerShowing()) {
            try {
                AnalyticsTracker.getInstance(getActivity()).logTypedEvent("sticker_click", AnalyticsTracker.EventType.ACTION, "click_source", "edit");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                showGpuImage();
                showOkButton(true);
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.sticker);
                    arrowImage.setVisibility(View.GONE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                replaceEditFragment("frag_sticker", false);

                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            } else {
                // After a deferred load the title bar is not updated and showGpuImage is not
                // called again, unlike the immediate path.
                loadExternalImageAsync(new ActionListener() {
                    @Override
                    public void onStart2() {
                        showOkButton(true);
                        replaceEditFragment("frag_sticker", false);
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the filter tool, loading the bitmap first when it is missing or recycled.
     */
    private void onFilterClicked() {
        if (glView == null) {
            return;
        }
        // 필터 버튼 클릭시 adjustView 가 보일때.
        if (adjustView != null && adjustView.getVisibility() == View.VISIBLE) {
            return;
        }

        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("filter_click", AnalyticsTracker.EventType.ACTION, "click_source", "edit");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }

        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            showGpuImage();

            if (beautyTitleLayout != null) {
                beautyTitleText.setText(R.string.filter);
                arrowImage.setVisibility(View.GONE);
                beautyTitleLayout.setVisibility(View.VISIBLE);
            }
            replaceEditFragment("frag_filter", false);

            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            loadExternalImageAsync(new ActionListener() {
                @Override
                public void onStart2() {
                    replaceEditFragment("frag_filter", false);
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /* FaceLift */
    private void showFaceLiftMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getFaceLiftFragment() == null) {
                if (faceLiftFlag) {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "liquify");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                } else {
                    try {
                        AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "facelift");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(faceLiftFlag ? R.string.liquify : R.string.face_lift);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_facelift", false);
            }
        } else {
            faceLiftFlag = false;
        }
    }

    /**
     * The spring, waist, pelvis, nose and blemish tools follow one pattern: they need a live
     * bitmap, skip when their fragment already exists, then set the title and replace the
     * fragment.
     */
    private void showSpringMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getSpringFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "spring");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.spring);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_spring", false);
            }
        }
    }
    private void showWaistMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getWaistFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "waist");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.waist);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_waist", false);
            }
        }
    }

    private void showPelvisMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getPelvisFragment() == null) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "pelvis");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.pelvis);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_pelvis", false);
            }
        }
    }

    /**
     * Analytics here is logged after the fragment swap, while the spring, waist and pelvis tools
     * log it before.
     */
    private void showNoseMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getNoseFragment() == null) {
                if (beautyTitleLayout!= null) {
                    beautyTitleText.setText(R.string.nose_lift);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_nose", false);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "nose");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }


    /**
     * Whitening runs as a slide-in panel, not a fragment. It opens only when hidden, and ripple
     * clicks are disabled while it shows.
     */
    private void showWhitenMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (glView == null) {
                return;
            }
            if (whitenLayout != null && whitenLayout.getVisibility() != View.VISIBLE) {
                setRippleClickEnabled(false);

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.whitenning);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                animateViewSlide(true, whitenLayout);
                prepareWhitenPanel();
                // Each opening starts the intensity at 0.0 after the panel is prepared, so no
                // strength is carried over from before.
                intensitySeekBar.setValue(0.0);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "whitening");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /* Female Abs */
    private void showFemaleAbsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "fabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_female_abs);
            // The arrow follows the abs-guide preference, which defaults to true, so the guide
            // arrow shows until that preference is turned off.
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_female_abs", false);
    }

    /* Male Abs */
    private void showMaleAbsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "mabs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_male_abs);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_male_abs", false);

    }

    /* Female Breast */
    private void showFemaleBreastMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "female_breast");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_female_breast);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_female_breast", false);

    }

    /**
     * The caller chooses the fragment tag, so one title and one analytics event can serve more
     * than one skintone fragment.
     */
    private void showSkintoneMenu(String tag) {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "skintone");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.abs_edit_skintone);
            arrowImage.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment(tag, false);
    }

    /* Pecs */
    private void showPecsMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "pecs");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_pecs);
            arrowImage.setVisibility(getPref().getBoolean("is_enable_abs_guide", true) ? View.VISIBLE : View.GONE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_chest", false);
    }

    /* Sexy*/
    private void showSexyMenu() {
        try {
            AnalyticsTracker.getInstance(getContext()).logTypedEvent("body_start", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        if (beautyTitleLayout!= null) {
            beautyTitleText.setText(R.string.edit_sexy);
            arrowImage.setVisibility(View.VISIBLE);
            beautyTitleLayout.setVisibility(View.VISIBLE);
        }
        replaceEditFragment("frag_breast", false);
    }

    private void showBlemishMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (getBlurFragment() == null) {
                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.blemishes);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }
                replaceEditFragment("frag_blur", false);
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "blemish");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Smoothing uses the bottom slide panel and resets its seek bar to 0.0 each time it opens. The
     * seek bar is null-checked here, unlike the whitening intensity bar.
     */
    private void showSoftenMenu() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (glView == null) {
                return;
            }
            if (bottomLayout != null && bottomLayout.getVisibility() != View.VISIBLE) {
                try {
                    AnalyticsTracker.getInstance(getContext()).logTypedEvent("beauty_start", AnalyticsTracker.EventType.ACTION, "sub_category", "softening");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                setRippleClickEnabled(false);

                if (beautyTitleLayout != null) {
                    beautyTitleText.setText(R.string.face_smoothing);
                    arrowImage.setVisibility(View.VISIBLE);
                    beautyTitleLayout.setVisibility(View.VISIBLE);
                }

                animateViewSlide(true, bottomLayout);
                prepareSoftenPanel();
                if (bottomSeekBar != null) {
                    bottomSeekBar.setValue(0.0);
                }
            }
        }
    }

    /**
     * Saving starts only with a live bitmap; otherwise the click does nothing.
     */
    private void onSaveClicked() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            startSave();
        }
    }

    /**
     * Nothing happens while busy or when there is no usable bitmap; otherwise a save event is
     * logged with a source label and the menu closes.
     */
    private void saveCurrentEdit() {
        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
            if (busy) {
                return;
            }
            if (fromAlbum) {
                sendSaveEvent("edit");
                closeMenu();
            } else {
                // The label depends on where the image came from: an album opens as "edit", a
                // still shot as "shot", and video mode splits three ways on the lock and mirror
                // flags.
                if (CameraAppState.isVideoMode) {
                    if (!CameraAppState.isLocked) {
                        if (CameraAppState.isMirrored) {
                            sendSaveEvent("aimera");
                        } else {
                            sendSaveEvent("etc");
                        }
                    } else {
                        sendSaveEvent("noah");
                    }
                    closeMenu();
                } else {
                    sendSaveEvent("shot");
                    closeMenu();
                }
            }
        }
    }

    @Override
    protected void onOpened() {
        super.onOpened();
        // The fragment may already be detached here, and the casts below need a live activity.
        if (getActivity() == null) {
            return;
        }
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).hideTopLayout();
            ((ActivityAlbum) getActivity()).hideBottomLayout();
        }
        // Images not opened from the album are marked to finish after saving.
        if (!fromAlbum) {
            finishAfterSave = true;
        }
        ((JPActivity) getActivity()).hidePD();
    }

    @Override
    protected void onClosed() {
        super.onClosed();
        // With clearUriOnClose set, the shared last URI is dropped and the edit state reset;
        // otherwise the listener gets the current URI. Both branches read or write the shared
        // CameraAppState, so their order against other screens matters.
        if (clearUriOnClose) {
            CameraAppState.lastUri = null;
            uriCleared = true;
            resetEditState();
        } else {
            if (editListener != null) {
                editListener.onUriUpdated(CameraAppState.lastUri);
            }
        }
    }

    private boolean saved;

    private TextView messageText;
    private TextView subMessageText;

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
    private ConstraintLayout filterContainer;
    private ScaleTextView focusText;
    private ScaleTextView softenText;
    private ScaleTextView liquifyText;
    private ScaleTextView skinToneText;
    private StartPointSeekBar seekBar;
    private AdjustShader currentEffect;
    private boolean edited;
    private ConstraintLayout overlayLayout;
    private ConstraintLayout contentLayout;
    private boolean processing;
    private ScaleTextView adjustText;
    private ConstraintLayout bottomPanel;
    private int selectedLogo = -1;
    private boolean mainEditor = true;

    public static class LabelEvent {
        private String name;
        private int first;
        private int second;

        public LabelEvent(String name, int first, int second) {
            this.name = name;
            this.first = first;
            this.second = second;
        }

        public String getName() {
            return name;
        }

        public int getSecond() {
            return second;
        }

        public int getFirst() {
            return first;
        }
    }

    public static class PairEvent {
        private int first;
        private int second;

        public PairEvent(int first, int second) {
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

    public interface ToggleListener {
        void onToggle(boolean enabled);
    }

    public interface PanelListener {
        void onOpen();

        void onClose();
    }

    public interface CompleteListener {
        void onComplete();
    }

    // Finishes whichever edit tool is open and applies its result to the edit bitmap;
    // when no tool is open, the editor itself is closed.
    private void finishCurrentEdit() {
        // While a save or apply is running, a second finish request is ignored so two results
        // cannot replace the edit bitmap.
        if (processing) {
            return;
        }
        // The checks run in a fixed priority order and the first open tool wins. Each branch
        // returns, so at most one tool is applied per call.
        if (isAdjustShowing()) {
            GLImageView view = glView;
            if (view != null && view.getShader() != null) {
                try {
                    AnalyticsTracker.getInstance(getContext())
                            .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "adjust");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                refreshShader(true);
                // applyShader may already close the adjust panel. The check is repeated so the
                // fragment is finished only if it is still showing.
                if (isAdjustShowing()) {
                    adjustFragment.hide();
                }
                return;
            }
            return;
        }
        ConstraintLayout whitenLayout = this.whitenLayout;
        if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
            // An unchanged adjustment is treated like cancel, so nothing is re-rendered or logged
            // as a finished edit.
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            GLImageView view = glView;
            if (view != null && view.getShader() != null) {
                try {
                    AnalyticsTracker.getInstance(getContext())
                            .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "whitening");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                refreshShader(true);
                animateViewSlide(false, this.whitenLayout);
                return;
            }
            return;
        }
        ConstraintLayout outFocusLayout = this.outFocusLayout;
        if (outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
            GLImageView view = glView;
            if (view != null && view.getShader() != null) {
                try {
                    AnalyticsTracker.getInstance(getContext())
                            .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "focusing");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                refreshShader(true);
                animateViewSlide(false, this.outFocusLayout);
                return;
            }
            return;
        }
        ConstraintLayout bottomLayout = this.bottomLayout;
        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            // As with whitening, an untouched softening tool simply backs out.
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            // Unlike whitening and focusing, this finish event is logged before the shader check,
            // so it is recorded even when no shader is available.
            try {
                AnalyticsTracker.getInstance(getContext())
                        .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "softening");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            GLImageView view = glView;
            if (view != null && view.getShader() != null) {
                refreshShader(true);
                animateViewSlide(false, this.bottomLayout);
                return;
            }
            return;
        }
        // Fragment-based tools produce their result asynchronously on a background scheduler. The
        // edit bitmap is replaced only on the main thread, inside onSuccess.
        if (getFaceLiftFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            try {
                // Applying the tool can throw synchronously. Those exceptions are caught and
                // printed, and the tool stays open.
                Single<Bitmap> task = getFaceLiftFragment().apply(CameraAppState.lastBitmap);
                if (task != null) {
                    task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                            }
                            // One fragment serves both liquify and facelift, so the analytics
                            // label depends on its mode.
                            if (FragmentEditImage.this.getFaceLiftFragment().isLiquify()) {
                                Log2.Logger2.e("devon liquify end");
                                try {
                                    AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                            .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category",
                                            "liquify");
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                            } else {
                                try {
                                    AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                            .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category",
                                            "facelift");
                                } catch (Exception e) {
                                    Crashlytics.logException(e);
                                }
                            }
                            // The previous bitmap is not recycled here. The result simply replaces
                            // the shared edit bitmap.
                            CameraAppState.lastBitmap = bitmap;
                            FragmentEditImage.this.glView.setImage(CameraAppState.lastBitmap);
                            // The tool is removed only after the new bitmap is shown, so the view
                            // never displays an empty image.
                            FragmentEditImage.this.getFaceLiftFragment().remove();
                            FragmentEditImage.this.onEditApplied();
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                            }
                            e.printStackTrace();
                            // On failure the edit bitmap is untouched and the tool stays open so
                            // the user can retry.
                            FragmentEditImage fragment = FragmentEditImage.this;
                            fragment.showToast(true,
                                    fragment.getString(com.cysavan.android.gpulumera.R.string.error_edit_bitmap_recycle));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (getSpringFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            // Spring builds its result without taking the current edit bitmap as an argument.
            Single<Bitmap> task = getSpringFragment().apply();
            // A null task means the tool has nothing to apply. The branch still returns, so the
            // editor stays open.
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous edit bitmap is recycled before being replaced, so only one
                        // full-size copy is held. This assumes the tool returned a new bitmap
                        // rather than the input itself.
                        if (CameraAppState.lastBitmap != null
                                && !CameraAppState.lastBitmap.isRecycled()) {
                            CameraAppState.lastBitmap.recycle();
                            CameraAppState.lastBitmap = null;
                        }
                        CameraAppState.lastBitmap = bitmap;
                        // The saver is pointed at the new bitmap, since the old one was just
                        // recycled.
                        FragmentEditImage.this.imageSaver.setBitmap(bitmap);
                        FragmentEditImage.this.glView.setImage(bitmap);
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "spring");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        FragmentEditImage.this.getSpringFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    }
                });
            }
            return;
        }
        if (getNoseFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            try {
                // Apply failures raised synchronously are caught so the editor keeps running.
                Single<Bitmap> task = getNoseFragment().apply(CameraAppState.lastBitmap);
                if (task != null) {
                    task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                        @Override
                        public void onSubscribe(Disposable disposable) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onSuccess(Bitmap bitmap) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                            }
                            // The result replaces the edit bitmap without recycling the previous
                            // one.
                            CameraAppState.lastBitmap = bitmap;
                            FragmentEditImage.this.glView.setImage(CameraAppState.lastBitmap);
                            FragmentEditImage.this.getNoseFragment().remove();
                            FragmentEditImage.this.onEditApplied();
                            try {
                                AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                        .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "nose");
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (FragmentEditImage.this.progressBar != null) {
                                FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                            }
                            e.printStackTrace();
                            FragmentEditImage fragment = FragmentEditImage.this;
                            fragment.showToast(true,
                                    fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (getEyeFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            // Unlike liquify and nose, this call is not wrapped, so a synchronous exception leaves
            // this method.
            Single<Bitmap> task = getEyeFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        // The old bitmap is recycled here before the result takes its place. This
                        // relies on the eye tool returning a separate bitmap.
                        if (CameraAppState.lastBitmap != null
                                && !CameraAppState.lastBitmap.isRecycled()) {
                            CameraAppState.lastBitmap.recycle();
                            CameraAppState.lastBitmap = null;
                        }
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(CameraAppState.lastBitmap);
                        FragmentEditImage.this.getEyeFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "eye");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    }
                });
            }
            return;
        }
        if (getBreastFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getBreastFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The old bitmap is recycled before replacement, which relies on the tool
                        // returning a distinct bitmap.
                        if (CameraAppState.lastBitmap != null
                                && !CameraAppState.lastBitmap.isRecycled()) {
                            CameraAppState.lastBitmap.recycle();
                            CameraAppState.lastBitmap = null;
                        }
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getBreastFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getBlurFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getBlurFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getBlurFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "blemish");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getDarkCircleFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getDarkCircleFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getDarkCircleFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category",
                                    "darkcircle");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getSkintoneFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSkintoneFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getSkintoneFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "skintone");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getSmileFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSmileFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getSmileFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "smile");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getWaistFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getWaistFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getWaistFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "waist");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getPelvisFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getPelvisFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getPelvisFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "pelvis");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        // Tilt, crop, rotate, mosaic and auto beauty have no unchanged check, so they always run
        // their apply step.
        if (getTiltFragment() != null) {
            Single<Bitmap> task = getTiltFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The old bitmap is recycled before replacement, which relies on the tilt
                        // result being a distinct bitmap.
                        if (CameraAppState.lastBitmap != null
                                && !CameraAppState.lastBitmap.isRecycled()) {
                            CameraAppState.lastBitmap.recycle();
                            CameraAppState.lastBitmap = null;
                        }
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getTiltFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "tilt");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getCropFragment() != null) {
            Single<Bitmap> task = getCropFragment().crop(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The old bitmap is recycled first. The saver then receives the cropped
                        // bitmap, because the recycled one must no longer be referenced.
                        if (CameraAppState.lastBitmap != null
                                && !CameraAppState.lastBitmap.isRecycled()) {
                            CameraAppState.lastBitmap.recycle();
                            CameraAppState.lastBitmap = null;
                        }
                        FragmentEditImage.this.imageSaver.setBitmap(bitmap);
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getCropFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "crop");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        // Crop changes the image dimensions, so crop-specific follow-up runs after
                        // the common apply step.
                        FragmentEditImage.this.onCropApplied();
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getRotateFragment() != null) {
            Single<Bitmap> task = getRotateFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        // The rotation is already baked into the new bitmap's pixels. The view's
                        // rotation is reset to normal so the image is not rotated a second time on
                        // screen.
                        FragmentEditImage.this.glView.setRotation(Rotation.NORMAL, false, false);
                        FragmentEditImage.this.getRotateFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "rotate");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getMosaicFragment() != null) {
            Single<Bitmap> task = getMosaicFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.lastBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getMosaicFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "mosaic");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (getAutoBeautyFragment() != null) {
            Single<Bitmap> task = getAutoBeautyFragment().apply(CameraAppState.lastBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraAppState.lastBitmap = bitmap;
                        // The saver is updated to the new edit bitmap so later saves use the
                        // beautified image.
                        FragmentEditImage.this.imageSaver.setBitmap(CameraAppState.lastBitmap);
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getAutoBeautyFragment().remove();
                        FragmentEditImage.this.onEditApplied();
                        try {
                            AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                    .logTypedEvent("beauty_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "auto");
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        FragmentEditImage fragment = FragmentEditImage.this;
                        fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                    }
                });
            }
            return;
        }
        if (isStickerShowing()) {
            if (stickerFragment.hasStickers()) {
                GLImageView view = glView;
                // Without a shader the filtered save cannot run. The method only flags the image
                // as needing a save and leaves the sticker tool open.
                if (view == null || view.getShader() == null) {
                    setSaveState(SaveState.NEED_SAVE);
                    return;
                }
                try {
                    AnalyticsTracker.getInstance(getActivity()).logEvent("Sticker_Ok", "Sticker", "Click", "true");
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Stickers are merged only after the current GL filter has been rendered into the
                // bitmap. This keeps the filter under the stickers in the final image.
                imageSaver.save(CameraAppState.lastBitmap, new ImageSaver.ResultCallback() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        // A null or recycled result means the filtered save did not produce a
                        // usable bitmap. In that case the stickers stay unmerged and the state is
                        // marked as needing a save.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            CameraAppState.lastBitmap = bitmap;
                            FragmentEditImage.this.imageSaver.setBitmap(bitmap);
                            // The image is centred inside the GL view, so half the spare width and
                            // half the spare height give the image's offset. For example, a
                            // 1080x1920 view showing a 1080x1440 image gives left 0, top 240 and
                            // bottom 1680.
                            int left = (FragmentEditImage.this.glView.getWidth() - FragmentEditImage.this.glView.getFinalWidth())
                                    / 2;
                            int top = (FragmentEditImage.this.glView.getHeight() - FragmentEditImage.this.glView.getFinalHeight())
                                    / 2;
                            int bottom = FragmentEditImage.this.glView.getFinalHeight() + top;
                            // The sticker layer is screen-sized minus the top and bottom margins,
                            // so sticker coordinates drawn by the sticker fragment line up with
                            // the on-screen view, not with the bitmap's pixel grid.
                            Bitmap stickerLayer = Bitmap.createBitmap(CameraAppState.screenSize.x,
                                    CameraAppState.screenSize.y
                                    - CameraAppState.topMargin
                                    - CameraAppState.bottomMargin, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(stickerLayer);
                            FragmentEditImage.this.stickerFragment.drawSortView(canvas);
                            // Only the part of the sticker layer that covers the displayed image
                            // is copied, then scaled onto the full edit bitmap. The source right
                            // edge is width minus left, and the source bottom reduces to the
                            // bottom computed above. With the numbers above, the 1080x1440 region
                            // at (0, 240) is stretched onto the whole bitmap.
                            new Canvas(CameraAppState.lastBitmap)
                                    .drawBitmap(stickerLayer,
                                    new Rect(left, top, stickerLayer.getWidth() - left,
                                    stickerLayer.getHeight() - (stickerLayer.getHeight() - bottom)),
                                    new Rect(0, 0, CameraAppState.lastBitmap.getWidth(),
                                    CameraAppState.lastBitmap.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG));
                            if (CameraAppState.lastBitmap != null) {
                                // After the filter has been baked into the bitmap, the shader is
                                // reset to a plain filter so the effect is not applied twice on
                                // screen.
                                FragmentEditImage.this.glView.setShader(new AdjustShader(new ImageFilter()));
                                FragmentEditImage.this.glView.setImage(CameraAppState.lastBitmap);
                            }
                            FragmentEditImage.this.stickerFragment.finishEdit();
                            if (FragmentEditImage.this.mainEditor) {
                                FragmentEditImage.this.showEditMenu(true);
                            }
                            FragmentEditImage.this.onEditApplied();
                            return;
                        }
                        FragmentEditImage.this.setSaveState(SaveState.NEED_SAVE);
                    }
                }, glView.getShader().getFilter());
            } else {
                // When no stickers were placed there is nothing to merge, so the tool just closes
                // without touching the bitmap.
                stickerFragment.finishEdit();
                if (mainEditor) {
                    showEditMenu(true);
                }
            }
            return;
        }
        if (getFilterFragment() != null) {
            GLImageView view = glView;
            // The overlay is baked through the shader. If no shader exists, the overlay is left
            // open and the image is only flagged as needing a save.
            if (view != null && view.getShader() != null) {
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                refreshShader(true);
                ConstraintLayout overlayLayout = this.overlayLayout;
                if (overlayLayout != null) {
                    overlayLayout.setVisibility(View.GONE);
                }
                // The overlay panel is hidden before the fragment is removed so no stale overlay
                // stays on screen.
                getFilterFragment().remove();
                return;
            }
            setSaveState(SaveState.NEED_SAVE);
            return;
        }
        if (isLogoShowing()) {
            try {
                AnalyticsTracker.getInstance(getContext())
                        .logTypedEvent("edit_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "watermark");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
            if (this.logoFragment != null) {
                ImageView logoView = this.logoView;
                if (logoView != null && logoView.getVisibility() == View.VISIBLE) {
                    // The logo choice is read only while the logo preview is visible. A hidden
                    // preview keeps the previously stored selection.
                    this.selectedLogo = this.logoFragment.getSelectedLogo();
                    int selectedLogo = this.selectedLogo;
                    // The global logo preference is changed only when editing from the camera in
                    // the main editor. Album edits and secondary editors keep the stored
                    // preference.
                    if (selectedLogo > -1 && !fromAlbum && mainEditor) {
                        CameraAppState.logoIndex = selectedLogo;
                        CameraAppState.showLogo = CameraAppState.logoIndex > -1;
                    }
                }
                if (!fromAlbum && mainEditor) {
                    // Hiding the logo clears both the global index and the local selection to -1,
                    // which is the "no logo" value used throughout.
                    CameraAppState.showLogo = !this.logoFragment.isLogoHidden();
                    if (!CameraAppState.showLogo) {
                        CameraAppState.logoIndex = -1;
                        this.selectedLogo = -1;
                    }
                }
                // hasLogo follows the final selection, with -1 meaning no logo.
                if (this.selectedLogo == -1) {
                    hasLogo = false;
                } else {
                    hasLogo = true;
                }
            }
            finishLogoEdit();
            FragmentLogo logoFragment = this.logoFragment;
            if (logoFragment != null) {
                logoFragment.close();
            }
            // translationX defaults to 0 so that a missing offset leaves the logo unshifted
            // horizontally.
            FragmentActivity activity = getActivity();
            float translationX = 0.0F;
            if (activity != null) {
                // When opened from the album detail screen, its toolbar slides back to the top,
                // matching the GL view and content sliding below.
                FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("frag_album_detail");
                if (detail != null && detail.getToolbarView() != null) {
                    detail.getToolbarView().animate().y(0.0F).setDuration(250L).start();
                }
            }
            GLImageView view = glView;
            if (view != null) {
                ((View) view).animate().y(0.0F).setDuration(250L).start();
            }
            ConstraintLayout contentLayout = this.contentLayout;
            if (contentLayout != null) {
                contentLayout.animate().y(0.0F).setDuration(250L).start();
            }
            PointF logoOffset = this.logoOffset;
            float translationY;
            // The logo is moved by half the stored offset, and the vertical move is negated. For
            // example, an offset of (40, 60) translates the logo by (20, -30). With no offset the
            // logo returns to (0, 0).
            if (logoOffset != null) {
                translationX = logoOffset.x / 2.0F;
                translationY = this.logoOffset.y / 2.0F;
            } else {
                translationY = 0.0F;
            }
            ImageView logoView = this.logoView;
            if (logoView != null) {
                logoView.setTranslationX(translationX);
                this.logoView.setTranslationY(-translationY);
            }
            onEditApplied();
            return;
        }
        if (getMaleAbsFragment() != null) {
            // The apply call is chained directly, which assumes the body tools never return a null
            // task.
            getMaleAbsFragment().apply(CameraAppState.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // The tool may return the very same bitmap instance it was given. Recycling
                    // the old bitmap in that case would destroy the result, so the old one is
                    // recycled only when the instances differ.
                    if (bitmap != CameraAppState.lastBitmap
                            && CameraAppState.lastBitmap != null
                            && !CameraAppState.lastBitmap.isRecycled()) {
                        CameraAppState.lastBitmap.recycle();
                        CameraAppState.lastBitmap = null;
                    }
                    CameraAppState.lastBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getMaleAbsFragment().remove();
                    FragmentEditImage.this.onEditApplied();
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                    try {
                        AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    FragmentEditImage fragment = FragmentEditImage.this;
                    fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }
        if (getFemaleAbsFragment() != null) {
            getFemaleAbsFragment().apply(CameraAppState.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // As above, the old bitmap is kept alive when the tool returns the same
                    // instance it received.
                    if (bitmap != CameraAppState.lastBitmap
                            && CameraAppState.lastBitmap != null
                            && !CameraAppState.lastBitmap.isRecycled()) {
                        CameraAppState.lastBitmap.recycle();
                        CameraAppState.lastBitmap = null;
                    }
                    CameraAppState.lastBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getFemaleAbsFragment().remove();
                    FragmentEditImage.this.onEditApplied();
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                    try {
                        AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    FragmentEditImage fragment = FragmentEditImage.this;
                    fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }
        if (getChestFragment() != null) {
            getChestFragment().apply(CameraAppState.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // As above, recycling is skipped when the result is the same bitmap object.
                    if (bitmap != CameraAppState.lastBitmap
                            && CameraAppState.lastBitmap != null
                            && !CameraAppState.lastBitmap.isRecycled()) {
                        CameraAppState.lastBitmap.recycle();
                        CameraAppState.lastBitmap = null;
                    }
                    CameraAppState.lastBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getChestFragment().remove();
                    FragmentEditImage.this.onEditApplied();
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                    try {
                        AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    FragmentEditImage fragment = FragmentEditImage.this;
                    fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }
        if (getFemaleBreastFragment() != null) {
            getFemaleBreastFragment().apply(CameraAppState.lastBitmap).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SingleObserver<Bitmap>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    // As above, recycling is skipped when the result is the same bitmap object.
                    if (bitmap != CameraAppState.lastBitmap
                            && CameraAppState.lastBitmap != null
                            && !CameraAppState.lastBitmap.isRecycled()) {
                        CameraAppState.lastBitmap.recycle();
                        CameraAppState.lastBitmap = null;
                    }
                    CameraAppState.lastBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getFemaleBreastFragment().remove();
                    FragmentEditImage.this.onEditApplied();
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                    try {
                        AnalyticsTracker.getInstance(FragmentEditImage.this.getContext())
                                .logTypedEvent("body_finish", AnalyticsTracker.EventType.ACTION, "sub_category", "sexy");
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    FragmentEditImage fragment = FragmentEditImage.this;
                    fragment.showToast(true, fragment.getString(com.cysavan.android.gpulumera.R.string.not_saved_error));
                    if (FragmentEditImage.this.progressBar != null) {
                        FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                    }
                }
            });
            return;
        }
        // Reached only when no tool is open. The whole editor closes and the host activity is
        // notified.
        closeEditor();
        // The activity is cast to JPActivity, so this fragment must be hosted by one.
        if (getActivity() != null) {
            ((JPActivity) getActivity()).onFragmentFinished();
        }
    }
    private SkinToneFilter engineParams;
    private FilterAdjuster tintFilter;
    private ScaleTextView headerText;
    private ScaleTextView footerText;
    private ConstraintLayout editMenuLayout;
    private boolean loaded;
    public ShowListener showListener;


    /**
     * Copies the logo drawable's state into the save info. Nothing changes unless a save info
     * exists and the logo view currently holds a StampBuilder.StampDrawable; otherwise the previous tagged flag
     * is kept.
     */
    private void syncLogoSaveInfo() {
        if (logoManager == null || logoManager.getSaveInfo() == null) {
            return;
        }
        LogoDateStamp.LogoSaveInfo local = logoManager.getSaveInfo();
        if (logoView != null && logoView.getDrawable() instanceof StampBuilder.StampDrawable) {
            local.setDate((StampBuilder.StampDrawable) logoView.getDrawable());
        } else {
            return;
        }
        // A selected logo index (any value above -1) always marks the save as tagged. With no
        // index, the flag is cleared only when a logo fragment exists and is unchecked, so a null
        // fragment leaves it as it was.
        if (logoIndex > -1) {
            local.setTagged(true);
        }
        else {
            if (logoFragment != null && !logoFragment.isChecked()) {
                local.setTagged(false);
            }
        }
    }

    public void setEditable(boolean edit) {
        this.editable = edit;
    }

    protected void showEditViews() {
        if (rootView != null) {
            rootView.clearAnimation();
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout3 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout3.setVisibility(View.VISIBLE);
        }
        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Guarded by inShowTransition, so once set, further calls return at once and do not restart
     * the show animation. This method never clears the flag.
     */
    private void showEditPanel() {
        if (inShowTransition) {
            return;
        }
        inShowTransition = true;
        if (glView != null) {
            // Restores the slider to the last progress before the panel fades in. The float is
            // truncated to an int.
            setProgress((int) lastProgress, false);
        }
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.VISIBLE);
        }
        if (adjustView != null) {
            adjustView.setVisibility(View.INVISIBLE);
        }
        // The fade and resize run only when both bottom layouts exist. Otherwise
        // onShowAnimationEnd never runs, so a pending save is not delivered and showListener is
        // not called.
        if (bottomLayout3 != null && bottomLayout2 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout2.clearAnimation();
            ObjectAnimator oa0 = ObjectAnimator.ofFloat(bottomLayout3, View.ALPHA, 0.1f, 1f);
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(bottomLayout2, View.ALPHA, 0.1f, 1f);
            // Grows adjustLayout from half the base panel height to half of base plus extra. For
            // example, base 400 and extra 200 animate the height from 200 to 300.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat((CameraAppState.panelBaseHeight / 2), ((CameraAppState.panelBaseHeight + CameraAppState.panelExtraHeight) / 2));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (adjustLayout != null) {
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) adjustLayout.getLayoutParams();
                        // The height is truncated to an int on every frame. setLayoutParams is
                        // called again so the new height triggers a layout pass.
                        lp.height = (int) value;
                        adjustLayout.setLayoutParams(lp);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(oa0, oa1, valueAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Listeners are dropped so this end callback cannot fire a second time for the
                    // same set.
                    animation.removeAllListeners();
                    onShowAnimationEnd();
                }
            });
            set.start();
        }
    }

    /**
     * Runs after the show animation ends. Work deferred during the transition is done here:
     * auto-confirm while recording, then any save result that arrived while the panel was
     * animating.
     */
    private void onShowAnimationEnd() {
        if (rootView != null) {
            rootView.clearAnimation();
        }
        if (bottomLayout3 != null) {
            bottomLayout3.clearAnimation();
        }

        if (CameraAppState.isRecording) {
            onClickView(confirmButton);
        }
        // pendingUri is cleared after the replay, but pendingFlag keeps its last value.
        if (pendingSave) {
            handleSaveResult(pendingUri, pendingFlag);
            pendingSave = false;
            pendingUri = null;
        }
        if (showListener != null) {
            showListener.onShown();
        }
        // Clearing this here lets hideEditPanel run again once the panel is fully shown.
        animating = false;
    }

    public interface ShowListener {
        void onShown();
    }

    /**
     * Ignored while animating is true. The flag is set only in onAnimationStart, so two calls made
     * before the first animation starts can both get through.
     */
    public void hideEditPanel(final DoneListener listener) {
        if (animating) {
            return;
        }
        if (bottomLayout3 != null && bottomLayout2 != null) {
            bottomLayout3.clearAnimation();
            bottomLayout2.clearAnimation();
            ObjectAnimator oa0 = ObjectAnimator.ofFloat(bottomLayout3, View.ALPHA, 1f, 0f);
            ObjectAnimator oa1 = ObjectAnimator.ofFloat(bottomLayout2, View.ALPHA, 1f, 0f);
            // The reverse of the show resize. For example, base 400 and extra 200 shrink the
            // height from 300 to 200.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(((CameraAppState.panelBaseHeight + CameraAppState.panelExtraHeight) / 2), (CameraAppState.panelBaseHeight / 2));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    if (adjustLayout != null) {
                        ConstraintLayout.LayoutParams lp =
                                (ConstraintLayout.LayoutParams) adjustLayout.getLayoutParams();
                        lp.height = (int) value;
                        adjustLayout.setLayoutParams(lp);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(250);
            set.playTogether(oa0, oa1, valueAnimator);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    animating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animation.removeAllListeners();
                    if (beautyLayout != null) {
                        beautyLayout.clearAnimation();
                    }
                    if (rootView != null) {
                        rootView.clearAnimation();
                        // rootView is made INVISIBLE rather than GONE, so it keeps its layout
                        // space. The caller's onDone runs only after the panel is hidden.
                        rootView.setVisibility(View.INVISIBLE);
                    }
                    if (listener != null) {
                        listener.onDone();
                    }
                    animating = false;
                }
            });
            set.start();

        }
    }

    private void refreshPreview() {
        refreshShader(true);
    }

    /**
     * Re-renders the captured image through the current filter chain and makes the result the new
     * base bitmap. isScaling decides whether this counts as an unsaved edit (markNeedSave) or only
     * re-enables ripple clicks.
     */
    private void refreshShader(boolean isScaling) {
        if (glView == null) {
            return;
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        imageSaver.getFullCapturedBitmap(CameraAppState.lastBitmap, new ImageSaver.BitmapCallback() {
            @Override
            public void onResult(Bitmap bitmap) {
                // A null or recycled result is dropped. In that case the progress bar shown above
                // stays visible.
                if (bitmap == null || bitmap.isRecycled()) {
                    return;
                }
                // The previous shared bitmap is recycled before the new one replaces it. Any other
                // holder of the old reference must not draw it afterwards.
                if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                    CameraAppState.lastBitmap.recycle();
                }
                CameraAppState.lastBitmap = bitmap;
                imageSaver.replaceBitmap(bitmap);
                // The image now holds the filtered pixels, so the preview shader is reset to a
                // plain pass-through. Without this the filters would be applied twice.
                glView.setBitmap(bitmap, new AdjustShader(new ImageFilter()));
                BaseUtil.cleanUp();
                if (isScaling) {
                    markNeedSave();
                }
                else {
                    setRippleClickEnabled(true);
                }
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }, glView.getShader().getFilterChain());

    }

    /**
     * Slides a panel in from or out to the bottom over 250 ms. Showing also moves the save state
     * to EDIT.
     */
    private void animateViewSlide(final boolean show, final View view) {
        if (view == null) {
            return;
        }
        if (show) {
            AnimatorBuilder.with(AnimationType.SlideInUp)
                    .duration(250)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            // the whitening and skin smoothing panels show their guide on opening
                            if (view == whitenLayout) {
                                showGuideOnce("Whitening", R.raw.guide_whitening, R.string.guide_whitening);
                            } else if (view == bottomLayout) {
                                showGuideOnce("SmoothSkin", R.raw.guide_softening, R.string.guide_softning);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.VISIBLE);
                            // When a guide tag is set, the panel gets a white background once it
                            // is fully in place.
                            if (guideTag != null) {
                                view.setBackgroundColor(Color.WHITE);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(view);

            setSaveState(SaveState.EDIT);
        } else {
            AnimatorBuilder.with(AnimationType.SlideOutDown)
                    .duration(250)
                    .withListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Closing the filter panel also hides its container and detaches the
                            // filter fragment, but only when that fragment exists.
                            if (view.getId() == R.id.ly_filter && getFilterFragment() != null) {
                                if (filterContainer != null) {
                                    filterContainer.setVisibility(View.GONE);
                                }
                                getFilterFragment().detachFragment();
                            }
                            view.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .playOn(view);
        }
    }

    /**
     * rootView must already be set; unlike the other helpers, this one has no null check.
     */
    protected void hideOverlay() {
        rootView.setVisibility(View.INVISIBLE);
    }

    private void prepareWhitenPanel() {
        // The lookup bitmap is loaded only when missing or recycled, so repeated openings reuse
        // it.
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = (filterFactory.loadLookupBitmap(getResources(), R.raw.lookup_babyface));
        }

        if (bitmap != null && glView != null) {
            engineView = new ShaderChainFilter();
            engineView.addShaderWithBitmap(ShaderChainFilter.ShaderType.LOOKUP, bitmap);
            // The lookup starts at 30% strength.
            engineView.setLookupIntensity(0.3F);
            glView.setShader(new AdjustShader(engineView));
            Logger.e("setEditWhitenningFilter group size ");
        }
    }

    private void removeWhiteningFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            // Dropping engineView means later whitening changes need prepareWhitenPanel to run
            // again.
            engineView = null;
            Logger.e("removeEditWhitenningFilter");
        }
    }

    private void setOutfocusFilter() {
        if (glView != null) {
            // The two FadeEffects use a horizontal offset and then a vertical offset. Together
            // they form a two-pass blur with the same final parameter.
            blurFilterH = new BlurFilter(0.001F, 0.0F, 5f);
            blurFilterH.setEnabled(true);
            blurFilterV = new BlurFilter(0.0F, 0.001F, 5f);
            blurFilterV.setEnabled(true);
            AdjustShader group = new AdjustShader();
            group.setFilters(new ImageFilter[]{blurFilterH, blurFilterV});
            glView.setShader(group);
            Logger.e("setEditOutfocusingFilter group size " + group.getFilterCount());
        }
    }

    private void removeOutfocusFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            Logger.e("removeEditOutfocusingFilter group size ");
        }
    }

    private void prepareSoftenPanel() {
        if (glView != null) {
            // The width pass (x offset 0.003) and height pass (y offset 0.004) smooth skin in two
            // directions before the tone filter. Group order sets the render order.
            SkinSmoothWidthFilter bigCeramicHoriFilter = new SkinSmoothWidthFilter(0.003F, 0.0F, 2.135F);
            SkinSmoothHeightFilter bigCeramicVhertFilter = new SkinSmoothHeightFilter(0.0F, 0.004F, 2.135F);
            engineParams = new SkinToneFilter();
            // The tone stage starts disabled, so the panel opens with smoothing only. engineParams
            // keeps a handle for enabling it later.
            engineParams.setEnabled(false);
            FilterGroup group = new FilterGroup();
            group.addFilters(bigCeramicHoriFilter, bigCeramicVhertFilter, engineParams, new ImageFilter());
            glView.setShader(group);
            Logger.e("setEditSkinSmoothFilter group size " + group.getFilterCount());
        }
    }


    private void removeSkinSmoothFilter() {
        if (glView != null) {
            glView.setShader(new AdjustShader(new ImageFilter()));
            Logger.e("removeEditSkinSmoothFilter group size ");
        }
    }

    private void clearDrawView() {
        if (drawView != null) {
            drawView.clearEditedImg();
            drawView.setVisibility(View.INVISIBLE);
        }
    }
    private boolean logoChanged;
    private StampBuilder.StampDrawable logoDrawable;
    private TextView bottomText3;
    private boolean filterShowing = false;
    private OnToggleListener boolListener = new OnToggleListener() {
        @Override
        public void onChanged(boolean bool) {
            setSlideHintVisible(bool);
        }
    };

    /**
     * Swaps the editing tool shown for frag_name into its container; frag_name doubles as the
     * fragment tag and picks the case. An unknown name still marks the state EDIT and begins a
     * transaction that is never committed. fromMenu is not read here.
     */
    private void replaceEditFragment(String frag_name, boolean fromMenu) {
        // Every tool below reads CameraAppState.lastBitmap, so nothing opens, and the save state
        // is left as it was, when the bitmap check fails.
        if (!checkBitmapValid())
            return;

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();

        // The state is set to EDIT before the switch, so it changes even when frag_logo returns
        // early because a logo panel is already showing.
        setSaveState(SaveState.EDIT);

        switch (frag_name) {
            case "frag_white_skintone":
            case "frag_skintone": {
                Log2.Logger2.e("jayden skintone " + frag_name);
                FragmentSkintone fragmentSkintone = FragmentSkintone.newInstance();
                // Both tags share one fragment: "frag_skintone" selects DARKEN and
                // "frag_white_skintone" selects WHITEN.
                fragmentSkintone.setMode(frag_name.equals("frag_skintone") ? FragmentSkintone.SkintoneMode.DARKEN : FragmentSkintone.SkintoneMode.WHITEN);
                fragmentSkintone.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSkintone.setFailureListener(actionRunner);
                ft.replace(R.id.ly_abs_fragment, fragmentSkintone, frag_name).commitAllowingStateLoss();
                break;
            }
            case "frag_male_abs":
            case "frag_female_abs":
            case "frag_chest":
            case "frag_female_breast": {
                FragmentAbs fragmentAbs = FragmentAbs.newInstance();
                // Four tags map onto one fragment; any tag reaching this case that is not one of
                // the first three falls through to FEMALE_BREAST.
                fragmentAbs.setMode(frag_name.equals("frag_male_abs") ? FragmentAbs.AbsType.MALE : frag_name.equals("frag_female_abs") ? FragmentAbs.AbsType.FEMALE : frag_name.equals("frag_chest") ? FragmentAbs.AbsType.PECS : FragmentAbs.AbsType.FEMALE_BREAST);
                fragmentAbs.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentAbs.setFailureListener(actionRunner);
                ft.replace(R.id.ly_abs_fragment, fragmentAbs, frag_name).commitAllowingStateLoss();
                break;
            }

            // Unlike the other body tools, the breast tool goes into the beauty container, not the
            // abs container, and beautyFragment is left as it was.
            case "frag_breast": {
                FragmentBreast fragmentBreast = FragmentBreast.newInstance();
                fragmentBreast.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentBreast.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentBreast, frag_name).commitAllowingStateLoss();
                break;
            }

            // The filter tool reuses one CandyFilterManager across openings: it is built on first
            // use and only reset afterwards, so earlier selections do not carry over.
            case "frag_filter":
                stopLandingAnimation();
                filterShowing = true;
                if (filterManager == null) {
                    setupFilterManager(-1);
                } else {
                    filterManager.load();
                }
                // The filter tool is not a beauty fragment, so the previous reference is dropped
                // to stop it receiving seek or rotation calls.
                beautyFragment = null;
                ft.replace(R.id.ly_edit_filter_fragment, FilterFragment.Factory.newInstance(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onFilterManagerMissing() {
                        showToast(true, getString(R.string.problem_retry));
                        if (getFilterFragment() != null)
                            getFilterFragment().detachFragment();
                    }

                    @Override
                    public void onFilterSelectionRequested() {
                    }

                    @Override
                    public void onStoreRequested() {
                        showToast(FragmentEditImage.this.getString(R.string.filter_favor_explain_way));
                    }
                }), frag_name).commitAllowingStateLoss();
                // The filter container is shown and the beauty title hidden only after the commit
                // is queued; both views may still be null before layout, hence the checks.
                if (filterContainer != null)
                    filterContainer.setVisibility(View.VISIBLE);
                if (beautyTitleLayout != null)
                    beautyTitleLayout.setVisibility(View.GONE);
                break;

            case "frag_facelift":
                FragmentFaceLift fragmentFaceLift = FragmentFaceLift.newInstance();
                // faceLiftFlag is passed in once and then cleared below, so it applies only to the
                // next face-lift opening.
                fragmentFaceLift.setImageFlagged(CameraAppState.lastBitmap, false, faceLiftFlag, null);
                fragmentFaceLift.setToggleListener(boolListener);
                fragmentFaceLift.setFailureListener(actionRunner);
                // The commit is asynchronous, so setEnterRotation below runs on a fragment that is
                // not attached yet; it must not need the fragment's views.
                ft.replace(R.id.ly_beauty_fragment, fragmentFaceLift, frag_name);
                ft.commitAllowingStateLoss();
                // progressValue carries the current rotation into each new tool so it opens at the
                // same orientation as the preview.
                fragmentFaceLift.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentFaceLift;
                // Cleared after use so a later face-lift opening without a fresh flag starts in
                // the default mode.
                faceLiftFlag = false;
                break;

            case "frag_spring":
                FragmentSpring fragmentSpring = FragmentSpring.newInstance();
                fragmentSpring.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSpring.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentSpring, frag_name);
                ft.commitAllowingStateLoss();
                fragmentSpring.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentSpring;
                break;

            case "frag_nose":
                FragmentNose fragmentNose = FragmentNose.newInstance();
                fragmentNose.setImageTagged(CameraAppState.lastBitmap, false, null);
                // boolListener forwards the tool's toggle to setSlideHintVisible, so these tools
                // can show or hide the slide hint.
                fragmentNose.setToggleListener(boolListener);
                fragmentNose.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentNose, frag_name);
                ft.commitAllowingStateLoss();
                fragmentNose.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentNose;
                break;

            case "frag_eye":
                FragmentEye fragmentEye = FragmentEye.newInstance();
                fragmentEye.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentEye.setToggleListener(boolListener);
                fragmentEye.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentEye, frag_name);
                ft.commitAllowingStateLoss();
                fragmentEye.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentEye;
                break;

            case "frag_blur":
                FragmentBlur fragmentBlur = FragmentBlur.newInstance();
                fragmentBlur.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentBlur.setToggleListener(boolListener);
                fragmentBlur.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentBlur, frag_name);
                ft.commitAllowingStateLoss();
                fragmentBlur.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentBlur;
                break;

            case "frag_darkcircle":
                FragmentDarkCircle fragmentDarkCircle = FragmentDarkCircle.newInstance();
                fragmentDarkCircle.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentDarkCircle.setToggleListener(boolListener);
                fragmentDarkCircle.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentDarkCircle, frag_name);
                ft.commitAllowingStateLoss();
                fragmentDarkCircle.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentDarkCircle;
                break;

            case "frag_smile":
                FragmentSmile fragmentSmile = FragmentSmile.newInstance();
                fragmentSmile.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentSmile.setToggleListener(boolListener);
                fragmentSmile.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentSmile, frag_name);
                ft.commitAllowingStateLoss();
                fragmentSmile.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentSmile;
                break;

            case "frag_waist":
                FragmentWaist fragmentWaist = FragmentWaist.newInstance();
                fragmentWaist.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentWaist.setToggleListener(boolListener);
                fragmentWaist.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentWaist, frag_name);
                ft.commitAllowingStateLoss();
                fragmentWaist.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentWaist;
                break;

            case "frag_pelvis":
                FragmentPelvis fragmentPelvis = FragmentPelvis.newInstance();
                fragmentPelvis.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentPelvis.setToggleListener(boolListener);
                fragmentPelvis.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentPelvis, frag_name);
                ft.commitAllowingStateLoss();
                fragmentPelvis.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentPelvis;
                break;

            // Tilt, crop and rotate are not beauty fragments, so beautyFragment is cleared before
            // they open.
            case "frag_tilt":
                beautyFragment = null;
                FragmentTilt fragmentTilt = FragmentTilt.newInstance();
                fragmentTilt.setImage(CameraAppState.lastBitmap, false);
                fragmentTilt.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentTilt, frag_name);
                ft.commitAllowingStateLoss();
                fragmentTilt.setEnterRotation(progressValue, 0);
                break;

            case "frag_crop":
                beautyFragment = null;
                // Crop gets the bitmap twice, once when built and once through setImage, the same
                // way the other tools get theirs.
                FragmentCrop fragmentCrop = FragmentCrop.newInstance(CameraAppState.lastBitmap);
                fragmentCrop.setImage(CameraAppState.lastBitmap, false);
                fragmentCrop.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentCrop, frag_name);
                ft.commitAllowingStateLoss();
                fragmentCrop.setEnterRotation(progressValue, 0);
                break;

            case "frag_rotate":
                beautyFragment = null;
                FragmentRotate fragmentRotate = FragmentRotate.newInstance();
                // Rotate works on the GL view and the saver directly instead of on a copy of
                // lastBitmap.
                fragmentRotate.setup(glView, imageSaver);
                fragmentRotate.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentRotate, frag_name);
                ft.commitAllowingStateLoss();
                fragmentRotate.setEnterRotation(progressValue, 0);
                break;

            case "frag_mosaic":
                FragmentMosaic fragmentMosaic = FragmentMosaic.newInstance();
                fragmentMosaic.setImage(CameraAppState.lastBitmap, false);
                fragmentMosaic.setToggleListener(boolListener);
                fragmentMosaic.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentMosaic, frag_name);
                ft.commitAllowingStateLoss();
                fragmentMosaic.setEnterRotation(progressValue, 0);
                // Mosaic shares the beauty container and is kept as beautyFragment like the face
                // tools.
                beautyFragment = fragmentMosaic;
                break;

            case "frag_autobeauty":
                FragmentAutoBeauty fragmentAutoBeauty = FragmentAutoBeauty.newInstance();
                fragmentAutoBeauty.setImageTagged(CameraAppState.lastBitmap, false, null);
                fragmentAutoBeauty.setFailureListener(actionRunner);
                ft.replace(R.id.ly_beauty_fragment, fragmentAutoBeauty, frag_name);
                ft.commitAllowingStateLoss();
                fragmentAutoBeauty.setEnterRotation(progressValue, 0);
                beautyFragment = fragmentAutoBeauty;
                break;

            // Stickers live in their own effect container and sit over the image instead of
            // replacing a beauty tool.
            case "frag_sticker": {
                beautyFragment = null;
                stickerFragment = new FragmentStickerEdit();
                // Height is reduced by stickerOffset so the sticker area matches the visible
                // image, not the full stored position.
                stickerFragment.setSize(CameraAppState.lastPosition.x, CameraAppState.lastPosition.y - CameraAppState.stickerOffset);
                stickerFragment.setContainer(stickerLayout);
                stickerFragment.setListener2(new StickerListenerAdapter() {
                    // When a sticker is applied, sticker mode ends and the fragment reference is
                    // dropped. If the album has no pending change the GPU image is recycled;
                    // otherwise the text view fades back in.
                    @Override
                    public void onStickerChanged() {
                        super.onStickerChanged();
                        stickerMode = false;
                        if (stickerFragment != null) {
                            stickerFragment = null;
                        }
                        // Removing a sticker only hides the OK button; sticker mode stays on until
                        // onStickerChanged.
                        showOkButton(false);
                        if (!albumDirty)
                            recycleGpuImage();
                        else
                            fadeTextView(true);
                    }

                    @Override
                    public void onStickerRemoved() {
                        super.onStickerRemoved();
                        showOkButton(false);
                    }

                    // The panel has slid away, after OK's merge or a Back: the tool leaves and
                    // sticker mode ends as above.
                    @Override
                    public void onHideEnd() {
                        if (stickerFragment != null) {
                            stickerFragment.detachFragment();
                            onStickerChanged();
                        }
                    }
                });
                ft.replace(R.id.ly_effect_fragment, stickerFragment, frag_name);
                ft.commitAllowingStateLoss();
                if (beautyTitleLayout != null)
                    beautyTitleLayout.setVisibility(View.GONE);
                // Set last, after the transaction is queued; onStickerChanged clears it again.
                stickerMode = true;
                break;
            }

            case "frag_adjust":
                beautyFragment = null;
                // adjustShowing is cleared first and set true again only after the new listener is
                // attached, so the flag never points at the old fragment.
                adjustShowing = false;
                // Only the reference to the old adjust fragment is dropped here; the replace call
                // below takes its place in the container.
                if (adjustFragment != null) {
                    adjustFragment = null;
                }
                adjustFragment = new FragmentAdjust();
                adjustFragment.setAdjustListener(new FragmentAdjust.AdjustListener() {
                    @Override
                    public void onAdjustValueChanged(StartPointSeekBar seekBar, int progress, boolean fromUser) {
                        onProgressChanged(seekBar, progress);
                    }

                    @Override
                    public void onAdjustProgress(float frames) {

                    }

                    @Override
                    public void onAdjustClosed() {
                        hideEditViews();
                        if (bottomPanel2 != null) {
                            bottomPanel2.setVisibility(View.VISIBLE);
                        }
                        if (adjustView != null) {
                            adjustView.setVisibility(View.INVISIBLE);
                        }
                        adjustFragment = null;
                        adjustShowing = false;
                        setRippleClickEnabled(true);
                        setDefaultShader();
                        BaseUtil.reset();
                    }
                });
                adjustShowing = true;
                if (adjustView != null) {
                    adjustView.setVisibility(View.VISIBLE);
                }
                ft.replace(R.id.ly_adjust_fragment, adjustFragment, frag_name);
                ft.commitAllowingStateLoss();
                break;

            case "frag_logo": {
                // Only one logo panel may be open; a second request returns without replacing it.
                if (isLogoShowing())
                    return;

                logoFragment = new FragmentLogo();
                logoFragment.setParentView(cameraLayout);
                logoFragment.setDrawableListener(new FragmentLogo.DrawableListener() {
                    @Override
                    public void onDrawableChanged(Drawable d) {
                        // A null drawable clears the logo view but leaves logoChanged as it was.
                        if (d == null) {
                            if (logoView != null) {
                                logoView.setImageDrawable(null);
                            }
                        } else {
                            if (logoView != null && getContext() != null) {
                                DisplayHelper.setViewSize(d.getBounds().width(), d.getBounds().height(), logoView);
                                if (d instanceof StampBuilder.StampDrawable) {
                                    // A stamp drawable is rebuilt as a DATE stamp at 0.3 scale
                                    // from its source; other drawables keep the last built stamp,
                                    // if there is one.
                                    logoDrawable = new StampBuilder(getContext()).build(((StampBuilder.StampDrawable) d).getSource(), StampBuilder.StampStyle.DATE, 0.3f);
                                }
                                if (logoDrawable != null) {
                                    DisplayHelper.setViewSize((int) logoDrawable.getStampWidth(), (int) logoDrawable.getStampHeight(), logoView);
                                    logoView.setVisibility(View.VISIBLE);
                                    logoView.setImageDrawable(logoDrawable);
                                }
                                // 0.74 alpha is applied even when no stamp drawable exists yet.
                                logoView.setAlpha(0.74f);
                                logoView.getViewTreeObserver().addOnGlobalLayoutListener(
                                        new ViewTreeObserver.OnGlobalLayoutListener() {
                                            @Override
                                            public void onGlobalLayout() {
                                                // The listener can fire after the view is released,
                                                // so a null view ends it early.
                                                if (logoView == null)
                                                    return;

                                                // Pivot at the bottom-left corner keeps the logo
                                                // fixed to that corner while logoScale grows or
                                                // shrinks it.
                                                logoView.setPivotX(0);
                                                logoView.setPivotY(logoView.getHeight());
                                                logoView.setScaleX(logoScale);
                                                logoView.setScaleY(logoScale);

                                                ViewTreeObserver observer = logoView.getViewTreeObserver();
                                                // The listener removes itself after one pass so
                                                // scaling runs once per drawable change. Before
                                                // JELLY_BEAN only the older, misspelled method
                                                // exists.
                                                if (observer.isAlive()) {
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                        logoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                    } else {
                                                        logoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                                    }
                                                }
                                            }
                                        });
                            }
                            // The margins are derived from logoSize: left is logoSize and bottom
                            // is twice that. For logoSize 20 this gives left 20 and bottom 40.
                            // This runs even when logoView is null.
                            DisplayHelper.setViewLayout((int) logoSize, 0, 0, (int) (logoSize * 2), logoView);
                            // A logo chosen in the panel that differs from the stored index counts
                            // as a change.
                            if (logoFragment != null && logoIndex != logoFragment.getLogoIndex()) {
                                logoChanged = true;
                            }
                        }
                    }
                });

                logoFragment.setApplyListener(new FragmentLogo.ApplyListener() {
                    @Override
                    public void onApply() {
                        layoutHelper.setRatio(2f);
                        int extra = 0;
                        if (CameraAppState.lastPosition != null &&
                                bottomLayout2 != null) {
                            // Vertical offset for the preview: logo height minus both level values
                            // minus the bottom layout height. For example, 300 - 20 - 30 - 150 =
                            // 100. The offset is 0 when either input is missing.
                            extra = (int) (logoFragment.getLogoHeight() - CameraAppState.skinLevel - CameraAppState.beautyLevel - bottomLayout2.getHeight());
                        }
                        if (getActivity() != null) {
                            // The album pager, GL view and bottom panel are all moved to the same
                            // y over 250 ms so they stay aligned.
                            FragmentAlbumDetail fragmentAlbumDetail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager().findFragmentByTag("frag_album_detail");
                            if (fragmentAlbumDetail != null)
                                if (fragmentAlbumDetail.getPager() != null)
                                    fragmentAlbumDetail.getPager().animate().y(extra).setDuration(250).start();
                        }
                        if (glView != null)
                            ((View) glView).animate().y(extra).setDuration(250).start();
                        if (bottomPanel != null)
                            bottomPanel.animate().y(extra).setDuration(250).start();

                        // The logo is placed only on a live bitmap; a recycled one would throw
                        // when its size is read.
                        if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                            placeLogoWithActivity(CameraAppState.lastBitmap.getWidth(), CameraAppState.lastBitmap.getHeight(), false, false);
                        }

                        if (logoManager != null && logoManager.getSaveInfo() != null) {
                            LogoDateStamp.LogoSaveInfo info = logoManager.getSaveInfo();

                            // Restore tagging
                            if (logoFragment != null && info != null && (fromAlbum || !editable)) {
                                logoFragment.setTagged(info.isTagged());

                                // Hide logo
                                if (info.isTagged()) {
                                    if (logoView != null) {
                                        logoView.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                            if (logoFragment != null && info != null && getContext() != null) {
                                // Any stored logoIndex of 0 or more marks the logo as changed. The
                                // auto-save term only adds the case where logoIndex is -1, which
                                // the first test already rules out.
                                if ((CameraAppState.isAutoSave && logoIndex != -1 && !info.isTagged()) || logoIndex >= 0)
                                    logoChanged = true;
                                boolean changed = logoChanged;
                            }
                        }

                        if (firstLogoView != null)
                            firstLogoView.setVisibility(View.GONE);

                        if (preferencesEditor != null)
                            preferencesEditor.putBoolean("isFirstLogo", false).apply();
                        isLogoChanged = true;
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                });
                if (!fromAlbum && editable) {
                    // For a fresh editable shot, the panel starts in its initial state unless
                    // auto-save already produced a result code of 0 or more.
                    logoFragment.setInitialState(!(CameraAppState.isAutoSave && CameraAppState.lastResultCode > -1));
                }
                logoFragment.setLogoIndex(logoIndex);
                // The output URI path wins over the last image path when both exist.
                String logoPath = CameraAppState.outputUri != null ? CameraAppState.outputUri.getPath() : CameraAppState.lastImagePath;
                logoFragment.setLogoPath(logoPath);
                logoFragment.setResetListener(new FragmentLogo.ResetListener() {
                    @Override
                    public void onReset() {
                        // A reset in the panel clears the changed flag that onApply sets.
                        isLogoChanged = false;
                    }
                });
                ft.replace(R.id.ly_beauty_fragment, logoFragment, frag_name);
                ft.commitAllowingStateLoss();
                break;
            }
        }
    }
    private boolean imageInUse = false;

    protected void setupAdViews() {
        // Each ad image is looked up and given its background only once; later calls reuse the
        // field, so the chosen animation resource depends on the isKoreanLocale flag at the first
        // call.
        if (adImageLeft == null) {
            adImageLeft = rootView.findViewById(R.id.iv_iconAdPresent);
            if(CameraAppState.isKoreanLocale) adImageLeft.setBackgroundResource(R.drawable.ad1_animation_kr);
            else adImageLeft.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
        if (adImageRight == null) {
            adImageRight = rootView.findViewById(R.id.iv_iconAdPresent_beauty);
            if(CameraAppState.isKoreanLocale) adImageRight.setBackgroundResource(R.drawable.ad1_animation_kr);
            else adImageRight.setBackgroundResource(R.drawable.ad1_animation_eng);
        }
        adBoxMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterFragment() != null) return;
                // While the progress bar is showing (work in progress), ad taps are ignored unless
                // adAlwaysClickable is set. The filter-fragment check above also blocks the tap
                // while a filter screen is open.
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adAlwaysClickable) return;

                if (getActivity() == null) return;
                try {
                    // The ad name falls back to "Unknown" when it is empty. Any exception from the
                    // tracker or the ad controller is caught here so that a logging failure never
                    // stops the ad from being shown below.
                    AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", fromAlbum ? "Gallery_detail" : "Unknown", "Value1", AdController.getInstance().getAdName().isEmpty() ? "Unknown" : AdController.getInstance().getAdName());
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().showAd("place_home_ad");
            }
        });
        // The beauty ad box is only made visible here, never hidden, so a box already visible
        // stays visible when the flag is false.
        if (CameraAppState.isFirstLaunch) adBoxBeauty.setVisibility(View.VISIBLE);
        adBoxBeauty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getFilterFragment() != null) return;
                if (progressBar != null && progressBar.getVisibility() == View.VISIBLE && !adAlwaysClickable) return;

                if (getActivity() == null) return;
                try {
                    AnalyticsTracker.getInstance(getActivity()).logEvent("AdBox_Click", "AdBox", "Click", fromAlbum ? "Gallery_Beauty" : "Unknown", "Value1", AdController.getInstance().getAdName().isEmpty() ? "Unknown" : AdController.getInstance().getAdName());
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
                AdManager.getInstance().showAd("place_home_ad");
            }
        });
        // Loading, animation and timer start share one try block, so a failure in load or in the
        // drawable cast skips the animations and the timer start.
        try {
            AdController.getInstance().load(getContext());
            AnimationDrawable ad;
            // The right-hand ad animation starts only while the beauty layout is visible; the left
            // one starts whenever it exists. The isRunning check keeps a second call from
            // restarting an animation already in progress.
            if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                if(adImageRight != null) {
                    ad = (AnimationDrawable) adImageRight.getBackground();
                    if (ad != null && !ad.isRunning()) ad.start();
                }
            }
            if(adImageLeft != null) {
                ad = (AnimationDrawable) adImageLeft.getBackground();
                if (ad != null && !ad.isRunning()) ad.start();
            }
            AdController.getInstance().getTimer().start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setupFilterManager(int index) {
        // The filter packs are loaded once per process; later calls skip loading. If there is no
        // context yet, loading is skipped and the manager below is still created.
        if (!FilterPackLoader.isLoaded() && getContext() != null) {
            FilterPackLoader.load(getContext()
                    , AssetReader.read(getContext(), "filter_pack_premium.json")
                    , AssetReader.read(getContext(), "filter_pack_selfie.json")

                    , AssetReader.read(getContext(), "filter_pack_basic.json")
                    , AssetReader.read(getContext(), "filter_pack_yummy.json")
                    , AssetReader.read(getContext(), "filter_pack_bluehawaii.json")
                    , AssetReader.read(getContext(), "filter_pack_limitededition.json")
                    , AssetReader.read(getContext(), "filter_pack_newyork.json")
            );
        }
        filterManager = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new CandyFilterManager.FilterCallback() {
            @Override
            public void onFilterSelected(FilterItem item, int offset) {
                applyFilter(item, offset, true);
            }

            @Override
            public void onFilterPreview(FilterItem item, int offset) {
                applyFilter(item, offset, false);
            }

            @Override
            public void onPageChanged(int offset, boolean fromUser) {
                showGreeting(fromUser);
            }
        }, index);
        // createFilterManager may return null, so init is only called on a real manager.
        if (filterManager != null) filterManager.init();
    }

    /**
     * Without a filterFactory the filter is silently not applied. snap is true for a confirmed
     * selection and false for a preview; it is passed on in the PageState event.
     */
    private void applyFilter(FilterItem item, int offset, boolean snap) {
        if (filterFactory != null) {
            // The shader is built from the item's filter data at the item's current strength, then
            // set on the GL view before the event is posted, so listeners see the filter already
            // applied.
            AdjustShader filter = filterFactory.createShader(getContext(), item.getFilter().getType(), item.getFilter().getResource(), item.getStrength(), item.getFilter().getBlend(), item.getFilter().getOption(), true);
            glView.setShader(filter);
            filterBuilt = true;
            showMessage(item.getAssetName(), item.getFullName());
            EventBus.getInstance().post(new CameraData.PageState(filter, item, offset, snap));
        }

    }

    public void setRotation(float value) {
        setRotationWithAnimation(value, true);
    }

    /**
     * progressValue keeps the last requested angle even when some views do not exist yet. An
     * animated rotation takes 250 ms; without animation the duration is 0 and views jump to the
     * angle.
     */
    public void setRotationWithAnimation(float value, boolean withAnimation) {
        progressValue = value;
        int durationMine = 250;
        if (!withAnimation) durationMine = 0;

        // The ad images rotate only while visible, so a hidden ad image keeps its old angle until
        // the next call after it becomes visible.
        if(adImageLeft != null && adImageLeft.getVisibility() == View.VISIBLE) adImageLeft.animate().setDuration(durationMine).rotation(value);
        if(adImageRight != null && adImageRight.getVisibility() == View.VISIBLE) adImageRight.animate().setDuration(durationMine).rotation(value);
        if(editButton != null) editButton.animate().setDuration(durationMine).rotation(value);
        if(confirmButton != null) confirmButton.animate().setDuration(durationMine).rotation(value);
        if(menuLabelPelvis != null) menuLabelPelvis.animate().setDuration(durationMine).rotation(value);
        if(beautyButton != null) beautyButton.animate().setDuration(durationMine).rotation(value);
        if(bodyButton2 != null) bodyButton2.animate().setDuration(durationMine).rotation(value);
        if(deleteButton != null) deleteButton.animate().setDuration(durationMine).rotation(value);
        if(femaleAbsButton != null) femaleAbsButton.animate().setDuration(durationMine).rotation(value);

        if(bottomPanel2 != null) {
            // Targets in the bottom panel rotate instantly (duration 0) while the panel is hidden,
            // so they are already at the new angle when it is shown and no turn animation plays on
            // a panel the user cannot see.
            int durationChange = bottomPanel2.getVisibility() == View.VISIBLE ? durationMine: 0;

            // These fields are not null-checked one by one; if any is still unset, the exception
            // skips every later line in this block, so the remaining labels keep their old
            // rotation. Keep the most important views first or add per-view checks when
            // reordering.
            try {
                autoBeautyText.animate().setDuration(durationChange).rotation(value);

                autoBeautyText.animate().setDuration(durationChange).rotation(value);
                cropButton.animate().setDuration(durationChange).rotation(value);
                titleText.animate().setDuration(durationChange).rotation(value);
                bottomLabel.animate().setDuration(durationChange).rotation(value);
                bottomText.animate().setDuration(durationChange).rotation(value);
                dimLabel.animate().setDuration(durationChange).rotation(value);
                bodyButton.animate().setDuration(durationChange).rotation(value);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        if(beautyLayout != null) {
            // Same rule as the bottom panel: animate only while the beauty layout is visible,
            // otherwise snap to the angle with duration 0.
            int durationChange = beautyLayout.getVisibility() == View.VISIBLE ? durationMine : 0;
            // As above, one unset view here stops rotation of all views listed after it, including
            // the counter and hint texts at the end.
            try {
                beautyItemSkin.animate().setDuration(durationChange).rotation(value);
                autoLabel.animate().setDuration(durationChange).rotation(value);
                beautyItemFaceLift.animate().setDuration(durationChange).rotation(value);
                beautyItemDarkCircle.animate().setDuration(durationChange).rotation(value);
                beautyItemEye.animate().setDuration(durationChange).rotation(value);
                beautyItemAutoBeauty.animate().setDuration(durationChange).rotation(value);
                beautyItemSmile.animate().setDuration(durationChange).rotation(value);
                autoBeautyButton.animate().setDuration(durationChange).rotation(value);
                beautyItemNose.animate().setDuration(durationChange).rotation(value);
                bodyItemAbs.animate().setDuration(durationChange).rotation(value);
                bodyItemBreast.animate().setDuration(durationChange).rotation(value);
                bodyItemPelvis.animate().setDuration(durationChange).rotation(value);
                bodyItemWaist.animate().setDuration(durationChange).rotation(value);
                editText.animate().setDuration(durationChange).rotation(value);
                femaleBreastButton.animate().setDuration(durationChange).rotation(value);
                bodyItemSpring.animate().setDuration(durationChange).rotation(value);
                bodyItemSkintone.animate().setDuration(durationChange).rotation(value);
                bodyItemChest.animate().setDuration(durationChange).rotation(value);
                hintText.animate().setDuration(durationChange).rotation(value);
                counterText.animate().setDuration(durationChange).rotation(value);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Child fragments receive the angle truncated to int, and always the full duration,
        // whatever their own visibility.
        if(getFaceLiftFragment() != null) getFaceLiftFragment().rotateViews((int) value, durationMine);

        if(getSpringFragment() != null) getSpringFragment().rotateViews((int) value, durationMine);

        if(getNoseFragment() != null) getNoseFragment().rotateViews((int) value, durationMine);
        if(getEyeFragment() != null) getEyeFragment().rotateViews((int) value, durationMine);
        if(getBlurFragment() != null) getBlurFragment().rotateViews((int) value, durationMine);
        if(getDarkCircleFragment() != null) getDarkCircleFragment().rotateViews((int) value, durationMine);
        if(getSmileFragment() != null) getSmileFragment().rotateViews((int) value, durationMine);
        if(getWaistFragment() != null) getWaistFragment().rotateViews((int) value, durationMine);
        if(getPelvisFragment() != null) getPelvisFragment().rotateViews((int) value, durationMine);
        if(getTiltFragment() != null) getTiltFragment().rotateViews((int) value, durationMine);
        if(getCropFragment() != null) getCropFragment().rotateViews((int) value, durationMine);
        if(getRotateFragment() != null) getRotateFragment().rotateViews((int) value, durationMine);
        if(getMosaicFragment() != null) getMosaicFragment().rotateViews((int) value, durationMine);
        if(getAutoBeautyFragment() != null) getAutoBeautyFragment().rotateViews((int) value, durationMine);
        // The adjust fragment is only notified while it is showing.
        if(isAdjustShowing()) adjustFragment.onRotationChanged((int)value, durationMine);
    }

    /**
     * Only the album path controls the GL view's visibility here; in camera mode these calls do
     * nothing.
     */
    private void showGpuImage() {
        if (fromAlbum && glView != null) {
            Log2.Logger2.e("gpuimage visible");
            ((View)glView).setVisibility(View.VISIBLE);
            ((View)glView).setAlpha(1f);
        }
    }

    public void hideGpuImage() {
        if (fromAlbum && glView != null) {
            // mDataSet is cleared so the image is treated as not set, but the image itself is
            // kept; only alpha changes, the view stays visible.
            dataSet = false;
            ((View)glView).setAlpha(0f);
        }
    }

    /**
     * Order matters: the shared last bitmap is recycled first, then the cancel listener runs, then
     * flags are cleared and the GL image reset, and the view is made transparent. A non-album
     * fragment does nothing here.
     */
    public void recycleGpuImage() {
        if (fromAlbum && glView != null) {
            Log2.Logger2.e("alex gpuimage gone");

            // A bitmap that is already recycled is skipped, because calling recycle twice is not
            // needed.
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                CameraAppState.lastBitmap.recycle();
            }

            if(actionListener != null) actionListener.onCancel();

            dataSet =  false;
            imageInUse = false;
            ((GLTextureBase)glView).resetImage();
            ((View)glView).setAlpha(0f);
            // A visible save button is set to SAVED because no image is left to save after the
            // reset.
            if (saveButton != null && saveButton.getVisibility() == View.VISIBLE) setSaveState(SaveState.SAVED);
        }
    }

    /**
     * Unlike recycleGpuImage, this destroys the GL view in every mode, not only for album images.
     */
    public void releaseGpuImage() {
        if (glView != null) {
            Log2.Logger2.e("alex gpuimage releaseGPUImage");

            glView.destroy();
        }
    }

    /**
     * Only direct children of each scroll's first child, and of bottomLayout3, that are
     * RippleConstraintLayout get the listener; other children and deeper views are left alone.
     * Passing false sets the listener to null, turning off ripple clicks.
     */
    private void setRippleClickEnabled(boolean rippleClick) {
        if (beautyScroll != null && beautyScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick) {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (bodyScroll != null && bodyScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (editScroll != null && editScroll.getChildAt(0) != null) {
            for (int i = 0; i < ((ViewGroup) editScroll.getChildAt(0)).getChildCount(); i++) {
                View child = ((ViewGroup) editScroll.getChildAt(0)).getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }

        if (bottomLayout3 != null) {
            for (int i = 0; i < bottomLayout3.getChildCount(); i++) {
                View child = bottomLayout3.getChildAt(i);
                if (child != null) {
                    if (rippleClick)  {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(this);
                    }
                    else {
                        if (child instanceof RippleConstraintLayout) ((RippleConstraintLayout) child).setOnClickRippleListener(null);
                    }
                }
            }
        }
        // The abs button is not a ripple layout, so it is enabled or disabled directly to match.
        if(femaleAbsButton != null) femaleAbsButton.setEnabled(rippleClick);

    }


    /**
     * Holds a label with an index and a count; the values are stored as given and never changed
     * after construction.
     */
    public static class EffectItem {
        private String label;
        private int index;
        private int count;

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
    private FilterAdjuster adjustItemD;
    private FilterAdjuster adjustItemG;
    private boolean isDetaching;
    private View overlayView;
    private CustomHorizontalScrollView filterScroll;

    /**
     * Handles the fragment back-press flow for the app.
     * @return Whether or not the back button event was handled, preventing the host from handling it.
     */
    @Override
    public boolean onBackPressed() {
        // The base class gets the first chance at the back press. If it consumes the event, none
        // of the local panel or tool state is touched.
        if (super.onBackPressed()) {
            return true;
        }
        boolean handled = true;
        // The guide video overlay is closed before anything else. The background video view is
        // shown again, and the press is always consumed.
        if (isGuideVisible()) {
            View bg = rootLayout.findViewById(R.id.bg_video);
            ConstraintLayout layout = rootLayout.findViewById(R.id.ly_guide_video);
            if (layout != null) {
                layout.setVisibility(View.GONE);
            }
            if (bg != null) {
                bg.setVisibility(View.VISIBLE);
            }
            if (guideLayout != null) {
                guideLayout.setVisibility(View.GONE);
            }
            return true;
        }
        if (editable) {
            // A pending detach tears down the edit views and the fragment. It then returns false
            // so the host goes on to handle the same back press.
            if (hasPendingDetach) {
                removeEditViews();
                detachFragment();
                hasPendingDetach = false;
                handled = false;
                return handled;
            }
        }
        // Swallow back presses while saving, animating or while a blocking tool is open.
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            busy = false;
            return true;
        }
        // While busy, the press is swallowed only if one of these tool fragments is still
        // attached. Other tools fall through and are closed below.
        if (busy) {
            if (getMosaicFragment() != null
                    || getFaceLiftFragment() != null
                    || getNoseFragment() != null
                    || getBlurFragment() != null
                    || getEyeFragment() != null
                    || getDarkCircleFragment() != null
                    || getSpringFragment() != null
                    || getSmileFragment() != null
                    || getWaistFragment() != null
                    || getPelvisFragment() != null
                    || getBreastFragment() != null) {
                return true;
            }
        }
        if (runningAnimation != null && runningAnimation.hasStarted()) {
            return true;
        }
        // The animating flag blocks back only in editable mode. In the read-only mode it falls
        // through.
        if (animating) {
            if (editable) {
                return true;
            }
        }
        // Reaching this point means the press will be acted on. The busy flag is cleared and
        // ripple clicks are enabled again before any panel closes.
        busy = false;
        Logger.e("morin ");
        setRippleClickEnabled(true);
        // The sticker editor may consume the press itself, for example to close a sub-panel. If it
        // does not, handled is set to false so the host processes the press after the save state
        // is updated.
        if (isStickerShowing()) {
            if (stickerFragment.handleBackPress()) {
                handled = true;
                return handled;
            }
            handled = false;
        } else if (isAdjustShowing()) {
            sendBackEvent("Adjust");
            if (adjustFragment != null) {
                adjustFragment.hide();
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("Whitenning");
            animateViewSlide(false, whitenLayout);
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            removeWhiteningFilter();
            BaseUtil.cleanUp();
        } else if (outFocusLayout != null && outFocusLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("Outfocusing");
            animateViewSlide(false, outFocusLayout);
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            removeOutfocusFilter();
            clearDrawView();
            BaseUtil.cleanUp();
        } else if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            sendBackEvent("SmoothSkin");
            animateViewSlide(false, bottomLayout);
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            removeSkinSmoothFilter();
            BaseUtil.cleanUp();
        } else if (getFaceLiftFragment() != null) {
            sendBackEvent("FaceLift");
            if (getFaceLiftFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getSpringFragment() != null) {
            sendBackEvent("Spring");
            if (getSpringFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getNoseFragment() != null) {
            sendBackEvent("Nose");
            if (getNoseFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getEyeFragment() != null) {
            sendBackEvent("Eye");
            if (getEyeFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getBreastFragment() != null) {
            sendBackEvent("Breast");
            if (getBreastFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getSkintoneFragment() != null) {
            sendBackEvent("Skintone");
            if (getSkintoneFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getMaleAbsFragment() != null) {
            sendBackEvent("MaleAbs");
            if (getMaleAbsFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getFemaleAbsFragment() != null) {
            sendBackEvent("FemaleAbs");
            if (getFemaleAbsFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getChestFragment() != null) {
            sendBackEvent("Chest");
            if (getChestFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getFemaleBreastFragment() != null) {
            sendBackEvent("FemaleBreast");
            if (getFemaleBreastFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            if (beautyTitleLayout != null) {
                beautyTitleLayout.setVisibility(View.GONE);
            }
            BaseUtil.cleanUp();
        } else if (getBlurFragment() != null) {
            sendBackEvent("Blur");
            if (getBlurFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getDarkCircleFragment() != null) {
            sendBackEvent("DarkCircle");
            if (getDarkCircleFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getSmileFragment() != null) {
            sendBackEvent("Smile");
            if (getSmileFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getWaistFragment() != null) {
            sendBackEvent("Waist");
            if (getWaistFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getPelvisFragment() != null) {
            sendBackEvent("Pelvis");
            if (getPelvisFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getTiltFragment() != null) {
            sendBackEvent("Tilt");
            if (getTiltFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getCropFragment() != null) {
            sendBackEvent("Crop");
            if (getCropFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getRotateFragment() != null) {
            sendBackEvent("Rotate");
            if (getRotateFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getMosaicFragment() != null) {
            sendBackEvent("Mosaic");
            if (getMosaicFragment().onBackPressed()) {
                return true;
            }
            hideEditViews();
            bottomPanel2.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (getAutoBeautyFragment() != null) {
            sendBackEvent("AutoBeauty");
            if (getAutoBeautyFragment().onBackPressed()) {
                Logger.e("perrin is auto beauty");
                return true;
            }
            hideEditViews();
            beautyLayout.setVisibility(View.VISIBLE);
            BaseUtil.cleanUp();
        } else if (isLogoShowing()) {
            sendBackEvent("Logo");
            // This check is the reverse of the other tools: the logo fragment returning false
            // means the press is consumed here.
            if (!logoFragment.onBackPressed()) {
                return true;
            }
            isLogoChanged = false;
            if (logoManager != null && logoManager.getSaveInfo() != null) {
                logoManager.getSaveInfo();
                if (logoView != null) {
                    // A logoIndex of -1 means no stamp is chosen, so the logo view is hidden
                    // instead of being resized to a stamp.
                    if (logoIndex > -1) {
                        StampBuilder.StampDrawable item = (StampBuilder.StampDrawable) logoManager.getStampItems().get(logoIndex);
                        item.clearColorFilter();
                        if (item != null) {
                            DisplayHelper.setViewSize(
                                    (int) item.getStampWidth(),
                                    (int) item.getStampHeight(), logoView);
                            logoView.setImageDrawable(item);
                        }
                    } else {
                        logoView.setVisibility(View.INVISIBLE);
                    }
                }
                syncLogoSaveInfo();
            }
            hideEditViews();
            BaseUtil.cleanUp();
            // The pager, GL view and bottom panel slide back to y = 0 over 250 ms. The logo is
            // then shifted by half of logoOffset with Y negated. For an offset of (40, 20), the
            // translation becomes X = 20 and Y = -10.
            float offsetX = 0f;
            float offsetY = 0f;
            if (getActivity() != null) {
                FragmentAlbumDetail detail = (FragmentAlbumDetail) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("frag_album_detail");
                if (detail != null && detail.getPager() != null) {
                    detail.getPager().animate().y(0).setDuration(250).start();
                }
            }
            if (glView != null) {
                ((View) glView).animate().y(0).setDuration(250).start();
            }
            if (bottomPanel != null) {
                bottomPanel.animate().y(0).setDuration(250).start();
            }
            if (logoOffset != null) {
                offsetX = logoOffset.x / 2;
                offsetY = logoOffset.y / 2;
            }
            if (logoView != null) {
                logoView.setTranslationX(offsetX);
                logoView.setTranslationY(-offsetY);
            }
        } else if (getFilterFragment() != null) {
            sendBackEvent("Filter");
            boolean filterHandled = getFilterFragment().onBackPressed();
            if (filterHandled) {
                return filterHandled;
            }
            Logger.e("filter mode exit");

            // When recording, leaving the filter releases the shared last bitmap and detaches this
            // fragment. If the fragment is already hidden, false is returned first so the host
            // handles the press.
            if (CameraAppState.isRecording) {
                if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                    CameraAppState.lastBitmap.recycle();
                    CameraAppState.lastBitmap = null;
                }
                if (isHidden())
                    return false;

                detachFragment();
            } else {
                // Otherwise the GL view is reset to a plain ImageFilter shader, the filter list is
                // removed, and the bottom edit bar is shown again.
                if (glView != null) {
                    glView.setShader(new AdjustShader(new ImageFilter()));
                }
                bottomLayout3.setVisibility(View.VISIBLE);
                adjustView.setVisibility(View.INVISIBLE);
                if (filterContainer != null) {
                    filterContainer.setVisibility(View.GONE);
                }
                getFilterFragment().remove();
            }
            // The GPU image is freed only when there are no unsaved album edits. Dirty edits keep
            // it so they can still be saved.
            if (!albumDirty) {
                recycleGpuImage();
            }
        } else {
            // The beauty/body panel opens over the edit panel, so it is closed first.
            if (bottomPanel2 != null && bottomPanel2.getVisibility() == View.VISIBLE && !(beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE)) {
                sendBackEvent("Edit");
                animateEditPanel(false);
                if (!albumDirty) {
                    recycleGpuImage();
                }
            } else if (beautyLayout != null && beautyLayout.getVisibility() == View.VISIBLE) {
                sendBackEvent("Edit_Beauty");
                animateBeautyPanel(false, true);
                // The cast may throw if a background is not an AnimationDrawable, so the whole
                // block is guarded. The right animation is stopped and the left one is started.
                try {
                    if (adImageRight != null) {
                        AnimationDrawable frameAnimation = (AnimationDrawable) adImageRight.getBackground();
                        if (frameAnimation != null && frameAnimation.isRunning()) {
                            frameAnimation.stop();
                        }
                    }
                    if (adImageLeft != null) {
                        AnimationDrawable frameAnimation1 = (AnimationDrawable) adImageLeft.getBackground();
                        if (frameAnimation1 != null && !frameAnimation1.isRunning()) {
                            frameAnimation1.start();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!albumDirty) {
                    recycleGpuImage();
                }
            } else {
                Logger.e("morin4 ");
                sendBackEvent("Album_Or_Extern");
                // Unsaved edits in editable mode open the cancel dialog and consume the press. In
                // the read-only mode, the edits are dropped through the listener and the host
                // handles the press.
                if (albumDirty) {
                    if (editable) {
                        showCancelDialog();
                        return true;
                    }
                    if (actionListener != null)
                        actionListener.onCancel();

                    albumDirty = false;
                    handled = false;
                    recycleGpuImage();
                    return handled;
                }

                // A read-only session with nothing pending ends the whole activity instead of
                // returning to an album.
                if (!editable) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    return true;
                }
                if (bottomLayout3 != null) {
                    // The GPU image is freed before the hide animation starts. The shared last
                    // bitmap and the edit views are released only after the animation finishes, in
                    // onDone.
                    recycleGpuImage();
                    hideEditPanel(new DoneListener() {
                        @Override
                        public void onDone() {
                            rootView.setVisibility(View.INVISIBLE);
                            bottomLayout3.setVisibility(View.INVISIBLE);
                            if (CameraAppState.lastBitmap != null) {
                                if (!CameraAppState.lastBitmap.isRecycled()) {
                                    CameraAppState.lastBitmap.recycle();
                                }
                                CameraAppState.lastBitmap = null;
                            }
                            removeEditViews();
                            hideFragment();
                        }
                    });
                }
                // handled is false here so the host also processes this press while the panel
                // animates out.
                handled = false;
            }
        }
        // Every path that reaches the end updates the save state from albumDirty: NEED_SAVE if
        // edits remain, SAVED otherwise.
        if (albumDirty) {
            setSaveState(SaveState.NEED_SAVE);
        } else {
            setSaveState(SaveState.SAVED);
        }
        return handled;
    }

    /**
     * Asks whether to discard unsaved edits. Each "/" in the message string becomes a line break.
     * The positive button returns to the source menu with the edits kept, and the negative button
     * cancels, clears the dirty flag, frees the GPU image and removes the logo.
     */
    private void showCancelDialog() {
        Spanned content = Html.fromHtml(getString(R.string.album_alert_cancel).replace("/", "<br>"));
        CandyDialog dialog = new CandyDialog(getContext(), content, new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog dialog) {
                chooseSaveAction();
                if (dialog != null)
                    dialog.dismiss();
            }

            @Override
            public void onResultNegative(CustomDialog dialog) {
                if (actionListener != null)
                    actionListener.onCancel();

                albumDirty = false;
                recycleGpuImage();
                clearLogo();
                if (dialog != null)
                    dialog.dismiss();
            }
        }) {
            @Override
            protected void onInitLayout() {
                super.onInitLayout();
                // The soft-key spacer is collapsed to zero height. The dialog body height is set
                // to the sum of the shared top and bottom dialog paddings.
                View view = findViewById(R.id.dummy_softkey);
                if (view != null)
                    view.getLayoutParams().height = 0;
                if (ly_dialog != null)
                    ly_dialog.getLayoutParams().height = CameraAppState.dialogPaddingTop + CameraAppState.dialogPaddingBottom;
            }

            @Override
            protected int getChideLayoutRes() {
                return R.layout.custom_dialog_candy_edit;
            }
        };
        dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.CANDY_INDUCE.toString());
        dialog.show();
    }

    /**
     * Leaves the edit screen by detaching. The detaching flag, the dirty flag, flash state and
     * completion listener are reset before the base class runs, so a later show starts clean.
     */
    @Override
    public void detachFragment() {
        isDetaching = false;
        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);
        albumDirty = false;
        CameraAppState.isFlashOn = false;
        completionListener = null;
        super.detachFragment();
    }

    /**
     * Performs the same state reset as detachFragment, but hides the fragment instead of detaching
     * it.
     */
    @Override
    public void hideFragment() {
        isDetaching = false;
        if (beautyLayout != null)
            beautyLayout.setVisibility(View.INVISIBLE);
        albumDirty = false;
        CameraAppState.isFlashOn = false;
        completionListener = null;
        super.hideFragment();
    }

    public interface StepListener {
        void onStart();

        void onFinish();
    }
	private ScaleTextView beautyButtonText, faceLiftText, eyesText;
	private ConstraintLayout editImageLayout;
	private Bitmap previewBitmap;
	private BlurFilter fadeEffect;
	private BlurFilter backupFadeEffect;
	private DisposableObserver<Boolean> externalLoadTask;
	private DisposableObserver<Boolean> imageLoadTask;
	private View titleLayout;
	private View beautyButtonLayout;
	private boolean navigationConsumed = false;
	private boolean imageApplied = false;

	/**
	 * Removes every tool fragment that exists. The filter fragment is detached rather than
	 * removed, and its container is hidden. adjustFragment is cleared so that it is created again
	 * next time.
	 */
	private void removeEditViews() {
		if (getNoseFragment() != null)
			getNoseFragment().remove();

		if (getRotateFragment() != null)
			getRotateFragment().remove();

		if (adjustFragment != null && !adjustFragment.isDetached()) {
			adjustFragment.remove();
			adjustFragment = null;
		}

		if (getBlurFragment() != null)
			getBlurFragment().remove();

		if (getCropFragment() != null)
			getCropFragment().remove();

		if (getDarkCircleFragment() != null)
			getDarkCircleFragment().remove();

		if (getEyeFragment() != null)
			getEyeFragment().remove();

		if (getFaceLiftFragment() != null)
			getFaceLiftFragment().remove();

		if (getMosaicFragment() != null)
			getMosaicFragment().remove();

		if (getAutoBeautyFragment() != null)
			getAutoBeautyFragment().remove();

		if (getSmileFragment() != null)
			getSmileFragment().remove();

		if (getWaistFragment() != null)
			getWaistFragment().remove();

		if (getPelvisFragment() != null)
			getPelvisFragment().remove();

		if (getSpringFragment() != null)
			getSpringFragment().remove();

		if (getTiltFragment() != null)
			getTiltFragment().remove();

		if (getFilterFragment() != null) {
			if (filterContainer != null)
				filterContainer.setVisibility(View.GONE);
			getFilterFragment().detachFragment();
		}
	}

	private void setDefaultShader() {
		if (glView != null) glView.setShader(new AdjustShader(new ImageFilter()));
	}

	/**
	 * Shrinks a bitmap whose longer limit side exceeds MAX_WIDTH, so the shrunk side becomes about
	 * 70% of the limit. A null input gives null, and a bitmap within the limit is returned as the
	 * same object. When scaling happens, the input bitmap is recycled, so the caller must use only
	 * the returned one.
	 */
	private Bitmap resizeBitmap(Bitmap bitmap) {
		if(null == bitmap) return null;

		int MAX_WIDTH = com.elvaren.android.engine.base.EngineBase.lowerBound != 0 ? com.elvaren.android.engine.base.EngineBase.lowerBound : 3000;

		Bitmap resizeBitmap = null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		if (width > MAX_WIDTH || height > MAX_WIDTH) {
			// target size for the side that exceeds the limit
			int result = (int) (MAX_WIDTH * 0.703125F);

			float percent;
			// The width is tested first. When both sides exceed the limit, the scale comes from
			// the width alone, so the height can still end up above result.
			if (width > MAX_WIDTH) {
				percent = (float) result / width;
			} else {
				percent = (float) result / height;
			}
			float scaledWidth = width * percent;
			float scaledHeight = height * percent;

			Logger2.log("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + scaledWidth + " " + scaledHeight);

			com.cysavan.android.jni.ImageNativeLibrary imageNativeLibrary = new com.cysavan.android.jni.ImageNativeLibrary(bitmap);
			// The pixels have already been handed to ImageNativeLibrary, so the Java bitmap is
			// recycled before scaling to lower peak memory.
			bitmap.recycle();
			BaseUtil.cleanup();
			int newWidth = (int) scaledWidth;
			int newHeight = (int) scaledHeight;
			// Odd sizes are rounded down to even. In the 4000x3000 example, 2109x1581 becomes
			// 2108x1580.
			imageNativeLibrary.scaleBitmap(newWidth % 2 == 1 ? newWidth - 1 : newWidth, newHeight % 2 == 1 ? newHeight - 1 : newHeight, com.cysavan.android.jni.ImageNativeLibrary.ScaleType.BilinearInterpolation);
			resizeBitmap = imageNativeLibrary.takeBitmap();

			Logger2.log("GGGG checkNResizeBitmap resized bitmap result " + (resizeBitmap != null));
		} else {
			resizeBitmap = bitmap;
		}

		return resizeBitmap;
	}

	/**
	 * Maps the EXIF orientation to clockwise degrees. Flipped and transposed orientations, and a
	 * missing tag, all give 0.
	 */
	private int getExifRotation(ExifInterface exif) throws IOException {
		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		int degree = 0;
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
		}

		return degree;
	}

	/**
	 * Rejects a null or recycled bitmap and a missing outputUri, detaching in
	 * each case. On success it enables editing and reapplies the pending menu code.
	 */
	public void setEditBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			detachFragment();
			return;
		}

		if (CameraAppState.outputUri == null) {
			detachFragment();
			return;
		}

		loadedImageSize = new int[2];
		loadedImageSize[0] = bitmap.getWidth();
		loadedImageSize[1] = bitmap.getHeight();

		canEdit = true;
		if (mIsLayoutComplete) setProgress((int) lastProgress, false);
		navigationConsumed = false;
		handleMenuCode(navigation);

		// The shared lastBitmap is released only after the size has been taken from the incoming
		// bitmap. If the caller passed lastBitmap itself, it is recycled here.
		if (CameraAppState.lastBitmap != null) {
			if (!CameraAppState.lastBitmap.isRecycled()) {
				CameraAppState.lastBitmap.recycle();
			}

			CameraAppState.lastBitmap = null;
		}
	}

	private void loadExternalImage() {
		loadExternalImageAsync(null);
	}

	/**
	 * Does nothing unless fromAlbum is true. If an earlier external load is still running, it is
	 * cancelled before a new one starts. Without outputUri or a finished layout, the fragment
	 * detaches.
	 */
	private void loadExternalImageAsync(final ActionListener listener) {
		if (!fromAlbum) return;
		if (actionListener != null) {
			actionListener.onApply();
		}

		if (CameraAppState.outputUri != null && mIsLayoutComplete) {
			if (externalLoadTask != null && !externalLoadTask.isDisposed()) {
				Logger2.log("from extern exist task cancel try : ");
				externalLoadTask.dispose();
			}

			Logger2.log("from extern");
			externalLoadTask = new DisposableObserver<Boolean>() {

				private void handleResult(Boolean result) {
					Logger2.log("kestrel interval onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
					// A result that arrives after detach is dropped, so no views are touched.
					if (isDetached()) return;
					if (!result) {
						hideOverlay();
						if (getActivity() != null) {
							showToast(true, getString(R.string.fail_load_external_picture));
						}
						if (progressBar != null)
							progressBar.setVisibility(View.INVISIBLE);
						if (listener != null) {
							listener.onCancel();
						}
						return;
					} else {
						Logger2.log("");
					}

					updateSmallImageFlag();

					if (!fromAlbum) {
						applyImageUri(CameraAppState.outputUri);
					} else {
						// The image is handed to the GL view only once it is ready and no data has
						// been set; a surface that comes up later hands it over then.
						// editImageSize is filled just once, from the first usable bitmap.
						imageDecoded = true;
						if (gpuReady && !dataSet) {
							if (CameraAppState.isPremium) {
								glView.setImage(CameraAppState.lastBitmap, messageHandler, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							} else {
								glView.setImage(CameraAppState.lastBitmap, null, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							}
						}
						if (editImageSize == null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
							editImageSize = new int[2];
							editImageSize[0] = CameraAppState.lastBitmap.getWidth();
							editImageSize[1] = CameraAppState.lastBitmap.getHeight();
						}

						imageApplied = true;
					}
					if (listener != null) {
						listener.onStart2();
					}
				}

				@Override
				public void onNext(Boolean value) {
					handleResult(value);
				}

				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onComplete() {
					Logger2.log("kestrel interval onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
				}
			};

			if (listener != null && !fromAlbum && progressBar != null) progressBar.setVisibility(View.VISIBLE);

			// The load runs on an io thread, and the results are delivered on the main thread
			// to the task.
			Observable.create(new ObservableOnSubscribe<Boolean>() {
				@Override
				public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
					if (externalLoadTask != null) {
						// This skips the decode if the task was already cancelled before the work
						// started.
						if (externalLoadTask.isDisposed()) return;
						e.onNext(loadEditImageFromUri(externalLoadTask));
						e.onComplete();
					}
				}
			})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(externalLoadTask);
		} else {
			detachFragment();
		}
	}

	/**
	 * Runs off the main thread. It decodes the image from lastImagePath if that is set, otherwise
	 * from outputUri, and then applies EXIF rotation. The result is stored in
	 * CameraAppState.lastBitmap. It returns true on success, and false on any exception or when
	 * task.isDisposed() is true at one of the checkpoints.
	 */
	private boolean loadEditImageFromUri(DisposableObserver<Boolean> task) {

		try {
			// The previous lastBitmap is recycled first, before anything else can fail. On a false
			// return, lastBitmap may therefore be left recycled.
			if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
				CameraAppState.lastBitmap.recycle();
			}

			Logger2.log("setEditImgFromUri pre : " + CameraAppState.outputUri + " " + CameraAppState.lastImagePath);
			InputStream inputStream2 = (CameraAppState.lastImagePath != null) ? new FileInputStream(CameraAppState.lastImagePath) : getActivity().getContentResolver().openInputStream(CameraAppState.outputUri);

			// This is the first checkpoint. It is reached before any decoding, so only the stream
			// needs closing.
			if (task != null && task.isDisposed()) {
				if (inputStream2 != null) {
					inputStream2.close();
				}

				return false;
			}

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			// A bounds-only decode consumes the stream. That is why a second stream is opened
			// below for the real decode.
			BitmapFactory.decodeStream(inputStream2, null, option);

			if (inputStream2 != null) inputStream2.close();

			Logger2.log("setEditImgFromUri pre : " + option.outWidth + " " + option.outHeight + " " + com.elvaren.android.engine.base.EngineBase.lowerBound);

			inputStream2 = (CameraAppState.lastImagePath != null) ? new FileInputStream(CameraAppState.lastImagePath) : getActivity().getContentResolver().openInputStream(CameraAppState.outputUri);

			BitmapFactory.Options option2 = new BitmapFactory.Options();
			option2.inMutable = true;
			option2.inPreferQualityOverSpeed = true;

			// The sampling threshold falls back to 4000, while resizeBitmap falls back to 3000.
			// For example, 6000x4000 is sampled to 3000x2000, which resizeBitmap then leaves as it
			// is because 3000 is not above 3000.
			int lowerBound = com.elvaren.android.engine.base.EngineBase.lowerBound != 0 ? com.elvaren.android.engine.base.EngineBase.lowerBound : 4000;
			if (option.outWidth >= lowerBound || option.outHeight >= lowerBound) {
				Logger2.log("setEditImgFromUri sampling 2 : " + option.outWidth + " " + option.outHeight + " " + com.elvaren.android.engine.base.EngineBase.lowerBound);
				// Halving at decode time keeps very large sources from ever being fully allocated.
				option2.inSampleSize = 2;
			}

			Bitmap temp = null, temp2 = null;

			temp = BitmapFactory.decodeStream(inputStream2, null, option2);

			if (inputStream2 != null) inputStream2.close();

			if (task != null && task.isDisposed()) {
				if (temp != null && !temp.isRecycled()) {
					temp.recycle();
					temp = null;
				}
				return false;
			}

			// resizeBitmap may recycle temp. The recycle below is guarded by isRecycled for that
			// case.
			temp2 = resizeBitmap(temp);

			// Both sides are forced to even numbers, because a bitmap that resizeBitmap did not
			// scale can still have odd sides. For example, 1001x750 becomes 1000x750.
			if (temp2.getWidth() % 2 != 0 || temp2.getHeight() % 2 != 0) {
				Logger2.log("setEditImgFromUri size % 2 is not , resizing");
				temp2 = Bitmap.createScaledBitmap(temp2, temp2.getWidth() - (temp2.getWidth() % 2), temp2.getHeight() - (temp2.getHeight() % 2), false);
			}

			if (task != null && task.isDisposed()) {
				if (temp != null && !temp.isRecycled()) {
					temp.recycle();
					temp = null;
				}

				if (temp2 != null && !temp2.isRecycled()) {
					temp2.recycle();
					temp2 = null;
				}

				BaseUtil.cleanup();
				return false;
			}

			try {
				Logger2.log("setEditImgFromUri post : " + temp2.getWidth() + " " + temp2.getHeight());
				// The EXIF data is read from the file path. If that fails, the catch below keeps
				// the unrotated bitmap rather than failing the load.
				ExifInterface exif = (CameraAppState.lastImagePath != null) ? new ExifInterface(CameraAppState.lastImagePath) : new ExifInterface(CameraAppState.outputUri.getPath());
				int degree = getExifRotation(exif);

				if (degree != 0) {
					// The bitmap is moved into native memory and recycled before rotating, so that
					// only one copy is held. 90 and 270 swap the width and height.
					com.cysavan.android.jni.ImageNativeLibrary nativeLibrary = new com.cysavan.android.jni.ImageNativeLibrary(temp2);
					temp2.recycle();
					temp2 = null;
					BaseUtil.cleanup();

					switch (degree) {
						case 90:
							nativeLibrary.rotateCw90();
							break;
						case 180:
							nativeLibrary.rotate180();
							break;
						case 270:
							nativeLibrary.rotateCcw90();
							break;
					}

					CameraAppState.lastBitmap = nativeLibrary.takeBitmap();
				} else {
					CameraAppState.lastBitmap = temp2;
				}
			} catch (IOException e) {
				CameraAppState.lastBitmap = temp2;
				e.printStackTrace();
			}

			return true;
		} catch (Exception e) {
			Logger2.log("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true when the load is started or deferred. If the layout is not complete, the uri is
	 * stored in pendingImageUri and nothing else is done. A null uri detaches and returns false.
	 */
	public boolean setImage(final Uri uri) {
		if (uri == null) {
			detachFragment();
			return false;
		}

		if (!mIsLayoutComplete) {
			pendingImageUri = uri;
			return true;
		}

		// Editing stays off until setEditBitmap enables it.
		canEdit = false;

		if (CameraAppState.isRecording) {
			Logger2.log("from collage");
			loadBitmapFromUri(uri);
		} else {
			// Only one imageLoadTask runs at a time, so a previous task is cancelled.
			if (imageLoadTask != null && !imageLoadTask.isDisposed()) {
				Logger2.log("setImage cancel try : ");
				imageLoadTask.dispose();
			}

			imageLoadTask = new DisposableObserver<Boolean>() {
				private void handleResult(Boolean result) {
					Logger2.log("kestrel setImage onNext " + result + " " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
					if (isDetached()) return;
					if (!result) {
						hideOverlay();
						if (getActivity() != null)
							showToast(true, getString(R.string.fail_load_external_picture));

						if (progressBar != null)
							progressBar.setVisibility(View.INVISIBLE);
						return;
					} else {
						Logger2.log("");
					}

					updateSmallImageFlag();
					if (!fromAlbum) {
						applyImageUri(CameraAppState.outputUri);
					} else {
						imageDecoded = true;
						if (gpuReady && !dataSet) {
							if (CameraAppState.isPremium) {
								glView.setImage(CameraAppState.lastBitmap, messageHandler, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							} else {
								glView.setImage(CameraAppState.lastBitmap, null, new AdjustShader(new ImageFilter()), Rotation.NORMAL, false, false);
							}
						}
						if (editImageSize == null && CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
							editImageSize = new int[2];
							editImageSize[0] = CameraAppState.lastBitmap.getWidth();
							editImageSize[1] = CameraAppState.lastBitmap.getHeight();
						}

						imageApplied = true;

						// Navigation that was requested before the image arrived is applied only
						// after imageApplied is set.
						applyPendingNavigation();
					}
				}

				@Override
				public void onNext(Boolean value) {
					handleResult(value);
				}

				@Override
				public void onError(Throwable e) {

				}

				@Override
				public void onComplete() {
					Logger2.log("kestrel setImage onComplete  " + (Looper.getMainLooper().getThread() == Thread.currentThread()) + " " + isDisposed());
				}
			};

			Observable.create(new ObservableOnSubscribe<Boolean>() {
				@Override
				public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
					if (imageLoadTask != null) {
						if (imageLoadTask.isDisposed()) return;
						e.onNext(loadEditImageFromUri(imageLoadTask));
						e.onComplete();
					}
				}
			})
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(imageLoadTask);
		}

		return true;
	}
    private boolean viewReady = false;
    private ScaleTextView adjustTitle;
    private ConstraintLayout seekBarLayout;

    public boolean isImageDecoded() {
        return imageDecoded;
    }

    /**
     * Uri의 사진을 불러와 편집할 사진으로 설정한다.
     *
     * @param uri 표시할 사진 경로이다.
     */
    public void setEditImgFromUri(final Uri uri) {
        try {

            // Memory cache is skipped so every call decodes the Uri again instead of reusing a
            // bitmap held by Glide. The 512 by 512 target size bounds the decoded dimensions Glide
            // aims for.
            GlideApp.with(getActivity())
                    .asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().skipMemoryCache(true))
                    .into(new SimpleTarget(512,512) {
                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            onBitmapLoaded((Bitmap) resource, transition);
                        }

                        public void onBitmapLoaded(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // On a null bitmap nothing is stored and only the overlay and progress
                            // bar are cleared, so canEdit stays unchanged.
                            if (bitmap != null) {
                                // Must be assigned before applyImageUri, which reads lastBitmap
                                // rather than taking the bitmap as a parameter.
                                CameraAppState.lastBitmap = bitmap;
                                applyImageUri(uri);
                            } else {
                                hideOverlay();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        }


                    });

        } catch (Exception e) {

            Logger2.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
        }
    }

    /**
     * Records the source Uri, shows the shared lastBitmap and marks the screen as editable.
     * canEdit is set only after setBitmap returns, so the navigation check inside setBitmap still
     * sees the earlier canEdit value.
     */
    private void applyImageUri(Uri imageUri) {
        this.imageUri = imageUri;
        CameraAppState.isFlashOn = true;

        finishAfterSave = false;
        setBitmap(CameraAppState.lastBitmap);


        // The size is captured only once. A later image keeps the first image's dimensions unless
        // editImageSize is reset to null elsewhere. A recycled lastBitmap leaves the size null.
        if (editImageSize == null) {
            if (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()) {
                editImageSize = new int[2];
                editImageSize[0] = CameraAppState.lastBitmap.getWidth();
                editImageSize[1] = CameraAppState.lastBitmap.getHeight();
            }
        }

        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        canEdit = true;

        BaseUtil.update();
    }

    /**
     * 사진을 화면에 표시한다.
     *
     * @param bitmap 표시할 사진 데이터이다.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }
        // The image has arrived; a surface that comes up later hands it to the GL view.
        imageDecoded = true;
        // The image is pushed to the GL view at most once, when the GPU is ready and no data has
        // been set yet. dataSet is set before the call, so a repeated setBitmap cannot push the
        // image again.
        if (gpuReady && !dataSet) {
            Logger2.e("gpuimage set data imme");
            if (glView != null) {
                dataSet = true;
                // Premium users get messageHandler passed with the image, while others get null.
                // Both use a fresh AdjustShader around a plain ImageFilter with normal rotation.
                if (CameraAppState.isPremium) {
                    glView.setImage(bitmap, messageHandler, new AdjustShader(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                } else {
                    glView.setImage(bitmap, null, new AdjustShader(new ImageFilter()),
                            Rotation.NORMAL, false, false);
                }

                // A fade-in runs only for images that did not come from the album.
                if (!fromAlbum) {
                    ((View) glView).setAlpha(1.0f);
                    ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
                }
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        // The current seek progress is reapplied to every bitmap, truncated to int. For example,
        // 37.8 becomes 37.
        setProgress((int) lastProgress, false);
        if (!editable) {
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        applyPendingNavigation();
    }

    /**
     * Opens the menu named by guideTag once the editor can be used. isDetaching makes this a
     * one-shot step: once the ready branch sets it, later calls return at once.
     */
    private void applyPendingNavigation() {
        if (isDetaching) {
            return;
        }

        // Since && binds tighter than ||, this reads as (lastBitmap, glView, viewReady and canEdit
        // all present) or (not editable, GPU ready and data set).
        if (CameraAppState.lastBitmap != null && glView != null && viewReady && canEdit
                || !editable && gpuReady && dataSet) {
            isDetaching = true;
        } else {
            // When not ready, navigation still goes ahead only if adAlwaysClickable is set and
            // cameraLayout exists. In that case the background turns white and isDetaching stays
            // false, so the step can run again on a later call.
            if (!adAlwaysClickable) {
                return;
            }
            if (cameraLayout == null) {
                return;
            }
            cameraLayout.setBackgroundColor(Color.WHITE);
        }

        if (guideTag != null) {
            // guideTag의 첫 단어에 따라 해당 메뉴를 연다
            int select = -1;
            // Only the first space-separated word picks the menu. For "nav_filter x", select
            // becomes 1. An unknown word leaves select at -1 and nothing opens.
            String tagList[] = guideTag.split(" ");
            switch (tagList[0]) {
                case "nav_default_edit":
                    select = 0;
                    break;
                case "nav_filter":
                    select = 1;
                    break;
                case "nav_face_edit":
                    select = 2;
                    break;
                case "nav_body_edit":
                    select = 3;
                    break;
                case "nav_decoration":
                    select = 4;
                    break;
            }

            switch (select) {
                case 0:
                    // The default edit menu is shown by making its panel visible rather than by
                    // simulating a tab click.
                    bottomPanel2.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    onClickRipple(filterTabButton);
                    break;
                case 2:
                    onClickView(beautyButton);
                    break;
                case 3:
                    onClickView(bodyButton2);
                    break;
                case 4:
                    onClickRipple(decorationTabButton);
                    break;
            }
        }
    }

    /**
     * Returns null if the lookup throws, as well as when no fragment has that tag.
     */
    private FilterFragment getFilterFragment() {
        try {
            return (FilterFragment) getChildFragmentManager().findFragmentByTag("frag_filter");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts as showing when the fragment is visible or when the adjustShowing flag is still set,
     * for example while it is not yet visible.
     */
    protected boolean isAdjustShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return adjustFragment != null && (adjustFragment.isVisible() || adjustShowing);
    }

    /**
     * isLogoChanged keeps this true even after the logo fragment is no longer visible.
     */
    protected boolean isLogoShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return logoFragment != null && (logoFragment.isVisible() || isLogoChanged);
    }

    /**
     * stickerMode keeps this true even after the sticker fragment is no longer visible.
     */
    protected boolean isStickerShowing() {
        if (!isFragmentReady()) {
            return false;
        }
        return stickerFragment != null && (stickerFragment.isVisible() || stickerMode);
    }

    /**
     * The child-fragment getters below return null before the fragment is attached or has a
     * context, because getChildFragmentManager cannot be used then. They also return null when no
     * fragment has the tag.
     */
    public FragmentAbs getMaleAbsFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_male_abs");
    }

    public FragmentAbs getFemaleAbsFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_abs");
    }

    /**
     * Chest and female breast are looked up under their own tags but are cast to FragmentAbs.
     */
    public FragmentAbs getChestFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_chest");
    }

    public FragmentAbs getFemaleBreastFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAbs) getChildFragmentManager().findFragmentByTag("frag_female_breast");
    }


    public FragmentBreast getBreastFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentBreast) getChildFragmentManager().findFragmentByTag("frag_breast");
    }


    public FragmentFaceLift getFaceLiftFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentFaceLift) getChildFragmentManager().findFragmentByTag("frag_facelift");
    }

    public FragmentNose getNoseFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentNose) getChildFragmentManager().findFragmentByTag("frag_nose");
    }

    public FragmentEye getEyeFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentEye) getChildFragmentManager().findFragmentByTag("frag_eye");
    }

    public FragmentDarkCircle getDarkCircleFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentDarkCircle) getChildFragmentManager().findFragmentByTag("frag_darkcircle");
    }

    public FragmentSkintone getSkintoneFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        // Tries the "frag_skintone" tag first and falls back to "frag_white_skintone". It returns
        // null if neither exists.
        FragmentSkintone fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_skintone");
        if (fragmentSkintone == null) {
            fragmentSkintone = (FragmentSkintone) getChildFragmentManager().findFragmentByTag("frag_white_skintone");
        }
        return fragmentSkintone;
    }

    public FragmentSmile getSmileFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentSmile) getChildFragmentManager().findFragmentByTag("frag_smile");
    }

    public FragmentBlur getBlurFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentBlur) getChildFragmentManager().findFragmentByTag("frag_blur");
    }

    public FragmentAutoBeauty getAutoBeautyFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentAutoBeauty) getChildFragmentManager().findFragmentByTag("frag_autobeauty");
    }


    public FragmentWaist getWaistFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentWaist) getChildFragmentManager().findFragmentByTag("frag_waist");
    }


    public FragmentPelvis getPelvisFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentPelvis) getChildFragmentManager().findFragmentByTag("frag_pelvis");
    }

    public FragmentSpring getSpringFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentSpring) getChildFragmentManager().findFragmentByTag("frag_spring");
    }

    public FragmentRotate getRotateFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentRotate) getChildFragmentManager().findFragmentByTag("frag_rotate");
    }

    public FragmentCrop getCropFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentCrop) getChildFragmentManager().findFragmentByTag("frag_crop");
    }

    public FragmentMosaic getMosaicFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentMosaic) getChildFragmentManager().findFragmentByTag("frag_mosaic");
    }

    public FragmentTilt getTiltFragment() {
        if (!isFragmentReady()) {
            return null;
        }
        return (FragmentTilt) getChildFragmentManager().findFragmentByTag("frag_tilt");
    }

    /**
     * True only when the fragment has a context and is added to an activity.
     */
    private boolean isFragmentReady() {
        if (getContext() == null || !isAdded()) {
            return false;
        }
        return true;
    }

    /**
     * Sizes the bottom menus from the screen width. The divisors set roughly how many items fit
     * across. For a 1080 px wide screen, before scaling: the ad box is 1080 / 6.45 ≈ 167 px, the
     * labels are 1080 / 5.75 ≈ 187 px, and the items are (1080 - 2 × marginBSW) / 6.25 px. The
     * cast to int truncates after scaling.
     */
    private void layoutBottomMenus() {
        float rateH2W, rateH2W_2, rateH2W_3;

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        rateH2W = 6.45f;
        rateH2W_2 = 5.75f;
        rateH2W_3 = 6.25f;

        int adBoxWidth = (int) layoutHelper.getScaledSize(displayWidth / rateH2W);
        int marginTop = (int) layoutHelper.getDimension(R.dimen.bottom_btn_margin_tb);
        int marginAB = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_left);
        int marginAE = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_right);
        int marginBSW = (int) layoutHelper.getDimension(R.dimen.fragment_edit_bottom_scroll_wrapper);
        int marginABottom = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_margin_bottom);

        adBoxBeauty.setPadding(marginAB, adBoxBeauty.getPaddingTop(), marginAE, adBoxBeauty.getPaddingBottom());
        // The ad box width includes its own left and right padding, so the content area stays at
        // adBoxWidth.
        DisplayHelper.setWidth(adBoxWidth + marginAB + marginAE, adBoxBeauty);

        // Ad image size, ad bottom margins, scroll-wrapper side padding and shadow width are
        // changed only on large screens. Other screens keep their layout values.
        if(layoutHelper.isLargeScreen()) {
            int adSize = (int) layoutHelper.getDimension(R.dimen.fragment_edit_ad_size);

            DisplayHelper.setSize(adSize, adSize, adImageLeft);
            if(adImageLeft != null) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adImageLeft.getLayoutParams();
                // The margin is changed on the existing LayoutParams object without calling
                // setLayoutParams, so it takes effect on the next layout pass.
                layoutParams.bottomMargin = marginABottom;
            }

            DisplayHelper.setSize(adSize, adSize, adImageRight);

            View l = beautyScroll.findViewById(R.id.layout_beauty_bottom_scroll_wrapper);
            l.setPadding(marginBSW, l.getPaddingTop(), marginBSW, l.getPaddingBottom());

            View l2 = bodyScroll.findViewById(R.id.layout_body_bottom_scroll_wrapper);
            l2.setPadding(marginBSW, l2.getPaddingTop(), marginBSW, l2.getPaddingBottom());

            if(adImageRight != null) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) adImageRight.getLayoutParams();
                layoutParams.bottomMargin = marginABottom;
            }

            View v = beautyLayout.findViewById(R.id.v_shadow_beauty_left);
            float shadowWidth = layoutHelper.getDimension(R.dimen.fragment_edit_beauty_bottom_menu_shadow_width);
            DisplayHelper.setWidth((int) shadowWidth, new View[]{v});
        }

        // The same -2.0f value goes to every applyMargin call here so all rows line up alike.
        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        editButton,
                        filterTabButton,
                        beautyButton,
                        bodyButton2,
                        decorationTabButton});

        DisplayHelper.setWidth((int) layoutHelper.getScaledSize(displayWidth / rateH2W_2),
                new View[]{
                        autoBeautyText,
                        bodyButton,
                        titleText,
                        bottomLabel,
                        bottomText,
                        cropButton,
                        dimLabel});

        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        autoBeautyText,
                        bodyButton,
                        titleText,
                        bottomLabel,
                        bottomText,
                        cropButton,
                        dimLabel
                });

        View view;

        // Each scroll view is expected to wrap one ViewGroup holding its buttons. Only
        // ScaleTextView children get the vertical padding.
        for (int i = 0; i < ((ViewGroup) editScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) editScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }
        autoBeautyText.setPadding(autoBeautyText.getPaddingLeft(), marginTop, autoBeautyText.getPaddingRight(), marginTop);
        bodyButton.setPadding(bodyButton.getPaddingLeft(), marginTop, bodyButton.getPaddingRight(), marginTop);
        titleText.setPadding(titleText.getPaddingLeft(), marginTop, titleText.getPaddingRight(), marginTop);
        bottomLabel.setPadding(bottomLabel.getPaddingLeft(), marginTop, bottomLabel.getPaddingRight(), marginTop);
        bottomText.setPadding(bottomText.getPaddingLeft(), marginTop, bottomText.getPaddingRight(), marginTop);
        cropButton.setPadding(cropButton.getPaddingLeft(), marginTop, cropButton.getPaddingRight(), marginTop);
        dimLabel.setPadding(dimLabel.getPaddingLeft(), marginTop, dimLabel.getPaddingRight(), marginTop);

        // The side padding of the scroll wrapper is subtracted twice before dividing, so the items
        // fill the width inside that padding.
        DisplayHelper.setWidth((int) layoutHelper.getScaledSize((displayWidth - marginBSW * 2) / rateH2W_3),
                new View[]{
                        autoBeautyButton,
                        beautyItemSkin,
                        beautyItemNose,
                        beautyItemEye,
                        beautyItemFaceLift,
                        beautyItemDarkCircle,
                        beautyItemSmile,
                        beautyItemAutoBeauty,
                        autoLabel,
                        bodyItemAbs,
                        bodyItemBreast,
                        bodyItemPelvis,
                        bodyItemWaist,
                        bodyItemSpring,
                        bodyItemSkintone,
                        bodyItemChest,
                        hintText,
                        counterText,
                        editText,
                        femaleBreastButton});

        layoutHelper.applyMargin(
                marginTop,
                DisplayHelper.EffectType.MARGIN_TOP_AND_BOTTOM,
                -2.0f,
                new TextView[]{
                        autoBeautyButton,
                        beautyItemSkin,
                        beautyItemNose,
                        beautyItemEye,
                        beautyItemFaceLift,
                        beautyItemDarkCircle,
                        beautyItemSmile,
                        beautyItemAutoBeauty,
                        autoLabel,
                        bodyItemAbs,
                        bodyItemBreast,
                        bodyItemPelvis,
                        bodyItemWaist,
                        editText,
                        femaleBreastButton,
                        bodyItemChest,
                        bodyItemSkintone,
                        bodyItemSpring,
                        hintText,
                        counterText,
                });

        for (int i = 0; i < ((ViewGroup) beautyScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) beautyScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }

        for (int i = 0; i < ((ViewGroup) bodyScroll.getChildAt(0)).getChildCount(); i++) {
            view = ((ViewGroup) bodyScroll.getChildAt(0)).getChildAt(i);
            if(view != null && view instanceof ScaleTextView) {
                view.setPadding(view.getPaddingLeft(), marginTop, view.getPaddingRight(), marginTop);
            }
        }
    }
    private ScaleTextView autoBeautyByCvButton;
    private ScaleTextView nextButton;

    private ActionListener editActionListener;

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
                    showSpringMenu();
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
        this.editActionListener = listener;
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

    public interface StateListener {
        void onStart();

        void onFinish();
    }

    public interface CloseListener {
        void onClose();
    }
    private ScaleTextView firstMenuText;
    private ScaleTextView secondMenuText;
    private ScaleTextView thirdMenuText;
    private ScaleTextView fourthMenuText;
    private ScaleTextView fifthMenuText;
    private ScaleTextView sixthMenuText;
    private ScaleTextView seventhMenuText;
    private ScaleTextView eighthMenuText;
    private ScaleTextView ninthMenuText;
    private ScaleTextView tenthMenuText;
    private Bitmap editBitmap;
    private View topBarView;
    private CustomHorizontalScrollView beautyScrollView;
    private CustomHorizontalScrollView effectScrollView;
    private View bottomBarView;

    /**
     * Turns raw touches into editor actions. Its checks have to run in the order written: the
     * progress bar always wins, then the modal layouts, then the open sub-fragments.
     */
    private class EditGestureListener extends GestureDetector.SimpleOnGestureListener {
        public EditGestureListener() {
        }

        /**
         * Returning true here claims the touch sequence for this detector. While work is running,
         * or while the filter or adjust screen is open, the touch is swallowed instead of reaching
         * the default handling.
         */
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            // When the image did not come from the album, the filter and adjust checks below are
            // skipped and the default result is used.
            if (!FragmentEditImage.this.fromAlbum) {
                return super.onDown(motionEvent);
            }
            if (FragmentEditImage.this.getFilterFragment() != null) {
                return true;
            }
            if (FragmentEditImage.this.isAdjustShowing()) {
                Logger2.e("1");
                return true;
            }
            return super.onDown(motionEvent);
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            boolean fromAlbum = FragmentEditImage.this.fromAlbum;
            return super.onScroll(motionEvent, motionEvent2, f, f2);
        }

        /**
         * A single tap is swallowed while work is running or while an out-focus, bottom or
         * whitening layout is visible. In every other case it falls through to return false, so
         * other handlers can still see it.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            Logger2.e("alex back");
            Logger2.e("");
            if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) {
                return true;
            }
            if (!FragmentEditImage.this.isAdjustShowing() && FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null) {
                boolean editable = FragmentEditImage.this.editable;
            }
            if (FragmentEditImage.this.getActivity() != null) {
                ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
            }
            return false;
        }

        /**
         * A fling acts only when it is mostly along one axis and travels more than defaultSize
         * pixels along it. The horizontal test comes first, so a diagonal fling counts only on its
         * longer axis. For example, a move of dx = -150 and dy = 40 is a left swipe because 150 >
         * 40 and 150 > 120. A move of dx = -100 does nothing, because it is under the threshold.
         */
        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
            Logger2.e("");
            try {
                // A tie, where the horizontal and vertical distances are equal, is treated as
                // vertical.
                if (Math.abs(motionEvent2.getX() - motionEvent.getX()) > Math.abs(motionEvent2.getY() - motionEvent.getY())) {
                    // Leftward swipe: the finger ends left of where it started. With the filter
                    // screen open, this steps to the next filter.
                    if (motionEvent.getX() - motionEvent2.getX() > ((float) FragmentEditImage.this.defaultSize)) {
                        if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        // None of the modal layouts may be visible and no body or face
                        // sub-fragment may be open. Otherwise the swipe is consumed without doing
                        // anything.
                        if (!((FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) || FragmentEditImage.this.getFaceLiftFragment() != null || FragmentEditImage.this.getSpringFragment() != null || FragmentEditImage.this.getNoseFragment() != null || FragmentEditImage.this.getEyeFragment() != null || FragmentEditImage.this.getBlurFragment() != null || FragmentEditImage.this.getDarkCircleFragment() != null || FragmentEditImage.this.getSmileFragment() != null || FragmentEditImage.this.getTiltFragment() != null || FragmentEditImage.this.getCropFragment() != null || FragmentEditImage.this.getRotateFragment() != null || FragmentEditImage.this.getMosaicFragment() != null || FragmentEditImage.this.getBreastFragment() != null || FragmentEditImage.this.getMaleAbsFragment() != null || FragmentEditImage.this.getFemaleAbsFragment() != null || FragmentEditImage.this.getChestFragment() != null || FragmentEditImage.this.getFemaleBreastFragment() != null || FragmentEditImage.this.getSkintoneFragment() != null || FragmentEditImage.this.getWaistFragment() != null || FragmentEditImage.this.getPelvisFragment() != null)))) {
                            if (FragmentEditImage.this.getFilterFragment() != null && FragmentEditImage.this.filterManager != null) {
                                FragmentEditImage.this.filterManager.nextFilter();
                            } else if (FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable) {
                                if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                                    ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                                }
                                return false;
                            }
                        }
                    } else if (motionEvent2.getX() - motionEvent.getX() > ((float) FragmentEditImage.this.defaultSize)) {
                        if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                        if (!((FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) || ((FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) || FragmentEditImage.this.getFaceLiftFragment() != null || FragmentEditImage.this.getSpringFragment() != null || FragmentEditImage.this.getNoseFragment() != null || FragmentEditImage.this.getEyeFragment() != null || FragmentEditImage.this.getBlurFragment() != null || FragmentEditImage.this.getDarkCircleFragment() != null || FragmentEditImage.this.getSmileFragment() != null || FragmentEditImage.this.getTiltFragment() != null || FragmentEditImage.this.getCropFragment() != null || FragmentEditImage.this.getRotateFragment() != null || FragmentEditImage.this.getMosaicFragment() != null || FragmentEditImage.this.getBreastFragment() != null || FragmentEditImage.this.getMaleAbsFragment() != null || FragmentEditImage.this.getFemaleAbsFragment() != null || FragmentEditImage.this.getChestFragment() != null || FragmentEditImage.this.getFemaleBreastFragment() != null || FragmentEditImage.this.getSkintoneFragment() != null || FragmentEditImage.this.getWaistFragment() != null || FragmentEditImage.this.getPelvisFragment() != null)))) {
                            if (FragmentEditImage.this.getFilterFragment() != null && FragmentEditImage.this.filterManager != null) {
                                FragmentEditImage.this.filterManager.previousFilter();
                            } else if (FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable) {
                                if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                                    ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                                }
                                return false;
                            }
                        }
                    }
                } else if (motionEvent.getY() - motionEvent2.getY() > ((float) FragmentEditImage.this.defaultSize)) {
                    if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                        return true;
                    }
                    // While a modal layout is showing, an upward swipe is only logged and ignored.
                    if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_whitenning_bottom pass");
                    } else if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_outfocusing_bottom pass");
                    } else if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == 0) {
                        Logger2.e("layout_effect_smoothskin_bottom pass");
                    } else if (FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null && FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.getFilterFragment() == null) {
                        if (FragmentEditImage.this.bottomPanel2 != null && FragmentEditImage.this.bottomPanel2.getVisibility() != View.VISIBLE) {
                            FragmentEditImage.this.animateEditPanel(true);
                        }
                    }
                } else if (motionEvent2.getY() - motionEvent.getY() > ((float) FragmentEditImage.this.defaultSize)) {
                    if (FragmentEditImage.this.progressBar != null && FragmentEditImage.this.progressBar.getVisibility() == 0) {
                        // Unlike the other branches, this one returns false while the progress bar
                        // is visible, so the fling is not consumed.
                        return false;
                    }
                    if (FragmentEditImage.this.getFilterFragment() != null) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.bottomPanel2 != null && FragmentEditImage.this.bottomPanel2.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.beautyLayout != null && FragmentEditImage.this.beautyLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.isAdjustShowing()) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.whitenLayout != null && FragmentEditImage.this.whitenLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if (FragmentEditImage.this.bottomLayout != null && FragmentEditImage.this.bottomLayout.getVisibility() == View.VISIBLE) {
                        FragmentEditImage.this.onBackPressed();
                    } else if ((FragmentEditImage.this.outFocusLayout == null || FragmentEditImage.this.outFocusLayout.getVisibility() != View.VISIBLE) && FragmentEditImage.this.getFaceLiftFragment() == null && FragmentEditImage.this.getSpringFragment() == null && FragmentEditImage.this.getNoseFragment() == null && FragmentEditImage.this.getEyeFragment() == null && FragmentEditImage.this.getBlurFragment() == null && FragmentEditImage.this.getDarkCircleFragment() == null && FragmentEditImage.this.getSmileFragment() == null && FragmentEditImage.this.getTiltFragment() == null && FragmentEditImage.this.getCropFragment() == null && FragmentEditImage.this.getRotateFragment() == null && FragmentEditImage.this.getMosaicFragment() == null && FragmentEditImage.this.getBreastFragment() == null && FragmentEditImage.this.getMaleAbsFragment() == null && FragmentEditImage.this.getFemaleAbsFragment() == null && FragmentEditImage.this.getChestFragment() == null && FragmentEditImage.this.getFemaleBreastFragment() == null && FragmentEditImage.this.getSkintoneFragment() == null && FragmentEditImage.this.getWaistFragment() == null && FragmentEditImage.this.getPelvisFragment() == null && FragmentEditImage.this.getAutoBeautyFragment() == null && FragmentEditImage.this.editable && FragmentEditImage.this.getActivity() != null) {
                        if (!FragmentEditImage.this.fromAlbum && FragmentEditImage.this.getActivity() != null) {
                            ((JPActivity) FragmentEditImage.this.getActivity()).isBackBlocked();
                        }
                        return false;
                    }
                    // Any open layer that was not handled above still consumes the downward swipe
                    // here.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * The pinch gesture drives the out-focus blur strength. It is active only while the out-focus
     * layout is visible.
     */
    private class FadeScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            Logger2.e("scalee1!!!!!!!!!");
            // Returning false here makes the detector ignore the rest of the pinch. Scaling
            // therefore never starts unless the out-focus layout is visible and the draw view
            // exists.
            if (FragmentEditImage.this.outFocusLayout == null || FragmentEditImage.this.outFocusLayout.getVisibility() != View.VISIBLE || FragmentEditImage.this.drawView == null) {
                return false;
            }
            FragmentEditImage.this.drawView.showFadeGuide();
            return true;
        }

        /**
         * The fade guide is hidden only under the same condition that showed it, so a pinch that
         * never began leaves the guide alone.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE && FragmentEditImage.this.drawView != null) {
                FragmentEditImage.this.drawView.hideFadeGuide();
            }
            super.onScaleEnd(scaleGestureDetector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            // Span changes under 4 pixels are ignored. Returning false keeps the previous span as
            // the reference point, so slow pinches still add up until they pass the threshold.
            if (Math.abs(scaleGestureDetector.getPreviousSpan() - scaleGestureDetector.getCurrentSpan()) < 4.0f) {
                return false;
            }
            float f;
            if (FragmentEditImage.this.outFocusLayout != null && FragmentEditImage.this.outFocusLayout.getVisibility() == View.VISIBLE) {
                if (FragmentEditImage.this.blurFilterH != null) {
                    // The scale factor is clamped to 0.8..1.2 and turned into a step of -20..+20
                    // progress points per event. For example, a factor of 1.1 gives +10, and a
                    // factor of 0.5 clamps to 0.8 and gives -20.
                    f = (Math.max(Math.min(scaleGestureDetector.getScaleFactor(), 1.2f), 0.8f) - 1.0f) * 100.0f;
                    float progress = (float) FragmentEditImage.this.focusSeekBar.getProgress();
                    // The new progress is kept within 0..100. For example, 95 + 10 becomes 100,
                    // and 5 - 20 becomes 0.
                    float max = Math.max(Math.min(progress + f, 100.0f), 0.0f);
                    FragmentEditImage.this.focusSeekBar.setValue((int) max);
                    if (FragmentEditImage.this.blurFilterH != null) {
                        // ratio = progress / 200 + 0.1, capped at 0.5. It reaches the cap once
                        // progress is 80 or more. For example, progress 60 gives 0.4, and progress
                        // 0 gives 0.1.
                        float ratio = Math.min(max / 200.0f + 0.1f, 0.5f);
                        // Both blur passes get ratio + 0.1, which stays within 0.2..0.6. For
                        // example, progress 60 gives a radius of 0.5.
                        f = 0.1f + ratio;
                        FragmentEditImage.this.blurFilterH.setRadius(f);
                        // The horizontal and vertical passes always share one radius. If they
                        // differed, the blur would stretch along one axis.
                        FragmentEditImage.this.blurFilterV.setRadius(f);
                        // The GL view redraws only on request, so the new radius would not show
                        // without this call.
                        FragmentEditImage.this.glView.requestRender();
                        if (FragmentEditImage.this.drawView != null && FragmentEditImage.this.drawView.getVisibility() == View.VISIBLE) {
                            // The fade circle's radius uses the view's shorter side times ratio.
                            // For example, a 1080 x 1920 view at ratio 0.4 gives 432 pixels. At
                            // the cap of 0.5, the circle spans the full shorter side.
                            int min = (int) (((float) Math.min(FragmentEditImage.this.drawView.getWidth(), FragmentEditImage.this.drawView.getHeight())) * ratio);
                            FragmentEditImage.this.drawView.setFadeRadius(min);
                            FragmentEditImage.this.drawView.invalidate();
                        }
                    }
                    Logger2.e("SCALE EDIT PRE " + max);
                    // The event is consumed only after the seek bar and the blur have both been
                    // updated.
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Closes the chrome of the tool that was open (its title) and puts the OK bar away: the state
     * becomes NEED_SAVE when the photo has unsaved edits, SAVED otherwise.
     */
    private void hideEditViews() {
        if (beautyTitleLayout != null) {
            beautyTitleLayout.setVisibility(View.GONE);
        }
        setSaveState(albumDirty ? SaveState.NEED_SAVE : SaveState.SAVED);
    }

    /** A tool's result is now the edited image: it needs saving, and the tool's chrome goes. */
    private void onEditApplied() {
        markNeedSave();
        hideEditViews();
    }

    /** The crop changed the image's size; the size record and the small-image flag follow it. */
    private void onCropApplied() {
        Bitmap edited = CameraAppState.lastBitmap;
        if (edited != null && !edited.isRecycled()) {
            editImageSize = new int[]{edited.getWidth(), edited.getHeight()};
            updateSmallImageFlag();
        }
    }

    /** True when the open tool was left untouched, so OK only closes it. */
    private boolean isUnchanged() {
        // The whitening and softening panels open with their bar at 0.
        if (whitenLayout != null && whitenLayout.getVisibility() == View.VISIBLE) {
            return intensitySeekBar.getProgress() == 0;
        }
        if (bottomLayout != null && bottomLayout.getVisibility() == View.VISIBLE) {
            return bottomSeekBar.getProgress() == 0;
        }
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof JPBeautyFragment && fragment.isAdded()) {
                return !((JPBeautyFragment) fragment).isEdited();
            }
        }
        return false;
    }

    /** The chosen stamp stays with the photo; it is drawn when the photo is saved. */
    private void finishLogoEdit() {
        if (logoChanged) {
            markNeedSave();
        }
        hideEditViews();
    }

    /** Shows or hides the edit tools panel. */
    private void showEditMenu(boolean show) {
        if (bottomPanel2 != null) {
            bottomPanel2.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the editor's tab bar. The edit tools stay closed: their Edit tab opens them once the
     * picture is loaded (from the album it is loaded only then).
     */
    private void showUi() {
        CameraAppState.isUiHidden = false;
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.VISIBLE);
        }
    }

    /** Leaves the editor's bars hidden, as the host asked. */
    private void keepUiHidden() {
        if (bottomLayout3 != null) {
            bottomLayout3.setVisibility(View.INVISIBLE);
        }
        showEditMenu(false);
    }

    /** The save button shows whether the photo on screen is saved. */
    private void updateSaveButton(boolean saved) {
        if (saveButton != null) {
            saveButton.setSelected(saved);
        }
    }

    private void animateSubMenu(boolean show, boolean animated) {
        if (subMenuLayout != null) {
            subMenuLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** After a save the menus take clicks again. */
    private void refreshEditState() {
        canEdit = true;
        setRippleClickEnabled(true);
    }

    /**
     * Puts the filter strength back to {@code progress}: the strength bar shows it and the
     * renderer gets it. The bar reports the change only when {@code fromUser} is true.
     */
    private void setProgress(int progress, boolean fromUser) {
        if (strengthSeekBar != null) {
            strengthSeekBar.setValue(progress, fromUser);
        }
        // The renderer has a strength to set only once a filter has been built.
        if (filterFactory != null && filterBuilt) {
            filterFactory.setStrength(progress);
        }
    }

    /** Set once applyFilter has built a filter (the renderer's level adjuster exists then). */
    private boolean filterBuilt;

    /** Decodes the photo at {@code uri} as the image to edit (the collage path). */
    private void loadBitmapFromUri(Uri uri) {
        if (getActivity() == null) {
            return;
        }
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
            CameraAppState.lastBitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            CameraAppState.lastBitmap = null;
        }
        if (CameraAppState.lastBitmap != null) {
            applyImageUri(uri);
        } else {
            hideOverlay();
            showToast(true, getString(R.string.fail_load_external_picture));
        }
    }

    /** Closes the editor: the album takes it off its screen, any other host finishes. */
    private void closeEditor() {
        if (getActivity() instanceof ActivityAlbum) {
            ((ActivityAlbum) getActivity()).closeEditor();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** The progress spinner shows while a tool works on the image. */
    public void showSaveProgress(boolean show) {
        if (progressBar != null) {
            progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /** A tool asks to allow or stop sharing while it works. */
    public void setShareEnabled(boolean enabled) {
        if (btnShare != null) {
            btnShare.setEnabled(enabled);
        }
    }

    /** The album's detail pager locks its swipe through this while a tool is open. */
    public void setConfirmListener(ConfirmListener listener) {
        this.actionListener = listener;
    }

    /**
     * Delete confirmed: in the album the shown photo is deleted there; elsewhere the photo being
     * edited leaves MediaStore and storage and the editor closes.
     */
    @Override
    protected void onExitConfirmed() {
        super.onExitConfirmed();
        if (getActivity() instanceof ActivityAlbum) {
            ActivityAlbum album = (ActivityAlbum) getActivity();
            closeEditor();
            album.onEditConfirmed();
            return;
        }
        String path = CameraAppState.lastImagePath != null ? CameraAppState.lastImagePath
                : (CameraAppState.outputUri != null ? CameraAppState.outputUri.getPath() : null);
        if (path != null && getActivity() != null) {
            getActivity().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            new File(path).delete();
            CameraAppState.needRefreshGallery = true;
        }
        closeEditor();
    }
}
