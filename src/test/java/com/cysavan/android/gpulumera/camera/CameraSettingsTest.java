/*
 * Opens the settings drawer of a freshly launched camera activity and taps its rows. Each test
 * checks what a row writes to shared preferences and to CameraAppState, and which intents, dialogs
 * or permission requests it starts. rowTitled finds a row by its title text, scrolling the
 * RecyclerView to each position so the view holder exists, and tapRow touches that row's item
 * button. toggle and assertView wrap the checks shared by switch rows and link rows, and drawFrame
 * renders the window once so animations that wait for a frame can start.
 */
package com.cysavan.android.gpulumera.camera;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.filter.FilterExActivity;
import com.elvaren.base.eugdpr.ConsentManager;
import com.elvaren.base.fragment.BaseConfig;
import com.google.ads.consent.ConsentStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.reactivex.plugins.RxJavaPlugins;

import static com.cysavan.android.gpulumera.camera.CameraTestSupport.cameraIntent;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.click;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.idle;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.launch;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings drawer of the camera screen (FragmentSetting built from res/xml/setting.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * setUp sets these fields for every test and helper; the consent test sets rows again after it
     * reopens the drawer.
     */
    private CameraActivity activity;
    private RecyclerView rows;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        CameraTestSupport.setUpDevice();
        activity = launch(cameraIntent());
        prefs = activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);
        View root = activity.getWindow().getDecorView();
        // The settings button sits inside the more menu, so the menu is opened first; after that
        // the drawer's list exists and can be looked up.
        click(root, R.id.btn_more);
        click(root, R.id.btn_setting);
        rows = root.findViewById(R.id.lv_navigation);
    }

    @After
    public void tearDown() {
        CameraTestSupport.tearDown();
    }

    @Test
    public void eachRowChangesAndKeepsItsSetting() {
        // Medium is stored as 1 and also takes effect at once in the static preview quality.
        tapRow(R.string.setting_pic_quality_medium);
        assertEquals(1, prefs.getInt("isPicQuality", -1));
        assertEquals(CameraAppState.QualityLevel.MEDIUM, CameraAppState.previewQuality);

        tapRow(R.string.setting_start_page_filter);
        assertEquals(1, prefs.getInt("isStartPage", -1));

        tapRow(R.string.setting_save_path_custom); // the folder picker (SAF, result 2488)
        // Reading the next started activity consumes it, so later checks see only intents started
        // after this one.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // The default path is stored under "imageSavePath" and used as both the photo and the
        // video path.
        tapRow(R.string.setting_save_path_default);
        assertEquals(CameraAppState.photoSavePath, prefs.getString("imageSavePath", null));
        assertEquals(CameraAppState.photoSavePath, CameraAppState.videoSavePath);

        // each switch saves the state it turns to
        boolean showResult = toggle(R.string.setting_auto_save); // show each shot
        // The auto-save switch writes two keys and also sets the texture flag, all to the state it
        // turned to.
        assertEquals(showResult, prefs.getBoolean("isAutoSave", false));
        assertEquals(showResult, prefs.getBoolean("isPreviewPicture2", false));
        assertEquals(showResult, CameraAppState.isTextureOn);
        assertEquals(toggle(R.string.setting_flip), prefs.getBoolean("isFlipLeft", false));
        // isFlipLeft and isDebugMode are asserted true after one toggle, so these switches start
        // off in a fresh test.
        assertTrue(CameraAppState.isFlipLeft);
        assertEquals(toggle(R.string.setting_save_orig), prefs.getBoolean("isSaveOrig", false));
        assertTrue(CameraAppState.isDebugMode);
        assertEquals(toggle(R.string.setting_start_at_camera), prefs.getBoolean("isStartAtCamera", false));

        // geotag: the first tap asks for location, the tap after the grant turns it on
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The first tap asks for location permissions under request code 9 and leaves geotagging
        // off.
        tapRow(R.string.setting_geotag);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(9, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(CameraAppState.isGpsEnabled);
        // The grant is made on the shadow application, and the result callback is then delivered
        // by hand with the same code 9 and every entry PERMISSION_GRANTED. The results array is as
        // long as the requested list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(9, request.requestedPermissions, granted);
        idle();
        // With the permission granted, the same row now turns geotagging on and stores "isGeoTag".
        tapRow(R.string.setting_geotag);
        assertTrue(CameraAppState.isGpsEnabled);
        assertTrue(prefs.getBoolean("isGeoTag", false));

        // watermark: the date stamp list opens from its row; the first stamp is chosen
        View logo = rowAt(indexOfLogoRow());
        logo.findViewById(R.id.ly_root).performClick();
        idle();
        drawFrame(); // the list's slide-in starts on the next frame and opens it to taps
        RecyclerView stamps = activity.findViewById(R.id.lv_watermark);
        assertEquals(View.VISIBLE, stamps.getVisibility());
        // Adapter position 1 is stored as stamp index 0, one less. Picking a stamp also turns
        // auto-save on.
        stamps.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals(0, prefs.getInt("isTimestampIndex", -1));
        assertTrue(CameraAppState.isAutoSave);
    }

    @Test
    public void qualityAndStartPageComeBackWhenTheCameraStartsFirst() {
        // Both choices are saved. Resetting the two static fields imitates a new process, and the
        // next launch must read them back from preferences.
        tapRow(R.string.setting_pic_quality_medium);
        tapRow(R.string.setting_start_page_filter);
        CameraAppState.previewQuality = CameraAppState.QualityLevel.HIGH; // a restart: fresh static state
        CameraAppState.startPage = CameraAppState.StartPage.START_PAGE_MAIN;
        launch(cameraIntent());
        assertEquals(CameraAppState.QualityLevel.MEDIUM, CameraAppState.previewQuality);
        assertEquals(CameraAppState.StartPage.FILTER_CAMERA_BACK, CameraAppState.startPage);
    }

    @Test
    public void faqLinksMailAndConsent() {
        tapRow(R.string.setting_faq);
        // The FAQ row shows a dialog, which is the latest one Robolectric has recorded.
        Dialog faq = ShadowDialog.getLatestDialog();
        assertTrue(faq.isShowing());
        RecyclerView questions = faq.findViewById(R.id.lv_faq);
        assertEquals(3, questions.getAdapter().getItemCount()); // faq.json, English
        faq.dismiss();

        // Each link row starts ACTION_VIEW with a fixed URI; the rating row builds a market URI
        // from the package name.
        assertView(R.string.setting_privacy, "https://app.example/privacy-policy");
        assertView(R.string.setting_agreement, "https://app.example/terms");
        assertView(R.string.setting_opensource, "https://app.example/license");
        assertView(R.string.setting_candy, "http://www.maker.example/");
        assertView(R.string.setting_give, "market://details?id=" + activity.getPackageName());

        // The tell-a-friend row shares plain text that contains the store address.
        tapRow(R.string.setting_tell);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));

        tapRow(R.string.setting_email_to);
        // The mail intent is wrapped in a chooser; the real intent is the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        tapRow(R.string.setting_experience);
        // The filter page is started for a result with request code 1002.
        ShadowActivity.IntentForResult filters = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilterExActivity.class.getName(), filters.intent.getComponent().getClassName());
        assertEquals(1002, filters.requestCode);
    }

    @Test
    public void consentCanBeWithdrawnAndGivenAgain() {
        // Consent is set to personalized, then the drawer is closed and reopened, so its rows are
        // built again and the privacy row shows the withdraw button.
        ConsentManager.init(activity);
        idle();
        ConsentManager.setStatus(activity, ConsentStatus.PERSONALIZED);
        activity.onBackPressed();
        idle();
        click(activity.getWindow().getDecorView(), R.id.btn_more);
        click(activity.getWindow().getDecorView(), R.id.btn_setting);
        // The list is looked up again because the drawer was reopened.
        rows = activity.findViewById(R.id.lv_navigation);
        TextView withdraw = rowTitled(R.string.setting_privacy).findViewById(R.id.btn_withdraw);
        assertEquals(View.VISIBLE, withdraw.getVisibility());
        assertEquals(activity.getString(R.string.eugdpr_withdraw), withdraw.getText().toString());

        // The withdraw button toggles consent: its first touch withdraws it and relabels the
        // button as accept, and the second gives consent again.
        touch(withdraw);
        assertFalse(ConsentManager.isPersonalized(activity));
        assertEquals(activity.getString(R.string.eugdpr_accept), withdraw.getText().toString());
        touch(withdraw);
        assertTrue(ConsentManager.isPersonalized(activity));
    }

    /**
     * Draws the window into a bitmap of its own size, so anything waiting for the next frame
     * starts. The window must already have a nonzero size, since createBitmap rejects a zero width
     * or height.
     */
    private void drawFrame() {
        View decor = activity.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        idle();
    }

    /**
     * Each call consumes the next started activity, so it checks only the intent of the row it
     * tapped.
     */
    private void assertView(int title, String uri) {
        tapRow(title);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
    }

    /** Taps a switch row; the state the switch turned to. */
    private boolean toggle(int title) {
        boolean before = ((CompoundButton) rowTitled(title).findViewById(R.id.btn_setting_switch)).isChecked();
        tapRow(title);
        boolean after = ((CompoundButton) rowTitled(title).findViewById(R.id.btn_setting_switch)).isChecked();
        assertEquals(!before, after);
        return after;
    }

    private void tapRow(int title) {
        touch(rowTitled(title).findViewById(R.id.btn_item));
    }

    /**
     * Scans the rows in order and returns the first whose title matches; rows without a title view
     * are skipped. contentEquals compares the text whatever CharSequence type the label holds. If
     * nothing matches, an AssertionError fails the test.
     */
    private View rowTitled(int title) {
        String text = activity.getString(title);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = rowAt(i);
            TextView label = row.findViewById(R.id.tv_setting_item_title);
            if (label != null && text.contentEquals(label.getText())) return row;
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * The watermark row is the first one that has a date-select button; if none has one, the test
     * fails.
     */
    private int indexOfLogoRow() {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (rowAt(i).findViewById(R.id.btn_select_date) != null) return i;
        }
        throw new AssertionError("no watermark row");
    }

    /**
     * Scrolling and idling lay the position out first, because a view holder exists only for
     * laid-out positions.
     */
    private View rowAt(int position) {
        rows.scrollToPosition(position);
        idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }
}
