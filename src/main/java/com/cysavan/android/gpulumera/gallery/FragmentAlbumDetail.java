/*
 * Shows gallery items in a swipeable full-screen pager, one page per item. Each page is either a
 * zoomable image loaded through Universal Image Loader or a looping video drawn by a single
 * MediaPlayer onto that page's TextureView. The host passes the list and start index to
 * replaceItems before the view is built. findViews then builds the pager at that index and reports
 * the starting item to DetailListener. Later swipes, selectItem and removals report through
 * onItemSelected, decoded bitmaps through onBitmapLoaded, and photo taps through TapListener.
 * Fragment pause, stop and destroy drive the adapter's pause, stop and release of the shared
 * player.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.github.chrisbanes.photoview.PhotoView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.FragmentEditImage;
import com.cysavan.android.gpulumera.ui.CustomInfoDialog;
import com.cysavan.android.gpulumera.ui.ViewPagerWithLock;
import com.elvaren.base.JPApplication;
import com.elvaren.base.ui2.AnalyticsTracker;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.util.BaseUtil;
import com.elvaren.base.util.Log2;
import com.elvaren.base.util.MessageHandler;
import com.elvaren.base.util.ViewRecycler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FragmentAlbumDetail extends CandyFragment {
    /**
     * Pager whose swiping can be locked; swipeLockListener toggles the lock on behalf of the
     * editor.
     */
    private ViewPagerWithLock mMediaPager;
    /**
     * Created only in setupPager, so it stays null if the view was never built; every lifecycle
     * hook null-checks it.
     */
    private MediaPagerAdapter mPagerAdapter;

    private DisplayImageOptions displayOptions;
    private ImageLoader imageLoader;

    /**
     * Holds the caller's list by reference, not a copy. Adapter positions index straight into it,
     * so it must stay aligned with pager pages.
     */
    private ArrayList<AbstractFlexibleItem> items;
    private CustomInfoDialog infoDialog;
    private ScaleImageView infoButton;
    /**
     * Start position before the pager exists. Afterwards it is kept in step by setPrimaryItem and
     * selectItem, and removeItemAt deletes at this index.
     */
    private int currentIndex;

    /**
     * Set by removeCurrentItem when the removed item was a video. onSurfaceTextureAvailable
     * consumes it once to replay at videoPosition.
     */
    private boolean videoSelected;

    private Animation slideDownAnimation;
    private Animation.AnimationListener animationListener;

    private View rootView;


    private DetailListener detailListener = null;


    /**
     * Set true only by hideControlsTask; every scheduleControlsHide call resets it to false.
     */
    private boolean controlsHidden = false;
    private TapListener tapListener = null;

    /**
     * Nulled in onDestroy, after which scheduleControlsHide does nothing.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * Posted 4 s ahead by scheduleControlsHide(true). It first cancels itself through
     * scheduleControlsHide(false), which clears controlsHidden, and only then sets the flag true.
     * Reversing the two lines would leave the flag false.
     */
    private Runnable hideControlsTask = new Runnable() {

        @Override
        public void run() {
            scheduleControlsHide(false);
            controlsHidden = true;
        }

    };
    /**
     * Volume applied to every new player in startPlayer. onHiddenChanged resets it to 0 each time
     * the fragment is shown again.
     */
    private float volume = 0;

    /**
     * Handed to the image editor through getSwipeLockListener: applying locks pager swiping,
     * cancelling unlocks it.
     */
    private FragmentEditImage.ConfirmListener swipeLockListener = new FragmentEditImage.ConfirmListener() {

        @Override
        public void onCancel() {
            unlockSwipe();
        }

        @Override
        public void onApply() {
            if (mMediaPager != null) {
                mMediaPager.setSwipeLock();
            }
        }

        private void unlockSwipe() {
            if (mMediaPager != null) {
                mMediaPager.setSwipeUnLock();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log2.Logger2.e("");
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_album_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();

        // No memory or disk caching, so each page decodes its file again. Empty or failed URIs
        // show a transparent drawable, images scale EXACTLY, EXIF orientation is honored, and
        // bitmaps fade in over 300 ms.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.transparent)
                .showImageOnFail(R.drawable.transparent).resetViewBeforeLoading(true).cacheInMemory(false).cacheOnDisc(false)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
    }


    @Override
    protected void init() {

        // Runs once the base class has found the views, so infoButton is already set here.
        updateInfoButtonPadding();

    }

    private void updateInfoButtonPadding() {
        try {
            // Padding is half of zoomScale minus half the icon height, which centers the icon in a
            // zoomScale-sized box. Example: zoomScale 120 and a 49 px icon give 60 − 24 = 36 px on
            // each side, since the height is halved in integer math. Any exception, such as a
            // missing activity, is only logged.
            final int padding = (int) (CameraAppState.zoomScale / 2.0f) - ContextCompat.getDrawable(getActivity(), R.drawable.edit_btn_info)
                    .getIntrinsicHeight()
                    / 2;
            infoButton.setPadding(padding, padding, padding, padding);
        } catch (Exception e) {
            Log2.Logger2.e("robin e : " + e.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log2.Logger2.e("");
        // Makes the root visible again, undoing the INVISIBLE state left by hideAnimated.
        show2();

    }

    @Override
    protected void findViews(View rootView) {
        setupPager(rootView);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log2.Logger2.e("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.Logger2.e("");
        // Restarts only a video that pauseVideo had paused, or rebuilds one that stopVideo had
        // stopped.
        if (mPagerAdapter != null) mPagerAdapter.resumeVideo();
    }

    @Override
    public void onPause() {
        // Pauses before super so the paused flag is set before onStop runs. resumeVideo depends on
        // that flag.
        if (mPagerAdapter != null) mPagerAdapter.pauseVideo();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mPagerAdapter != null) {
            // Marks the surface as needed so the next surface to appear at videoPosition starts a
            // fresh player. stopVideo then clears the prepared flag so onResume takes the rebuild
            // path.
            mPagerAdapter.markSurfaceNeeded();
            mPagerAdapter.stopVideo();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log2.Logger2.e("");
        // Removes any pending hide, then nulls both the task and the handler so nothing posts into
        // a dead fragment.
        if (handler != null) {
            if (hideControlsTask != null) {
                handler.removeCallbacks(hideControlsTask);
                hideControlsTask = null;
            }
            handler = null;
        }

        // Releases the player and recycles page views before clearing the loader cache. It then
        // empties items, which is the same list object the host passed in.
        if (mPagerAdapter != null) mPagerAdapter.releaseAll();
        if (imageLoader != null && imageLoader.isInited()) imageLoader.clearMemoryCache();
        if (items != null) items.clear();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log2.Logger2.e("");
        // Recycles the whole view tree built for this fragment before the base class tears the
        // view down.
        ViewRecycler.recycle(rootView);
        BaseUtil.clear();
        super.onDestroyView();
    }


    public void setDetailListener(DetailListener listener) {
        this.detailListener = listener;
    }

    public void setTapListener(TapListener listener) {
        tapListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log2.Logger2.e("" + hidden + " " + (CameraAppState.lastBitmap != null) + " " + (CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled()));
        if (!hidden) {
            // Each reveal starts muted at volume 0. Hiding plays the slide-down animation, which
            // ends with the root INVISIBLE.
            volume = 0;
            show2();
        } else {
            hideAnimated();
        }
    }

    /**
     * Reports the item at position with isImage always true. An out-of-range position or a
     * non-ImageItem yields itemId −1, empty strings and a null path.
     */
    public void notifyItemSelected(int position) {
        int itemId = -1;
        String bucketName = "";
        String dateModified = "";
        String path = null;
        if (items != null && position < items.size()) {
            AbstractFlexibleItem item = items.get(position);
            if (item instanceof ImageItem) {
                itemId = ((ImageItem) item).itemId;
                path = ((ImageItem) item).path;
                bucketName = ((ImageItem) item).bucketName;
                dateModified = ((ImageItem) item).dateModified;
            }
        }

        if (detailListener != null) {
            detailListener.onItemSelected(true, itemId, bucketName, path, dateModified, position);
        }
    }

    public void show2() {
        rootView.setVisibility(View.VISIBLE);
    }


    /**
     * Without an activity nothing is built, so the pager, adapter, rootView and infoButton stay
     * null.
     */
    private void setupPager(View rootView) {

        if (getActivity() == null) {
            Log2.Logger2.e("start get acitivity is null");
            return;
        }
        Log2.Logger2.e("start");

        this.rootView = rootView;
        mMediaPager = (ViewPagerWithLock) rootView.findViewById(R.id.pager);
        mPagerAdapter = new MediaPagerAdapter();
        // videoPosition is seeded with the start index before attaching. If the first page is a
        // video, its surface starts the player as soon as it becomes available.
        mPagerAdapter.setCurrentPosition(currentIndex);


        // Gap of 10 px between neighbouring pages.
        mMediaPager.setPageMargin((int) 10);
        mMediaPager.setSwipeUnLock();
        mMediaPager.setAdapter(mPagerAdapter);
        mMediaPager.setCurrentItem(currentIndex);
        mMediaPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                Log2.Logger2.e("" + position);
                int itemId = -1;
                String bucketName = "";
                String dateModified = "";
                boolean isImage = true;
                String path = null;

                if (items != null && position < items.size()) {
                    AbstractFlexibleItem item = items.get(position);
                    if (item instanceof ImageItem) {
                        itemId = ((ImageItem) item).itemId;
                        path = ((ImageItem) item).path;
                        bucketName = ((ImageItem) item).bucketName;
                        dateModified = ((ImageItem) item).dateModified;
                        // A duration of exactly −1 marks a still image; any other value is treated
                        // as a video.
                        isImage = (((ImageItem) item).duration == -1);
                    }
                }

                // A video page resets the shared player and plays on the new page. An image page
                // pauses the video and moves videoPosition there. That position has no VideoState,
                // so later pause and resume calls do nothing.
                if (!isImage) {
                    if (mPagerAdapter != null) mPagerAdapter.playVideo(position);
                } else if (mPagerAdapter != null) {
                    mPagerAdapter.pauseVideo();
                    mPagerAdapter.setCurrentPosition(position);
                }

                if (detailListener != null) {
                    detailListener.onItemSelected(isImage, itemId, bucketName, path, dateModified, position);
                }
                try {
                    // Analytics failures are logged and never interrupt the selection callback.
                    AnalyticsTracker.getInstance(getActivity()).logEvent("Album_Detail_Swipe", "Swipe", position + "",
                            isImage ? "image" : "video");
                } catch (Exception e) {
                    Log2.Logger2.e("sendFirebaseAnalytics error");
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        infoButton = (ScaleImageView) rootView.findViewById(R.id.btn_content_info);
        // Clicks arrive in onClickView below, which opens the info dialog.
        infoButton.setOnClickListener(this);

        if (items != null) {
            int itemId = -1;
            String bucketName = "";
            boolean isImage = false;
            String path = null;
            String dateModified = "";

            try {
                AbstractFlexibleItem item = items.get(currentIndex);
                if (item instanceof ImageItem) {
                    long duration = ((ImageItem) item).duration;
                    itemId = ((ImageItem) item).itemId;
                    bucketName = ((ImageItem) item).bucketName;
                    path = ((ImageItem) item).getPath();
                    dateModified = ((ImageItem) item).dateModified;
                    // Here isImage is true for videos (duration > −1), and the listener receives
                    // its negation. Example: an image with duration −1 gives isImage false, so the
                    // listener gets true, matching the meaning used in onPageSelected.
                    isImage = (duration > -1);
                }
            } catch (IndexOutOfBoundsException e) {
                // A start index outside the list prints a stack trace and skips the initial
                // report.
                e.printStackTrace();
                return;
            }
            if (detailListener != null) {
                detailListener.onItemSelected(!isImage, itemId, bucketName, path, dateModified, currentIndex);
            }
            Log2.Logger2.e("end");
        } else {
            Log2.Logger2.e("Error : mDataList is null");
        }
    }

    /**
     * show=true schedules the hide 4000 ms ahead; show=false cancels any pending hide. Either way
     * the controls are marked visible.
     */
    private void scheduleControlsHide(boolean show) {
        if (handler != null && hideControlsTask != null) {
            if (show) {
                handler.postDelayed(hideControlsTask,4000);
            } else {
                handler.removeCallbacks(hideControlsTask);
            }
        }
        controlsHidden = false;
    }

    /**
     * The value is stored only when the adapter exists, so a later startPlayer reuses it.
     */
    public void setVolume(float volume) {
        if (mPagerAdapter != null) {
            mPagerAdapter.setVolume(volume);
            this.volume = volume;
        }
    }

    /**
     * Does nothing for an index outside the list or while a dialog is already open. The dialog
     * receives the file path and whether the item is a video (duration > −1).
     */
    public void showInfo() {
        if (items == null || currentIndex >= items.size() || currentIndex < 0) {
            return;
        }
        if (infoDialog != null && infoDialog.isShowing()) return;


        AbstractFlexibleItem item = items.get(currentIndex);
        if (item instanceof ImageItem) {
            infoDialog = new CustomInfoDialog(getActivity(), ((ImageItem) item).path,((ImageItem) item).duration > -1);
            infoDialog.show();
        }

    }

    /**
     * Must be called before findViews, because setupPager reads both the list and the index when
     * building the pager.
     */
    public void replaceItems(ArrayList<AbstractFlexibleItem> data, int currentIndex) {
        this.items = data;
        this.currentIndex = currentIndex;
        Log2.Logger2.e("" + this.currentIndex);
    }


    /**
     * The animation and its listener are created once and reused. The root is forced visible so
     * the slide is seen, and the listener then makes it INVISIBLE.
     */
    private void hideAnimated() {

        if (slideDownAnimation == null) {
            slideDownAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        }

        if (animationListener == null) {
            animationListener = new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    rootView.clearAnimation();
                    rootView.setVisibility(View.INVISIBLE);
                }
            };
            slideDownAnimation.setAnimationListener(animationListener);
        }

        rootView.setVisibility(View.VISIBLE);
        rootView.startAnimation(slideDownAnimation);
    }


    /**
     * Ignored until mIsLayoutComplete is set; otherwise the button rotates to an absolute angle
     * over duration ms.
     */
    public void rotateInfoButton(float degrees, int duration) {
        if (!mIsLayoutComplete) return;
        if (infoButton != null) {
            infoButton.animate().setDuration(duration).rotation(degrees);
        }
    }

    /**
     * Always returns false after detaching.
     */
    public boolean closeFragment() {
        detachFragment();
        return false;
    }

    /**
     * Returns the removed item, or null when the list is null or empty. Removing a video sets
     * videoSelected so the next page's surface replays at videoPosition.
     */
    public AbstractFlexibleItem removeCurrentItem() {
        if (items == null) return null;

        if (items.size() == 0) return null;

        videoSelected = false;

        AbstractFlexibleItem bookmarkItem = items.get(currentIndex);
        if (bookmarkItem != null && bookmarkItem instanceof ImageItem) {
            if (((ImageItem) bookmarkItem).duration > -1) {
                videoSelected = true;
            }
        }

        int oldIndex = currentIndex;
        removeItemAt(oldIndex);

        return bookmarkItem;
    }

    /**
     * Both bounds checks use position, but the list removes at currentIndex; the only caller
     * passes currentIndex, so the two agree.
     */
    private void removeItemAt(int position) {
        Log2.Logger2.d("TAG", "!!! delete : " + position);
        if (position < 0 || position >= items.size()) return;

        if (items.size() < 1) return;


        if (mPagerAdapter != null) {
            // Recycles the page view and drops its video state before the list shifts, while
            // position still names that page.
            mPagerAdapter.destroyPage(position);
        }

        items.remove(currentIndex);

        // Because getItemPosition returns POSITION_NONE, this rebuilds every live page against the
        // shifted list.
        if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
    }



    @Override
    public void onClickView(View v) {
        switch (v.getId()) {
            case R.id.btn_content_info:
                showInfo();
                break;
        }
    }

    public void refresh() {
        if (mPagerAdapter != null) mPagerAdapter.notifyDataSetChanged();
    }

    public ArrayList<AbstractFlexibleItem> getItems() {
        return items;
    }

    /**
     * Empties the old list object before swapping, so items must be non-null here. Any other
     * holder of the old list also sees it emptied.
     */
    public void replaceItems(ArrayList<AbstractFlexibleItem> data) {
        this.items.clear();
        this.items = null;
        this.items = data;
    }


    /**
     * Returns the bitmap currently shown on that page, or null if the page is not tracked or has
     * no bitmap.
     */
    public Bitmap getBitmapAt(int position) {
        if (mPagerAdapter != null) {
            return mPagerAdapter.getBitmap2(position);
        }
        return null;
    }

    /**
     * Once the pager exists it is the source of truth; before that the stored index is returned.
     */
    public int getCurrentPosition() {
        if (mMediaPager != null) {
            return mMediaPager.getCurrentItem();
        }
        return currentIndex;
    }

    /**
     * Re-setting the adapter makes the pager drop and rebuild its pages before jumping to
     * position.
     */
    public void setCurrentPage(int position) {
        if (mMediaPager != null && mPagerAdapter != null) {
            mMediaPager.setAdapter(mPagerAdapter);
            mMediaPager.setCurrentItem(position);
        }
    }

    /**
     * When items is non-null, position must be a valid index, or items.get throws. The listener
     * receives !isVideo, which is true for images.
     */
    public void selectItem(int position) {
        currentIndex = position;
        setCurrentPage(position);
        if (items != null) {
            AbstractFlexibleItem item = items.get(currentIndex);
            int itemId = -1;
            String bucketName = "";
            String path = null;
            String dateModified = "";
            boolean isVideo = false;

            if (item instanceof ImageItem) {
                long duration = ((ImageItem) item).duration;
                itemId = ((ImageItem) item).itemId;
                bucketName = ((ImageItem) item).bucketName;
                path = ((ImageItem) item).getPath();
                dateModified = ((ImageItem) item).dateModified;
                isVideo = (duration > -1);
            }


            if (detailListener != null) {
                detailListener.onItemSelected(!isVideo, itemId, bucketName, path, dateModified, currentIndex);
            }
        } else {
            Log2.Logger2.e("Error : mDataList is null");
        }
    }

    /**
     * Builds each page from items and drives one MediaPlayer shared by every video page. Each
     * page's TextureView reports its surface to this adapter. Per-position VideoState flags decide
     * when that player may start, pause, stop or resume.
     */
    private class MediaPagerAdapter extends PagerAdapter implements TextureView.SurfaceTextureListener {
        private MediaPlayer mPlayer;
        /**
         * True initially and after markSurfaceNeeded; the first surface to appear at videoPosition
         * consumes it and starts a player.
         */
        private boolean needsSurface = true;
        /**
         * Position the player belongs to, also moved onto image pages; −1 until setCurrentPosition
         * runs.
         */
        private int videoPosition = -1;
        /**
         * Set only by pauseVideo and cleared by resumeVideo and startPlayer. The tap handler reads
         * it to choose between pause and resume.
         */
        private boolean paused = false;
        /**
         * Weak references to the inflated pages, keyed by position. Lookups must handle a page
         * that has already been collected.
         */
        private SparseArray<WeakReference<View>> pageViews = new SparseArray<>();
        private SparseArray<VideoState> videoStates = new SparseArray<>();
        private SparseArray<Point> pageSizes = new SparseArray<>();

        private LayoutInflater inflater;

        /**
         * mPlayer is already null when stopAndRelease runs, so that call only clears the video
         * states.
         */
        private void releaseAll() {
            if (imageLoader != null && imageLoader.isInited()) {
                imageLoader.clearMemoryCache();
            }
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }

            stopAndRelease();

            if (pageViews != null) {
                ViewRecycler.recycle(pageViews);
                pageViews.clear();
            }
        }


        /**
         * Per-page readiness: surface attached, player prepared, video size reported. Playback
         * controls act only when the needed flags are all true.
         */
        class VideoState {
            public boolean surfaceReady, prepared, sizeKnown;
        }

        /**
         * Needs a live activity; setupPager checks for one before constructing the adapter.
         */
        public MediaPagerAdapter() {
            inflater = getActivity().getLayoutInflater();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            View view = (View) object;
            destroyPage(position);
            view.setTag(null);
            ((ViewPager) container).removeView(view);
        }

        /**
         * Dropping the VideoState makes play, pause and resume ignore this position until its
         * surface appears again.
         */
        private void destroyPage(int position) {
            if (pageViews != null && pageViews.indexOfKey(position) > -1) {

                ViewRecycler.recycle(pageViews.get(position).get());
            }
            if (videoStates != null && videoStates.indexOfKey(position) > -1) {
                videoStates.remove(position);
            }
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that no existing page keeps its position, so every
            // notifyDataSetChanged rebuilds all live pages.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Returns null for a position past the list or for an item that is not an ImageItem.
            if (items == null || position >= items.size()) return null;

            AbstractFlexibleItem baseItem = items.get(position);
            ImageItem item = null;
            if (baseItem instanceof ImageItem) {
                item = (ImageItem) baseItem;
            }

            if (item == null) return null;

            if (item.duration > -1) {
                // Video

                final View view;
                view = inflater.inflate(R.layout.item_pager_video, container, false);


                final TextureView textureView = (TextureView) view.findViewById(R.id.surface);

                final ImageView playIcon = (ImageView) view.findViewById(R.id.img_control_play_pause);

                // Available area is the full screen width by the screen height minus the top and
                // bottom bars.
                int width = CameraAppState.screenSize.x;
                int height = CameraAppState.screenSize.y - CameraAppState.topBarHeight - CameraAppState.bottomBarHeight;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textureView.getLayoutParams();
                // item.size and item.height give the frame, and item.width is compared with 90 and
                // 270; on either value size and height swap roles.
                int fakeWidth = item.size;
                int fakeHeight = item.height;
                if (item.width == 90 || item.width == 270) {
                    fakeWidth = item.height;
                    fakeHeight = item.size;
                }


                // The longer side fills its dimension and the other keeps the ratio. Example:
                // 1920×1080 on a 1080 px width gives a height of 607.5, cast to 607, then bumped
                // to 608 to be even. Portrait example: 1080×1920 in a 1600 px height gives a width
                // of 900. Square frames use the smaller side for both.
                if (fakeWidth > fakeHeight) {

                    params.width = width;
                    params.height = (int) (width * ((float)fakeHeight / fakeWidth));
                    if (params.height % 2 == 1) params.height += 1;
                } else if (fakeWidth < fakeHeight) {
                    params.height = height;
                    params.width = (int) (height * ((float)fakeWidth / fakeHeight));
                    if (params.height % 2 == 1) params.height += 1;
                } else {
                    params.width = Math.min(width, height);
                    params.height = params.width;
                }



                Log2.Logger2.e("video size setting : " + position + " " + item.width + " " + fakeWidth + " " + fakeHeight + " " + params.width + " " + params.height + " ");
                textureView.setLayoutParams(params);
                // The adapter itself listens to every video page, so onSurfaceTextureAvailable
                // must work out which page a surface belongs to.
                textureView.setSurfaceTextureListener(this);
                textureView.setVisibility(View.VISIBLE);
                // Tapping toggles playback. The icon that flashes is the play icon when resuming
                // and the pause icon when pausing.
                textureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paused) {
                            resumeVideo();
                            setPlayIcon(R.drawable.album_btn_play, playIcon);
                        } else {
                            pauseVideo();
                            setPlayIcon(R.drawable.album_btn_pause, playIcon);
                        }
                    }
                });


                pageViews.put(position, new WeakReference<>(view));

                // Index 0 places the new page beneath any views the container already holds.
                container.addView(view, 0);
                return view;


            } else { // Image
                final View view = inflater.inflate(R.layout.item_pager_image, container, false);

                final PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loading);


                if (imageLoader != null && imageLoader.isInited()) {
                    String filePath = "file://" + item.path;
                    imageLoader.displayImage(filePath, photoView, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            String message = null;
                            // Each failure type maps to a short toast, and the spinner is hidden.
                            switch (failReason.getType()) {
                                case IO_ERROR:
                                    message = "Input/Output error";
                                    break;
                                case DECODING_ERROR:
                                    message = "Image can't be decoded";
                                    break;
                                case NETWORK_DENIED:
                                    message = "Downloads are denied";
                                    break;
                                case OUT_OF_MEMORY:
                                    message = "Out Of Memory error";
                                    break;
                                case UNKNOWN:
                                    message = "Unknown error";
                                    break;
                            }
                            Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                            if (progressBar != null) progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (progressBar != null) progressBar.setVisibility(View.GONE);

                            Log2.Logger2.e("tomas2 " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " / " + loadedImage.isRecycled());

                            // Only a live bitmap is reported. The item is looked up again by
                            // position, since the list may have changed during loading, and it may
                            // be null.
                            if (loadedImage != null && !loadedImage.isRecycled()) {
                                ImageItem item = null;
                                if (items != null && position < items.size()) {
                                    AbstractFlexibleItem baseItem = items.get(position);
                                    if (baseItem instanceof ImageItem) {
                                        item = (ImageItem) baseItem;
                                    }
                                }

                                if (detailListener != null) {
                                    detailListener.onBitmapLoaded(position, loadedImage, item);
                                }

                                Log2.Logger2.e("tomas current image resize put!! " + position + " " + loadedImage.getWidth() + " " + loadedImage.getHeight() + " " + photoView.getDrawable().getIntrinsicWidth() + " " + photoView.getDrawable().getIntrinsicHeight());


                            }

                            // A fresh attacher is built for each completed load. It fits the image
                            // to center and forwards every photo tap as an animated controls
                            // toggle, and is kept as the PhotoView's tag.
                            PhotoViewAttacher attacher = new PhotoViewAttacher(photoView);

                            attacher.setOnPhotoTapListener((view1, v, v1) -> handlePhotoTap(view1, v, v1));

                            attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            attacher.update();
                            photoView.setTag(attacher);
                        }

                        private void handlePhotoTap(ImageView view, float v, float v1) {
                            if (tapListener != null) {
                                tapListener.onToggleControls(true);
                            }
                        }
                    });
                }


                pageViews.put(position, new WeakReference<>(view));

                container.addView(view, 0);
                return view;
            }
        }

        /**
         * Shows the icon, fades it from opaque to clear over 300 ms, then hides it. clearAnimation
         * cancels a running fade so that rapid taps restart it.
         */
        private void setPlayIcon(int playIconRes, final ImageView playIcon) {

            Animation animAlpha = new AlphaAnimation(1.f, 0.f);
            animAlpha.setDuration(300);
            animAlpha.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    if (playIcon != null) playIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (playIcon != null) playIcon.setVisibility(View.GONE);
                }
            });
            if (playIcon != null) {
                playIcon.setImageDrawable(getResources().getDrawable(playIconRes));
                playIcon.clearAnimation();
                playIcon.startAnimation(animAlpha);
            }
        }

        /**
         * Keeps the fragment's currentIndex in step with the page the pager treats as primary, but
         * only when both object and container are non-null.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            Log2.Logger2.c("setPrimaryItem : " + position);
            if (position != currentIndex) {
                if (object != null && container != null) {
                    currentIndex = position;
                }
            }
        }

        /**
         * No adapter state is saved or restored; the fragment rebuilds pages from items.
         */
        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0.equals(arg1);
        }

        /**
         * Skipped while the app is in the background. Otherwise it scans each tracked page's
         * direct children for the TextureView that owns this surface, and stops at the first
         * match.
         */
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (isAppInBackground()) {
                return;
            }
            if (pageViews == null) {
                return;
            }


            int pageViewSize = pageViews.size();
            for (int i = 0; i < pageViewSize; i++) { //for each current view...
                int key = pageViews.keyAt(i);
                ViewGroup group = (ViewGroup) pageViews.get(key).get(); //find view group...
                if (group != null) {
                    int groupCount = group.getChildCount();
                    for (int ic = 0; ic < groupCount; ic++) {
                        View child = group.getChildAt(ic);
                        if (child != null && child instanceof TextureView) {
                            TextureView textureView = (TextureView) child;
                            if (textureView.getSurfaceTexture() == surface) {  //find this...

                                // A new VideoState replaces any earlier one, so a re-created
                                // surface starts with prepared and sizeKnown false.
                                VideoState vs = new VideoState();
                                vs.surfaceReady = true;
                                videoStates.put(key, vs);
                                Log2.Logger2.e("surface a " + key + " " + videoPosition + " " + needsSurface + " " + videoSelected);
                                // Starts the player only on the first surface at videoPosition
                                // after needsSurface was set. Any failure to open the file is
                                // swallowed.
                                if (needsSurface && key == videoPosition) {
                                    needsSurface = false;
                                    try {
                                        startPlayer(new Surface(surface), key); //play player...
                                    } catch (Exception e) {
                                    }
                                }

                                // Replays a video that removeCurrentItem left pending once its
                                // page's surface exists.
                                if (videoSelected && key == videoPosition) {
                                    videoSelected = false;
                                    playVideo(videoPosition);
                                }

                                return;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log2.Logger2.e("called " + width + " " + height + " " + currentIndex);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log2.Logger2.e("surfaceDestroyed called");
            // Returning false leaves the SurfaceTexture alive; per the TextureView contract,
            // releasing it is then the listener's job.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        /**
         * Pauses and resets the shared player, then starts a new one on the page's surface.
         * createSurfaceFor returns null if the page is not built, and any error is swallowed.
         */
        public void playVideo(int position) {
            if (mPlayer != null) {
                mPlayer.pause(); //player pause...
                mPlayer.reset();
            }

            try {
                // videoPosition moves before startPlayer so callbacks and pause or resume calls
                // target the new page.
                videoPosition = position;
                Log2.Logger2.e("playVideo a " + position);
                startPlayer(createSurfaceFor(position), position);
            } catch (Exception e) { }
        }

        public void setCurrentPosition(int position) {
            videoPosition = position;
        }

        /**
         * Wraps the SurfaceTexture of the first direct TextureView child of the page at position.
         * Returns null if the page is untracked, collected or has no such child.
         */
        private Surface createSurfaceFor(int position) {
            if (pageViews == null) return null;

            int size = pageViews.size();
            for (int i = 0; i < size; i++) {
                int key = pageViews.keyAt(i);
                if (position != key) continue;
                ViewGroup group = (ViewGroup) pageViews.get(key).get();
                if (group == null) continue;
                int count = group.getChildCount();
                for (int ic = 0; ic < count; ic++) {
                    View child = group.getChildAt(ic);
                    if (child == null) continue;

                    if (child instanceof TextureView) {
                        TextureView textureView = (TextureView) child;
                        Log2.Logger2.e("" + key);
                        return new Surface(textureView.getSurfaceTexture());
                    }

                }
            }

            return null;
        }

        /**
         * Replaces any existing player with a new one on the given path and surface, and prepares
         * it synchronously. It applies the fragment's stored volume and sets looping on the music
         * stream. IOException reaches the caller, and every caller swallows it.
         */
        private void startPlayer(Surface surface, final int position) throws IOException {
            AbstractFlexibleItem baseItem = items.get(position);
            String path = "";
            if (baseItem instanceof ImageItem) {
                path = ((ImageItem) baseItem).path;
            }


            paused = false;
            if (mPlayer != null) mPlayer.release();
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(path);
            mPlayer.setSurface(surface);
            mPlayer.prepare();
            setVolume(volume);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Ignored for positions with no VideoState or while backgrounded. The player
                    // starts only once size is known too; onVideoSizeChanged makes the same check
                    // from the other side.
                    if (videoStates == null || videoStates.indexOfKey(position) <= -1) return;
                    if (isAppInBackground()) {
                        return;
                    }
                    VideoState vs = videoStates.get(position);
                    vs.prepared = true;
                    videoStates.put(position, vs);

                    if (vs.prepared && vs.sizeKnown && mPlayer != null) {
                        Log2.Logger2.e("");
                        mPlayer.start(); //both prepared and size is known...start this...
                        if (pageViews == null || pageViews.indexOfKey(videoPosition) <= -1) return;

                        ViewGroup group = (ViewGroup) pageViews.get(videoPosition).get();
                        if (group != null) {
                            int count = group.getChildCount();
                            for (int ic = 0; ic < count; ic++) {
                                View child = group.getChildAt(ic);
                                if (child == null) continue;

                                if (child instanceof TextureView) {
                                    return;
                                }


                            }
                        }
                    }
                }
            });

            mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    Log2.Logger2.e("called " + width + " " + height + " " + videoPosition);
                    if (isAppInBackground()) {
                        return;
                    }
                    // A zero dimension means the size is not yet known, so sizeKnown stays false
                    // and playback waits.
                    if (width == 0 || height == 0) {
                        Log2.Logger2.e("invalid video width(" + width + ") or height(" + height + ")");
                        return;
                    }
                    if (videoStates == null || videoStates.indexOfKey(position) <= -1) return;
                    VideoState vs = videoStates.get(position);
                    vs.sizeKnown = true;
                    videoStates.put(position, vs);

                    if (vs.prepared && vs.sizeKnown && mPlayer != null) {
                        Log2.Logger2.e("");
                        mPlayer.start();

                        if (pageViews == null || pageViews.indexOfKey(videoPosition) <= -1) return;

                        ViewGroup group = (ViewGroup) pageViews.get(videoPosition).get();
                        if (group != null) {
                            int count = group.getChildCount();
                            for (int ic = 0; ic < count; ic++) {
                                View child = group.getChildAt(ic);
                                if (child == null) continue;

                                if (child instanceof TextureView) {
                                    return;
                                }


                            }
                        }
                    }

                }
            });
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setLooping(true);
        }

        private void stopAndRelease() {
            // Clearing every VideoState makes later pause, resume and stop calls do nothing until
            // surfaces report again.
            if (videoStates != null) videoStates.clear();

            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();

            }
        }

        public void resumeVideo() {
            // Resume, pause and stop act only on the tracked page and only when its surface, size
            // and preparation are all known; a player stopped by stopVideo is rebuilt on resume.
            if (videoStates == null || videoStates.indexOfKey(videoPosition) <= -1) return;
            VideoState vs = videoStates.get(videoPosition);
            if (vs.surfaceReady && vs.sizeKnown && vs.prepared && mPlayer != null && paused) {
                mPlayer.start();
                paused = false;
            } else if (vs.surfaceReady && vs.sizeKnown && !vs.prepared && mPlayer != null && paused) {
                try {
                    startPlayer(createSurfaceFor(videoPosition), videoPosition);
                } catch (Exception e) { }
            }
        }

        /**
         * Pauses only a fully ready video; otherwise paused stays unchanged, so a tap before
         * playback starts takes the pause branch again.
         */
        public void pauseVideo() {
            if (videoStates == null || videoStates.indexOfKey(videoPosition) <= -1) return;
            VideoState vs = videoStates.get(videoPosition);
            if (vs.surfaceReady && vs.sizeKnown && vs.prepared && mPlayer != null) {
                mPlayer.pause();
                paused = true;
            }
        }

        /**
         * After onPause set paused, clearing prepared here lets onResume take resumeVideo's
         * rebuild branch.
         */
        public void stopVideo() {
            if (videoStates == null || videoStates.indexOfKey(videoPosition) <= -1) return;
            VideoState vs = videoStates.get(videoPosition);
            if (vs.surfaceReady && vs.sizeKnown && vs.prepared && mPlayer != null) {
                mPlayer.stop();
                vs.prepared = false;
            }
        }

        public void setVolume(float volume) {
            if (mPlayer != null) mPlayer.setVolume(volume, volume);
        }

        /**
         * Arms onSurfaceTextureAvailable to start a player on the next surface at videoPosition.
         */
        public void markSurfaceNeeded() {
            needsSurface = true;
        }

        /**
         * Returns the Bitmap held by the page's PhotoView drawable, found as a direct child with
         * id image, not a copy.
         */
        public Bitmap getBitmap2(int position) {
            if (pageViews == null || pageViews.indexOfKey(position) <= -1) return null;

            ViewGroup group = (ViewGroup) pageViews.get(position).get();
            if (group != null) {
                int count = group.getChildCount();
                for (int ic = 0; ic < count; ic++) {
                    View child = group.getChildAt(ic);
                    if (child == null) continue;

                    if (child instanceof ImageView) {
                        if (child.getId() == R.id.image) {
                            ImageView imageView = (ImageView) child;
                            if (imageView.getDrawable() != null && imageView.getDrawable() instanceof BitmapDrawable) {
                                Log2.Logger2.e("current image resize get!! " + position + " ");
                                return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                            }
                        }
                    }
                }
            }

            return null;
        }

    }

    /**
     * True only when the application is a JPApplication that reports BACKGROUND; with no activity
     * or an unknown state it returns false.
     */
    private boolean isAppInBackground() {
        if (getActivity() != null) {
            Application application = getActivity().getApplication();
            if (application != null && application instanceof JPApplication) {
                JPApplication.AppState state = ((JPApplication) application).getLifecycleState();
                if (state != null) {
                    if (state == JPApplication.AppState.BACKGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public FragmentEditImage.ConfirmListener getSwipeLockListener() {
        return swipeLockListener;
    }

    public View getPager() {
        return mMediaPager;
    }

    /** The detail's own toolbar: its info button, which the editor slides with the image. */
    public View getToolbarView() {
        return infoButton;
    }


    /**
     * Implemented by the host. category receives the item's bucketName, and isImage is true for
     * still images.
     */
    public interface DetailListener {

        void onItemSelected(boolean isImage, int itemId, String category, String path, String dateModified, int position);

        void onBitmapLoaded(int position, Bitmap loadedImage, ImageItem item);
    }

    /**
     * Called with true on every photo tap.
     */
    public interface TapListener {
        void onToggleControls(boolean animated);
    }

}
