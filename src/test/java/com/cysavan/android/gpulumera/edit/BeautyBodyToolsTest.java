/*
 * Runs each beauty and body tool of FragmentEditImage on the 120 x 80 gradient photo that
 * FragmentEditImageTest prepares. It uses that class's static helpers for taps, drags, polling and
 * the menu-to-OK cycle of applyTool. setUp keeps the loaded edit bitmap and a frozen copy of its
 * pixels, so tests can check both identity (the same object kept) and content (pixels changed or
 * not). Slider tools wait for their bar to enable and brush tools stroke their picture view; both
 * then wait for the tool's isEdited flag before OK. The remaining tests cover the shader panels,
 * cancel and the no-face paths.
 */
package com.cysavan.android.gpulumera.edit;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.applyTool;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.drag;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.okBakesTheShader;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.openEditor;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.samePixels;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.shader;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.tap;
import static com.cysavan.android.gpulumera.edit.FragmentEditImageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The beauty and body tools, each from the editor's menu to the edited bitmap: a slider tool is
 * dragged, a brush tool is stroked over the picture, and OK hands the result to the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyBodyToolsTest {

    private FragmentEditImage editor;
    private Bitmap before;
    /**
     * A separate immutable copy: tools may draw into or recycle before, and comparisons against
     * this copy stay valid after that.
     */
    private Bitmap beforePixels;

    @Before
    public void setUp() throws Exception {
        // prepare and finish are the same static reset and teardown the editor tests use, so both
        // classes leave the shared CameraAppState and activities alike.
        FragmentEditImageTest.prepare();
        editor = openEditor();
        before = CameraAppState.lastBitmap;
        beforePixels = before.copy(Bitmap.Config.ARGB_8888, false);
    }

    @org.junit.After
    public void tearDown() {
        FragmentEditImageTest.finish();
    }

    /** The tool's own slider from a tenth to eight tenths. */
    private static void slide(Fragment tool) {
        View bar = tool.getView().findViewById(R.id.sb_value);
        // slide is passed as a Consumer, which cannot throw checked exceptions, so waitFor's
        // Exception is rethrown as an AssertionError that still fails the test.
        try {
            // the slider is on once the view has its picture (and the face search has ended)
            waitFor(bar::isEnabled);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Drags the bar from 10% to 80% of its width along its middle row; on a bar with no
        // layout, drag first gives it a 400 px width.
        drag(bar, 0.1f, 0.8f);
        tookTheChange(tool);
    }

    /** Waits until the tool counts itself edited (some report it when their rendering is done). */
    private static void tookTheChange(Fragment tool) {
        try {
            // The cast assumes every tool passed in is a JPBeautyFragment; any other fragment
            // would fail here with a ClassCastException.
            waitFor(((com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment) tool)::isEdited);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A finger stroke across the tool's picture view. */
    private static void stroke(Fragment tool, int view) {
        // A stroke from 30% to 70% of the view's width; after it the tool is polled until it
        // counts itself edited, since some tools only report that once their rendering is done.
        drag(tool.getView().findViewById(view), 0.3f, 0.7f);
        tookTheChange(tool);
    }

    /**
     * OK applied the tool (rather than closing an untouched one): the result is the edit bitmap
     * and the editor now offers to save it.
     */
    private void assertEdited(Bitmap result) {
        // Identity, not pixels: the result must be the very bitmap the state now holds, still
        // usable.
        assertTrue(result == CameraAppState.lastBitmap && !result.isRecycled());
        // The save button shows only once the editor holds an unsaved change, so an untouched OK
        // would fail here.
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.btn_save).getVisibility());
    }

    /** The brush's stroke is drawn into the result (the legacy canvas lists what it drew). */
    private void assertStroked(Bitmap result) {
        assertEdited(result);
        // Robolectric's shadow bitmap keeps a text description of what was drawn onto it; a drawn
        // path appears in it as "Path".
        assertTrue(org.robolectric.Shadows.shadowOf(result).getDescription().contains("Path"));
    }

    @Test
    public void blemish() throws Exception {
        // Blemish is checked by pixels rather than by the drawing description: the result must
        // differ from the frozen copy.
        Bitmap result = applyTool(editor, R.id.btn_remove_mean, "frag_blur", tool -> stroke(tool, R.id.layout_blur));
        assertEdited(result);
        assertFalse(samePixels(beforePixels, result));
    }

    @Test
    public void bigEye() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_bulge_eye, "frag_eye", BeautyBodyToolsTest::slide));
    }

    @Test
    public void cancelClosesBigEyeAndKeepsThePicture() throws Exception {
        tap(editor.getView().findViewById(R.id.btn_bulge_eye));
        Fragment tool = editor.getChildFragmentManager().findFragmentByTag("frag_eye");
        // The first wait covers the tool's loading; the second, after the slide, covers its
        // rendering, so cancel is tapped on an idle tool.
        FragmentEditImageTest.waitForTool(tool);
        slide(tool);
        FragmentEditImageTest.waitForTool(tool);
        tap(editor.getView().findViewById(R.id.btn_edit_cancel));
        waitFor(() -> !tool.isAdded());
        // After cancel, the state's bitmap still has the original pixels, even though the slider
        // changed the preview.
        assertTrue(samePixels(beforePixels, CameraAppState.lastBitmap));
    }

    @Test
    public void darkCircle() throws Exception {
        assertStroked(applyTool(editor, R.id.btn_darkcircle, "frag_darkcircle", tool -> stroke(tool, R.id.layout_skintone)));
    }

    @Test
    public void tanning() throws Exception {
        assertStroked(applyTool(editor, R.id.btn_skintone, "frag_skintone", tool -> stroke(tool, R.id.layout_skintone)));
    }

    @Test
    public void tanningAfterACancelledHoldOnTheOriginal() throws Exception {
        // a hold on "original" ended by CANCEL (not UP) left the original shown and the brush dead
        assertStroked(applyTool(editor, R.id.btn_skintone, "frag_skintone", tool -> {
            View original = tool.getView().findViewById(R.id.btn_original);
            // DOWN and CANCEL share the down time t, with CANCEL 50 ms later at the same point, so
            // the hold ends without an UP.
            long t = android.os.SystemClock.uptimeMillis();
            original.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
            original.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_CANCEL, 5, 5, 0));
            // Runs anything the cancel posted before the stroke, so the stroke meets the tool in
            // the state the cancel left.
            FragmentEditImageTest.idle();
            stroke(tool, R.id.layout_skintone);
        }));
    }

    @Test
    public void breast() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_sexy, "frag_breast", BeautyBodyToolsTest::slide));
    }

    @Test
    public void waist() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_waist, "frag_waist", BeautyBodyToolsTest::slide));
    }

    @Test
    public void pelvis() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_pelvis, "frag_pelvis", BeautyBodyToolsTest::slide));
    }

    @Test
    public void legsSpring() throws Exception {
        // Only the height is checked here; the input is 80 px tall.
        Bitmap result = applyTool(editor, R.id.btn_spring, "frag_spring", BeautyBodyToolsTest::slide);
        // the legs between the handles are stretched: the picture gets taller
        assertTrue(result.getHeight() > 80);
    }

    @Test
    public void absOverlay() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_male_abs, "frag_male_abs", tool -> {
            android.support.v7.widget.RecyclerView list = tool.getView().findViewById(R.id.list_abs);
            // Picks the list's second item. findViewHolderForAdapterPosition returns only bound
            // holders, so this relies on the list having laid it out by now.
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            FragmentEditImageTest.idle();
        }));
    }

    @Test
    public void noseOnTheManualPath() throws Exception {
        // Nose, smile and face lift run on the gradient, which the test names say has no face, so
        // these tools take their manual path.
        assertEdited(applyTool(editor, R.id.btn_noselift, "frag_nose", BeautyBodyToolsTest::slide));
    }

    @Test
    public void smileOnTheManualPath() throws Exception {
        assertEdited(applyTool(editor, R.id.btn_smile, "frag_smile", BeautyBodyToolsTest::slide));
    }

    @Test
    public void faceLiftOnTheManualPath() throws Exception {
        // no face found: the slider sizes the brush and a stroke pushes the cheek in
        assertEdited(applyTool(editor, R.id.btn_facelift, "frag_facelift", tool -> stroke(tool, R.id.layout_beauty)));
    }

    @Test
    public void faceLiftStrokeAfterRedo() throws Exception {
        // redo with nothing to redo, then a stroke: the tool crashed (NullPointerException)
        assertEdited(applyTool(editor, R.id.btn_facelift, "frag_facelift", tool -> {
            // Redo is tapped while nothing has been undone; the stroke after it must still edit
            // the picture.
            tap(tool.getView().findViewById(R.id.btn_redo));
            stroke(tool, R.id.layout_beauty);
        }));
    }

    @Test
    public void whiteningAndSofteningShadersBakeOnOk() throws Exception {
        tap(editor.getView().findViewById(R.id.btn_whitenning));
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.layout_effect_whitenning_bottom).getVisibility());
        // Moves the whitening bar from the middle to 90%; the OK after it bakes the change and
        // replaces the state's bitmap.
        drag(editor.getView().findViewById(R.id.sb_effect_whitenning_one), 0.5f, 0.9f);
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        waitFor(() -> CameraAppState.lastBitmap != before);

        // The whitened picture becomes the input of softening, so okBakesTheShader below checks
        // that this one, not the original, is recycled.
        Bitmap whitened = CameraAppState.lastBitmap;
        tap(editor.getView().findViewById(R.id.btn_smoothskin));
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.layout_effect_smoothskin_bottom).getVisibility());
        drag(editor.getView().findViewById(R.id.sb_effect_smoothskin_one), 0.5f, 0.9f);
        // The softening drag must already have set a shader on the GL view before OK bakes it.
        assertTrue(shader(editor) != null);
        okBakesTheShader(editor, whitened);
    }

    @Test
    public void untouchedSofteningOkClosesWithNothingToSave() throws Exception {
        tap(editor.getView().findViewById(R.id.btn_smoothskin));
        // slideEnds advances the clock past the panel's slide, so the visibility checks see the
        // end state.
        FragmentEditImageTest.slideEnds();
        View panel = editor.getView().findViewById(R.id.layout_effect_smoothskin_bottom);
        assertEquals(View.VISIBLE, panel.getVisibility());
        tap(editor.getView().findViewById(R.id.ly_guide)); // the first opening's guide
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        FragmentEditImageTest.slideEnds();
        assertEquals(View.GONE, panel.getVisibility());
        // An untouched OK keeps the very same bitmap object, and the editor is not left asking to
        // save.
        assertSame(before, CameraAppState.lastBitmap);
        assertNotEquals(FragmentEditImage.SaveState.NEED_SAVE, FragmentEditImageTest.saveState(editor));
    }

    @Test
    public void autoBeautyWithoutAFace() throws Exception {
        tap(editor.getView().findViewById(R.id.btn_beauty_automation));
        // The tool may be missing right after the tap, may already have left, or may be showing a
        // dialog; the poll accepts any of the three as the end of the no-face search.
        Fragment tool = editor.getChildFragmentManager().findFragmentByTag("frag_autobeauty");
        // no face in the picture: the tool says so and leaves the picture as it was
        waitFor(() -> tool == null || !tool.isAdded() || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        assertTrue(samePixels(beforePixels, CameraAppState.lastBitmap));
    }

    @Test
    public void autoBeautyOkWithoutAFaceLeavesTheToolUsable() throws Exception {
        // OK after "no face found" left the busy bar spinning and the tool locked
        tap(editor.getView().findViewById(R.id.btn_beauty_automation));
        Fragment tool = editor.getChildFragmentManager().findFragmentByTag("frag_autobeauty");
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // The no-face dialog is dismissed before OK, so OK reaches the tool with nothing else on
        // screen.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        FragmentEditImageTest.idle();
        tap(editor.getView().findViewById(R.id.btn_edit_ok));
        // After OK the tool's busy bar must not stay visible.
        assertNotEquals(View.VISIBLE, tool.getView().findViewById(R.id.pb_beauty).getVisibility());
    }
}
