/*
 * Shows a saved picture's preview with image, share, delete and ad buttons, and hands each tap to
 * a ClickListener along with two labels built from the capture time. A bitmap can arrive before
 * the view exists; it is then held and shown when applyLayout runs. Entry scales and fades the
 * root in, and afterwards a tap on the root itself removes the fragment; remove is ignored while
 * either animation runs. When the image saver reports a save, the uri is kept and the Callback is
 * told. If a share is pending, the uri goes out in an ACTION_SEND intent, with file uris turned
 * into FileProvider content uris on Nougat and later.
 */
package com.cysavan.android.gpulumera.camera;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.imaging.ImageSaver;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.elvaren.base.ui.ArcProgress;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.ViewRecycler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * fragment_landing_old.xml 이 사용되는 Fragment
 */

public class FragmentLandingOld extends CandyFragment implements ImageSaver.SaveCallback {

    public static final String TAG = "FragmentLandingOld";

    /**
     * init clears both to null; savedUri holds the uri from the latest save report and is the one
     * shareImage sends.
     */
    private Uri pendingUri, savedUri;
    private ImageView image, adImage;
    private ScaleTextView shareButton, deleteButton;
    private ScaleConstraintLayout adButton;
    private ArcProgress saveProgress;
    /**
     * Package the share intent is limited to, unless it equals "..."; the store fallback in
     * shareImage also builds its market uri from it.
     */
    private String sharePackage = "";

    /**
     * When true at the time a save is reported, notifySaved shares the saved uri and then clears
     * it; onResume clears it too.
     */
    private boolean sharePending = false;
    /**
     * Both labels are set once by newInstance and passed to every ClickListener call; they live in
     * plain fields, not in an arguments bundle.
     */
    private String titleText;
    private String subtitle;

    /**
     * True from the start of the enter or exit animation until its end listener runs; remove
     * checks it.
     */
    private boolean animating = false;

    /**
     * Hold a bitmap given to setPendingImage while root was still null, so that applyLayout can
     * show it later.
     */
    private boolean bitmapPending = false;
    private Bitmap pendingBitmap;

    private ClickListener clickListener;
    private Callback callback;

    /**
     * Receives the id of the tapped view with both labels, so a single listener serves all four
     * clickable views.
     */
    public interface ClickListener {
        void onClickView(int id, String title, String subtitle);
    }

    /**
     * Builds the title and subtitle from the capture time through ImageUtils before the fragment
     * is shown.
     */
    public static FragmentLandingOld newInstance(long dateTaken) {
        FragmentLandingOld fragmentTopLanding = new FragmentLandingOld();
        String timeStamp = ImageUtils.getPhotoPath(dateTaken);
        String subDateTimeStamp = ImageUtils.getSecondPhotoPath(dateTaken);
        fragmentTopLanding.setLabels(timeStamp, subDateTimeStamp);
        return fragmentTopLanding;
    }

    private void setLabels(String titleText, String subtitle) {
        this.titleText = titleText;
        this.subtitle = subtitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Drops a share request left over from before the pause, so it cannot fire on a later
        // save.
        sharePending = false;
    }

    @Override
    protected void findViews(View root) {
        // The fragment itself is the click listener of the image and of each button.
        image = root.findViewById(R.id.tev_image);
        image.setOnClickListener(this);

        shareButton = root.findViewById(R.id.btn_share);
        shareButton.setOnClickListener(this);

        deleteButton = root.findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);

        saveProgress = root.findViewById(R.id.pb_save);
        saveProgress.setProgress(0);

        adButton = root.findViewById(R.id.btn_ad);
        adButton.setOnClickListener(this);
        adImage = root.findViewById(R.id.iv_ad);

        // Runs after every view is found, because it styles both buttons and may show a bitmap
        // that arrived early.
        applyLayout();
    }

    @Override
    protected void init() {
        pendingUri = null;
        savedUri = null;

        if (adImage != null) {
            // The ad animation picks its frames by CameraAppState.isKoreanLocale: the _kr frames
            // when true, the _eng frames otherwise.
            if (CameraAppState.isKoreanLocale) {
                adImage.setBackgroundResource(R.drawable.ad1_animation_kr);
            } else {
                adImage.setBackgroundResource(R.drawable.ad1_animation_eng);
            }
            // A background that is not an AnimationDrawable makes the cast throw; the catch logs
            // it and leaves the ad without animation.
            try {
                if (adImage != null) {
                    final Drawable background = adImage.getBackground();
                    if (background != null) {
                        ((AnimationDrawable) background).start();
                    }
                }
            } catch (Exception e) {
                Log2.Logger2.e("morgan landing error : " + e.toString());
            }
        }
    }

    /**
     * Does nothing without an activity. Otherwise it applies the app font at di_9 to the delete
     * and share buttons, shows any pending bitmap, and on tablets enlarges the button padding and
     * the ad button.
     */
    private void applyLayout() {
        if (getActivity() == null) {
            return;
        }
        DisplayHelper displayHelper = DisplayHelper.getInstance(getActivity());

        displayHelper.applyTextStyle(FontHelper.getTypeface(getContext()), R.dimen.di_9,
                deleteButton, shareButton);

        if (bitmapPending) {
            setPendingImage(pendingBitmap);
        }

        // Tablet padding is 10 dp on the left, top and right and 20 dp at the bottom, and the
        // drawable gap is half the top padding. For example, 20 px of padding gives a 10 px gap.
        if (displayHelper.isTablet()) {
            if (shareButton != null) {
                int padding = displayHelper.dpToPx(10);
                int padding2 = displayHelper.dpToPx(10);
                int padding3 = displayHelper.dpToPx(20);
                shareButton.setPadding(padding2, padding, padding2, padding3);
                shareButton.setCompoundDrawablePadding(padding / 2);
            }
            if (deleteButton != null) {
                int padding = displayHelper.dpToPx(10);
                int padding2 = displayHelper.dpToPx(10);
                int padding3 = displayHelper.dpToPx(20);
                deleteButton.setPadding(padding2, padding, padding2, padding3);
                deleteButton.setCompoundDrawablePadding(padding / 2);
            }
            if (adButton != null) {
                // The ad button becomes a square whose sides both equal the
                // fragment_landing_ad_size dimension.
                int size = (int) displayHelper.getDimension(R.dimen.fragment_landing_ad_size);
                ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) adButton.getLayoutParams();
                lp.width = size;
                lp.height = size;
                adButton.setLayoutParams(lp);
            }
        }
    }

    /**
     * The flag is cleared first, so a null or recycled bitmap is ignored and also drops any
     * earlier pending one. A valid bitmap is stored while root is null and is otherwise set on the
     * image view straight away.
     */
    public void setPendingImage(Bitmap bitmap) {
        bitmapPending = false;
        if (bitmap != null && !(bitmap != null && bitmap.isRecycled())) {
            if (root == null) {
                bitmapPending = true;
                pendingBitmap = bitmap;
            } else {
                if (image != null) {
                    image.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Over 300 ms the root fades from 0 to 1 and scales from 0.6 up to 1.1 and back to 1. The
     * caller's listener is added before the one that clears animating and makes a tap on the root
     * remove the fragment.
     */
    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(root, View.ALPHA, 0, 1);
        ObjectAnimator xScaleIn = ObjectAnimator.ofFloat(root, View.SCALE_X, 0.6f, 1.1f, 1f);
        ObjectAnimator yScaleIn = ObjectAnimator.ofFloat(root, View.SCALE_Y, 0.6f, 1.1f, 1f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.playTogether(alphaIn, xScaleIn, yScaleIn);
        set.removeAllListeners();
        if (listener != null) {
            set.addListener(listener);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animating = false;
                root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        remove();
                    }
                });
            }
        });
        // Set before start, so a remove call during the entry animation is ignored.
        animating = true;
        set.start();
    }

    /**
     * Fades the root from 1 to 0 over 200 ms. At the end it detaches its own listener, recycles
     * the image view through ViewRecycler and clears the ad background, which drops the animation
     * frames.
     */
    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(root, View.ALPHA, 1, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(200);
        set.playTogether(alphaOut);

        if (listener != null) {
            set.addListener(listener);
        }
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                super.onAnimationEnd(animation);
                if (image != null) {
                    ViewRecycler.recycle(image);
                }
                if (adImage != null) {
                    adImage.setBackgroundResource(0);
                }
                animating = false;
            }
        });
        animating = true;
        set.start();
    }

    /**
     * While an animation runs the call is dropped rather than queued, so a caller has to call
     * again later.
     */
    @Override
    public void remove() {
        if (animating) {
            return;
        }
        super.remove();
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_landing_old;
    }

    /**
     * A save counts as successful when the bitmap is non-null and not recycled; a null uri alone
     * does not make it fail.
     */
    @Override
    public void onSaved(Uri savedUri, Bitmap bitmap) {
        this.savedUri = savedUri;
        Log2.Logger2.e("morgan landing onPictureSaved : "
                + ((savedUri == null) ? "uri is null" : savedUri.toString())
                + " / " + (bitmap == null));

        Log2.Logger2.e("morgan toast");
        boolean isSucceed = false;
        if (bitmap != null && !bitmap.isRecycled()) {
            isSucceed = true;
        }
        notifySaved(savedUri, isSucceed);
    }

    @Override
    public void onSavedFlag(Uri sharedUri, boolean isFlagced) {
        // not used
    }

    /**
     * callback.onDone runs first, whatever the result. On success it sets CameraAppState.isFlashOn
     * and keeps a non-null uri, and only then is a pending share sent, so the intent carries this
     * uri.
     */
    private void notifySaved(final Uri uri, final boolean success) {
        if (null != callback) {
            callback.onDone();
        }

        if (!success) {
            getActivity();
        } else {
            CameraAppState.isFlashOn = true;
            if (uri != null) {
                savedUri = uri;
            }
        }

        if (sharePending) {
            shareImage();
            sharePending = false;
        }
    }

    /**
     * Each of the four known ids hands the tap to clickListener with both labels; other ids get
     * only the base handling, and nothing happens without a listener.
     */
    @Override
    protected void onClickView(View view) {
        super.onClickView(view);
        switch (view.getId()) {
            case R.id.tev_image:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), titleText, subtitle);
                }
                break;
            case R.id.btn_share:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), titleText, subtitle);
                }
                break;
            case R.id.btn_delete:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), titleText, subtitle);
                }
                break;
            case R.id.btn_ad:
                if (clickListener != null) {
                    clickListener.onClickView(view.getId(), titleText, subtitle);
                }
                break;
        }
    }

    private void shareImage() {
        if (getActivity() == null) {
            return;
        }
        if (savedUri != null) {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("image/*");
            if (!sharePackage.equals("...")) {
                intent.setPackage(sharePackage);
            }

            Uri finalUri = savedUri;
            if (!savedUri.toString().contains("content://")) {
                finalUri = toShareableUri(savedUri);
            }
            intent.putExtra(android.content.Intent.EXTRA_TEXT, android.R.attr.tag);
            intent.putExtra(Intent.EXTRA_STREAM, finalUri);

            try {
                startActivity(intent);
            } catch (Exception e) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + sharePackage));
                startActivity(i);
                e.printStackTrace();
            }
        }
    }

    private Uri toShareableUri(Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String sdPath = StorageUtil.getSdPath(getActivity());
            boolean isFromSd = uri.toString().contains(sdPath);
            Log2.Logger2.e("morgan Nougat file share, is from Sd ? " + isFromSd);
            if (isFromSd) {
                String ext = ".jpg";
                // The copy keeps ".png" only when the uri string ends with it and is named ".jpg"
                // in every other case.
                if (uri.toString().endsWith(".png")) {
                    ext = ".png";
                }

                if (copyToCache(getActivity(), uri, ext)) {
                    File sharedPictureFile = new File(getActivity().getCacheDir(), "/sharedPicture" + ext);
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", sharedPictureFile);
                } else {
                    Log2.Logger2.e("morgan fail to create file");
                }
            } else {
                // When the uri does not contain the storage path, the single token is the whole
                // uri string.
                String[] tokens = uri.toString().split(Environment.getExternalStorageDirectory().toString());
                if (tokens != null && tokens.length > 0) {
                    uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
                            new File(Environment.getExternalStorageDirectory(), tokens[tokens.length - 1]));
                } else {
                    Log2.Logger2.e("morgan fail to make content uri");
                }
            }
            Log2.Logger2.e("morgan converted uri : " + uri);
        }

        return uri;
    }

    /**
     * Copies the file at the uri's path into the cache as sharedPicture plus the extension, 1024
     * bytes at a time. Any older copy is deleted first, so each share overwrites the last one.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean copyToCache(Context context, @NonNull Uri original, @NonNull String extension) {
        String from = original.getPath();
        String to = context.getCacheDir() + "/sharedPicture" + extension;

        File toFile = new File(context.getCacheDir(), "sharedPicture" + extension);
        if (toFile.exists()) {
            Log2.Logger2.e("morgan delete old shared file");
            toFile.delete();
        }
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        boolean copied = false;

        try {
            in = new BufferedInputStream(new FileInputStream(from));
            out = new BufferedOutputStream(new FileOutputStream(to, false));
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            copied = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The result is true only when both the copy and closing the streams succeed
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
                return copied;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * notifySaved calls it on every save report, before it checks whether the save succeeded.
     */
    public interface Callback {
        void onDone();
    }
}
