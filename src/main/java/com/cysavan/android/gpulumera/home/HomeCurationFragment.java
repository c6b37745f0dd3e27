/*
 * Shows a home-screen card that loops a video with a title, a subtitle and a download or use
 * button, and picks the video from a bundled raw resource, a downloaded file in the cache
 * directory, or a default item. loadCuration reads a JSON item from preferences and validates it
 * with parseCuration. The chosen source sets mediaUri and a Glide thumbnail, but playback only
 * starts when the TextureView's surface becomes available and onSurfaceTextureAvailable hands
 * mediaUri to the MediaPlayer. An uncached remote video is fetched with Volley, and its bytes pass
 * through the EventBus to saveDownloadedFile, which writes them to the cache for a later load.
 * renderStarted, set at the first rendered frame, decides whether later surface or resume events
 * only restart the player or must first give it its data source.
 */
package com.cysavan.android.gpulumera.home;

import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.imaging.InputStreamRequest;
import com.cysavan.android.gpulumera.imaging.RequestQueueManager;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.ui.ScaleConstraintLayout;
import com.elvaren.base.util.EventBus;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeCurationFragment extends CandyFragment implements TextureView.SurfaceTextureListener {

    private ImageView thumbView;
    private TextureView textureView;
    private Uri mediaUri;
    private MediaPlayer mediaPlayer;
    private TextView titleView;
    private TextView subTitleView;
    private View clickView;
    private ScaleConstraintLayout downloadButton;
    private ImageView downloadIcon;
    private TextView downloadText;
    private ConstraintLayout rootLayout;

    /**
     * Attached to every download request so that onStop can cancel all pending ones with one call.
     */
    private final String requestTag = "tag_request_curation";

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each newly available texture needs its own Surface wrapper, because the previous texture
        // was destroyed.
        Surface s = new Surface(surface);
        if (renderStarted) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(s);
                mediaPlayer.start();
                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }
            }
        } else {
            try {
                // A detached fragment, or a player already released and nulled by onDestroy, means
                // nothing is played.
                if (getContext() == null || mediaPlayer == null) {
                    return;
                }
                mediaPlayer.setDataSource(getContext(), mediaUri);
                mediaPlayer.setSurface(s);
                mediaPlayer.prepare();
                mediaPlayer.start();
                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (thumbView != null) {
            thumbView.setVisibility(View.VISIBLE);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    protected void findViews(View view) {
        rootLayout = view.findViewById(R.id.ly_root);
        thumbView = view.findViewById(com.cysavan.android.gpulumera.R.id.iv_thumb);
        textureView = view.findViewById(com.cysavan.android.gpulumera.R.id.texture_view);
        titleView = view.findViewById(R.id.tv_title);
        subTitleView = view.findViewById(R.id.tv_sub_title);
        clickView = view.findViewById(R.id.view_click);
        downloadButton = view.findViewById(R.id.btn_download);
        downloadIcon = view.findViewById(com.cysavan.android.gpulumera.R.id.iv_download);
        downloadText = view.findViewById(R.id.tv_download);
    }

    @Override
    protected int getLayoutRes() {
        return com.cysavan.android.gpulumera.R.layout.fragment_home_curation;
    }

    @Override
    protected void init() {
        // The click handler is wired before loading so a tap works whichever source loadCuration
        // ends up showing.
        clickView.setOnClickListener(this::onClickCuration);
        loadCuration();
    }

    /**
     * Forwards a tap with the current item's naviCode, or reports onNoCuration when no item was
     * set. Without a listener the tap is ignored.
     */
    private void onClickCuration(View view) {
        if (listener != null) {
            if (curationItem != null) {
                listener.onCurationSelected(curationItem.getNaviCode());
            } else {
                listener.onNoCuration();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (thumbView != null) {
            thumbView.setVisibility(View.VISIBLE);
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes only when a surface already exists and a frame has rendered. Otherwise
        // onSurfaceTextureAvailable performs the full setup when the texture arrives.
        if (textureView != null && textureView.isAvailable()) {
            if (mediaPlayer != null && renderStarted) {
                mediaPlayer.start();
                if (thumbView != null) {
                    thumbView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter animatorListener) {
        onPreEnterAnim();
        onPostEnterAnim();
    }

    /**
     * Set at the first rendered frame and never reset; it marks that the player already holds a
     * prepared data source.
     */
    private boolean renderStarted = false;

    /**
     * Needs findViews to have run, since it uses textureView and the text views. A built-in name
     * plays the bundled video; any other name needs the cached file. If that file is missing, a
     * download starts and the item stored under the "_old" key is tried instead. The default is
     * shown when none of these applies. Example: stored item a.mp4 is not cached and the old item
     * b.mp4 is, so a.mp4 is downloaded and b.mp4 is shown.
     */
    public void loadCuration() {
        // The subscription sits in disposables, which onDestroy clears, so downloads finishing
        // after destruction are not written by this instance.
        disposables.add(EventBus.getInstance().subscribe(DownloadedData.class, this::saveDownloadedFile));
        textureView.setSurfaceTextureListener(this);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnInfoListener(this::onMediaInfo);
        // Looping is switched on once the player is prepared.
        mediaPlayer.setOnPreparedListener(HomeCurationFragment::enableLooping);

        String data = getPref().getString("pref_home_curation_data", "");
        curationItem = parseCuration(data);
        boolean isDefault = true;
        if (curationItem != null) {
            if (isBuiltInCuration()) {
                showCuration(curationItem);
                isDefault = false;
            } else {
                File file = new File(getCachePath(curationItem.getFileName()));
                if (!file.exists()) {
                    // This only saves the file to the cache; the card does not switch to it now,
                    // and a later load finds it.
                    downloadCuration(curationItem.getFileName());
                    // data now holds the old JSON. If that fails to parse, file still points at
                    // the missing new file, and the default is shown.
                    data = getPref().getString("pref_home_curation_data_old", "");
                    CurationItem old = parseCuration(data);
                    if (old != null) {
                        file = new File(getCachePath(old.getFileName()));
                        curationItem = old;
                    }
                }
                if (file.exists()) {
                    // Whichever item was just found playable is stored as the fallback. A freshly
                    // cached new item thus becomes the "old" item for the next download.
                    getPref().edit().putString("pref_home_curation_data_old", data).apply();
                    showCachedFile(file);
                    titleView.setText(curationItem.getTitle());
                    subTitleView.setText(curationItem.getSubTitle());
                    isDefault = false;
                }
            }
        }
        if (isDefault) {
            showDefaultCuration();
        }
    }

    /**
     * Returning false leaves the info event reported as not handled.
     */
    private boolean onMediaInfo(final MediaPlayer mp, int info, int extra) {
        if (info == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            if (thumbView != null) {
                thumbView.setVisibility(View.GONE);
            }
            renderStarted = true;
        }
        return false;
    }

    private static void enableLooping(final MediaPlayer mp) {
        mp.setLooping(true);
    }

    /**
     * Subscriptions are cleared first so no more files are saved. The player is nulled after
     * release so later surface callbacks return early on their null checks.
     */
    @Override
    public void onDestroy() {
        disposables.clear();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (thumbView != null) {
            GlideApp.with(this).clear(thumbView);
        }
        super.onDestroy();
    }

    /**
     * Every name containing "main_filter_download", including _1 and _2, which isBuiltInCuration
     * accepts, goes to the default card. Raw resource ids are positive, so -1 marks a name with no
     * bundled video and leaves the card unchanged.
     */
    private void showCuration(CurationItem item) {
        if (item.getFileName().contains("main_filter_download")) {
            showDefaultCuration();
        } else {
            int id = -1;
            if (item.getFileName().equals("main_whitening.mp4")) {
                id = com.cysavan.android.gpulumera.R.raw.main_whitening;
            } else if (item.getFileName().equals("main_breast.mp4")) {
                id = com.cysavan.android.gpulumera.R.raw.main_breast;
            } else if (item.getFileName().equals("main_male_abs.mp4")) {
                id = com.cysavan.android.gpulumera.R.raw.main_male_abs;
            } else if (item.getFileName().equals("main_tanning.mp4")) {
                id = com.cysavan.android.gpulumera.R.raw.main_tanning;
            } else if (item.getFileName().equals("main_tanning_white.mp4")) {
                id = com.cysavan.android.gpulumera.R.raw.main_tanning_white;
            }
            if (id > 0) {
                // The android.resource URI addresses the raw video by package and numeric id, so
                // both Glide and MediaPlayer can open it.
                mediaUri = Uri.parse("android.resource://com.cysavan.android.gpulumera/" + id);
                GlideApp.with(this).load(mediaUri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
                showVideoView(mediaUri);
                titleView.setText(item.getTitle());
                subTitleView.setText(item.getSubTitle());
            }
        }
    }

    private CurationItem curationItem;

    /**
     * Does nothing while detached. The button reads "use" when the isAvailableBannerFilter2
     * preference is true and "download" otherwise.
     */
    private void showDefaultCuration() {
        if (getContext() == null || getPref() == null) {
            return;
        }
        int type = getPref().getInt("pref_home_curation_default", 0);
        getString(com.cysavan.android.gpulumera.R.string.home_curation_title);
        String subTitle = getString(com.cysavan.android.gpulumera.R.string.home_item_feature_filter_download_title);
        String subTitle2 = getString(com.cysavan.android.gpulumera.R.string.home_item_feature_filter_download_sub_title);

        if (getPref().getBoolean("isAvailableBannerFilter2", false)) {
            showUseButton();
        } else {
            showDownloadButton();
        }
        getPref().edit().putInt("pref_home_curation_default", type).apply();
        // Replacing curationItem makes a later tap report ITEM_FEATURE_FILTER_DOWNLOAD rather than
        // onNoCuration.
        curationItem = new CurationItem("main_filter_download_3.mp4", subTitle, subTitle2, "ITEM_FEATURE_FILTER_DOWNLOAD");
        mediaUri = Uri.parse("android.resource://com.cysavan.android.gpulumera/" + com.cysavan.android.gpulumera.R.raw.main_filter_download_3);
        GlideApp.with(this).load(mediaUri).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
        showVideoView(mediaUri);
        if (titleView != null) {
            titleView.setText(subTitle);
        }
        if (subTitleView != null) {
            subTitleView.setText(subTitle2);
        }
    }

    private CurationListener listener;

    /**
     * Creates the fragment with the listener that receives taps on the card.
     */
    public static HomeCurationFragment newInstance(CurationListener l) {
        HomeCurationFragment fragment = new HomeCurationFragment();
        fragment.setListener(l);
        return fragment;
    }

    private HomeCurationFragment setListener(CurationListener l) {
        this.listener = l;
        return this;
    }

    /**
     * Receives taps on the card: the item's naviCode, or onNoCuration when there is no item.
     */
    public interface CurationListener {
        void onNoCuration();

        void onCurationSelected(String naviCode);
    }

    /**
     * Holds one curation: the video file name, the two texts shown and the navigation code
     * reported on a tap.
     */
    class CurationItem {
        private final String fileName;
        private final String title;
        private final String subTitle;
        private final String naviCode;

        public CurationItem(String fileName, String title, String subTitle, String naviCode) {
            this.fileName = fileName;
            this.title = title;
            this.subTitle = subTitle;
            this.naviCode = naviCode;
        }

        public String getFileName() {
            return fileName;
        }

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public String getNaviCode() {
            return naviCode;
        }
    }

    /**
     * Names bundled as raw resources or handled by the default card; these skip the cache and
     * download path. curationItem must be non-null.
     */
    private boolean isBuiltInCuration() {
        return curationItem.getFileName().equals("main_filter_download_1.mp4") ||
                curationItem.getFileName().equals("main_filter_download_2.mp4") ||
                curationItem.getFileName().equals("main_whitening.mp4") ||
                curationItem.getFileName().equals("main_breast.mp4") ||
                curationItem.getFileName().equals("main_male_abs.mp4") ||
                curationItem.getFileName().equals("main_tanning.mp4") ||
                curationItem.getFileName().equals("main_tanning_white.mp4") ||
                curationItem.getFileName().equals("main_filter_download_3.mp4");
    }

    /**
     * Holds the EventBus subscription for downloaded files.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Queues a GET for the file name appended to the storage base URL. Success posts the bytes as
     * an event, and a failure is logged to Crashlytics. A detached fragment queues nothing.
     */
    private void downloadCuration(String imageName) {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        String url = "https://storage.googleapis.com/example-bucket/" + imageName;

        InputStreamRequest request = new InputStreamRequest(Request.Method.GET, url,
                response -> postDownloadEvent(imageName, response), HomeCurationFragment::logVolleyError, new HashMap<>());

        request.setRequestTag((Object) requestTag);

        RequestQueueManager.getInstance().addToRequestQueue(getContext(), request);
    }

    /**
     * Posting instead of writing here routes the bytes to saveDownloadedFile, which loadCuration
     * subscribed.
     */
    private void postDownloadEvent(String fileName, byte[] response) {
        EventBus.getInstance().post(new DownloadedData(response, fileName));
    }

    /**
     * Carries the downloaded bytes and their target file name from the network callback to the
     * file writer.
     */
    private class DownloadedData {
        private final byte[] bytes;
        private final String fileName;

        public DownloadedData(byte[] bytes, String fileName) {
            this.bytes = bytes;
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    @Override
    public void onStop() {
        RequestQueueManager.getInstance().cancelRequests(requestTag);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Recorded as a non-fatal exception, so a failed download only leaves the fallback in place.
     */
    private static void logVolleyError(VolleyError volleyError) {
        Crashlytics.logException(new Throwable("InputStreamVolleyRequest Exception : " + volleyError.getLocalizedMessage()));
    }

    /**
     * Points mediaUri at the local file; the player opens it once the surface becomes available.
     */
    private void showCachedFile(File file) {
        if (file.exists()) {
            mediaUri = Uri.fromFile(file);
            GlideApp.with(this).load(mediaUri).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(thumbView);
            showVideoView(mediaUri);
        }
    }

    /**
     * Making the view visible lets it create its surface texture, which triggers
     * onSurfaceTextureAvailable and with it playback.
     */
    private void showVideoView(Uri uri) {
        if (textureView != null && textureView.getVisibility() != View.VISIBLE) {
            if (textureView != null) {
                textureView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the bytes in 1 KB chunks into the cache file of the same name, replacing any earlier
     * file, where a later loadCuration finds them. Null bytes or a detached fragment skip the
     * write.
     */
    private void saveDownloadedFile(DownloadedData downloadedData) {
        final Context context = getContext();
        if (context == null || downloadedData == null) {
            return;
        }
        HashMap<String, String> headers = new HashMap<>();
        byte[] bytes = downloadedData.getBytes();

        if (bytes != null) {

            try {
                InputStream inputStream = new ByteArrayInputStream(bytes);

                File file = new File(getCachePath(downloadedData.getFileName()));

                headers.put("resume_path", file.toString());

                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();

            } catch (IOException e) {
                Log2.e("InputStreamVolleyRequest Exception : " + e.getLocalizedMessage());
            } finally {
                Log2.e("robin finish");
            }
        }
    }

    /**
     * Resolves a name inside the app cache directory, for example cacheDir plus "/a.mp4". While
     * detached it returns an empty string instead.
     */
    private String getCachePath(String fileName) {
        if (getContext() != null) {
            return getContext().getCacheDir().getPath() + "/" + fileName;
        }
        return "";
    }

    /**
     * Accepts only a JSON object whose four keys are all present and non-empty; anything else,
     * including empty or malformed text, gives null. Example:
     * {"fileName":"a.mp4","title":"T","subTitle":"S"} lacks naviCode, so null is returned.
     */
    private CurationItem parseCuration(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (!json.has("fileName")) {
                return null;
            }
            String fileName = json.getString("fileName");
            if (fileName == null || fileName.isEmpty()) {
                return null;
            }
            if (!json.has("title")) {
                return null;
            }
            String title = json.getString("title");
            if (title == null || title.isEmpty()) {
                return null;
            }
            if (!json.has("subTitle")) {
                return null;
            }
            String subTitle = json.getString("subTitle");
            if (subTitle == null || subTitle.isEmpty()) {
                return null;
            }
            if (!json.has("naviCode")) {
                return null;
            }
            String naviCode = json.getString("naviCode");
            if (naviCode == null || naviCode.isEmpty()) {
                return null;
            }
            return new CurationItem(fileName, title, subTitle, naviCode);
        } catch (JSONException e) {
            Log2.e("robin exception : " + e.toString());
        }
        return null;
    }

    /**
     * Download style: the download icon is shown, with 14 dp side padding and dark text.
     */
    private void showDownloadButton() {
        DisplayHelper displayHelper = DisplayHelper.getInstance(getContext());
        downloadButton.setBackgroundResource(com.cysavan.android.gpulumera.R.drawable.bg_home_curation_download);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setPadding(displayHelper.dpToPx(14), 0, displayHelper.dpToPx(14), 0);
        downloadIcon.setVisibility(View.VISIBLE);
        downloadText.setTextColor(0xff454545);
        downloadText.setText(com.cysavan.android.gpulumera.R.string.download_filter);
    }

    /**
     * Use style: the icon is hidden, with wider 24 dp side padding and white text.
     */
    private void showUseButton() {
        DisplayHelper displayHelper = DisplayHelper.getInstance(getContext());
        downloadButton.setBackgroundResource(com.cysavan.android.gpulumera.R.drawable.bg_home_curation_use);
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setPadding(displayHelper.dpToPx(24), 0, displayHelper.dpToPx(24), 0);
        downloadIcon.setVisibility(View.GONE);
        downloadText.setTextColor(0xffffffff);
        downloadText.setText(com.cysavan.android.gpulumera.R.string.use_filter);
    }
}
