/*
 * Drives a media album screen: it reads photo and video rows from MediaStore into allMedia,
 * filters them by the chosen folder into media, and pages them into the grid fragment under day
 * headers. Taps go through onImageClicked to selection, to the detail pager, or straight to the
 * photo editor when a navigation code above zero was passed. The detail reports page changes back
 * through onItemSelected, which sets detailItem and swaps between the photo bar and the video
 * toolbar fragment; edit, delete, share and GIF export all act on detailItem. Selection lives in
 * the static FragmentGridAlbum.selectionMode flag plus each item's checked field, and back unwinds
 * the save screen, editor, detail and selection in that order before finishing.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyActivity;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.e.AlbumFolder;
import com.cysavan.android.gpulumera.edit.FragmentEditImage;
import com.cysavan.android.gpulumera.edit.FragmentEditVideo;
import com.cysavan.android.gpulumera.edit.SaveFragment;
import com.cysavan.android.gpulumera.imaging.StorageUtil;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The album: a grid of the photos and videos in MediaStore under date headers, a folder sheet,
 * selection and delete, a swipeable detail pager with its toolbar (photo: edit and delete; video:
 * FragmentEditVideo), and the photo editor. Started for result by the home screen with
 * {@code isFromCamera} and a {@code navigation} code; with a code, a tapped photo opens the editor
 * on the tool the code names.
 */
public class ActivityAlbum extends CandyActivity implements FragmentAlbumDetail.DetailListener,
        AlbumHeaderItem.OnHeaderClickListener {

    /**
     * Called by refreshAlbum after loadAlbum returns; loading runs on the calling thread, so the
     * grid already holds the new items by then.
     */
    public interface RefreshCallback {
        void onRefresh();
    }

    /**
     * Queued in readyCallbacks until the first loadAlbum finishes, then run once and dropped.
     */
    public interface AlbumCallback {
        void onAlbumReady();
    }

    /**
     * Fragment tags; the getters below look fragments up by these, so each must match the tag used
     * when that fragment is added.
     */
    public static final String TAG_GRID = "frag_grid_album";
    public static final String TAG_DETAIL = "frag_album_detail";
    public static final String TAG_EDIT = "frag_edit";
    public static final String TAG_EDIT_VIDEO = "frag_edit_video";
    public static final String TAG_FOLDERS = "frag_album_folder";

    /** Items added to the grid per load; the grid asks for more near its end. */
    private static final int PAGE_SIZE = 120;
    /**
     * GIF sampling: 15 frames taken every 200 ms cover the start of the video from 0 to 2800 ms,
     * each frame at most 320 pixels wide.
     */
    private static final long GIF_FRAME_MS = 200;
    private static final int GIF_FRAMES = 15;
    private static final int GIF_WIDTH = 320;
    private static final int PREVIEW_SIZE = 1280;

    /**
     * Read from the launching intent; when true, leaving the album through back sets RESULT_OK.
     */
    private boolean isFromCamera;
    /**
     * Editor tool code from the intent; -1 when absent, and any value above zero makes a photo tap
     * open the editor instead of the detail.
     */
    private int navigation = -1;

    /**
     * Every photo and video read from MediaStore, sorted newest first; the folder list is built
     * from this, not from the filtered media.
     */
    private final ArrayList<ImageItem> allMedia = new ArrayList<>();
    /** The shown folder's media, newest first. */
    private final ArrayList<ImageItem> media = new ArrayList<>();
    private final ArrayList<AlbumFolder> folders = new ArrayList<>();
    /**
     * Bucket id of the shown folder; null shows every folder's media.
     */
    private String folderId;
    private String folderName;
    /**
     * How many items of media the grid and the detail pager show; grows by PAGE_SIZE up to
     * media.size().
     */
    private int shownCount;
    /**
     * Set true by the first loadAlbum and never cleared, so later whenAlbumReady calls run at
     * once.
     */
    private boolean albumReady;
    private final ArrayList<AlbumCallback> readyCallbacks = new ArrayList<>();

    private TextView titleText;
    private TextView selectButton;
    private View topLayout;
    private View bottomLayout;
    private View editButton;
    /**
     * The item on the detail page now shown, set by onItemSelected; null outside the detail or
     * when the reported position is out of range.
     */
    private ImageItem detailItem;
    /**
     * Running GIF export, disposed in onDestroy so its result is not delivered after the activity
     * is gone.
     */
    private Disposable gifTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        // screenSize is shared app state; it is filled here only when no other screen has set it
        // yet.
        if (CameraAppState.screenSize == null) {
            CameraAppState.screenSize = DisplayHelper.getInstance(this).getScreenSize();
        }
        isFromCamera = getIntent().getBooleanExtra("isFromCamera", false);
        navigation = getIntent().getIntExtra("navigation", -1);
        // The title starts on the all-media name, matching folderId being null.
        folderName = getString(R.string.album_all);

        topLayout = findViewById(R.id.layout_album_top);
        bottomLayout = findViewById(R.id.layout_album_bottom);
        titleText = findViewById(R.id.tv_album_title);
        selectButton = findViewById(R.id.btn_album_select);
        editButton = findViewById(R.id.btn_album_edit);
        titleText.setText(folderName);
        titleText.setOnClickListener(this);
        selectButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        findViewById(R.id.btn_album_back).setOnClickListener(this);
        findViewById(R.id.btn_album_delete).setOnClickListener(this);

        // commitNow adds the grid synchronously, so getGrid can find it by tag before onPostCreate
        // loads the album.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_album_grid, FragmentGridAlbum.newInstance(0), TAG_GRID).commitNow();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The grid's adapter exists once its view is made (in onStart).
        loadAlbum();
    }

    private FragmentGridAlbum getGrid() {
        return (FragmentGridAlbum) getSupportFragmentManager().findFragmentByTag(TAG_GRID);
    }

    private FragmentAlbumDetail getDetail() {
        return (FragmentAlbumDetail) getSupportFragmentManager().findFragmentByTag(TAG_DETAIL);
    }

    private FragmentEditImage getEditor() {
        return (FragmentEditImage) getSupportFragmentManager().findFragmentByTag(TAG_EDIT);
    }

    private FragmentEditVideo getVideoToolbar() {
        return (FragmentEditVideo) getSupportFragmentManager().findFragmentByTag(TAG_EDIT_VIDEO);
    }

    // ---------------------------------------------------------------- MediaStore

    /**
     * Reads the photos and videos of MediaStore, newest first, builds the folders from them, and
     * fills the grid's first page with the shown folder's media.
     */
    private void loadAlbum() {
        // Clearing first makes every call a full reload; both queries then append to allMedia, so
        // photos and videos are merged before sorting.
        allMedia.clear();
        readMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false);
        readMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true);
        // dateModified holds seconds as a string, so it is parsed back to long; comparing b to a
        // puts the newest first, e.g. 1700 before 1500, and Collections.sort is stable, so equal
        // times keep read order.
        Collections.sort(allMedia, (a, b) -> Long.compare(Long.parseLong(b.dateModified), Long.parseLong(a.dateModified)));
        media.clear();
        for (ImageItem item : allMedia) {
            // A null folderId keeps every item; otherwise only items whose bucketId equals it are
            // kept, and an item with a null bucketId never matches.
            if (folderId == null || folderId.equals(item.bucketId)) {
                media.add(item);
            }
        }
        buildFolders();
        // With shownCount at zero loadMore never returns early, so the grid is always rebuilt,
        // even for an empty folder.
        shownCount = 0;
        loadMore();
        albumReady = true;
        // The loop walks a copy; since albumReady is already true, a callback that calls
        // whenAlbumReady is run at once rather than queued, and clearing afterwards makes each
        // queued callback run only once.
        for (AlbumCallback callback : new ArrayList<>(readyCallbacks)) {
            callback.onAlbumReady();
        }
        readyCallbacks.clear();
    }

    /**
     * One ImageItem per row. Photos: width = orientation in degrees, duration -1. Videos: size =
     * video width, height = video height, width = 0, duration in seconds.
     */
    private void readMedia(Uri uri, boolean video) {
        // The loop reads columns by index, so both projections share positions 0 to 4 and differ
        // only from index 5; adding a column means keeping this order in step with the reads
        // below.
        String[] columns = video
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION};
        // try-with-resources closes the cursor even if a row read throws; a null cursor adds
        // nothing for this table.
        try (Cursor cursor = getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                // The row's _ID is handed to the constructor; later code turns it back into a row
                // uri.
                ImageItem item = new ImageItem(cursor.getInt(0));
                item.path = cursor.getString(1);
                item.bucketId = cursor.getString(2);
                item.bucketName = cursor.getString(3);
                // Stored as a decimal string of seconds; sorting and the day headers parse it back
                // with Long.parseLong.
                item.dateModified = String.valueOf(cursor.getLong(4));
                if (video) {
                    item.size = cursor.getInt(5);
                    item.height = cursor.getInt(6);
                    // MediaStore gives milliseconds; integer division keeps whole seconds, e.g.
                    // 15999 ms becomes 15. Videos thus hold 0 or more, which deleteMedia and
                    // saveGif test to tell them from photos at -1.
                    item.duration = cursor.getLong(7) / 1000;
                } else {
                    item.width = cursor.getInt(5);
                }
                allMedia.add(item);
            }
        }
    }

    /** The folders of all media, with the newest item's path as thumbnail; "all" comes first. */
    private void buildFolders() {
        // LinkedHashMap keeps buckets in first-seen order; since allMedia is newest first, folders
        // come ordered by their newest item and each bucket's first entry is its newest.
        LinkedHashMap<String, ArrayList<ImageItem>> buckets = new LinkedHashMap<>();
        for (ImageItem item : allMedia) {
            if (!buckets.containsKey(item.bucketId)) {
                buckets.put(item.bucketId, new ArrayList<>());
            }
            buckets.get(item.bucketId).add(item);
        }
        folders.clear();
        // The all entry has a null id, which selectFolder stores as folderId to show everything;
        // its thumbnail is null when there is no media at all.
        folders.add(new AlbumFolder(null, getString(R.string.album_all), allMedia.isEmpty() ? null : allMedia.get(0).path, allMedia.size()));
        for (ArrayList<ImageItem> bucket : buckets.values()) {
            // A bucket is only created when an item is put in it, so get(0) always exists.
            folders.add(new AlbumFolder(bucket.get(0).bucketId, bucket.get(0).bucketName, bucket.get(0).path, bucket.size()));
        }
    }

    /** Puts the next page of the folder's media into the grid. */
    public void loadMore() {
        // Once something is shown and every item already is, there is nothing to add.
        if (shownCount > 0 && shownCount >= media.size()) {
            return;
        }
        // Example: 250 items give 120, then 240, then 250; the grid always receives the whole list
        // up to shownCount, not just the new page.
        shownCount = Math.min(media.size(), shownCount + PAGE_SIZE);
        FragmentGridAlbum grid = getGrid();
        // Without a grid, shownCount still advances, so the next rebuild shows that many items.
        if (grid != null) {
            grid.setItems(buildGridItems());
        }
    }

    /** The shown media under one header per day, newest day first. */
    private ArrayList<IFlexible> buildGridItems() {
        // Each item's day is its date in the default time zone as yyyy.MM.dd; one header per day
        // holds only because media arrives sorted by date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault());
        ArrayList<IFlexible> items = new ArrayList<>();
        AlbumHeaderItem header = null;
        for (int i = 0; i < shownCount; i++) {
            ImageItem item = media.get(i);
            // Seconds times 1000 gives the milliseconds Date expects, e.g. 86400 becomes
            // 1970.01.02 in UTC.
            String day = format.format(new Date(Long.parseLong(item.dateModified) * 1000L));
            // Because media is newest first, items of one day are adjacent, so comparing with the
            // last header is enough.
            if (header == null || !day.equals(header.getTitle())) {
                // items.size() is the position the header is about to take in the list.
                header = new AlbumHeaderItem(items.size(), this);
                header.setTitle(day);
                header.setOverrideTitle(getString(R.string.album_today));
                header.setShowSelectAll(FragmentGridAlbum.selectionMode);
                header.setHeaderClickListener(this);
                items.add(header);
            }
            item.onHeaderAdded(header);
            // The listener ignores the position and acts on the captured item, so it stays right
            // after the list is rebuilt.
            item.setClickListener(position -> onImageClicked(item));
            // Outside selection mode any leftover check is cleared, so checks never survive
            // leaving selection.
            item.checked = item.checked && FragmentGridAlbum.selectionMode;
            items.add(item);
        }
        return items;
    }

    /** Reads MediaStore again and tells the caller when the grid holds the new items. */
    public void refreshAlbum(RefreshCallback callback) {
        // A null callback just reloads.
        loadAlbum();
        if (callback != null) {
            callback.onRefresh();
        }
    }

    /** Runs the callback once the album has been read (at once if it already has). */
    public void whenAlbumReady(AlbumCallback callback) {
        if (albumReady) {
            callback.onAlbumReady();
        } else {
            readyCallbacks.add(callback);
        }
    }

    // ---------------------------------------------------------------- folders

    private void showFolders() {
        AlbumFolderFragment sheet = new AlbumFolderFragment();
        // The sheet gets the folder list built by the last loadAlbum, so it shows MediaStore as
        // last read.
        sheet.updateFolders(folders, folderName, FragmentGridAlbum.selectionMode);
        sheet.show(getSupportFragmentManager(), TAG_FOLDERS);
    }

    /** Shows only the media of one folder; a null id shows all of them. */
    public void selectFolder(String id, String name) {
        // Leaving selection mode first drops checks of the old folder; loadAlbum then refilters
        // media by the new id and goes back to the first page.
        folderId = id;
        folderName = name;
        titleText.setText(name);
        setSelectionMode(false);
        loadAlbum();
    }

    // ---------------------------------------------------------------- grid

    /** A tap on a cell: in selection mode it checks the item, otherwise it opens the item. */
    private void onImageClicked(ImageItem item) {
        FragmentGridAlbum grid = getGrid();
        if (grid == null) {
            return;
        }
        // selectionMode is a static flag on the grid class, also read by the headers and the
        // folder sheet.
        if (FragmentGridAlbum.selectionMode) {
            item.checked = !item.checked;
            // indexOf finds the item's adapter position, headers included, so only that cell is
            // redrawn.
            grid.updateItem(grid.getItems().indexOf(item));
            updateSelectionCount();
        } else if (navigation > 0 && item.duration == -1) {
            openEditor(item);
        } else {
            openDetail(item);
        }
    }

    /** The header's select-all: checks every item of its day, or clears them when all are. */
    @Override
    public void onHeaderClick(int position) {
        FragmentGridAlbum grid = getGrid();
        // The position must name a header; the loop then walks the items after it until the next
        // header or the list's end, which are that day's items.
        if (grid == null || !(grid.getItem(position) instanceof AlbumHeaderItem)) {
            return;
        }
        AlbumHeaderItem header = (AlbumHeaderItem) grid.getItem(position);
        // If the header reports all selected every item is cleared, otherwise every item is
        // checked, including ones already checked.
        boolean select = !header.isAllSelected();
        for (int i = position + 1; i < grid.getItemCount() && grid.getItem(i) instanceof ImageItem; i++) {
            ((ImageItem) grid.getItem(i)).checked = select;
        }
        header.setAllSelected(select);
        grid.notifyChanged();
        updateSelectionCount();
    }

    private void setSelectionMode(boolean selecting) {
        // Entering or leaving selection clears every check in the shown folder, so each selection
        // starts empty.
        FragmentGridAlbum.selectionMode = selecting;
        for (ImageItem item : media) {
            item.checked = false;
        }
        selectButton.setText(selecting ? R.string.cancel : R.string.album_select);
        bottomLayout.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The edit button belongs to the photo detail bar, so it is hidden in both modes here;
        // only onItemSelected shows it.
        editButton.setVisibility(View.GONE);
        FragmentGridAlbum grid = getGrid();
        if (grid != null) {
            // Rebuilding re-applies the select-all visibility to every header and the check reset
            // in buildGridItems.
            grid.setItems(buildGridItems());
        }
        updateSelectionCount();
    }

    private void updateSelectionCount() {
        if (FragmentGridAlbum.selectionMode) {
            // While selecting, the title shows the count; otherwise it returns to the folder name.
            titleText.setText(getString(R.string.album_selected_count, getSelected().size()));
        } else {
            titleText.setText(folderName);
        }
    }

    private ArrayList<ImageItem> getSelected() {
        // Walks all of media, not just the shown page; only cells checked since selection began
        // are set, as setSelectionMode cleared the rest.
        ArrayList<ImageItem> selected = new ArrayList<>();
        for (ImageItem item : media) {
            if (item.checked) {
                selected.add(item);
            }
        }
        return selected;
    }

    // ---------------------------------------------------------------- delete

    private void confirmDelete(final ArrayList<ImageItem> items) {
        // An empty list shows no dialog at all.
        if (items.isEmpty()) {
            return;
        }
        CandyDialog dialog = new CandyDialog(this, getString(R.string.are_you_sure), new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog d) {
                d.dismiss();
                // Files go first, then the detail closes, selection resets, and MediaStore is read
                // again so the grid no longer lists the removed items.
                deleteMedia(items);
                if (getDetail() != null) {
                    closeDetail();
                }
                setSelectionMode(false);
                loadAlbum();
            }

            @Override
            public void onResultNegative(CustomDialog d) {
                d.dismiss();
            }
        });
        dialog.show();
    }

    /** Removes the rows from MediaStore and the files from storage. */
    private void deleteMedia(ArrayList<ImageItem> items) {
        for (ImageItem item : items) {
            // Duration 0 or more marks a video, so the video table is used; photos at -1 use the
            // images table.
            Uri table = item.duration > -1 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The id appended to the table uri names one row; the file itself is removed
            // separately by path.
            getContentResolver().delete(ContentUris.withAppendedId(table, item.itemId), null, null);
            if (item.path != null) {
                new File(item.path).delete();
            }
        }
        // Sets the shared flag in CameraAppState so code reading it knows media was removed.
        CameraAppState.needRefreshGallery = true;
    }

    // ---------------------------------------------------------------- detail

    private ArrayList<AbstractFlexibleItem> detailItems() {
        // Only the shown page goes to the pager, in media's order, so a pager position is also an
        // index into media; onItemSelected relies on this.
        ArrayList<AbstractFlexibleItem> items = new ArrayList<>();
        for (int i = 0; i < shownCount; i++) {
            items.add(media.get(i));
        }
        return items;
    }

    private void openDetail(ImageItem item) {
        FragmentAlbumDetail detail = new FragmentAlbumDetail();
        // The start page is the item's index in media, which matches its pager position because
        // detailItems keeps that order.
        detail.replaceItems(detailItems(), media.indexOf(item));
        detail.setDetailListener(this);
        // commitNow attaches the detail at once, so getDetail finds it right after.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_album_detail, detail, TAG_DETAIL).commitNow();
        selectButton.setVisibility(View.GONE);
    }

    private void closeDetail() {
        // The video toolbar is removed first, since it only belongs over the detail.
        Fragment videoToolbar = getVideoToolbar();
        if (videoToolbar != null) {
            getSupportFragmentManager().beginTransaction().remove(videoToolbar).commitNow();
        }
        FragmentAlbumDetail detail = getDetail();
        if (detail != null) {
            getSupportFragmentManager().beginTransaction().remove(detail).commitNow();
        }
        // Clearing detailItem stops later edit, delete, share and GIF calls from acting on a
        // closed page.
        detailItem = null;
        selectButton.setVisibility(View.VISIBLE);
        bottomLayout.setVisibility(View.GONE);
        titleText.setText(folderName);
    }

    /** The shown page changed: photos get the edit/delete bar, videos the video toolbar. */
    @Override
    public void onItemSelected(boolean isImage, int itemId, String category, String path, String dateModified, int position) {
        // position indexes media as built by detailItems; one outside the shown page leaves no
        // item to act on.
        detailItem = position >= 0 && position < shownCount ? media.get(position) : null;
        titleText.setText(category);
        FragmentEditVideo videoToolbar = getVideoToolbar();
        if (isImage) {
            if (videoToolbar != null) {
                // commitAllowingStateLoss lets the swap go through even after state was saved;
                // unlike commitNow it runs later, not at once.
                getSupportFragmentManager().beginTransaction().remove(videoToolbar).commitAllowingStateLoss();
            }
            bottomLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
            // An existing toolbar is kept when paging from one video to another, so it is added
            // only once.
            if (videoToolbar == null) {
                videoToolbar = new FragmentEditVideo();
                // The toolbar's volume bar (0..100) sets the volume of the detail's video player.
                videoToolbar.setStartPointListener(level -> {
                    if (getDetail() != null) {
                        getDetail().setVolume(level / 100f);
                    }
                });
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_edit_video, videoToolbar, TAG_EDIT_VIDEO).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBitmapLoaded(int position, Bitmap loadedImage, ImageItem item) {
    }

    /** The video toolbar's delete was confirmed. */
    public void onEditConfirmed() {
        // The detail closes before reloading, so the pager never shows the removed item.
        if (detailItem != null) {
            ArrayList<ImageItem> items = new ArrayList<>();
            items.add(detailItem);
            deleteMedia(items);
            closeDetail();
            loadAlbum();
        }
    }

    /** The video toolbar's share. */
    public void onEditClosed() {
        if (detailItem != null) {
            share(new File(detailItem.path), "video/*");
        }
    }

    /** The video toolbar's cancel closes the detail. */
    @Override
    public void onEditCancel() {
        closeDetail();
    }

    private void share(File file, String type) {
        // FileProvider needs the authority declared as the package name plus .provider; the read
        // grant lets the receiving app open the uri.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the receiving app each time.
        startActivity(Intent.createChooser(intent, getString(R.string.share_more)));
    }

    // ---------------------------------------------------------------- GIF

    /**
     * Turns the first seconds of the shown video into an animated GIF (frames taken by the
     * platform's decoder), saves it to the app's save folder and MediaStore, and shows the save
     * screen; a video with no decodable frame gives a failure toast.
     */
    public void saveGif() {
        // Only videos qualify, since photos carry duration -1.
        if (detailItem == null || detailItem.duration < 0) {
            return;
        }
        // The path is copied out so the background work never reads detailItem, which the main
        // thread may clear.
        final String path = detailItem.path;
        // Frames are read and encoded on the io scheduler; the result or error is delivered on the
        // main thread, where the save screen or toast can be shown.
        gifTask = Single.fromCallable(() -> writeGif(path))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showSaved, e -> showToast(true, getString(R.string.album_gif_failed)));
    }

    private Uri writeGif(String videoPath) throws Exception {
        ArrayList<Bitmap> frames = new ArrayList<>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            for (int i = 0; i < GIF_FRAMES; i++) {
                // Time is in microseconds: frame i sits at i*200*1000, e.g. frame 3 at 600000 µs,
                // 0.6 s. A null frame ends the loop, so short videos give fewer frames.
                Bitmap frame = retriever.getFrameAtTime(i * GIF_FRAME_MS * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                if (frame == null) {
                    break;
                }
                int w = Math.min(GIF_WIDTH, frame.getWidth());
                // Keeps the aspect ratio: a 1920x1080 frame becomes 320 wide and 1080*320/1920 =
                // 180 high; max(1, ...) keeps very wide frames at least one pixel tall.
                Bitmap scaled = Bitmap.createScaledBitmap(frame, w, Math.max(1, frame.getHeight() * w / frame.getWidth()), true);
                // createScaledBitmap can return the same bitmap when no scaling is needed, so the
                // source is recycled only when a new one was made.
                if (scaled != frame) {
                    frame.recycle();
                }
                frames.add(scaled);
            }
        } finally {
            // Released in finally so the retriever is freed even if a frame read throws.
            retriever.release();
        }
        if (frames.isEmpty()) {
            // The exception reaches the subscriber's error handler, which shows the failure toast.
            throw new IllegalStateException("no frame in " + videoPath);
        }
        // All frames are fitted to the first frame's size, so every image matches the size given
        // to the encoder.
        int width = Math.min(GIF_WIDTH, frames.get(0).getWidth());
        int height = Math.max(1, frames.get(0).getHeight() * width / frames.get(0).getWidth());
        File dir = new File(StorageUtil.getSaveFolderPath(this));
        dir.mkdirs();
        // A millisecond timestamp in the name keeps successive exports from sharing a file.
        File gif = new File(dir, "GIF_" + System.currentTimeMillis() + ".gif");
        try (OutputStream out = new FileOutputStream(gif)) {
            GifEncoder encoder = new GifEncoder(out, width, height, 0);
            ImageOptions options = new ImageOptions().setDelay(GIF_FRAME_MS, TimeUnit.MILLISECONDS);
            // One buffer of width*height is reused for every frame; getPixels with stride width
            // fills it row by row.
            int[] pixels = new int[width * height];
            for (Bitmap frame : frames) {
                // Scaling again to width x height makes every frame fill the buffer exactly, even
                // one whose size differs from the first frame's.
                Bitmap.createScaledBitmap(frame, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
                encoder.addImage(pixels, width, options);
            }
            // finishEncoding writes the end of the GIF before try-with-resources closes the
            // stream.
            encoder.finishEncoding();
        }
        // Registering the file in MediaStore lets the next loadAlbum list it among the photos,
        // under the save folder's bucket.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, gif.getAbsolutePath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        // MediaStore dates are in seconds, like those read in readMedia.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000L);
        // The folder's bucket, as MediaStore names it: the lower-case path's hash and the folder's name.
        values.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
        getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A file uri is returned; onShare turns its path back into a File for FileProvider.
        return Uri.fromFile(gif);
    }

    private void showSaved(final Uri uri) {
        // Home finishes the album; cancel and edit-more both just remove the save screen.
        final SaveFragment saveFragment = SaveFragment.newInstance(uri, new SaveFragment.SaveFragmentListener() {
            @Override
            public void onHome() {
                finish();
            }

            @Override
            public void onCancel() {
                removeFragment(SaveFragment.TAG);
            }

            @Override
            public void onShare() {
                share(new File(uri.getPath()), "image/gif");
            }

            @Override
            public void onEditMore() {
                removeFragment(SaveFragment.TAG);
            }
        });
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_edit, saveFragment, SaveFragment.TAG).commitNowAllowingStateLoss();
        // Reloads so the new GIF appears in the grid and in its folder.
        loadAlbum();
    }

    private void removeFragment(String tag) {
        // A missing fragment is ignored; commitNowAllowingStateLoss removes it at once even after
        // state was saved.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    // ---------------------------------------------------------------- editor

    /** Opens the photo editor on the item, on the tool the navigation code names (if any). */
    private void openEditor(ImageItem item) {
        File file = new File(item.path);
        // The photo's location goes into the shared CameraAppState fields before the editor is
        // created.
        CameraAppState.outputUri = Uri.fromFile(file);
        CameraAppState.lastImagePath = item.path;
        // The editor's overwrite writes to imagePath/imageName.
        CameraAppState.imagePath = item.path;
        CameraAppState.imageName = file.getName();
        FragmentEditImage editor = new FragmentEditImage();
        Bundle args = new Bundle();
        // The editor's mode comes through arguments: isFromAlbum set and the navigation code, -1
        // when none was passed.
        args.putBoolean("isFromAlbum", true);
        args.putInt("navigation", navigation);
        editor.setArguments(args);
        FragmentAlbumDetail detail = getDetail();
        // From the detail the editor gets the detail's swipe-lock listener; after a direct grid
        // tap there is no detail and none is set.
        if (detail != null) {
            editor.setConfirmListener(detail.getSwipeLockListener());
        }
        // commitNow attaches the editor synchronously, before setEditBitmap is called on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_edit, editor, TAG_EDIT).commitNow();
        // The editor works on this preview and loads the full photo when a tool opens.
        editor.setEditBitmap(decodePreview(item.path));
        // Both bars stay hidden while editing; closeEditor brings them back.
        hideTopLayout();
        hideBottomLayout();
    }

    /** The photo at {@code path} scaled down by powers of two to at most PREVIEW_SIZE a side. */
    private static Bitmap decodePreview(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled and no bitmap is made.
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size until the longest side fits: a 4000x3000 photo gives 4000, then
        // 2000, then 1000, so it decodes at 1000x750. A file that can't be read leaves the sizes
        // negative and the loop is skipped.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > PREVIEW_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** Removes the editor and brings back the album's bars. */
    public void closeEditor() {
        removeFragment(TAG_EDIT);
        topLayout.setVisibility(View.VISIBLE);
        // The bottom bar returns only over a photo detail; after a direct grid tap detailItem is
        // null and the bar stays hidden.
        if (detailItem != null && detailItem.duration == -1) {
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopLayout() {
        topLayout.setVisibility(View.GONE);
    }

    public void hideBottomLayout() {
        bottomLayout.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- clicks and back

    @Override
    protected void onViewClicked(View v) {
        switch (v.getId()) {
            case R.id.btn_album_back:
                onBackPressed();
                break;
            case R.id.tv_album_title:
                // The folder sheet opens from the title only on the grid, not while the detail
                // shows the item's category there.
                if (getDetail() == null) {
                    showFolders();
                }
                break;
            case R.id.btn_album_select:
                setSelectionMode(!FragmentGridAlbum.selectionMode);
                break;
            case R.id.btn_album_edit:
                if (detailItem != null) {
                    openEditor(detailItem);
                }
                break;
            case R.id.btn_album_delete:
                // In the detail the delete button removes the shown item; on the grid it removes
                // the checked items.
                if (getDetail() != null && detailItem != null) {
                    ArrayList<ImageItem> items = new ArrayList<>();
                    items.add(detailItem);
                    confirmDelete(items);
                } else {
                    confirmDelete(getSelected());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the base activity reports touch blocked, back does nothing.
        if (isTouchBlocked()) {
            return;
        }
        // Back unwinds the topmost layer first: save screen, then editor, then detail, then
        // selection, then the activity itself.
        if (getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG) != null) {
            removeFragment(SaveFragment.TAG);
        } else if (getEditor() != null) {
            // The editor handles back first; it is closed here only when it returns false.
            if (!getEditor().onBackPressed()) {
                closeEditor();
            }
        } else if (getDetail() != null) {
            closeDetail();
        } else if (FragmentGridAlbum.selectionMode) {
            setSelectionMode(false);
        } else {
            // Only a launch from the camera gets RESULT_OK; other launches finish without setting
            // a result.
            if (isFromCamera) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing stops an export still running, so it can't deliver its result to a destroyed
        // activity.
        if (gifTask != null) {
            gifTask.dispose();
        }
        // selectionMode is static and outlives this activity, so it is reset here or the next
        // album would open in selection mode.
        FragmentGridAlbum.selectionMode = false;
        super.onDestroy();
    }
}
