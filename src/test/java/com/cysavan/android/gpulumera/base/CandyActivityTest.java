/*
 * Drives CandyActivity under Robolectric through Screen, a subclass that gives it the home layout
 * and records the last path passed to onSavePathChanged. Before each test, setUp clears the shared
 * prefs, mounts external storage and sets videoSavePath back to photoSavePath, because these are
 * process-wide and would carry over from test to test. The remote-config tests point
 * FirebaseRemoteConfig at a JSON file through a system property, and tearDown restores that
 * property. Time moves only through the main looper: start idles it once, settle advances its
 * clock, and fetch polls it until the activity flags its server data as loaded.
 */
package com.cysavan.android.gpulumera.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.camera.CameraActivity;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserConfig;
import com.cysavan.android.gpulumera.ui.directory.DirectoryChooserFragment;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** CandyActivity's jobs: layout sizes at start, storage check on resume, queued toasts, save-path picker, remote config and the update prompt. */
@RunWith(RobolectricTestRunner.class)
public class CandyActivityTest {

    /** A screen on CandyActivity, with the home layout (it holds the toast container). */
    public static class Screen extends CandyActivity {
        /**
         * "unset" separates "never called" from a call with any real path, including the default
         * one.
         */
        String changedPath = "unset";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The home layout holds toast_tv, which the toast test reads.
            setContentView(R.layout.activity_home);
        }

        @Override
        public void onSavePathChanged(String path) {
            changedPath = path;
        }
    }

    private SharedPreferences prefs;
    private String servedConfig;

    @Before
    public void setUp() {
        // Any activity gives a context for the prefs file that the app opens under
        // CameraAppState.prefsName.
        prefs = Robolectric.buildActivity(Activity.class).get()
                .getSharedPreferences(CameraAppState.prefsName, Context.MODE_PRIVATE);
        // commit, not apply, so the clear is done before the activity under test reads the prefs.
        prefs.edit().clear().commit();
        // Kept so tearDown can undo the change that remoteConfig makes to this process-wide
        // property.
        servedConfig = System.getProperty(FirebaseRemoteConfig.FILE_PROPERTY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resets a static that several tests change, so each test starts from the default path.
        CameraAppState.videoSavePath = CameraAppState.photoSavePath;
    }

    @After
    public void tearDown() {
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, servedConfig);
    }

    private Screen start() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Runs the tasks the start posted to the main looper, so their effects, such as a dialog,
        // can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void settle(Duration duration) {
        // Moves the main looper's clock forward by the duration and runs every delayed task due by
        // then.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void resumeOffersToMoveBackWhenTheSdCardIsGone() {
        // The saved path is a tree Uri on a volume the test device doesn't have, while the recent
        // path is on internal storage. The resume check should offer to go back to the recent one.
        prefs.edit().putString("imageSavePath",
                "content://com.android.externalstorage.documents/tree/1A2B-3C4D%3APics/document/1A2B-3C4D%3APics")
                .putString("recentSavePath", "/storage/emulated/0/DCIM/Mine").commit();
        Screen screen = start();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The positive button takes the offer, so the recent path becomes current in the static,
        // in the prefs and in the callback.
        dialog.findViewById(R.id.btn_posi).performClick();

        assertEquals("/storage/emulated/0/DCIM/Mine", CameraAppState.videoSavePath);
        assertEquals("/storage/emulated/0/DCIM/Mine", prefs.getString("imageSavePath", ""));
        assertEquals("/storage/emulated/0/DCIM/Mine", screen.changedPath);
    }

    @Test
    public void storageRulesWithoutAPathOrWithAFullPhone() {
        Screen screen = start();
        assertFalse("touch is back on once the layout is ready", screen.isTouchBlocked());
        assertNull("no saved path: nothing to check", ShadowDialog.getLatestDialog());

        prefs.edit().putString("imageSavePath", "/storage/emulated/0/DCIM/Mine").commit();
        // With a saved path but unmounted external storage, the start shows the storage alert.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // A second activity runs the check again under the new prefs and storage state.
        Robolectric.buildActivity(Screen.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.tv_msg);
        assertEquals(dialog.getContext().getString(R.string.clear_storage_alert), message.getText().toString());
    }

    @Test
    public void ejectedCardResetsACustomPath() {
        prefs.edit().putString("imageSavePath", "/storage/1A2B-3C4D/Pics").commit();
        Screen screen = start();
        // Set after the start, as if this session were saving to the card.
        CameraAppState.videoSavePath = "/storage/1A2B-3C4D/Pics";

        // The eject broadcast names the card's mount point, which is the parent of the saved path.
        // The receiver should then fall back to photoSavePath in both the static and the prefs.
        screen.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/1A2B-3C4D")));
        // Robolectric queues broadcast delivery on the main looper, so it needs a run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CameraAppState.photoSavePath, CameraAppState.videoSavePath);
        assertEquals(CameraAppState.photoSavePath, prefs.getString("imageSavePath", ""));
    }

    @Test
    public void toastsQueueWhileOneShows() {
        Screen screen = start();
        TextView text = screen.findViewById(R.id.toast_tv);

        screen.showToast(false, "first");
        // Background work of the start may post ahead of the toast: run tasks until it shows.
        for (int i = 0; i < 20 && !"first".contentEquals(text.getText()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("first", text.getText().toString());

        screen.showToast(true, "second");
        // A single task is not enough for the second toast to replace the first, which shows that
        // the second waits in a queue.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("the second waits while the first plays", "first", text.getText().toString());

        // Three seconds of clock let the first toast end and the queued one take its place.
        settle(Duration.ofSeconds(3));
        assertEquals("second", text.getText().toString());
    }

    @Test
    public void pickedFolderBecomesTheSavePath() {
        File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Picked");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        Screen screen = start();

        // The picker is the system's document-tree chooser, started for a result.
        screen.selectSavePath();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // primary%3ADCIM%2FPicked is primary:DCIM/Picked once unescaped. The activity has to map
        // this to DCIM/Picked under external storage, the folder made above.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADCIM%2FPicked");
        // Delivers the result as the system would, which calls the activity's onActivityResult
        // right away.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        assertEquals(folder.getAbsolutePath(), CameraAppState.videoSavePath);
        assertEquals(folder.getAbsolutePath(), prefs.getString("imageSavePath", ""));
        // A picked folder is also stored as the recent path, the one the resume check later
        // offers.
        assertEquals(folder.getAbsolutePath(), prefs.getString("recentSavePath", ""));
        assertEquals(folder.getAbsolutePath(), screen.changedPath);
    }

    @Test
    public void cancelledPickerKeepsTheDefaultPath() {
        Screen screen = start();
        screen.selectSavePath();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // A cancel with no data leaves the default path, and the callback still reports it.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(CameraAppState.photoSavePath, CameraAppState.videoSavePath);
        assertEquals(CameraAppState.photoSavePath, screen.changedPath);
    }

    @Test
    public void inAppFolderChooserOutlivesARotation() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        // The activity is passed as the listener. After recreate, the rebuilt fragment has to take
        // the new activity from onAttach instead.
        DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder().newDirectoryName("CandyCam").build(),
                controller.get()).show(controller.get().getSupportFragmentManager(), "chooser");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys the activity and its fragment and then builds both again, which drops
        // the fields newInstance set.
        Screen screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment chooser = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("chooser");
        // The configured name shows that the config was rebuilt from the arguments.
        assertEquals("CandyCam", ((TextView) chooser.getView().findViewById(R.id.et_new_folder)).getText().toString());
        TextView path = chooser.getView().findViewById(R.id.tv_selected_folder);
        // The parent of the folder shown before the tap. Going up has to show it, and that needs a
        // working listener, adapter and current folder after the rebuild.
        String parent = new File(path.getText().toString()).getParent();
        chooser.getView().findViewById(R.id.btn_nav_up).performClick();
        assertEquals(parent, path.getText().toString());
    }

    @Test
    public void startSizesTheScreensPanelsFromTheScreen() {
        Point before = CameraAppState.screenSize;
        // Null makes the start measure the screen again instead of keeping a size from another
        // test, and finally puts the old value back.
        CameraAppState.screenSize = null;
        try {
            CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
            View root = camera.getWindow().getDecorView();

            // Robolectric's screen: 320x470 px at mdpi.
            assertEquals(new Point(320, 470), CameraAppState.screenSize);
            // At mdpi one dp is one pixel, so these pixel heights equal their dp values.
            assertEquals(56, root.findViewById(R.id.view_bottom_sub).getLayoutParams().height);
            assertEquals(80, root.findViewById(R.id.btn_shot).getLayoutParams().height);
            // The 4:3 preview leaves less than the camera keeps for its controls: half its 160dp
            // shutter and 126dp.
            assertEquals(206, CameraAppState.bottomAreaHeight);
        } finally {
            CameraAppState.screenSize = before;
        }
    }

    /** The remote config serves these values: its data file, which the setting names, holds them. */
    public static void remoteConfig(Map<String, ?> values) throws IOException {
        // JSONObject writes the map out, so Long, Boolean and String values keep their JSON types.
        File file = File.createTempFile("remote-config", ".json");
        // The file stays until the JVM exits, so later fetches in the same test can still read it.
        file.deleteOnExit();
        Files.write(file.toPath(), new JSONObject(values).toString().getBytes(StandardCharsets.UTF_8));
        // Only the path is process-wide, so calling this again points later fetches at the new
        // file.
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.getPath());
    }

    private void fetch(Screen screen) throws InterruptedException {
        // Cleared first so that the loop waits for this fetch and not an earlier one.
        screen.serverDataLoaded = false;
        screen.disableOrientationListener();
        // Polls up to 50 times with a 20 ms sleep, about one second of real time, because the
        // fetch result arrives outside the looper's fake clock.
        for (int i = 0; i < 50 && !screen.serverDataLoaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(screen.serverDataLoaded);
    }

    @Test
    public void remoteConfigIsWrittenIntoPrefs() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // The Long 3 has to land as an int pref. The two number keys hold strings, so reading them
        // as numbers fails.
        values.put("adBoxType", 3L);
        values.put("simil", true);
        values.put("stickerServer", "https://stickers.example");
        values.put("storePremiumContentPreLoadCount", "not a number");
        values.put("adTypeShowRatio", "also not a number");
        remoteConfig(values);
        // A stored count that the unreadable value must not overwrite.
        prefs.edit().putInt("storePremiumContentPreLoadCount", 7).commit();
        Screen screen = start();

        fetch(screen);

        assertEquals(3, prefs.getInt("adBoxType", -1));
        assertTrue(prefs.getBoolean("simil", false));
        assertEquals("https://stickers.example", prefs.getString("stickerServer", null));
        assertEquals("a mistyped key keeps the local default", 50, prefs.getInt("adTypeShowRatio", -1));
        assertEquals("an unread count leaves the stored one", 7, prefs.getInt("storePremiumContentPreLoadCount", -1));
        assertNull("no update prompt below the minimum", ShadowDialog.getLatestDialog());
    }

    @Test
    public void updatePromptCanBeSilencedUntilTheMinimumRises() throws Exception {
        Map<String, Object> values = new HashMap<>();
        // A minimum high enough that the fetch shows the update prompt.
        values.put("minimumVersion", 60000L);
        remoteConfig(values);
        Screen screen = start();

        fetch(screen);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        // Tapping don't-show-again and then the negative button writes two prefs: the prompt flag
        // turned off, and the minimum it was silenced for.
        update.findViewById(R.id.btn_dont_show_again).performClick();
        update.findViewById(R.id.btn_nega).performClick();
        assertFalse(prefs.getBoolean("isShowRecommandUpdate", true));
        assertEquals(60000, prefs.getInt("isLastMinimumVersion", 0));

        // Forgets earlier dialogs, so getLatestDialog reports only what the next fetch opens.
        ShadowDialog.reset();
        fetch(screen);
        assertNull("silenced for the same minimum", ShadowDialog.getLatestDialog());

        // values is reused and only the minimum changes, and remoteConfig writes a new file for
        // it.
        values.put("minimumVersion", 61000L);
        remoteConfig(values);
        fetch(screen);
        assertNotNull("shown again for a higher minimum", ShadowDialog.getLatestDialog());
    }
}
