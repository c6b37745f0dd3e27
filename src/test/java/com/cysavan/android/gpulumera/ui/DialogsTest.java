/*
 * Runs the app's dialogs under Robolectric on a freshly built activity and checks what the user
 * sees and what their actions lead to. CandyDialog is checked on its title, message and answer
 * callbacks, then on the face-detect layout that closes on a touch. EventDialogYumYum is checked
 * on its exit after a tap. CustomInfoDialog is checked on the rows it builds from a JPEG written
 * here with EXIF tags. Dialog tests advance the paused main looper by a set time, so work the
 * dialogs post with delays runs before the assertions.
 */
package com.cysavan.android.gpulumera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.ui.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The app's dialogs: CandyDialog's answers and face-detect type, and the photo info dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    /**
     * Rebuilt before each test, so dialogs never share a window owner across tests.
     */
    private Activity host;
    /**
     * Written only by the listener in the answers test, so it shows which callback ran last.
     */
    private String answer;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Shows the dialog, reports window focus as gained, then moves the looper clock on two
     * seconds. Anything the dialog posts with a delay up to that long has run before the caller
     * looks at its views.
     */
    private void showAndSettle(CustomDialog dialog) {
        dialog.show();
        dialog.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void candyDialogShowsItsTextAndAnswers() {
        CandyDialog dialog = new CandyDialog(host, "Title", "Message", new CustomDialog.OnDialogResultListener() {
            @Override
            public void onResultPositive(CustomDialog d) {
                answer = "yes";
            }

            @Override
            public void onResultNegative(CustomDialog d) {
                answer = "no";
            }
        });
        showAndSettle(dialog);
        // The title and message passed to the constructor are read back from their own text views.
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        // A click on the positive button must reach onResultPositive.
        dialog.findViewById(R.id.btn_posi).performClick();
        assertEquals("yes", answer);
        // Back is asserted to report the negative answer, overwriting "yes" with "no".
        dialog.onBackPressed();
        assertEquals("no", answer);
    }

    @Test
    public void yumYumTappedThenLeftForTheBackgroundClosesWithoutACrash() {
        // Static app state, set before the dialog is created; it stays set for any later test in
        // the same process.
        CameraAppState.screenSize = new Point(1080, 1920);
        // A separate controller, not host, so that this test can drive the activity's lifecycle
        // itself.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        EventDialogYumYum dialog = EventDialogYumYum.newInstance(controller.get());
        dialog.show(controller.get().getFragmentManager(), "yumyum");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tap starts the exit; the host then pauses, saves its state and stops before that
        // exit ends.
        dialog.getDialog().findViewById(R.id.iv_event).performClick();
        // the 500 ms slide-out ends after the host saved its state
        controller.pause().saveInstanceState(new Bundle()).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After a further second the fragment must be gone, having been dismissed after the state
        // was saved without throwing.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void yumYumTappedTwiceDuringItsExitPassesTheTapOnOnce() {
        CameraAppState.screenSize = new Point(1080, 1920);
        EventDialogYumYum dialog = EventDialogYumYum.newInstance(host);
        // A one-element array, because the lambda can only change a captured value through a
        // reference.
        int[] taps = {0};
        dialog.setOnClickListener(v -> taps[0]++);
        dialog.show(host.getFragmentManager(), "yumyum");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        android.view.View image = dialog.getDialog().findViewById(R.id.iv_event);
        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Sent 100 ms after the first tap, so it lands while the exit is still running.
        image.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Only the first tap may reach the listener.
        assertEquals(1, taps[0]);
    }

    @Test
    public void faceDetectFailedDialogExplainsAndClosesOnTouch() {
        CandyDialog dialog = new CandyDialog(host);
        // The CUSTOM alert type together with the FACE_DETECT_FAILED name selects the face-detect
        // layout.
        dialog.setDialogType(CustomDialog.AlertType.CUSTOM);
        dialog.setCustomType(CandyDialog.CustomType.FACE_DETECT_FAILED.toString());
        showAndSettle(dialog);
        TextView message = dialog.findViewById(R.id.tv_face_detect_failed);
        assertTrue(message.getText().toString().startsWith("No face was found."));
        // A single down event at (10, 10) is the only input the dialog gets.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the touch the dialog must no longer be showing.
        assertFalse(dialog.isShowing());
    }

    /** A JPEG with EXIF, written here, is described row by row. */
    @Test
    public void infoDialogDescribesARealJpeg() throws Exception {
        // Written to the activity's cache folder, so the test needs no storage permission.
        File file = new File(host.getCacheDir(), "beach_day.jpg");
        // varied pixels, so that the JPEG is over a kB
        int[] pixels = new int[64 * 48];
        // Each pixel is i × 7919 with full alpha ORed in, so neighbouring pixels differ and the
        // image does not shrink to a tiny file.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | i * 7919;
        Bitmap bitmap = Bitmap.createBitmap(pixels, 64, 48, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 JPEG at 64 × 48, which the dialog must report as "64X48".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2021:05:04 10:20:30");
        exif.setAttribute(ExifInterface.TAG_MAKE, "Lumera");
        exif.setAttribute(ExifInterface.TAG_MODEL, "L1");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "43/10");
        exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, "1");
        // Rewrites the file with the tags above, so the size is read from the file only after this
        // call.
        exif.saveAttributes();

        CustomInfoDialog dialog = new CustomInfoDialog(host, file.getAbsolutePath(), false);
        showAndSettle(dialog);
        ViewGroup rows = dialog.findViewById(R.id.ly_dialog_content_wrapper);
        Map<String, String> info = new HashMap<>();
        // Children without a tv_info_title view are skipped; the rest are keyed by their title
        // text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.tv_info_title);
            if (title != null) {
                info.put(title.getText().toString(), ((TextView) rows.getChildAt(i).findViewById(R.id.tv_info)).getText().toString());
            }
        }
        assertEquals("beach_day", info.get("Name"));
        assertEquals("jpeg", info.get("Type"));
        // The expected size comes from the file's real length, e.g. 1536 bytes gives 1.5 and "1.5
        // kB".
        assertEquals(new java.text.DecimalFormat("#,##0.##").format(file.length() / 1024.0) + " kB", info.get("Size"));
        assertEquals("2021:05:04 10:20:30", info.get("Date"));
        assertEquals("64X48", info.get("Resolution"));
        // ORIENTATION_ROTATE_90 is shown as degrees, and the rational 43/10 below as "4.3mm".
        assertEquals("90", info.get("Rotation"));
        assertEquals("Lumera", info.get("Maker"));
        assertEquals("L1", info.get("Model"));
        assertEquals("4.3mm", info.get("Focal length"));
        // EXIF white balance 1 is manual white balance, which the dialog spells out.
        assertEquals("Manual", info.get("White balance"));
        assertEquals(file.getAbsolutePath(), info.get("Path"));
    }
}
