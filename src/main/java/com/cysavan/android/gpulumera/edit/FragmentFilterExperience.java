/*
 * Lets the user try filters on one of two bundled sample pictures, a scene and a selfie, shown in
 * a GL image view. On init, sample PNGs are written to app storage on an IO thread if they are
 * missing. Completion selects the scene sample through setMode, whose loadImage decodes and
 * downsizes the file off the main thread into editBitmap, and showEditImage then hands it to the
 * GL view with the current shader. A child FilterFragment and the filter manager drive filter
 * choice, and their callbacks build an AdjustShader, store it in the shader field and set it on
 * the view. Horizontal flings step through filters, and a visible loading spinner blocks touches
 * and swipes.
 */
package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.camera.CameraData.PageState;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.cysavan.android.gpulumera.filter.FilterRenderer;
import com.cysavan.android.gpulumera.filter.FilterSetLoader;
import com.cysavan.android.gpulumera.filter.ui.FilterFragment;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.cysavan.android.jni.ImageNativeLibrary;
import com.elvaren.android.engine.base.EngineBase;
import com.elvaren.android.engine.base.common.Rotation;
import com.elvaren.android.engine.filter.AdjustShader;
import com.elvaren.android.engine.filter.ImageFilter;
import com.elvaren.android.engine.view.GLImageView;
import com.elvaren.android.engine.view.GLTextureBase;
import com.elvaren.base.animation.AnimationType;
import com.elvaren.base.animation.AnimatorBuilder;
import com.elvaren.base.ui.LetterSpacingTextView;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;
import com.cysavan.android.gpulumera.R;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Sight, Selfie 이미지에 필터 적용하기 위한 Fragment
 */
public class FragmentFilterExperience extends CandyFragment {
    public static final String TAG = "FragmentFilterExperience";

    /**
     * Which sample picture is active; setMode switches between them and ignores a repeat of the
     * current one.
     */
    public enum ImageSource {SIGHT, SELFIE}

    /**
     * Implemented by the host to hear of a cancel, from the button or a back press, and of each
     * switch to a sample; only setMode and cancelEdit call it.
     */
    public interface EditCallback {
        void onCancel();

        void onSightSelected();

        void onSelfieSelected();
    }

    /**
     * Fed by the camera-area touch listener only while the spinner is hidden; it routes flings to
     * FilterGestureListener.
     */
    private GestureDetector gestureDetector;
    private ConstraintLayout root;
    private GLImageView glView;
    private CandyCircleProgress saveProgress;
    private TextView toastText;

    private LetterSpacingTextView filterExperienceText;

    /**
     * Last shader built by the filter-manager callbacks; while it is null, showEditImage waits one
     * second and uses a plain AdjustShader instead.
     */
    private AdjustShader shader;
    /**
     * Written by decodeImage on an IO thread and read on the main thread by handleResult; on
     * success it holds the decoded image with even width and height.
     */
    private Bitmap editBitmap;
    private Uri imageUri;
    /**
     * Observer of the current image load; loadImage disposes it before starting a new one, so only
     * the latest load reaches handleResult.
     */
    private DisposableObserver<Boolean> loadSubscriber;
    /**
     * Receives completion of prepareSampleImages on the main thread and then selects the scene
     * sample, which starts the first load.
     */
    private CompletableObserver imageLoadObserver;
    private File sightFile;

    private File selfieFile;

    private DisplayHelper textFitter;

    private FilterRenderer shaderFactory;

    /**
     * Created in init or again from onActivityResult; it is passed to the child FilterFragment,
     * and its callbacks replace the shader field.
     */
    private CandyFilterManager filterManager;
    private FrameLayout filterFrame;

    private int swipeThreshold = 120; // 필터 변환을 위한 swipe threshold 120px

    /**
     * Starts as null, so the first setMode call always passes its equality check.
     */
    private ImageSource mode;
    private EditCallback callback;

    private ScaleImageView cancelButton;
    private ScaleImageView randomButton;
    private TextView sightText;
    private TextView selfieText;

    /**
     * File names under filesDir/drawable/ where prepareSampleImages writes the samples; existing
     * files are reused, not rewritten.
     */
    private String sampleSightFileName = "sample_sight.png";
    private String sampleSelfieFileName = "sample_selfie.png";

    private ConstraintLayout bottomButtons;

    public static FragmentFilterExperience newInstance() {
        return new FragmentFilterExperience();
    }

    @Override
    protected int getLayoutRes() {
        return com.cysavan.android.gpulumera.R.layout.fragment_filter_experience;
    }

    @Override
    protected void findViews(View root) {
        this.root = (ConstraintLayout) root.findViewById(R.id.ly_root);

        // Both bottom heights are taken from CameraAppState rather than from the layout resource.
        root.findViewById(com.cysavan.android.gpulumera.R.id.layout_bottom).getLayoutParams().height = CameraAppState.bottomLayoutHeight;
        bottomButtons = (ConstraintLayout) root.findViewById(com.cysavan.android.gpulumera.R.id.layout_bottom_buttons);

        cancelButton = (ScaleImageView) root.findViewById(com.cysavan.android.gpulumera.R.id.btn_edit_cancel);
        randomButton = (ScaleImageView) root.findViewById(com.cysavan.android.gpulumera.R.id.btn_random_fx);
        sightText = (TextView) root.findViewById(com.cysavan.android.gpulumera.R.id.tv_sight);
        selfieText = (TextView) root.findViewById(com.cysavan.android.gpulumera.R.id.tv_selfie);
        filterExperienceText = (LetterSpacingTextView) root.findViewById(com.cysavan.android.gpulumera.R.id.tv_filter_experience);

        filterFrame = (FrameLayout) root.findViewById(com.cysavan.android.gpulumera.R.id.frame_filter);

        // Null-checked, unlike the other views; when present, its text gets an opaque dark gray
        // and its shadow is cleared.
        if (filterExperienceText != null) {
            filterExperienceText.setTextColor(0xFF454545);
            filterExperienceText.setShadowLayer(0, 0, 0, 0);
        }

        bottomButtons.getLayoutParams().height = CameraAppState.bottomButtonsHeight;

        // Clicks on these four views are handled in onClickView.
        cancelButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);

        sightText.setOnClickListener(this);
        selfieText.setOnClickListener(this);

        // 이미지 뷰 터치
        View view = root.findViewById(com.cysavan.android.gpulumera.R.id.layout_camera);
        // While the spinner is visible the touch returns false, so events are not consumed and no
        // filter change can start during a load; otherwise every event goes to the gesture
        // detector.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                    return false;
                }
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The view is found as GLTextureBase and held as GLImageView; later code casts it to View
        // for alpha and animation.
        glView = (GLTextureBase) root.findViewById(com.cysavan.android.gpulumera.R.id.surfaceView);

        saveProgress = (CandyCircleProgress) root.findViewById(com.cysavan.android.gpulumera.R.id.pb_save);     // 로딩 이미지
        // The spinner starts visible and stays so until showEditImage finishes setting the image,
        // which keeps gestures blocked until then.
        saveProgress.setVisibility(View.VISIBLE);

        toastText = (TextView) root.findViewById(com.cysavan.android.gpulumera.R.id.tv_edit_toast);
    }

    @Override
    protected void init() {
        // The renderer singleton gets a callback that asks the GL view for a redraw, and it is
        // initialised with a context here before the filter callbacks call createShader.
        shaderFactory = FilterRenderer.FilterControllerHolder.getInstance(() -> {
            releaseGlView();
        });
        shaderFactory.init(getContext());
        gestureDetector = new GestureDetector(getActivity(), new FilterGestureListener());
        textFitter = DisplayHelper.getInstance(getContext());
        // Both sample labels get one dimension size and the title another, each using the app
        // font.
        textFitter.applyTextSize(FontHelper.getFont(getContext()),
                com.cysavan.android.gpulumera.R.dimen.fragment_edit_beauty_tv_move_text_size, new TextView[]{sightText, selfieText});
        textFitter.applyTextSize(FontHelper.getFont(getContext()), com.cysavan.android.gpulumera.R.dimen.di_11,
                new TextView[]{filterExperienceText});

        imageLoadObserver = new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable b) {
                Logger2.d("imageLoadObserver onSubscribe");
            }

            @Override
            public void onError(Throwable e) {
                Logger2.e("imageLoadObserver onError : " + e.toString());
            }

            @Override
            public void onComplete() {
                Logger2.d("imageLoadObserver onComplete");
                // Runs on the main thread because prepareSampleImages observes on it; errors are
                // only logged, so no sample gets selected then.
                setMode(ImageSource.SIGHT);
            }
        };

        // Built only when no manager exists yet, with category id -1, the same default
        // onActivityResult uses when the result carries no filterId.
        if (filterManager == null) {
            initFilterManager(-1);
        }

        // Sample preparation runs asynchronously, so the filter fragment is shown right away,
        // before any image is loaded.
        prepareSampleImages();

        showFilterFragment();
    }

    /**
     * Only asks the GL view to render again, and does nothing before findViews has set the view.
     */
    private void releaseGlView() {
        if (glView != null) {
            glView.requestRender();
        }
    }

    private void showFilterFragment() {
        // Replaces whatever is in filterFrame, so calling this again from onActivityResult swaps
        // in a fresh FilterFragment bound to the new manager; commitNowAllowingStateLoss runs the
        // transaction at once, even after state is saved.
        getChildFragmentManager().beginTransaction()
                .replace(filterFrame.getId(), FilterFragment.Factory.newInstance(filterManager, new FilterFragment.FilterCallback() {
                    @Override
                    public void onFilterSelectionRequested() {
                    }

                    @Override
                    public void onStoreRequested() {
                        showToast(getString(com.cysavan.android.gpulumera.R.string.filter_favor_explain_way));
                    }

                    @Override
                    public void onFilterManagerMissing() {
                        // If the fragment reports no manager, an error toast is shown and this
                        // screen is detached.
                        showToast(true, getString(com.cysavan.android.gpulumera.R.string.problem_retry));
                        detachFragment();
                    }
                }), "frag_filter_ex")
                        .commitNowAllowingStateLoss();
    }

    /**
     * Set from prepareSampleImages on the IO thread; setMode does nothing for SIGHT while this is
     * null.
     */
    public void setSightFile(File sightFile) {
        this.sightFile = sightFile;
    }

    public void setSelfieFile(File file) {
        this.selfieFile = file;
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter animationEndListener) {
        // No enter animation is played: both hooks run immediately and the passed listener is
        // never called.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected void exitAnim(AnimatorListenerAdapter animationEndListener) {
        // Exit finishes at once by calling the end callback directly with a null animator.
        if (animationEndListener != null) {
            animationEndListener.onAnimationEnd(null);
        }
    }

    private void prepareSampleImages() {
        // Without an attached context nothing is prepared, so no sample gets selected.
        if (getContext() == null) return;
        Completable
                .create(emitter -> {
                    String filesDir = getContext().getFilesDir().getAbsolutePath();
                    String drawalbeDir = filesDir + "/drawable/";
                    File drawableDirectory = new File(drawalbeDir);
                    File selfie = new File(drawalbeDir + sampleSelfieFileName);
                    File sight = new File(drawalbeDir + sampleSightFileName);

                    if (!drawableDirectory.exists()) {
                        drawableDirectory.mkdirs();
                    }

                    if (!sight.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), com.cysavan.android.gpulumera.R.drawable.trial_img_scene);
                        saveBitmap(sight, bitmap, Bitmap.CompressFormat.PNG, 100);
                    }

                    setSightFile(sight);

                    if (!selfie.exists()) {
                        // Which selfie resource is used depends on the device locale's country, as
                        // isLatinLocale decides.
                        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                                isLatinLocale() ? com.cysavan.android.gpulumera.R.drawable.trial_img_selfie_b
                                        : com.cysavan.android.gpulumera.R.drawable.trial_img_selfie_w);
                        saveBitmap(selfie, bitmap, Bitmap.CompressFormat.PNG, 100);
                    }

                    setSelfieFile(selfie);

                    emitter.onComplete();

                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(imageLoadObserver);
    }

    /**
     * Returns false and detaches the screen for a null uri or for a file that isTrialImage
     * accepts; otherwise it starts an async decode and returns true before that finishes.
     */
    public boolean loadImage(Uri uri) {
        if (uri == null) {
            // 잘못된 경우 예외처리
            detachFragment();
            return false;
        } else {
            // not trial picture
            if (!isTrialImage(uri.getPath())) {
                // Disposing the old observer makes a decode still in flight stop at its next
                // disposal check and drop its result.
                if (loadSubscriber != null && !loadSubscriber.isDisposed()) {
                    loadSubscriber.dispose();
                }

                loadSubscriber = new DisposableObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        handleResult((Boolean) result);
                    }

                    public void handleResult(Boolean result) {
                        // A detached fragment drops the result, leaving editBitmap set but unused
                        // until the next decode releases it.
                        if (isDetached()) {
                            return;
                        }

                        // A failed decode hides the whole screen and shows a red toast held for
                        // 700 ms.
                        if (!result) {
                            hideRootLayout();

                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFadingToast(getString(com.cysavan.android.gpulumera.R.string.fail_load_external_picture), 700, false);
                                    }
                                });
                            }
                            return;
                        }

                        Logger2.e("");

                        showEditImage(editBitmap);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                };

                Observable
                        .create((ObservableOnSubscribe<Boolean>) observableEmitter -> {
                            // The field is read when the source runs on the IO scheduler; a load
                            // already disposed by a newer loadImage call emits nothing.
                            if (loadSubscriber != null) {
                                if (loadSubscriber.isDisposed()) {
                                    return;
                                }
                                // decodeImage stores the bitmap in editBitmap and returns only a
                                // success flag; a false from a failed decode reaches handleResult,
                                // while emissions to a disposed observer are dropped by RxJava.
                                observableEmitter.onNext(decodeImage(loadSubscriber));
                                observableEmitter.onComplete();
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(loadSubscriber);

                return true;
            } else {
                detachFragment();
                return false;
            }
        }
    }

    /**
     * Reads only the bounds and returns true when the width or the height is exactly 512 px; a
     * 512×300 file counts, a 513×513 file does not, and an unreadable file leaves both values at
     * -1 and so returns false.
     */
    protected boolean isTrialImage(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        return options.outWidth == 512 ||
                options.outHeight == 512;
    }

    protected void hideRootLayout() {
        root.setVisibility(View.INVISIBLE);
    }

    /**
     * Uses the app's primary color for positive messages and a red background otherwise; the text
     * fades in over 400 ms, stays for duration ms, fades out over 500 ms and is then set GONE. Any
     * exception is logged and the toast is skipped.
     */
    public void showFadingToast(String msg, int duration, boolean bPositive) {

        try {
            toastText.setText(msg);
            toastText.bringToFront();
            if (bPositive) {
                toastText.setBackgroundColor(CameraAppState.primaryColor);
            } else {
                toastText.setBackgroundColor(Color.parseColor("#ff4444"));  // 에러 알렛
            }

            AnimatorBuilder.with(AnimationType.FadeIn).duration(400L).listener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    toastText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The fade-out is chained from the end of the fade-in, so the hold time counts
                    // from full visibility; a duration of 700 gives about 400 + 700 + 500 = 1600
                    // ms on screen.
                    AnimatorBuilder.with(AnimationType.FadeOut).duration(500L).delay(duration).listener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            toastText.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    }).playOn(toastText);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).playOn(toastText);

        } catch (Exception e) {
            Logger2.e("error : " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called on the IO thread and reads imageUri, so setMode must set that before calling
     * loadImage. Returns true only when editBitmap now holds the new image, and false on cancel or
     * on any exception.
     */
    private boolean decodeImage(DisposableObserver<Boolean> subscriber) {
        InputStream stream;

        String path;
        try {
            // Release data used to edit before. The bitmap may still be shown or pending for the
            // view, so only the reference is dropped and the collector frees it.
            if (editBitmap != null && !editBitmap.isRecycled()) {
                editBitmap = null;
            }

            // getPath() -> storage path
            path = imageUri.getPath();
            stream = new FileInputStream(path);

            // The cancellation check is repeated before each costly step (bounds read, full
            // decode, resize), so a superseded load stops early.
            if (subscriber != null && subscriber.isDisposed()) {
                stream.close();
                return false;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the dimensions and consumes the stream, so the file is
            // reopened for the real decode.
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();

            stream = new FileInputStream(path);
            Bitmap pureBitmap;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inMutable = true;
            opt.inPreferQualityOverSpeed = true;
            // The threshold is the engine's lowerBound, or 4000 when that is 0; at 4000, a
            // 4032×3024 file is decoded at half size, 2016×1512.
            int region = EngineBase.lowerBound == 0 ? 4000 : EngineBase.lowerBound;

            if (options.outWidth >= region || options.outHeight >= region) {
                Logger2.e("setEditImgFromUri sampling 2 : " + options.outWidth + " " + options.outHeight + " " + EngineBase.lowerBound);
                opt.inSampleSize = 2;
            }

            pureBitmap = BitmapFactory.decodeStream(stream, null, opt);
            stream.close();

            // Cancelled after the decode: the new bitmap is recycled, since nothing else
            // references it.
            if (subscriber != null && subscriber.isDisposed()) {
                if (pureBitmap != null && !pureBitmap.isRecycled()) {
                    pureBitmap.recycle();
                }
                return false;
            }

            // resizeBitmap may recycle pureBitmap and return a new one, so the later isRecycled
            // checks stop a bitmap from being freed twice.
            Bitmap afterResize = resizeBitmap(pureBitmap);

            // Width and height are forced even by dropping one pixel from an odd side; 1001×750
            // becomes 1000×750.
            if (afterResize.getWidth() % 2 != 0 || afterResize.getHeight() % 2 != 0) {
                Logger2.e("setEditImgFromUri size % 2 is not , resizing");

                afterResize = Bitmap.createScaledBitmap(afterResize,
                        afterResize.getWidth() - afterResize.getWidth() % 2,
                        afterResize.getHeight() - afterResize.getHeight() % 2, false);
            }

            // On a late cancel both bitmaps are recycled and memory is freed; on success the
            // result is published through editBitmap for handleResult.
            if (subscriber != null && subscriber.isDisposed()) {
                if (pureBitmap != null && !pureBitmap.isRecycled()) {
                    pureBitmap.recycle();
                }
                if (afterResize != null && !afterResize.isRecycled()) {
                    afterResize.recycle();
                }
                BaseUtil.freeMemory();
                return false;
            } else {
                editBitmap = afterResize;
                return true;
            }

        } catch (Exception e) {
            Logger2.e("setEditImgFromUri error :" + e.getLocalizedMessage() + " ");
            e.printStackTrace();
            return false;
        }
    }

    private void showEditImage(Bitmap bitmap) {

        // Detaches the screen when there is no activity or when the bitmap is null or recycled.
        if (getActivity() == null || bitmap == null || bitmap.isRecycled()) {
            detachFragment();
            return;
        }

        Logger2.e("gpuimage set data imme");
        if (glView != null) {

            // With no filter chosen yet, a one-second timer delays setup; Completable.timer runs
            // its action on RxJava's computation scheduler.
            if (shader == null) {
                Completable.timer(1L, TimeUnit.SECONDS)
                        .subscribe(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                // The shader and image are set on the computation scheduler,
                                // while the fade-in and the hiding of the spinner run on the main
                                // thread once that finishes.
                                Completable.create(new CompletableOnSubscribe() {
                                    @Override
                                    public void subscribe(CompletableEmitter emitter) throws Exception {
                                        if (glView != null) {
                                            glView.setShader(new AdjustShader(new ImageFilter()));
                                            glView.setImage(bitmap);
                                        }
                                        emitter.onComplete();
                                    }
                                }).subscribeOn(Schedulers.computation())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new CompletableObserver() {
                                            @Override
                                            public void onSubscribe(Disposable d) {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                            }

                                            @Override
                                            public void onComplete() {
                                                // Checked again because the view or the activity may
                                                // be gone once the delayed work finishes.
                                                if (glView != null && getActivity() != null) {
                                                    ((View) glView).setAlpha(1.0f);
                                                    ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), com.cysavan.android.gpulumera.R.anim.fade_in));
                                                }
                                                if (saveProgress != null)
                                                    saveProgress.setVisibility(View.INVISIBLE);
                                            }
                                        });

                            }
                        });
            } else {
                // With a shader already chosen, the image and shader are set together on the main
                // thread with normal rotation and no flips, then the view fades in and the hidden
                // spinner unblocks gestures.
                glView.setImageWithShader(bitmap, null, shader, Rotation.NORMAL, false, false);
                ((View) glView).setAlpha(1.0f);
                ((View) glView).startAnimation(AnimationUtils.loadAnimation(getActivity(), com.cysavan.android.gpulumera.R.anim.fade_in));
                if (saveProgress != null) saveProgress.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Images within the cap are returned untouched. For larger ones, the side over the cap (width
     * first) is scaled to 0.703125 of the cap, then both sides are rounded down to even. With cap
     * 3000, a 4000×3000 image gives target 2109, ratio 2109/4000 and size 2109×1581, stored as
     * 2108×1580.
     */
    private Bitmap resizeBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        Bitmap result;
        int maxImageSize = EngineBase.lowerBound == 0 ? 3000 : EngineBase.lowerBound;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (width <= maxImageSize && height <= maxImageSize) {
            result = bitmap;
        } else {
            float resizeRatioTmp = 0.703125F;
            int targetSize = (int) (maxImageSize * resizeRatioTmp);
            // Height is used only when the width is within the cap; a 2000×5000 image gets ratio
            // 2109/5000 and ends as 842×2108.
            float resizeRatio = (float) targetSize / (width > maxImageSize ? width : height);
            float resizedWidth = width * resizeRatio;
            float resizedHeight = height * resizeRatio;
            Logger2.e("GGGG checkNResizeBitmap resized bitmap before " + width + " " + height + " after : " + resizedWidth + " " + resizedHeight);
            // The source bitmap is recycled right after being handed to the native library, so
            // only the library's getBitmap result may be used afterwards.
            ImageNativeLibrary nativeLibrary = new ImageNativeLibrary(bitmap);
            bitmap.recycle();
            BaseUtil.freeMemory();
            int newWidth = (int) resizedWidth;
            int newHeight = (int) resizedHeight;
            nativeLibrary.scaleBitmap(newWidth % 2 == 1 ? newWidth - 1 : newWidth, newHeight % 2 == 1 ? newHeight - 1 : newHeight, ImageNativeLibrary.ScaleType.BilinearInterpolation);
            result = nativeLibrary.getBitmap();
            Logger2.e("GGGG checkNResizeBitmap resized bitmap result " + (result != null));
        }
        return result;
    }

    @Override
    protected void onClickView(View v) {
        super.onClickView(v);

        // Dispatches by view id; the random button asks the manager for a filter, and the
        // manager's callback then applies it to the view.
        int id = v.getId();
        if (id == com.cysavan.android.gpulumera.R.id.btn_edit_cancel) {
            cancelEdit();
        } else if (id == com.cysavan.android.gpulumera.R.id.btn_random_fx) {
            if (filterManager != null) {
                filterManager.randomFilter();
            }
        } else if (id == com.cysavan.android.gpulumera.R.id.tv_sight) {
            setMode(ImageSource.SIGHT);
        } else if (id == com.cysavan.android.gpulumera.R.id.tv_selfie) {
            setMode(ImageSource.SELFIE);
        }


    }

    @Override
    public boolean onBackPressed() {
        // Back always counts as handled; closing the screen is left to the callback.
        cancelEdit();
        return true;
    }

    private void cancelEdit() {
        if (callback != null) callback.onCancel();

    }

    /**
     * Does nothing when the source is already current or its file is not ready. Otherwise it
     * records the mode, points imageUri at the file, starts the load, highlights the chosen label,
     * dims the other and notifies the callback. The mode is set before the load, so a failed load
     * still blocks a repeat of the same choice.
     */
    public void setMode(ImageSource source) {
        if (this.mode == source) {
            return;
        }

        switch (source) {
            case SIGHT:
                if (sightFile != null) {
                    mode = source;

                    imageUri = Uri.fromFile(sightFile);

                    loadImage(imageUri);

                    // runOnUiThread runs the label update at once when already on the main thread,
                    // and posts it otherwise.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sightText != null)
                                    sightText.setTextColor(Color.parseColor("#1ED8C5"));
                                if (selfieText != null)
                                    selfieText.setTextColor(Color.parseColor("#88454545"));

                            }
                        });
                    }

                    if (callback != null)
                        callback.onSightSelected();
                }

                break;
            case SELFIE:
                if (selfieFile != null) {
                    mode = source;

                    imageUri = Uri.fromFile(selfieFile);

                    loadImage(imageUri);

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selfieText != null)
                                    selfieText.setTextColor(Color.parseColor("#1ED8C5"));
                                if (sightText != null)
                                    sightText.setTextColor(Color.parseColor("#88454545"));
                            }
                        });
                    }

                    if (callback != null)
                        callback.onSelfieSelected();
                }
                break;
        }

    }

    public void setCallback(EditCallback callback) {
        this.callback = callback;
    }

    /**
     * Only onFling adds behavior; the other overrides defer to the base listener.
     */
    private class FilterGestureListener extends GestureDetector.SimpleOnGestureListener {
        public FilterGestureListener() {
            super();
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        /**
         * A horizontal fling longer than swipeThreshold changes the filter unless the spinner is
         * visible: right-to-left calls nextFilter and left-to-right calls previousFilter. A fling
         * from x=400 to x=250 moves 150 px and goes to the next filter, while 100 px does nothing.
         * Vertical flings change nothing, and exceptions are printed while the fling still reports
         * handled.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY())) {
                    if (e1.getX() - e2.getX() > swipeThreshold) {
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) { // 저장중 swipe 제한
                        } else {
                            filterManager.nextFilter();
                        }
                    } else if (e2.getX() - e1.getX() > swipeThreshold) {
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                        } else {
                            filterManager.previousFilter();
                        }
                    }
                } else {
                    if (e1.getY() - e2.getY() > swipeThreshold) {
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return true;
                        }
                    } else if (e2.getY() - e1.getY() > swipeThreshold) {
                        if (saveProgress != null && saveProgress.getVisibility() == View.VISIBLE) {
                            return false;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Writes the bitmap with the given format and quality; an IOException is logged and the stream
     * closed, and the caller is not told of the failure.
     */
    private void saveBitmap(File f, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            bitmap.compress(format, quality, fos);
            fos.close();
        } catch (IOException e) {
            Log.e("app", e.getMessage());
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    private boolean isLatinLocale() {
        // True for the locale countries MX, BR, AR and PE, compared case-insensitively.
        return getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("MX") || getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("BR") || getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("AR") ||
                getResources().getConfiguration().locale.getCountry().equalsIgnoreCase("PE");
    }

    /**
     * Builds the manager for a category id and loads it. Both the selection and the change
     * callbacks build the shader from the item's type, resource, strength, blend and option. Each
     * callback then keeps the shader for later image loads, sets it on the view and posts a
     * PageState on the event bus.
     */
    private void initFilterManager(int categoryId) {
        filterManager = FilterSetLoader.INSTANCE.createFilterManager(getContext(), new CandyFilterManager.FilterCallback() {
            @Override
            public void onFilterSelected(FilterItem filter, int strength) {
                AdjustShader shader = shaderFactory.createShader(
                        getContext(), filter.getFilter().getType(),
                        filter.getFilter().getResource(), filter.getStrength(),
                        filter.getFilter().getBlend(), filter.getFilter().getOption(),
                        true);
                FragmentFilterExperience.this.shader = shader;
                glView.setShader(shader);
                EventBus.getInstance().post(new PageState(shader, filter, strength, true));
            }

            @Override
            public void onFilterChanged(FilterItem filter, int strength) {
                AdjustShader shader = shaderFactory.createShader(
                        getContext(), filter.getFilter().getType(),
                        filter.getFilter().getResource(), filter.getStrength(),
                        filter.getFilter().getBlend(), filter.getFilter().getOption(),
                        true);
                FragmentFilterExperience.this.shader = shader;
                glView.setShader(shader);
                EventBus.getInstance().post(new PageState(shader, filter, strength, true));
            }

            @Override
            public void onItemStateChanged(int position, boolean isSelected) {
            }
        }, categoryId);

        // Loading is skipped when createFilterManager returned null.
        if (filterManager != null) filterManager.load();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only this request and result code pair rebuilds the manager, using the filterId extra
        // (default -1) as the category id, and then swaps in a new FilterFragment.
        if (requestCode == 1003 && resultCode == 2002) {
            initFilterManager(data.getIntExtra("filterId", -1));
            showFilterFragment();
        }
    }
}
