/*
 * Exercises the photo editor end to end under Robolectric, and also serves as the helper library
 * that BeautyBodyToolsTest imports statically. prepare resets the static CameraAppState fields,
 * empties FileProvider's cached roots, grants storage permissions and adds one 120 x 80 gradient
 * JPEG to TestMediaStore. openEditor or openAlbumEditor then starts an activity on it, waits for
 * the decoded edit bitmap and sends the GL surface message by hand. The static controllers and
 * activity are shared state that finish must tear down after every test. Tools are driven by
 * synthetic touch events, and most checks poll with waitFor because decoding, baking and saving
 * finish on other threads.
 */
package com.cysavan.android.gpulumera.edit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.extern.ActivityJPEdit;
import com.cysavan.android.gpulumera.gallery.ActivityAlbum;
import com.cysavan.android.gpulumera.gallery.TestMediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor on a real photo opened by an ACTION_EDIT intent: its tools, save and share. */
@RunWith(RobolectricTestRunner.class)
public class FragmentEditImageTest {

    static Context context;
    static Uri photo;
    /**
     * Static so that static helpers and the other test class reach the same activity and photo;
     * openEditor and prepare set them and finish clears the controllers.
     */
    static ActivityJPEdit activity;
    static org.robolectric.android.controller.ActivityController<ActivityJPEdit> controller;
    static org.robolectric.android.controller.ActivityController<ActivityAlbum> albumController;

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    @org.junit.After
    public void tearDown() {
        finish();
    }

    /** Closes the editor's activity, so nothing of it reacts to later tests' events. */
    static void finish() {
        if (controller != null) {
            // Runs the lifecycle down in order. The idle after it runs the destroy work posted to
            // the main looper now, rather than during the next test.
            controller.pause().stop().destroy();
            controller = null;
            idle();
        }
        if (albumController != null) {
            albumController.pause().stop().destroy();
            albumController = null;
            idle();
        }
    }

    /** MediaStore with one 120 x 80 photo, nothing being edited. */
    static void prepare() throws Exception {
        context = RuntimeEnvironment.getApplication();
        TestMediaStore.install();
        // CameraAppState is static and outlives a test. Polls such as openEditor's wait for a
        // non-null lastBitmap, which would pass at once on a leftover bitmap.
        CameraAppState.lastBitmap = null;
        CameraAppState.lastSavedUri = null;
        CameraAppState.imageSaved = false;
        // the files an earlier test's editor worked on
        CameraAppState.imagePath = null;
        CameraAppState.lastImagePath = null;
        // the FileProvider keeps the folders of the first test that used it; this test's folders count
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Both storage permissions are granted up front, so the album and editor load and save
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Written as Camera/p.jpg in the app's external files folder, with the current time in
        // seconds as its date; later tests read and overwrite that same path.
        photo = TestMediaStore.addPhoto(context, context.getExternalFilesDir(null), "Camera", "p.jpg", System.currentTimeMillis() / 1000, gradient(120, 80));
    }

    /** A picture whose every pixel differs from its neighbours, so any edit shows. */
    static Bitmap gradient(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                b.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, (x * 7 + y * 13) % 256));
            }
        }
        return b;
    }

    static boolean samePixels(Bitmap a, Bitmap b) {
        // The sizes are compared first, so a rotated or cropped result counts as different before
        // any pixel is looked at.
        return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && a.sameAs(b);
    }

    static void idle() {
        // Runs the main-looper tasks that are due now without moving the clock; delayed work such
        // as a panel's slide needs slideEnds instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up inside the view (the Scale* buttons click on touch only). */
    static void tap(View v) {
        // A view that was never laid out has zero width. Giving it a 100 x 100 box keeps the touch
        // at (5, 5) inside, so the UP counts as a click.
        if (v.getWidth() == 0) {
            v.layout(v.getLeft(), v.getTop(), v.getLeft() + 100, v.getTop() + 100);
        }
        long t = android.os.SystemClock.uptimeMillis();
        // DOWN and UP share the down time t, with UP 50 ms later at the same point, which reads as
        // a tap rather than a long press.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Waits while the tool shows its progress (loading or working on the picture). */
    static void waitForTool(android.support.v4.app.Fragment tool) throws Exception {
        // Tools without a progress bar count as ready at once, since a missing bar ends the wait.
        View progress = tool.getView().findViewById(R.id.pb_beauty);
        waitFor(() -> progress == null || progress.getVisibility() != View.VISIBLE);
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Up to 1000 rounds of a 10 ms sleep and a looper run, roughly ten seconds of wall time.
        // The sleep lets background threads work and idle delivers what they post; the final
        // assertTrue evaluates the condition once more, so a timeout fails the test.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.call());
    }

    /** ActivityJPEdit started by ACTION_EDIT on the photo, with its editor showing it. */
    static FragmentEditImage openEditor() throws Exception {
        // setup runs create, start and resume; the ACTION_EDIT intent carries the MediaStore photo
        // Uri with an image type.
        controller = Robolectric.buildActivity(ActivityJPEdit.class, new Intent(Intent.ACTION_EDIT).setDataAndType(photo, "image/*")).setup();
        activity = controller.get();
        idle();
        FragmentEditImage editor = (FragmentEditImage) activity.getSupportFragmentManager().findFragmentByTag("frag_edit");
        assertNotNull(editor);
        // The editor decodes the photo into CameraAppState.lastBitmap; the poll also rejects a
        // bitmap that is already recycled.
        waitFor(() -> CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled());
        surfaceUp(editor);
        return editor;
    }

    /** The editor's GL surface comes up: the renderer's "surface changed" message (Robolectric makes no surface for it). */
    static void surfaceUp(FragmentEditImage editor) {
        ((com.elvaren.android.engine.view.GLTextureBase) editor.getView().findViewById(R.id.surfaceView)).getHandler().sendEmptyMessage(5859);
        // Delivers the surface message sent just above, so the editor's renderer acts as if its GL
        // surface had appeared.
        idle();
    }

    /** The album on the photo: the grid's cell, then the detail's Edit; the editor's GL surface comes up. */
    static FragmentEditImage openAlbumEditor() throws Exception {
        FragmentEditImage editor = openAlbumEditorBeforeItsSurface();
        surfaceUp(editor);
        return editor;
    }

    /**
     * Stops before the surface message, for tests that need the photo loaded before the surface
     * comes up.
     */
    static FragmentEditImage openAlbumEditorBeforeItsSurface() throws Exception {
        albumController = Robolectric.buildActivity(ActivityAlbum.class).setup();
        ActivityAlbum album = albumController.get();
        idle();
        android.support.v7.widget.RecyclerView grid = album.findViewById(R.id.recycler_view);
        // The grid gets an exact 1080 x 1920 size and layout, since it only binds cells, and so
        // only returns view holders, once it is laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // position 0 is the day's header
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        // In the detail screen, Edit adds the editor fragment under the tag read below.
        album.findViewById(R.id.btn_album_edit).performClick();
        return (FragmentEditImage) album.getSupportFragmentManager().findFragmentByTag("frag_edit");
    }

    /** The album editor's Edit tab: the photo is decoded off the main thread; the panel opens and the progress hides after it. */
    static void openTheEditTab(FragmentEditImage editor) throws Exception {
        tap(editor.getView().findViewById(R.id.btn_edit_edit));
        // The Edit tab decodes the photo off the main thread; the wait ends once a live bitmap is
        // in place and the save progress is hidden.
        waitFor(() -> CameraAppState.lastBitmap != null && !CameraAppState.lastBitmap.isRecycled() && editor.getView().findViewById(R.id.pb_save).getVisibility() != View.VISIBLE);
    }

    @Test
    public void albumEditorRotatesThePhotoAndOverwritesIt() throws Exception {
        FragmentEditImage editor = openAlbumEditor();
        openTheEditTab(editor);
        // A quarter turn clockwise swaps the sides, so the 120 x 80 photo comes back 80 wide.
        Bitmap result = applyTool(editor, R.id.btn_rotate, "frag_rotate", tool -> tool.getView().findViewById(R.id.btn_rotate_cw).performClick());
        assertEquals(80, result.getWidth());
        // false answers the question with the negative button, which overwrites the original file.
        save(editor, false);
        waitFor(() -> CameraAppState.lastSavedUri != null);
        // The original path now holds an 80 x 120 JPEG, showing the overwrite went to the same
        // file.
        assertJpeg(new File(context.getExternalFilesDir(null), "Camera/p.jpg"), 80, 120);
    }

    @Test
    public void albumEditorSharesThePhotoBeforeAnySave() throws Exception {
        // Nothing has been saved yet, so the shared stream is the album photo's own MediaStore
        // Uri.
        Intent send = shareToTheLastApp(openAlbumEditor(), albumController.get());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(photo, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void editIntentOpensTheEditorOnThePhoto() throws Exception {
        // Called before the editor opens; the app_start event is then looked for in Robolectric's
        // captured log.
        com.elvaren.base.ui2.AnalyticsTracker.getInstance(context).setUserProperties();
        FragmentEditImage editor = openEditor();
        assertEquals(120, CameraAppState.lastBitmap.getWidth());
        assertEquals(80, CameraAppState.lastBitmap.getHeight());
        // the start from another app is reported as the home screen reports its start
        assertTrue(org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("event app_start") && l.msg.contains("start_mode=extern")));
    }

    /** Edit tab, then Beauty tab over it: each Back closes the panel on top, then the editor goes. */
    @Test
    public void backClosesTheBeautyPanelThenTheEditPanelThenTheEditor() throws Exception {
        FragmentEditImage editor = openAlbumEditor();
        openTheEditTab(editor);
        // Each slideEnds lets a panel finish sliding, so the next tap or Back meets the panel in
        // its final state.
        slideEnds();
        tap(editor.getView().findViewById(R.id.btn_edit_beauty));
        slideEnds();
        View edit = editor.getView().findViewById(R.id.layout_edit);
        View beauty = editor.getView().findViewById(R.id.layout_edit_beauty);
        assertEquals(View.VISIBLE, beauty.getVisibility());
        // The first Back closes only the top panel, Beauty, leaving Edit open; the second closes
        // Edit and the third removes the editor.
        albumController.get().onBackPressed();
        slideEnds();
        assertEquals(View.GONE, beauty.getVisibility());
        assertEquals(View.VISIBLE, edit.getVisibility());
        albumController.get().onBackPressed();
        slideEnds();
        assertEquals(View.GONE, edit.getVisibility());
        albumController.get().onBackPressed();
        slideEnds();
        assertFalse(editor.isAdded());
    }

    /** Taps the editor's menu button, lets the test use the tool, taps OK and waits for the new edit bitmap. */
    static Bitmap applyTool(FragmentEditImage editor, int menuButton, String tag, java.util.function.Consumer<android.support.v4.app.Fragment> use) throws Exception {
        // The tap, then an extra idle to run the fragment transaction that adds the tool.
        tap(editor.getView().findViewById(menuButton));
        idle();
        android.support.v4.app.Fragment tool = editor.getChildFragmentManager().findFragmentByTag(tag);
        // The tag is the failure message, so a missing tool is named in the report.
        assertNotNull(tag, tool);
        // Waits for the tool's loading before use and again after it, so OK is never tapped while
        // the tool is still working.
        waitForTool(tool);
        use.accept(tool);
        waitForTool(tool);
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        // the tool leaves once its result is the edit bitmap
        waitFor(() -> !tool.isAdded());
        // Returns whatever bitmap the state holds once the tool has left, which is the tool's
        // result.
        return CameraAppState.lastBitmap;
    }

    @Test
    public void cropToARatioThenShareIt() throws Exception {
        FragmentEditImage editor = openEditor();
        // A 1:1 ratio on the 120 x 80 photo keeps the shorter side, so width and height both come
        // out 80.
        Bitmap result = applyTool(editor, R.id.btn_crop, "frag_crop", tool -> tool.getView().findViewById(R.id.btn_ratio_insta_1x1).performClick());
        assertEquals(result.getWidth(), result.getHeight());
        // share saves the unsaved crop first and sends the saved file
        Uri stream = shareToTheLastApp(editor, activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri is resolved to its file path through the DATA column, and that file is
        // checked as an 80 x 80 JPEG.
        try (android.database.Cursor c = context.getContentResolver().query(stream, new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            assertJpeg(new File(c.getString(0)), 80, 80);
        }
    }

    @Test
    public void rotateAndFlip() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap original = CameraAppState.lastBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // After a clockwise quarter turn, the result's top-right pixel is the original's (0, 0); a
        // left-right mirror then brings it to (0, 0), which is what the pixel assertion needs.
        Bitmap result = applyTool(editor, R.id.btn_rotate, "frag_rotate", tool -> {
            tool.getView().findViewById(R.id.btn_rotate_cw).performClick();
            tool.getView().findViewById(R.id.btn_flip_left).performClick();
        });
        // The turn swaps the sides: 120 x 80 becomes 80 x 120.
        assertEquals(80, result.getWidth());
        assertEquals(120, result.getHeight());
        // a quarter turn clockwise then a mirror maps the top-left pixel onto the top-left
        assertEquals(original.getPixel(0, 0), result.getPixel(0, 0));
    }

    @Test
    public void tiltStraightens() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        // Drags the tilt bar from the middle to 80%.
        Bitmap result = applyTool(editor, R.id.btn_edit_tilt, "frag_tilt", tool -> drag(tool.getView().findViewById(R.id.sb_value), 0.5f, 0.8f));
        // the straightened picture (drawn by the view's matrix) replaces the edit bitmap
        assertNotSame(before, result);
        // The tool recycles the picture it replaced, and the width stays 120.
        assertTrue(before.isRecycled());
        assertEquals(120, result.getWidth());
    }

    @Test
    public void mosaicCoversTheTouchedPlace() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap original = CameraAppState.lastBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Bitmap result = applyTool(editor, R.id.btn_mosaic, "frag_mosaic", tool -> {
            View mosaic = tool.getView().findViewById(R.id.layout_mosaic);
            // A stroke from 30% to 70% across the mosaic view; any pixel changed by it makes the
            // result differ from the copy.
            drag(mosaic, 0.3f, 0.7f);
        });
        assertFalse(samePixels(original, result));
    }

    /** A finger drag across the middle of the view from fraction a to fraction b of its width. */
    static void drag(View v, float a, float b) {
        // A view without layout gets a 400 x 300 box, so the fractions map to real pixels.
        if (v.getWidth() == 0) {
            v.layout(v.getLeft(), v.getTop(), v.getLeft() + 400, v.getTop() + 300);
        }
        long t = android.os.SystemClock.uptimeMillis();
        // All events run along the middle row. On a 400 px view with a = 0.3 and b = 0.7, DOWN is
        // at x 120, the five moves at 152, 184, 216, 248 and 280, 20 ms apart, and UP is at 280
        // after 150 ms.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, v.getWidth() * a, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = v.getWidth() * (a + (b - a) * i / 5f);
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 150, android.view.MotionEvent.ACTION_UP, v.getWidth() * b, y, 0));
        idle();
    }

    /** The shader the editor's GL view draws the picture with. */
    static com.elvaren.android.engine.filter.AdjustShader shader(FragmentEditImage editor) {
        // The cast assumes the editor's surfaceView is a GLImageView, whose current shader this
        // returns.
        return ((com.elvaren.android.engine.view.GLImageView) editor.getView().findViewById(R.id.surfaceView)).getShader();
    }

    @Test
    public void adjustOkBakesTheShaderOffscreen() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        tap(editor.getView().findViewById(R.id.btn_color_setting));
        FragmentAdjust adjust = (FragmentAdjust) editor.getChildFragmentManager().findFragmentByTag("frag_adjust");
        com.elvaren.base.ui.StartPointSeekBar brightness = adjust.getView().findViewById(R.id.sb_brightness);
        // Calls the adjust fragment's listener directly with progress 40 instead of dragging the
        // bar.
        adjust.onProgressChanged(brightness, 40);
        idle();
        // The brightness change puts a ShaderChainFilter first in the GL shader's filters.
        assertTrue(shader(editor).getFilter(0) instanceof com.elvaren.android.engine.filter.ShaderChainFilter);
        okBakesTheShader(editor, before);
    }

    /** OK bakes the tool's shader into a new picture offscreen, which is left unsaved. */
    static void okBakesTheShader(FragmentEditImage editor, Bitmap before) throws Exception {
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        // The bake finishes off the main thread; the new bitmap replaces the state's, and the old
        // one must be recycled.
        waitFor(() -> CameraAppState.lastBitmap != before);
        idle();
        assertTrue(before.isRecycled());
        assertEquals(View.GONE, editor.getView().findViewById(R.id.pb_save).getVisibility());
        // The baked picture is marked NEED_SAVE, read from the editor's private field.
        assertEquals(FragmentEditImage.SaveState.NEED_SAVE, saveState(editor));
    }

    static FragmentEditImage.SaveState saveState(FragmentEditImage editor) throws Exception {
        // saveState is private in FragmentEditImage, so the test reads it through reflection.
        java.lang.reflect.Field state = FragmentEditImage.class.getDeclaredField("saveState");
        state.setAccessible(true);
        return (FragmentEditImage.SaveState) state.get(editor);
    }

    @Test
    public void cancelClosesTheToolAndKeepsTheBitmap() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        tap(editor.getView().findViewById(R.id.btn_color_setting));
        assertTrue(editor.isAdjustShowing());
        tap(editor.getView().findViewById(R.id.btn_edit_cancel));
        assertFalse(editor.isAdjustShowing());
        assertSame(before, CameraAppState.lastBitmap);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outFocusOkBakesTheBlurOffscreen() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        tap(editor.getView().findViewById(R.id.btn_outfocusing));
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.layout_effect_outfocusing_bottom).getVisibility());
        com.elvaren.android.engine.filter.BlurFilter live = (com.elvaren.android.engine.filter.BlurFilter) shader(editor).getFilter(0);
        // the focus moved across the picture and widened with the bar
        drag(editor.getView().findViewById(R.id.mEditDrawView), 0.5f, 0.2f);
        drag(editor.getView().findViewById(R.id.sb_effect_outfocusing_one), 0.5f, 0.9f);
        // the bake draws a copy of the shader: it blurs around that focus
        com.elvaren.android.engine.filter.BlurFilter copy = (com.elvaren.android.engine.filter.BlurFilter) shader(editor).getFilterChain().getFilter(0);
        java.lang.reflect.Field radius = com.elvaren.android.engine.filter.BlurFilter.class.getDeclaredField("radius");
        radius.setAccessible(true);
        assertTrue(live.getCenter().x < 0.5f);
        assertEquals(live.getCenter(), copy.getCenter());
        assertNotEquals(0.5f, (float) radius.get(live), 0.01f);
        assertEquals((float) radius.get(live), (float) radius.get(copy), 0f);
        okBakesTheShader(editor, before);
    }

    /** Taps save and answers the new-file/overwrite question. */
    private void save(FragmentEditImage editor, boolean asNewFile) {
        tap(editor.getView().findViewById(R.id.btn_save));
        // The latest dialog is the question that save just opened; the positive button saves a new
        // file and the negative one overwrites.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.findViewById(asNewFile ? R.id.btn_posi : R.id.btn_nega).performClick();
        idle();
    }

    @Test
    public void dateStampThenSaveAsANewJpeg() throws Exception {
        FragmentEditImage editor = openEditor();
        tap(editor.getView().findViewById(R.id.btn_watermark));
        android.support.v7.widget.RecyclerView logos = editor.getChildFragmentManager().findFragmentByTag("frag_logo").getView().findViewById(R.id.list_logo);
        // Picks the second stamp of the logo list, then OK shows the date view over the picture.
        logos.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.iv_date).getVisibility());

        save(editor, true);
        // A second row, whose file is a 120 x 80 JPEG, so the stamped picture was saved beside the
        // original.
        assertSavedAsANewJpeg(120, 80);
    }

    @Test
    public void dateStampOfANoonShotReadsTwelve() throws Exception {
        // a photo taken at 12:30 was stamped 00:30
        android.media.ExifInterface exif = new android.media.ExifInterface(new File(context.getExternalFilesDir(null), "Camera/p.jpg").getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_DATETIME, "2019:07:01 12:30:00");
        exif.saveAttributes();
        FragmentEditImage editor = openEditor();
        tap(editor.getView().findViewById(R.id.btn_watermark));
        android.support.v7.widget.RecyclerView logos = editor.getChildFragmentManager().findFragmentByTag("frag_logo").getView().findViewById(R.id.list_logo);
        // the ninth stamp (after "none") shows the time on a 24-hour clock: "HH:mm z"
        logos.scrollToPosition(9);
        idle();
        logos.findViewHolderForAdapterPosition(9).itemView.performClick();
        idle();
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        android.widget.ImageView date = editor.getView().findViewById(R.id.iv_date);
        String stamp = ((com.elvaren.base.ui.StampBuilder.StampDrawable) date.getDrawable()).getText();
        // The stamp text is the failure message, so a wrong hour shows in the report.
        assertTrue(stamp, stamp.contains("12:30"));
    }

    @Test
    public void rotatedPhotoOverwritesTheOriginal() throws Exception {
        FragmentEditImage editor = openEditor();
        // Rotates to 80 x 120, then overwrites the original file.
        applyTool(editor, R.id.btn_rotate, "frag_rotate", tool -> tool.getView().findViewById(R.id.btn_rotate_cw).performClick());
        save(editor, false);
        File original = new File(context.getExternalFilesDir(null), "Camera/p.jpg");
        waitFor(() -> CameraAppState.lastSavedUri != null);
        assertJpeg(original, 80, 120);
        // the MediaStore row lands after the file is written
        waitFor(() -> TestMediaStore.count(context, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) > 0);
        // Exactly one image row: the overwrite updated the original entry rather than adding one.
        assertEquals(1, TestMediaStore.count(context, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void contentUriWithNoFilePathOpensAndSaves() throws Exception {
        // another app's FileProvider serves the picture (no _data column); an album edit left its own path
        File shared = new File(context.getCacheDir(), "from_app.jpg");
        // The shared picture is 60 x 100, a size that differs from the album photo, so the checks
        // can tell which picture was opened.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shared)) {
            gradient(60, 100).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // lastImagePath points at the album photo; the width check below shows the editor opened
        // the Uri's picture instead.
        CameraAppState.lastImagePath = new File(context.getExternalFilesDir(null), "Camera/p.jpg").getPath();
        // photo is replaced for this test only; prepare sets it again before the next.
        photo = android.support.v4.content.FileProvider.getUriForFile(context, "com.cysavan.android.gpulumera.provider", shared);
        FragmentEditImage editor = openEditor();
        assertEquals(60, CameraAppState.lastBitmap.getWidth());
        // Saves as a new file, which must come out 60 x 100.
        save(editor, true);
        assertSavedAsANewJpeg(60, 100);
    }

    @Test
    public void shareSendsThePhotoThroughTheFileProvider() throws Exception {
        Intent send = shareToTheLastApp(openEditor(), activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.cysavan.android.gpulumera.provider", stream.getAuthority());
        // the photo is shared from its copy in the cache, which the provider serves
        assertEquals("/cache/sharedPicture.jpg", stream.getPath());
        assertJpeg(new File(context.getCacheDir(), "sharedPicture.jpg"), 120, 80);
    }

    /** Taps share, then the last app of the share sheet; the intent that the host started. */
    private static Intent shareToTheLastApp(FragmentEditImage editor, android.app.Activity host) throws Exception {
        tap(editor.getView().findViewById(R.id.btn_share));
        // The share sheet is added as a child fragment and its app row fills later, so both are
        // polled.
        waitFor(() -> editor.getChildFragmentManager().findFragmentByTag(ShareFragment.TAG) != null);
        ShareFragment sheet = (ShareFragment) editor.getChildFragmentManager().findFragmentByTag(ShareFragment.TAG);
        waitFor(() -> ((android.view.ViewGroup) sheet.getView().findViewById(R.id.layout_app_1)).getChildCount() > 0);
        android.view.ViewGroup apps = sheet.getView().findViewById(R.id.layout_app_1);
        // Clicks the last app in the first row; the intent it starts is read from the host's
        // shadow.
        apps.getChildAt(apps.getChildCount() - 1).performClick();
        idle();
        return shadowOf(host).getNextStartedActivity();
    }

    /** A second MediaStore row lands beside the original, and its file is a w x h JPEG. */
    private void assertSavedAsANewJpeg(int w, int h) throws Exception {
        // Polls until exactly two image rows exist, the original and the new save.
        waitFor(() -> TestMediaStore.count(context, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 2);
        // Sorting by _id descending puts the newest row, the new save, first.
        try (android.database.Cursor c = context.getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.MediaColumns.DATA}, null, null, "_id DESC")) {
            c.moveToFirst();
            assertJpeg(new File(c.getString(0)), w, h);
        }
    }

    static void assertJpeg(File file, int w, int h) throws Exception {
        byte[] head = new byte[2];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // Reads the first two bytes, which in a JPEG are the start-of-image marker 0xFF 0xD8.
            in.read(head);
        }
        assertEquals((byte) 0xFF, head[0]);
        assertEquals((byte) 0xD8, head[1]);
        // Decodes the file to check that it opens at the expected size.
        Bitmap b = android.graphics.BitmapFactory.decodeFile(file.getPath());
        assertEquals(w, b.getWidth());
        assertEquals(h, b.getHeight());
    }

    @Test
    public void filterAndItsStrengthReachTheGlShader() throws Exception {
        FragmentEditImage editor = openEditor();
        tap(editor.getView().findViewById(R.id.btn_edit_filter));
        android.support.v4.app.Fragment filters = editor.getChildFragmentManager().findFragmentByTag("frag_filter");
        android.support.v7.widget.RecyclerView list = filters.getView().findViewById(R.id.rv_filter);
        // Position 3 is clicked, so the list must hold more than three items first.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        com.elvaren.android.engine.filter.ShaderChainFilter filter = (com.elvaren.android.engine.filter.ShaderChainFilter) shader(editor).getFilter(0);

        // Drags the strength bar from 90% down to 30%, and the filter's private lookupIntensity
        // must end near 0.3, within 0.1.
        drag(editor.getView().findViewById(R.id.sb_strength), 0.9f, 0.3f);
        java.lang.reflect.Field intensity = com.elvaren.android.engine.filter.ShaderChainFilter.class.getDeclaredField("lookupIntensity");
        intensity.setAccessible(true);
        assertEquals(0.3f, (float) intensity.get(filter), 0.1f);
        // the renderer's redraw requests keep the picture, and OK bakes the filter into a new one
        Bitmap before = CameraAppState.lastBitmap;
        // Before OK the picture must still be live, so that the bake has it as input.
        assertFalse(before.isRecycled());
        okBakesTheShader(editor, before);
    }

    @Test
    public void stickerPickedPlacedAndApplied() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit stickers = placeASticker(editor);
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        // OK merges the sticker into a new bitmap, and the sticker tool then leaves once its panel
        // has slid away.
        waitFor(() -> CameraAppState.lastBitmap != before);
        slideEnds();
        assertFalse(stickers.isAdded());
    }

    @Test
    public void backLeavesTheStickerToolAndKeepsThePicture() throws Exception {
        FragmentEditImage editor = openEditor();
        Bitmap before = CameraAppState.lastBitmap;
        com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit stickers = placeASticker(editor);
        // Back closes the sticker list, then the panel slides away with the placed stickers
        for (int i = 0; i < 3 && stickers.isAdded(); i++) {
            activity.onBackPressed();
            slideEnds();
        }
        assertFalse(stickers.isAdded());
        assertFalse(editor.isStickerShowing());
        assertSame(before, CameraAppState.lastBitmap);
        // Back drops the stickers without merging: the same bitmap stays and is not recycled.
        assertFalse(before.isRecycled());
    }

    /** From the album, with the GL surface up only after the photo loaded: OK merges, and the merge is saved. */
    @Test
    public void albumStickerOkKeepsTheMergeForTheSave() throws Exception {
        FragmentEditImage editor = openAlbumEditorBeforeItsSurface();
        openTheEditTab(editor);
        surfaceUp(editor);
        Bitmap before = CameraAppState.lastBitmap;
        com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit stickers = placeASticker(editor);
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        waitFor(() -> CameraAppState.lastBitmap != before);
        slideEnds();
        assertFalse(stickers.isAdded());
        // the screen-wide sticker layer is drawn into the picture, which stays for the save
        Bitmap merged = CameraAppState.lastBitmap;
        assertFalse(merged.isRecycled());
        // The shadow's description records a bitmap as wide as the screen drawn into the picture,
        // which is the sticker layer merged in.
        assertTrue(shadowOf(merged).getDescription().contains("Bitmap (" + CameraAppState.screenSize.x + " x "));
        save(editor, true);
        assertSavedAsANewJpeg(120, 80);
        // After the new file lands, the editor also marks the image as saved.
        waitFor(() -> CameraAppState.imageSaved);
    }

    /** The panel's slide (300 ms) runs to its end. */
    static void slideEnds() {
        // idleFor moves the main looper's clock on by 400 ms and runs what falls due, so a 300 ms
        // slide completes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    }

    /** Opens the sticker tool and places the first sticker of the app's first pack. */
    static com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit placeASticker(FragmentEditImage editor) throws Exception {
        tap(editor.getView().findViewById(R.id.btn_edit_sticker));
        com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit stickers =
                (com.cysavan.android.gpulumera.edit.sticker.FragmentStickerEdit) editor.getChildFragmentManager().findFragmentByTag("frag_sticker");
        android.support.v7.widget.RecyclerView list = stickers.getView().findViewById(R.id.rv_sticker_list);
        android.support.v7.widget.RecyclerView packs = stickers.getView().findViewById(R.id.rv_package_list);
        // the first pack of the app's own stickers
        waitFor(() -> firstOfType(packs, R.layout.line_sticker_package) > 0);
        // the recent button before the packs shows its icon
        assertNotNull(((android.widget.ImageView) packs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_main)).getDrawable());
        // The first pack of the app's own stickers is clicked; the wait above kept it above
        // position 0, which holds the recent button.
        packs.findViewHolderForAdapterPosition(firstOfType(packs, R.layout.line_sticker_package)).itemView.performClick();
        idle();
        // The pack's stickers load after the click, so the first holder is polled before it is
        // clicked.
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // hasStickers shows that the tap placed a sticker.
        assertTrue(stickers.hasStickers());
        return stickers;
    }

    /**
     * Returns the first position with the given view type that already has a bound holder, or -1
     * if none does, so callers can click its holder straight away.
     */
    static int firstOfType(android.support.v7.widget.RecyclerView list, int type) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == type && list.findViewHolderForAdapterPosition(i) != null) {
                return i;
            }
        }
        return -1;
    }
}
