/*
 * Shows the result after saving: the image at imageUri, center-cropped with rounded corners, plus
 * home, close, share and edit-more buttons. Each button forwards to an optional
 * SaveFragmentListener, and every call is skipped when no listener is set. An ad view for the
 * "place_save" placement goes into adFrame right away if AdManager already has one; otherwise a
 * load is requested and the view is attached when a matching PlaceEvent arrives on the EventBus.
 * That subscription is kept in disposables and cleared in onDestroy.
 */
package com.cysavan.android.gpulumera.edit;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.PlaceEvent;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.util.EventBus;
import com.cysavan.android.gpulumera.R;

import io.reactivex.disposables.CompositeDisposable;

public class SaveFragment extends CandyFragment {
    public static final String TAG = "SaveFragment";

    /**
     * Callbacks for the four buttons; the host supplies it through newInstance, and it may be
     * null.
     */
    public interface SaveFragmentListener{
        void onHome();
        void onCancel();
        void onShare();
        void onEditMore();
    }

    private ScaleImageView homeButton;
    private ScaleImageView closeButton;
    private ScaleTextView shareButton, editMoreButton;
    private ImageView resultImage;
    private Uri imageUri;
    private FrameLayout adFrame;
    private SaveFragmentListener listener;
    /**
     * Holds the EventBus registration made in init so that onDestroy can end it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * The only place where the image URI and listener are set; both are stored directly in fields.
     */
    public static SaveFragment newInstance(Uri newUri, SaveFragmentListener listener){
        SaveFragment saveFragment = new SaveFragment();
        saveFragment.setImageUri(newUri);
        saveFragment.setListener(listener);
        return saveFragment;
    }

    private void setImageUri(Uri newUri){
        this.imageUri = newUri;
    }

    private void setListener(SaveFragmentListener listener){
        this.listener = listener;
    }

    @Override
    protected void findViews(View rootView) {
        closeButton = (ScaleImageView) rootView.findViewById(R.id.btn_cancel);
        homeButton = (ScaleImageView) rootView.findViewById(com.cysavan.android.gpulumera.R.id.btn_home);
        resultImage = (ImageView) rootView.findViewById(com.cysavan.android.gpulumera.R.id.iv_result);
        shareButton = (ScaleTextView) rootView.findViewById(com.cysavan.android.gpulumera.R.id.btn_share);
        editMoreButton = (ScaleTextView) rootView.findViewById(com.cysavan.android.gpulumera.R.id.btn_edit_more);
        adFrame = (FrameLayout) rootView.findViewById(com.cysavan.android.gpulumera.R.id.frame_ad);
    }

    @Override
    protected void init() {
        // The event subscription is registered before the load is requested, so a PlaceEvent
        // published when that load finishes reaches onPlaceLoaded.
        disposables.add(EventBus.getInstance().register(PlaceEvent.class, d -> onPlaceLoaded(d)));

        if (hasPlaceView()) {
            attachPlaceView();
        } else {
            AdManager.getInstance().load(getContext(), "place_save");
        }

        homeButton.setOnClickListener(v -> onHomeClick(v));
        closeButton.setOnClickListener(v -> onCancelClick(v));
        Drawable drawable = getResources().getDrawable(com.cysavan.android.gpulumera.R.drawable.mint_button_30);
        if(drawable != null) {
            // SRC_ATOP draws the colour only over the drawable's opaque pixels, so the button
            // keeps its shape and is tinted; edit-more gets the same treatment in a darker colour.
            drawable.setColorFilter(Color.parseColor("#1ed8c5"), PorterDuff.Mode.SRC_ATOP);
            // setBackground was added in JELLY_BEAN; older devices use the deprecated
            // setBackgroundDrawable instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                shareButton.setBackground(drawable);
            } else {
                shareButton.setBackgroundDrawable(drawable);
            }
        }

        Drawable drawableEditMore = getResources().getDrawable(com.cysavan.android.gpulumera.R.drawable.mint_button_30);
        if(drawableEditMore != null){
            drawableEditMore.setColorFilter(Color.parseColor("#454545"), PorterDuff.Mode.SRC_ATOP);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                editMoreButton.setBackground(drawableEditMore);
            } else {
                editMoreButton.setBackgroundDrawable(drawableEditMore);
            }
        }

        RequestOptions option = new RequestOptions();
        int radius = (int) DisplayHelper.getInstance(getActivity()).dpToPx(8.f);
        // CenterCrop runs first, so the 8dp corner radius is applied to the cropped frame that the
        // ImageView displays.
        option = option.transforms(new CenterCrop(), new RoundedCorners(radius));
        GlideApp.with(this).load(imageUri).apply(option).into(resultImage);

        shareButton.setOnClickListener(v -> onShareClick(v));
        editMoreButton.setOnClickListener(v -> onEditMoreClick(v));
    }

    private void onPlaceLoaded(PlaceEvent d) throws Exception {
        // Events for any other placement are ignored.
        if (d.matches("place_save")) {
            attachPlaceView();
        }
    }

    private void onHomeClick(View v){
        if(listener != null){
            listener.onHome();
        }
    }

    private void onCancelClick(View v){
        if(listener != null){
            listener.onCancel();
        }
    }

    private void onShareClick(View v){
        notifyShare();
    }

    private void onEditMoreClick(View v){
        notifyEditMore();
    }

    @Override
    public void onDestroy() {
        // Clearing disposes the EventBus subscription, so PlaceEvents published after destruction
        // no longer call attachPlaceView.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // root is set to null only when the "place_save_done" placement reports ready; remove()
        // runs in both cases before the base class handles the back press.
        if(AdManager.getInstance().isReady("place_save_done")){
            root = null;
        }
        remove();
        return super.onBackPressed();
    }

    private boolean hasPlaceView() {
        return AdManager.getInstance().getView(getContext(), "place_save") != null;
    }

    /**
     * A View can have only one parent, and addView throws IllegalStateException otherwise, so the
     * ad view is detached from any previous parent before being added. A message TextView with
     * null or empty text is hidden. Adding is skipped when adFrame is null, and exceptions are
     * printed rather than rethrown, so a failed attach leaves the frame empty.
     */
    private void attachPlaceView() {
        View placeView = AdManager.getInstance().getView(getContext(), "place_save");
        if (placeView != null) {
            try {
                ViewParent rootParent = placeView.getParent();
                if (rootParent != null && rootParent instanceof ViewGroup) {
                    ((ViewGroup) rootParent).removeView(placeView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextView adMessage = (TextView) placeView.findViewById(com.cysavan.android.gpulumera.R.id.tv_text);
            if (adMessage != null && (adMessage.getText() == null || adMessage.getText().length() <= 0)) {
                adMessage.setVisibility(View.GONE);
            }

            if (adFrame != null && adFrame.indexOfChild(placeView) == -1) {
                try {
                    ViewParent rootParent = placeView.getParent();
                    if (rootParent != null && rootParent instanceof ViewGroup) {
                        ((ViewGroup) rootParent).removeView(placeView);
                    }
                    adFrame.addView(placeView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void notifyShare(){
        if(listener != null){
            listener.onShare();
        }
    }

    private void notifyEditMore () {
        if (listener != null) {
            listener.onEditMore();
        }
    }

    @Override
    protected int getLayoutRes() {
        return com.cysavan.android.gpulumera.R.layout.fragment_save;
    }
}
