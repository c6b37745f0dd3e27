package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.logo.FragmentLogo;
import com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit;
import com.cysavan.android.gpulumera.gallery.FragmentAlbumDetail;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.ui.CustomHorizontalScrollView;
import com.cysavan.android.gpulumera.util.MoveGestureDetector;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.FilterShader;
import com.elvaren.android.engine.filter.ImageEffect;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StartPointSeekBar;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.util.Log2;
import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class FragmentEditImage extends EditFragment implements ImageSaver.SaveCallback,
        StartPointSeekBar.OnSeekListener {
    private ConstraintLayout filterContainer;
    private ScaleTextView whiteningText;
    private ScaleTextView focusText;
    private ScaleTextView softenText;
    private ScaleTextView liquifyText;
    private ScaleTextView faceliftText;
    private ScaleTextView springText;
    private ScaleTextView noseText;
    private ScaleTextView eyeText;
    private ScaleTextView blemishText;
    private ScaleTextView darkCircleText;
    private ScaleTextView skinToneText;
    private ScaleTextView smileText;
    private ScaleTextView waistText;
    private ConstraintLayout whitenLayout;
    private StartPointSeekBar seekBar;
    private Bitmap bitmap;
    private ConstraintLayout outFocusLayout;
    private ImageEffect currentEffect;
    private ConstraintLayout softenLayout;
    private ProgressBar progressBar;
    private ImageSaver imageSaver;
    private TextView titleText;
    private TextView bottomText;
    private boolean edited;
    private ScaleConstraintLayout menuLayout;
    private boolean fromAlbum;
    private ImageView logoView;
    private PointF logoOffset;
    private ConstraintLayout overlayLayout;
    private ConstraintLayout contentLayout;
    private boolean processing;
    private View rootView;
    private GLImageView glView;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private MoveGestureDetector moveDetector;
    private ConstraintLayout bottomLayout;
    private ScaleTextView adjustText;
    private View dimView;
    private ConstraintLayout bottomPanel;
    private CustomHorizontalScrollView editScroll;
    private CustomHorizontalScrollView beautyScroll;
    private CustomHorizontalScrollView bodyScroll;
    private View adjustView;
    private ConstraintLayout adjustLayout;
    private int defaultProgress = 120;
    private FragmentLogo logoFragment = null;
    private boolean hasLogo = false;
    private int selectedLogo = -1;
    private FragmentStickerEdit stickerFragment = null;
    private FragmentAdjust adjustFragment = null;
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

    public interface CancelListener {
        void onCancel();
    }

    public enum SaveState {
        SAVED,
        EDIT,
        NEED_SAVE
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
                applyShader();
                // applyShader may already close the adjust panel. The check is repeated so the
                // fragment is finished only if it is still showing.
                if (isAdjustShowing()) {
                    adjustFragment.finish();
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
                applyShader();
                showPanel(false, this.whitenLayout);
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
                applyShader();
                showPanel(false, this.outFocusLayout);
                return;
            }
            return;
        }
        ConstraintLayout softenLayout = this.softenLayout;
        if (softenLayout != null && softenLayout.getVisibility() == View.VISIBLE) {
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
                applyShader();
                showPanel(false, this.softenLayout);
                return;
            }
            return;
        }
        // Fragment-based tools produce their result asynchronously on a background scheduler. The
        // edit bitmap is replaced only on the main thread, inside onSuccess.
        if (getLiquifyFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            try {
                // Applying the tool can throw synchronously. Those exceptions are caught and
                // printed, and the tool stays open.
                Single<Bitmap> task = getLiquifyFragment().apply(CameraAppState.editBitmap);
                if (task != null) {
                    task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                            if (FragmentEditImage.this.getLiquifyFragment().isLiquify()) {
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
                            CameraAppState.editBitmap = bitmap;
                            FragmentEditImage.this.glView.setImage(CameraAppState.editBitmap);
                            // The tool is removed only after the new bitmap is shown, so the view
                            // never displays an empty image.
                            FragmentEditImage.this.getLiquifyFragment().remove();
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
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                        if (CameraAppState.editBitmap != null
                                && !CameraAppState.editBitmap.isRecycled()) {
                            CameraAppState.editBitmap.recycle();
                            CameraAppState.editBitmap = null;
                        }
                        CameraAppState.editBitmap = bitmap;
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
                Single<Bitmap> task = getNoseFragment().apply(CameraAppState.editBitmap);
                if (task != null) {
                    task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                            CameraAppState.editBitmap = bitmap;
                            FragmentEditImage.this.glView.setImage(CameraAppState.editBitmap);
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
            Single<Bitmap> task = getEyeFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                        if (CameraAppState.editBitmap != null
                                && !CameraAppState.editBitmap.isRecycled()) {
                            CameraAppState.editBitmap.recycle();
                            CameraAppState.editBitmap = null;
                        }
                        CameraAppState.editBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(CameraAppState.editBitmap);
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
        if (getSexyFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSexyFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                        if (CameraAppState.editBitmap != null
                                && !CameraAppState.editBitmap.isRecycled()) {
                            CameraAppState.editBitmap.recycle();
                            CameraAppState.editBitmap = null;
                        }
                        CameraAppState.editBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getSexyFragment().remove();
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
        if (getBlemishFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getBlemishFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getBlemishFragment().remove();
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
            Single<Bitmap> task = getDarkCircleFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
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
        if (getSkinToneFragment() != null) {
            if (isUnchanged()) {
                onBackPressed();
                return;
            }
            Single<Bitmap> task = getSkinToneFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
                        FragmentEditImage.this.glView.setImage(bitmap);
                        FragmentEditImage.this.getSkinToneFragment().remove();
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
            Single<Bitmap> task = getSmileFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getWaistFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getPelvisFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getTiltFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                        if (CameraAppState.editBitmap != null
                                && !CameraAppState.editBitmap.isRecycled()) {
                            CameraAppState.editBitmap.recycle();
                            CameraAppState.editBitmap = null;
                        }
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getCropFragment().crop(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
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
                        if (CameraAppState.editBitmap != null
                                && !CameraAppState.editBitmap.isRecycled()) {
                            CameraAppState.editBitmap.recycle();
                            CameraAppState.editBitmap = null;
                        }
                        FragmentEditImage.this.imageSaver.setBitmap(bitmap);
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getRotateFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getMosaicFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        // The previous bitmap is not recycled before replacement in this branch.
                        CameraAppState.editBitmap = bitmap;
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
            Single<Bitmap> task = getAutoBeautyFragment().apply(CameraAppState.editBitmap);
            if (task != null) {
                task.subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleObserver<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        CameraAppState.editBitmap = bitmap;
                        // The saver is updated to the new edit bitmap so later saves use the
                        // beautified image.
                        FragmentEditImage.this.imageSaver.setBitmap(CameraAppState.editBitmap);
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
                imageSaver.save(CameraAppState.editBitmap, new ImageSaver.ResultCallback() {
                    @Override
                    public void onResult(Bitmap bitmap) {
                        if (FragmentEditImage.this.progressBar != null) {
                            FragmentEditImage.this.progressBar.setVisibility(View.GONE);
                        }
                        // A null or recycled result means the filtered save did not produce a
                        // usable bitmap. In that case the stickers stay unmerged and the state is
                        // marked as needing a save.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            CameraAppState.editBitmap = bitmap;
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
                            FragmentEditImage.this.stickerFragment.drawStickers(canvas);
                            // Only the part of the sticker layer that covers the displayed image
                            // is copied, then scaled onto the full edit bitmap. The source right
                            // edge is width minus left, and the source bottom reduces to the
                            // bottom computed above. With the numbers above, the 1080x1440 region
                            // at (0, 240) is stretched onto the whole bitmap.
                            new Canvas(CameraAppState.editBitmap)
                                    .drawBitmap(stickerLayer,
                                    new Rect(left, top, stickerLayer.getWidth() - left,
                                    stickerLayer.getHeight() - (stickerLayer.getHeight() - bottom)),
                                    new Rect(0, 0, CameraAppState.editBitmap.getWidth(),
                                    CameraAppState.editBitmap.getHeight()), new Paint(Paint.ANTI_ALIAS_FLAG));
                            if (CameraAppState.editBitmap != null) {
                                // After the filter has been baked into the bitmap, the shader is
                                // reset to a plain filter so the effect is not applied twice on
                                // screen.
                                FragmentEditImage.this.glView.setShader(new FilterShader(new ImageFilter()));
                                FragmentEditImage.this.glView.setImage(CameraAppState.editBitmap);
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
        if (getOverlayFragment() != null) {
            GLImageView view = glView;
            // The overlay is baked through the shader. If no shader exists, the overlay is left
            // open and the image is only flagged as needing a save.
            if (view != null && view.getShader() != null) {
                ProgressBar progressBar = this.progressBar;
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                applyShader();
                ConstraintLayout overlayLayout = this.overlayLayout;
                if (overlayLayout != null) {
                    overlayLayout.setVisibility(View.GONE);
                }
                // The overlay panel is hidden before the fragment is removed so no stale overlay
                // stays on screen.
                getOverlayFragment().remove();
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
        if (getBodyShapeFragment() != null) {
            // The apply call is chained directly, which assumes the body tools never return a null
            // task.
            getBodyShapeFragment().apply(CameraAppState.editBitmap).subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread())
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
                    if (bitmap != CameraAppState.editBitmap
                            && CameraAppState.editBitmap != null
                            && !CameraAppState.editBitmap.isRecycled()) {
                        CameraAppState.editBitmap.recycle();
                        CameraAppState.editBitmap = null;
                    }
                    CameraAppState.editBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getBodyShapeFragment().remove();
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
        if (getBodySlimFragment() != null) {
            getBodySlimFragment().apply(CameraAppState.editBitmap).subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread())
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
                    if (bitmap != CameraAppState.editBitmap
                            && CameraAppState.editBitmap != null
                            && !CameraAppState.editBitmap.isRecycled()) {
                        CameraAppState.editBitmap.recycle();
                        CameraAppState.editBitmap = null;
                    }
                    CameraAppState.editBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getBodySlimFragment().remove();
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
        if (getBodyLengthFragment() != null) {
            getBodyLengthFragment().apply(CameraAppState.editBitmap).subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread())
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
                    if (bitmap != CameraAppState.editBitmap
                            && CameraAppState.editBitmap != null
                            && !CameraAppState.editBitmap.isRecycled()) {
                        CameraAppState.editBitmap.recycle();
                        CameraAppState.editBitmap = null;
                    }
                    CameraAppState.editBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getBodyLengthFragment().remove();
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
        if (getBodyCurveFragment() != null) {
            getBodyCurveFragment().apply(CameraAppState.editBitmap).subscribeOn(Schedulers.a()).observeOn(AndroidSchedulers.mainThread())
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
                    if (bitmap != CameraAppState.editBitmap
                            && CameraAppState.editBitmap != null
                            && !CameraAppState.editBitmap.isRecycled()) {
                        CameraAppState.editBitmap.recycle();
                        CameraAppState.editBitmap = null;
                    }
                    CameraAppState.editBitmap = bitmap;
                    FragmentEditImage.this.glView.setImage(bitmap);
                    FragmentEditImage.this.getBodyCurveFragment().remove();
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
}
