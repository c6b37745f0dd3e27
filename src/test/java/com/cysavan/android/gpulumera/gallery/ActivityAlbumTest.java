/*
 * Tests the album screen against a media store that setUp fills with three photos and a 3-unit
 * video in the Camera and Shots folders, stamped today and two days ago. Each test launches the
 * activity through one controller, which tearDown always destroys, then clicks views or fragment
 * listeners and checks the grid items, the fragments found by tag, files on disk and fields read
 * through reflection. The helpers drain the main looper after each step, and waitFor also sleeps,
 * so work finished on other threads gets posted back before assertions run.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.edit.FragmentEditImage;
import com.cysavan.android.gpulumera.edit.FragmentEditVideo;
import com.cysavan.android.gpulumera.edit.SaveFragment;
import com.cysavan.android.gpulumera.e.AlbumFolder;
import com.elvaren.base.ui.flexibleadapter.items.IFlexible;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album on photos and a video the test puts into MediaStore: the grid under date headers, the
 * folder sheet, selection and delete, the detail pager with its info dialog, the video toolbar
 * with its GIF save screen, and the editor opened on a photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAlbumTest {

    /**
     * Seconds, not milliseconds, because today is kept in seconds.
     */
    private static final long DAY = 24 * 3600;
    private Context context;
    private File dir;
    private long today;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        // ImageLoader is a process-wide singleton, so it is initialised only when an earlier test
        // has not already done it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        }
        dir = context.getExternalFilesDir(null);
        today = System.currentTimeMillis() / 1000;
        // a and b sit two days back and 60 s apart, so they share one date header, with a newer
        // than b.
        TestMediaStore.addPhoto(context, dir, "Camera", "a.jpg", today - 2 * DAY, 64, 48, Color.RED);
        TestMediaStore.addPhoto(context, dir, "Camera", "b.jpg", today - 2 * DAY - 60, 64, 48, Color.GREEN);
        // c is stamped now and the video d 30 s earlier, which makes them the first date group, c
        // first.
        TestMediaStore.addPhoto(context, dir, "Shots", "c.jpg", today, 48, 64, Color.BLUE);
        TestMediaStore.addVideo(context, dir, "Shots", "d.mp4", today - 30, 3);
    }

    /**
     * Kept so tearDown can end the activity's lifecycle; it stays null when a test never launches.
     */
    private ActivityController<ActivityAlbum> controller;

    @org.junit.After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Idling after destroy runs the work posted during teardown before the next test
            // starts.
            idle();
        }
    }

    private ActivityAlbum launch() {
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        controller = Robolectric.buildActivity(ActivityAlbum.class,
                new Intent(context, ActivityAlbum.class).putExtra("isFromCamera", true)).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds of 10 ms sleep plus a looper drain, about 10 s, then the final
        // assertion fails if the condition still does not hold.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    private static FragmentGridAlbum grid(ActivityAlbum album) {
        return (FragmentGridAlbum) album.getSupportFragmentManager().findFragmentByTag("frag_grid_album");
    }

    /** Clicks the grid cell of the n-th ImageItem. */
    private static void clickItem(ActivityAlbum album, int n) {
        RecyclerView list = album.findViewById(R.id.recycler_view);
        // Laying the list out 1080 by 5000 binds every row; findViewHolderForAdapterPosition
        // returns null for a row that is not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<IFlexible> items = grid(album).getItems();
        int seen = -1;
        for (int i = 0; i < items.size(); i++) {
            // n counts only ImageItems, skipping headers: for the items [header, c, d, header, a,
            // b], n = 2 clicks a and n = 3 clicks b; an n past the last one clicks nothing.
            if (items.get(i) instanceof ImageItem && ++seen == n) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
    }

    @Test
    public void gridListsPhotosAndVideosUnderDateHeaders() {
        List<IFlexible> items = grid(launch()).getItems();
        // Expected order: header, c, d, header, a, b, which is newest first within and across the
        // date groups.
        assertEquals(6, items.size());
        assertTrue(items.get(0) instanceof AlbumHeaderItem);
        assertEquals("c.jpg", new File(((ImageItem) items.get(1)).path).getName());
        // Index 2 is the video d, whose duration of 3 was given in setUp; photos carry -1, as
        // index 4 shows.
        assertTrue(((ImageItem) items.get(2)).duration == 3);
        assertTrue(items.get(3) instanceof AlbumHeaderItem);
        assertEquals(-1, ((ImageItem) items.get(4)).duration);
    }

    @Test
    public void folderSheetSelectsAFolder() {
        ActivityAlbum album = launch();
        album.findViewById(R.id.tv_album_title).performClick();
        idle();
        AlbumFolderFragment sheet = (AlbumFolderFragment) album.getSupportFragmentManager().findFragmentByTag("frag_album_folder");
        RecyclerView folders = sheet.getDialog().findViewById(R.id.lv_folder);
        FolderAdapter adapter = (FolderAdapter) folders.getAdapter();
        assertEquals(3, adapter.getItemCount());
        // The folder is built with the id and count setUp implies for Camera, and is passed
        // straight to the adapter's listener instead of clicking a row.
        AlbumFolder camera = new AlbumFolder(String.valueOf("Camera".hashCode()), "Camera", null, 2);
        adapter.listener.onFolderSelected(1, camera);
        idle();
        // A header plus a and b, the two Camera photos.
        assertEquals(3, grid(album).getItems().size());
        assertEquals("Camera", ((android.widget.TextView) album.findViewById(R.id.tv_album_title)).getText().toString());
    }

    @Test
    public void selectedItemsAreDeleted() throws Exception {
        ActivityAlbum album = launch();
        album.findViewById(R.id.btn_album_select).performClick();
        // Items 2 and 3 are a and b, the Camera photos, after select mode is turned on.
        clickItem(album, 2);
        clickItem(album, 3);
        album.findViewById(R.id.btn_album_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_posi).performClick();
        idle();
        // Only c is left as an image row, a.jpg is gone from disk, and the grid shows header, c
        // and d.
        assertEquals(1, TestMediaStore.count(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertFalse(new File(dir, "Camera/a.jpg").exists());
        assertEquals(3, grid(album).getItems().size());
    }

    /** A finger swipe to the pager's next page, then the frames in which the pager settles. */
    private static void swipeToNext(ActivityAlbum album, View pager) {
        long t = android.os.SystemClock.uptimeMillis();
        float w = pager.getWidth();
        // With a width of 1080 the finger starts at 972 px, moves 86.4 px every 10 ms and lifts at
        // 108 px, a fast leftward fling.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, 100, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, w * (0.9f - 0.08f * i), 100, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, w * 0.1f, 100, 0));
        android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        // Fifty 20 ms steps give the pager one second to settle; drawing the decor view each step
        // lets a scroll that advances from draw calls, as ViewPager's does, run forward.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            album.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void detailPagerSwipesAndShowsTheShownItemsInfo() throws Exception {
        ActivityAlbum album = launch();
        // Item 0 is the photo c, so the edit button must be visible on the first page.
        clickItem(album, 0);
        FragmentAlbumDetail detail = (FragmentAlbumDetail) album.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        assertEquals(0, detail.getCurrentPosition());
        assertEquals(View.VISIBLE, album.findViewById(R.id.btn_album_edit).getVisibility());
        swipeToNext(album, detail.getPager());
        assertEquals(1, detail.getCurrentPosition());
        // The second page is the video d, which brings up the video toolbar fragment.
        assertNotNull(album.getSupportFragmentManager().findFragmentByTag("frag_edit_video"));
        album.findViewById(R.id.btn_content_info).performClick();
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog's path is read by reflection to confirm it belongs to the page now
        // shown.
        java.lang.reflect.Field path = info.getClass().getDeclaredField("mPath");
        path.setAccessible(true);
        assertEquals("d.mp4", new File((String) path.get(info)).getName());
    }

    @Test
    public void videoToolbarSavesAGifAndShowsTheSaveScreen() throws Exception {
        ActivityAlbum album = launch();
        String video = new File(dir, "Shots/d.mp4").getAbsolutePath();
        for (int i = 0; i < 3; i++) {
            Bitmap frame = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(80 * i, 40, 200));
            // Three frames at 0, 200000 and 400000 microseconds with red levels 0, 80 and 160, so
            // the GIF has distinct frames to encode.
            ShadowMediaMetadataRetriever.addFrame(video, i * 200_000L, frame);
        }
        clickItem(album, 1);
        FragmentEditVideo toolbar = (FragmentEditVideo) album.getSupportFragmentManager().findFragmentByTag("frag_edit_video");
        toolbar.getView().findViewById(R.id.btn_save_gif).performClick();
        waitFor(() -> album.getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG) != null);
        SaveFragment saved = (SaveFragment) album.getSupportFragmentManager().findFragmentByTag(SaveFragment.TAG);
        assertEquals(context.getString(R.string.edit_more), ((android.widget.TextView) saved.getView().findViewById(R.id.btn_edit_more)).getText().toString());
        // the album lists the GIF in the folder where the app saves its pictures
        ImageItem gif = null;
        // Scans the whole list and keeps the last .gif match; gif stays null if none is listed.
        for (IFlexible item : grid(album).getItems()) {
            if (item instanceof ImageItem && ((ImageItem) item).path.endsWith(".gif")) {
                gif = (ImageItem) item;
            }
        }
        File saveFolder = new File(com.cysavan.android.gpulumera.imaging.StorageUtil.getSaveFolderPath(context));
        assertEquals(saveFolder, new File(gif.path).getParentFile());
        assertEquals(saveFolder.getName(), gif.bucketName);
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gif.path)) {
            in.read(head);
        }
        // The first six bytes of a GIF89a file are that ASCII signature.
        assertEquals("GIF89a", new String(head, "US-ASCII"));
    }

    @Test
    public void videoWithNoFramesShowsAFailureToast() throws Exception {
        ActivityAlbum album = launch();
        // Item 1 is the video d; no frames are registered for it here, so the GIF save has nothing
        // to encode.
        clickItem(album, 1);
        FragmentEditVideo toolbar = (FragmentEditVideo) album.getSupportFragmentManager().findFragmentByTag("frag_edit_video");
        toolbar.getView().findViewById(R.id.btn_save_gif).performClick();
        android.widget.TextView toast = album.findViewById(R.id.toast_tv);
        waitFor(() -> context.getString(R.string.album_gif_failed).equals(toast.getText().toString()));
    }

    @Test
    public void volumeBarSetsTheVideoPlayersVolume() throws Exception {
        ActivityAlbum album = launch();
        clickItem(album, 1);
        FragmentEditVideo toolbar = (FragmentEditVideo) album.getSupportFragmentManager().findFragmentByTag("frag_edit_video");
        View bar = toolbar.getView().findViewById(R.id.sb_volume);
        // A 400 px wide bar dragged from x = 10 to 300 puts the thumb near 300 / 400 = 0.75; the
        // 0.1 tolerance allows for the bar's padding.
        bar.layout(0, 0, 400, 40);
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 20, 0));
        FragmentAlbumDetail detail = (FragmentAlbumDetail) album.getSupportFragmentManager().findFragmentByTag("frag_album_detail");
        java.lang.reflect.Field volume = FragmentAlbumDetail.class.getDeclaredField("volume");
        volume.setAccessible(true);
        assertEquals(0.75f, (float) volume.get(detail), 0.1f);
    }

    @Test
    public void videoPlaysAgainAfterTheAppComesBack() {
        // after switching away and back, the video the user was watching stays frozen (its stopped player is started)
        String video = new File(dir, "Shots/d.mp4").getAbsolutePath();
        // A duration of 3000 ms and no preparation delay let the shadow player prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new java.util.ArrayList<>();
        // Every MediaPlayer created from here on is collected, so the test can check the latest
        // one after the restart.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityAlbum album = launch();
        clickItem(album, 1);
        // Robolectric has no TextureView surfaces, so the video page's surface and the clip's size are reported here
        TextureView texture = album.findViewById(R.id.surface);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 64, 48);
        idle();
        // The size listener is taken from the player's field and called by hand, as no real
        // decoder reports a size.
        MediaPlayer.OnVideoSizeChangedListener size = ReflectionHelpers.getField(players.get(0), "mOnVideoSizeChangedListener");
        size.onVideoSizeChanged(players.get(0), 64, 48);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());

        // as on a device, starting this player once it is stopped puts it in the error state
        shadowOf(players.get(0)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        controller.pause().stop().start().resume();
        idle();
        // The last created player is checked, so the test holds whether the screen reuses the
        // first player or makes a new one, as long as the one in use ends up started.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
    }

    @Test
    public void editorOpensOnThePhoto() {
        ActivityAlbum album = launch();
        // Item 0 is the photo c, which the editor should open on while the album's top bar is
        // hidden.
        clickItem(album, 0);
        album.findViewById(R.id.btn_album_edit).performClick();
        FragmentEditImage editor = (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
        assertNotNull(editor);
        assertEquals(View.GONE, album.findViewById(R.id.layout_album_top).getVisibility());
    }
}
