/*
 * Runs automatic face retouching on a still image: once the views are sized it copies the image,
 * detects faces off the main thread, and hands the first face found to a BeautyRenderer driven by
 * four strength sliders for face lift, eye enlargement, nose and smile. Detection ends in
 * onFacesDetected, which calls applyBeauty to build FaceBeautyParams, decide which sliders this
 * face supports and start the first render. onRenderDone then shows the result and unlocks the
 * controls. Later slider releases pass new values to the renderer, and the controls stay locked
 * until onRenderDone runs again. The progress bar's visibility serves as the busy flag: slider
 * releases, view clicks and apply all refuse to act while it shows.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.JPActivity;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

import io.reactivex.Single;

/**
 * Implements RenderCallback because applyBeauty passes this fragment to setSource, so onRenderDone
 * is where each finished render reaches the screen.
 */
public class FragmentAutoBeauty extends JPBeautyFragment implements BeautyRenderer.RenderCallback {
    private Activity activity;

    private ImageView imageView;
    private ProgressBar progressBar3;

    private ConstraintLayout bottomLayout4;

    /**
     * Shown only when no face is found; its dismiss listener calls onDialogDismissed when the host
     * is a JPActivity.
     */
    private CandyDialog dialog2;

    private SeekBar faceliftSeekBar;
    private SeekBar bigEyeSeekBar;
    private SeekBar noseSeekBar;
    private SeekBar smileSeekBar;

    private TextView faceliftText;
    private TextView bigEyeText;
    private TextView noseText;
    private TextView smileText;

    /**
     * Filled in by applyBeauty from what FaceBeautyParams allows for the detected face. Until then
     * all three are false, so setSeekBarsEnabled touches only the face-lift slider.
     */
    private boolean bigEyeEnabled;
    private boolean noseEnabled;
    private boolean smileEnabled;

    private BeautyRenderer beautyProcessor;
    /**
     * Written by the background detection task and read on the main thread in onFacesDetected. It
     * stays null when detection is skipped or the bitmap is unusable.
     */
    private SparseArray<Face> faces;
    /**
     * Entry at index 0 of faces; only this one face is retouched, and apply refuses to run while
     * it is null.
     */
    private Face face;
    /**
     * Non-null only after applyBeauty has built it from a detected face, so onFacesDetected and
     * the face-lift slider use it as the sign that a face is ready.
     */
    private FaceBeautyParams faceParams;

    /**
     * Copy of bitmap taken before detection. The renderer draws from this copy, while bitmap
     * itself is used for detection and for the original-button preview. Recycled in
     * releaseResources.
     */
    private Bitmap originalCopy;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Values are sent only when the finger lifts, not on every progress change, so one drag
        // yields one renderer update.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (exiting)
                return;
            if (clickLocked)
                return;
            // A visible bar means earlier work is still in progress. A release at that moment is
            // ignored, and the slider keeps its new position without being sent.
            if (progressBar3 == null || progressBar3.getVisibility() == View.VISIBLE)
                return;
            // Locks every control before the renderer call. After this point onRenderDone is the
            // only code that enables the sliders, hides the bar and re-enables the original
            // button.
            setSeekBarsEnabled(false);
            progressBar3.setVisibility(View.VISIBLE);
            if (originalButton != null) originalButton.setEnabled(false);
            // The slider id picks the effect. applyBeauty seeds these same setters with false and
            // then calls render() itself; here true is passed and no render() call follows.
            switch (seekBar.getId()) {
                case R.id.sb_bigeye:
                    if (beautyProcessor != null) beautyProcessor.setWarpStrength(seekBar.getProgress(), true);
                    break;
                case R.id.sb_facelift:
                    if (beautyProcessor != null) beautyProcessor.setFaceLiftAmount(seekBar.getProgress(), true);
                    break;
                case R.id.sb_nose:
                    if (beautyProcessor != null) beautyProcessor.setNoseLiftAmount(seekBar.getProgress(), true);
                    break;
                case R.id.sb_smile:
                    if (beautyProcessor != null) beautyProcessor.setSmileAmount(seekBar.getProgress(), true);
                    break;
            }
        }
    };

    // Shows the untouched image while the original button is held down.
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false while exiting leaves the touch unconsumed, so it can reach other
            // handlers.
            if (exiting)
                return false;
            int id = v.getId();
            switch (id) {
                case R.id.btn_original:
                    // Masking drops the pointer index bits, so a secondary-pointer event cannot
                    // match DOWN or UP here. ACTION_CANCEL ends the hold like ACTION_UP.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN: {
                            // While clickLocked is set, slider releases, view clicks and
                            // apply are all refused. This keeps the preview from being
                            // swapped while the original is on screen.
                            clickLocked = true;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                            if (bitmap != null && !bitmap.isRecycled()) {
                                imageView.setImageBitmap(bitmap);
                                imageView.invalidate();
                            }
                        }
                        break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL: {
                            clickLocked = false;
                            originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                            // Restores the last rendered result; if no render has finished yet,
                            // the untouched image simply stays on screen.
                            if (beautyProcessor.getResult() != null && !beautyProcessor.getResult().isRecycled()) {
                                imageView.setImageBitmap(beautyProcessor.getResult());
                                imageView.invalidate();
                            }
                        }
                        break;
                    }
                    break;
            }
            // Every other touch on the views this listener is attached to is consumed, including
            // the root and image views, whose touches otherwise do nothing here.
            return true;
        }
    };

    public static FragmentAutoBeauty newInstance() {
        return new FragmentAutoBeauty();
    }

    /**
     * All setup is done in applyLayoutSizes.
     */
    @Override protected void init() {}

    @Override
    protected void applyLayoutSizes(View v) {
        // Posted so the check runs after the current layout pass rather than in the middle of
        // setup.
        v.post(() -> dismissIfNotReady());
        bottomLayout4 = root.findViewById(R.id.layout_bottom);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)bottomLayout4.getLayoutParams();
        // Sizes the bottom panel to the shared height stored in CameraAppState.
        params.height = CameraAppState.bottomLayoutHeight;
        bottomLayout4.setLayoutParams(params);
        v.setOnTouchListener(touchListener);
        imageView = root.findViewById(R.id.iv_main);
        imageView.setOnTouchListener(touchListener);
        faceliftSeekBar = root.findViewById(R.id.sb_facelift);
        bigEyeSeekBar = root.findViewById(R.id.sb_bigeye);
        noseSeekBar = root.findViewById(R.id.sb_nose);
        smileSeekBar = root.findViewById(R.id.sb_smile);
        // Sliders start disabled; they are enabled only once detection or a render finishes.
        faceliftSeekBar.setEnabled(false);
        bigEyeSeekBar.setEnabled(false);
        smileSeekBar.setEnabled(false);
        noseSeekBar.setEnabled(false);
        faceliftText = root.findViewById(R.id.tv_sb_facelift);
        bigEyeText = root.findViewById(R.id.tv_sb_bigeye);
        noseText = root.findViewById(R.id.tv_sb_nose);
        smileText = root.findViewById(R.id.tv_sb_smile);
        smileText.setText(smileText.getText().toString().toUpperCase());
        progressBar3 = root.findViewById(R.id.pb_beauty);

        // The original button stays disabled until detection or the first render finishes.
        originalButton.setOnTouchListener(touchListener);
        originalButton.setEnabled(false);

        undoRedoLayout = null;
        resetButton = null;
        moveButton = null;
        layout_toast = root.findViewById(R.id.layout_toast);

        // Everything below needs a usable bitmap. Without one, back is allowed at once and a retry
        // toast is shown instead.
        if (bitmap != null && !bitmap.isRecycled()) {
            // The copy keeps the source's pixel config and mutability.
            originalCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            imageView.setImageBitmap(bitmap);
            activity = getActivity();
            beautyProcessor = new BeautyRenderer(activity);
            dialog2 = new CandyDialog(activity, true);
            dialog2.setDialogType(CustomDialog.AlertType.CUSTOM);
            dialog2.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (getActivity() != null && getActivity() instanceof JPActivity) {
                        ((JPActivity) getActivity()).onDialogDismissed();
                    }
                }
            });
            layoutHelper.applyTypeface(FontHelper.getTypeface(getContext()), R.dimen.fragment_edit_beauty_auto_tv_hint_font_size, new TextView[]{faceliftText, bigEyeText, noseText, smileText});
            int thumbSize = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_thumb_offset);
            int marginOutside = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_outside);
            int marginInside = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_auto_seekbar_margin_inside);
            int paddingLR = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_seekbar_padding_lr);
            int tvPaddingLR = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_hint_padding_lr);
            int tvMarginB = (int)layoutHelper.getDimension(R.dimen.fragment_edit_beauty_tv_comment_margin_bottom);
            // The seek bars reuse the text bottom-margin dimension as their top and bottom
            // padding.
            faceliftSeekBar.setPadding(paddingLR, tvMarginB, paddingLR, tvMarginB);
            bigEyeSeekBar.setPadding(paddingLR, tvMarginB, paddingLR, tvMarginB);
            noseSeekBar.setPadding(paddingLR, tvMarginB, paddingLR, tvMarginB);
            smileSeekBar.setPadding(paddingLR, tvMarginB, paddingLR, tvMarginB);
            faceliftSeekBar.setThumbOffset(thumbSize);
            bigEyeSeekBar.setThumbOffset(thumbSize);
            noseSeekBar.setThumbOffset(thumbSize);
            smileSeekBar.setThumbOffset(thumbSize);
            // Face lift and big eye get the outer margin on the left and the inner one on the
            // right; nose and smile get the reverse, so the two pairs mirror each other.
            ViewGroup.MarginLayoutParams sbParams = (ViewGroup.MarginLayoutParams) faceliftSeekBar.getLayoutParams();
            sbParams.leftMargin = marginOutside;
            sbParams.rightMargin = marginInside;
            faceliftSeekBar.setLayoutParams(sbParams);
            sbParams = (ViewGroup.MarginLayoutParams) bigEyeSeekBar.getLayoutParams();
            sbParams.leftMargin = marginOutside;
            sbParams.rightMargin = marginInside;
            bigEyeSeekBar.setLayoutParams(sbParams);
            sbParams = (ViewGroup.MarginLayoutParams) noseSeekBar.getLayoutParams();
            sbParams.leftMargin = marginInside;
            sbParams.rightMargin = marginOutside;
            noseSeekBar.setLayoutParams(sbParams);
            sbParams = (ViewGroup.MarginLayoutParams) smileSeekBar.getLayoutParams();
            sbParams.leftMargin = marginInside;
            sbParams.rightMargin = marginOutside;
            smileSeekBar.setLayoutParams(sbParams);
            faceliftText.setPadding(tvPaddingLR, tvMarginB, tvPaddingLR, tvMarginB);
            bigEyeText.setPadding(tvPaddingLR, tvMarginB, tvPaddingLR, tvMarginB);
            noseText.setPadding(tvPaddingLR, tvMarginB, tvPaddingLR, tvMarginB);
            smileText.setPadding(tvPaddingLR, tvMarginB, tvPaddingLR, tvMarginB);
            smileSeekBar.setEnabled(false);
            faceliftSeekBar.setEnabled(false);
            noseSeekBar.setEnabled(false);
            bigEyeSeekBar.setEnabled(false);
            // Detection runs in the background, and its result returns to onFacesDetected on the
            // main thread.
            new FaceDetectTask().execute();
        } else {
            backAllowed = true;
            showToast(true, getString(R.string.problem_retry));
        }
    }

    /**
     * If the base fragment reports no valid image, the fragment detaches itself and notifies
     * failureListener, when one is set.
     */
    private void dismissIfNotReady() {
        if (!hasValidImage()) {
            detachFragment();
            if (failureListener != null) failureListener.onFailed();
        }
    }

    @Override
    protected void onClickView(View v) {
        // Clicks are refused while exiting, while the original is held, or while the progress bar
        // shows.
        if (exiting)
            return;
        if (clickLocked)
            return;
        if (progressBar3 != null && progressBar3.getVisibility() == View.VISIBLE)
            return;
        super.onClickView(v);
    }

    /**
     * Both are empty overrides with no super call, so the inherited handling of these events does
     * not run for this screen.
     */
    @Override protected void setExiting(boolean exiting) {}
    @Override public void onPostSave() {}

    private class FaceDetectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Cleared in onPreExecute when the host activity refuses to proceed. detectFaces then does
         * nothing, faces stays null, and onFacesDetected takes the failure path.
         */
        private boolean running = true;

        @Override
        protected Void doInBackground(Void... params) {
            return detectFaces(params);
        }

        @Override
        protected void onPreExecute() {
            if (activity != null && activity instanceof CandyActivity) {
                CandyActivity candyActivity = (CandyActivity)activity;
                if (!candyActivity.canProceed(false, true)) {
                    running = false;
                    return;
                }
            }
            if (progressBar3 != null) progressBar3.setVisibility(View.VISIBLE);
            if (originalButton != null) originalButton.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

        protected Void detectFaces(Void... params) {
            if (running) {
                if(bitmap==null || bitmap.isRecycled()) {
                    Log2.Logger2.e("FaceDetector : bitmap is null or recycled");
                    return null;
                }
                // A new detector is built and released on each run, with tracking enabled and all
                // landmarks requested.
                FaceDetector detector = new FaceDetector.Builder(activity)
                        .setTrackingEnabled(true)
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .build();
                FaceDetectorWrapper wrapper = new FaceDetectorWrapper(detector);
                Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                // Assigned on the worker thread; it is read only after onPostExecute hands control
                // back to the main thread.
                faces = wrapper.detect(frame);
                wrapper.release();
            }
            return null;
        }

        protected void deliverResult(Void result) {
            // onPostExecute runs on the main thread, so calls from there take the direct branch.
            // The runOnUiThread path covers calls from other threads and needs the context to be
            // an Activity.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                if (getContext() != null) {
                    if (getContext() instanceof Activity) {
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onFacesDetected();
                            }
                        });
                    } else {
                        Log2.Logger2.e("Error : Context is not activity");
                    }
                } else {
                    Log2.Logger2.e("Error : Context is null");
                }
            } else {
                onFacesDetected();
            }
        }
    }

    @Override
    public void onRenderDone() {
        slideEnabled = true;
        // A null or recycled result leaves the current image in place, but the controls below are
        // still unlocked.
        if (imageView != null && beautyProcessor != null && beautyProcessor.getResult() != null && !beautyProcessor.getResult().isRecycled()) {
            imageView.setImageBitmap(beautyProcessor.getResult());
            imageView.invalidate();
        }
        // setSeekBarsEnabled respects the per-effect flags, so an unsupported effect's slider
        // stays off.
        setSeekBarsEnabled(true);

        if (progressBar3 != null) progressBar3.setVisibility(View.INVISIBLE);
        if (originalButton != null) originalButton.setEnabled(true);
    }

    private void onFacesDetected() {

        if (faces != null && faces.size() > 0) {
            Log2.Logger2.e("Success. Face size : " + faces.size());
            // Only the first face is kept; with several faces detected, the rest are ignored.
            face = faces.valueAt(0);
            if (imageView != null) {
                imageView.setImageBitmap(bitmap);
                imageView.invalidate();
            }
            setSeekBarsEnabled(true);
            // applyBeauty can return without starting a render when it cannot build
            // FaceBeautyParams; the faceParams check below covers that case.
            applyBeauty();
        } else {
            Log2.Logger2.e("Face detect failed");
            if(imageView!=null && bitmap!=null && !bitmap.isRecycled()) imageView.setImageBitmap(bitmap);
            setSeekBarsEnabled(false);
            // Failure leaves faceParams null, so the block below hides the bar and lets the user
            // view the original.
            if (dialog2 != null) dialog2.show();
        }

        // When applyBeauty started a render, onRenderDone hides the bar and unlocks the controls.
        if (faceParams == null) {
            if (progressBar3 != null) progressBar3.setVisibility(View.INVISIBLE);
            if (originalButton != null) originalButton.setEnabled(true);
        }
        // Each slider is enabled here only when the detected face supports its effect. On the
        // failure path all four stay off.
        smileSeekBar.setEnabled(smileEnabled);
        faceliftSeekBar.setEnabled(faceParams != null);
        noseSeekBar.setEnabled(noseEnabled);
        bigEyeSeekBar.setEnabled(bigEyeEnabled);
        // Back is allowed on both paths, whether or not a face was found.
        backAllowed = true;
    }

    @Override
    public boolean onBackPressed() {
        // Until backAllowed is set, back is consumed and does nothing, for example while detection
        // runs.
        if (!backAllowed)
            return true;
        return super.onBackPressed();
    }

    /**
     * Guards against recycled bitmaps, missing views and a released renderer before wiring the
     * sliders, configuring the renderer and starting the first render.
     */
    private void applyBeauty() {
        if (originalCopy == null || originalCopy.isRecycled())
            return;
        if (bitmap == null || bitmap.isRecycled())
            return;
        if (faceliftSeekBar == null || noseSeekBar == null || smileSeekBar == null || bigEyeSeekBar == null)
            return;
        if (beautyProcessor == null)
            return;
        // Listeners are attached only here, so before a face is found, slider releases never reach
        // the renderer. After releaseResources nulls the listener, this step is skipped.
        if (seekBarListener != null) {
            faceliftSeekBar.setOnSeekBarChangeListener(seekBarListener);
            noseSeekBar.setOnSeekBarChangeListener(seekBarListener);
            smileSeekBar.setOnSeekBarChangeListener(seekBarListener);
            bigEyeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        // Face parameters are built from bitmap, while the renderer below draws from originalCopy.
        if(face!=null && bitmap!=null && !bitmap.isRecycled()) faceParams = new FaceBeautyParams(face, bitmap, null);
        if (faceParams == null)
            return;
        // The renderer receives the face-lift, nose and smile slider maxima along with the copy to
        // draw from.
        beautyProcessor.setSource(originalCopy, faceliftSeekBar.getMax() , noseSeekBar.getMax(), smileSeekBar.getMax(), this);
        beautyProcessor.setFaceData(faceParams);

        bigEyeEnabled = faceParams.canApplyBigEye();
        noseEnabled = faceParams.canApplyNose();
        smileEnabled = faceParams.canApplySmile();
        if (faces.size() != 0) {
            beautyProcessor.setFaceLiftAmount(faceliftSeekBar.getProgress(), false);
            if (noseEnabled)
                beautyProcessor.setNoseLiftAmount(noseSeekBar.getProgress(), false);
            else {
                noseSeekBar.setEnabled(false);
                noseSeekBar.setProgress(0);
            }
            if (bigEyeEnabled)
                beautyProcessor.setWarpStrength(bigEyeSeekBar.getProgress(), false);
            else {
                bigEyeSeekBar.setEnabled(false);
                bigEyeSeekBar.setProgress(0);
            }
            if (smileEnabled)
                beautyProcessor.setSmileAmount(smileSeekBar.getProgress(), false);
            else {
                smileSeekBar.setEnabled(false);
                smileSeekBar.setProgress(0);
            }
            // The set*Amount calls above report done at once, which hides the bar; it shows again
            // until onRenderDone ends this render.
            if (progressBar3 != null) progressBar3.setVisibility(View.VISIBLE);
            if (originalButton != null) originalButton.setEnabled(false);
            beautyProcessor.render();
        }
        backAllowed = true;
    }

    /**
     * Face lift is always toggled, but the other three change only when their flag is set. For
     * example, with noseEnabled false, setSeekBarsEnabled(true) leaves the nose slider disabled.
     */
    private void setSeekBarsEnabled(boolean enable) {
        if (faceliftSeekBar != null) faceliftSeekBar.setEnabled(enable);
        if (noseSeekBar != null && noseEnabled) noseSeekBar.setEnabled(enable);
        if (bigEyeSeekBar != null && bigEyeEnabled) bigEyeSeekBar.setEnabled(enable);
        if (smileSeekBar != null && smileEnabled) smileSeekBar.setEnabled(enable);
    }

    @Override
    protected void releaseResources() {
        // The renderer is released and nulled first, so the null checks elsewhere in this class
        // see it as gone.
        if (beautyProcessor != null) {
            beautyProcessor.release();
            beautyProcessor = null;
        }
        if (originalCopy != null && !originalCopy.isRecycled()) {
            originalCopy.recycle();
        }
        if (root != null)
            ViewRecycler.recycle(root);
        // Nulling the slider listener stops applyBeauty from attaching it again.
        seekBarListener = null;
        touchListener = null;
        face = null;
        if (faces != null) {
            faces.clear();
            faces = null;
        }
        faceParams = null;
        dialog2 = null;
    }

    /**
     * Passes sourceBitmap to the renderer's renderAsync and returns its Single. It returns null
     * when the original is held, the source is unusable, no face was found, the bar already shows,
     * or the renderer returns null.
     */
    public Single<Bitmap> apply(Bitmap sourceBitmap) {
        if (clickLocked)
            return null;
        if (sourceBitmap == null || sourceBitmap.isRecycled())
            return null;
        if(face == null)
            return null;
        if (progressBar3 != null) {
            if (progressBar3.getVisibility() == View.VISIBLE)
                return null;
            else
                progressBar3.setVisibility(View.VISIBLE);
        }
        Single<Bitmap> result = beautyProcessor.renderAsync(sourceBitmap);
        if (result != null)
            return result;
        else {
            // GONE, like INVISIBLE, is not VISIBLE, so the busy checks elsewhere pass again.
            if (progressBar3 != null) progressBar3.setVisibility(View.GONE);
            return null;
        }
    }

    @Override protected int getLayoutRes() { return R.layout.fragment_autobeauty; }
}
