/*
 * Drives the camera screen's filter features with gestures on a device prepared by
 * CameraTestSupport. It then checks both the CandyFilterManager list in memory and the JSON array
 * saved under pref_saved_filter_default. Each saved entry is an object with an id plus strength,
 * favor and isVisible, which saved looks up by id. rowNamed finds an adapter row by its label
 * text, scrolling each position into view so its holder exists. Swipe, strength, favourite and
 * hide run in one sequence because each step works on the list state the one before it left.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.filter.CandyFilterManager;
import com.cysavan.android.gpulumera.filter.FilterItem;
import com.elvaren.base.fragment.BaseConfig;
import com.elvaren.base.ui.StartPointSeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.reactivex.plugins.RxJavaPlugins;

import static com.cysavan.android.gpulumera.camera.CameraTestSupport.cameraIntent;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.click;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.idle;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.launch;
import static com.cysavan.android.gpulumera.camera.CameraTestSupport.swipe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraFilterTest {
    /**
     * Device setup and teardown go through CameraTestSupport around every test, so camera state
     * does not carry from one test to the next.
     */
    @Before
    public void setUp() {
        CameraTestSupport.setUpDevice();
    }

    @After
    public void tearDown() {
        CameraTestSupport.tearDown();
    }

    /**
     * A swipe selects the next filter, the strength bar changes it, a long press makes it a
     * favourite (listed first), and the settings page hides a filter; all of it is saved.
     */
    @Test
    public void swipeStrengthFavouriteAndHide() throws Exception {
        CameraActivity activity = launch(cameraIntent());
        View root = activity.getWindow().getDecorView();
        // The filter state is read from the base library's preference file, not from the camera
        // app's prefs.
        SharedPreferences prefs = activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);
        CandyFilterManager filters = activity.filterManager;
        View touch = root.findViewById(R.id.layout_touch);
        // The starting size is the baseline: the favourite copy adds one row, and hiding a filter
        // takes one away again.
        int count = filters.getList().size();

        // A horizontal swipe at height 300, from x 50 to x 300, moves the selection from the first
        // filter to the second and saves it as the last filter.
        swipe(touch, 50, 300, 300, 300); // left to right
        FilterItem second = filters.getList().get(1);
        assertEquals(second, filters.getSelectedFilter());
        assertEquals(second.getId(), prefs.getInt("pref_saved_last_filter_default", -1));

        swipe(touch, 160, 400, 160, 100); // upwards: the filter list and its strength bar
        StartPointSeekBar strength = root.findViewById(R.id.sb_strength);
        assertEquals(View.VISIBLE, strength.getVisibility());
        // A tap at three quarters of the bar's width must set a strength strictly between 0 and
        // 100, and that value is also written to the filter's saved entry.
        CameraTestSupport.tap(strength, strength.getWidth() * 3 / 4f, strength.getHeight() / 2f);
        int value = second.getStrength();
        assertTrue(String.valueOf(value), value > 0 && value < 100);
        assertEquals(value, saved(prefs, second.getId()).getInt("strength"));

        RecyclerView list = root.findViewById(R.id.rv_filter);
        // performLongClick returns true only when a long-click listener handled the press.
        assertTrue(rowNamed(list, R.id.tv_filter, second.getAssetName()).findViewById(R.id.btn_filter).performLongClick());
        // Idling lets the work posted by the long press finish before the saved entry and the list
        // are checked.
        idle();
        assertEquals(0, saved(prefs, second.getId()).getInt("favor"));
        assertEquals(count + 1, filters.getList().size());
        assertEquals(second.getId(), filters.getList().get(0).getId()); // the favourite copy leads

        activity.onBackPressed();
        idle();
        // The filter settings page is reached through the more menu and then its filter settings
        // button.
        click(root, R.id.btn_more);
        click(root, R.id.btn_filter_setting);
        RecyclerView settings = root.findViewById(R.id.rv_filter_setting);
        assertNotNull(settings);
        // With the favourite copy at index 0, the list now runs to index count, so this picks the
        // last filter to hide.
        FilterItem hidden = filters.getList().get(count);
        rowNamed(settings, R.id.tv_filter_name, hidden.getAssetName()).findViewById(R.id.rb_filter).performClick();
        // The OK button sits in the settings list's parent layout, not in the list itself.
        CameraTestSupport.touch(((View) settings.getParent()).findViewById(R.id.btn_ok));
        idle();
        assertFalse(saved(prefs, hidden.getId()).getBoolean("isVisible"));
        // Hiding one filter takes the list back from count + 1 rows to count.
        assertEquals(count, filters.getList().size());
    }

    private static JSONObject saved(SharedPreferences prefs, int id) throws Exception {
        // An empty array is the default, so a missing save ends in the not-saved assertion below
        // rather than a parse error.
        JSONArray array = new JSONArray(prefs.getString("pref_saved_filter_default", "[]"));
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getInt("id") == id) return array.getJSONObject(i);
        }
        throw new AssertionError("filter " + id + " not saved");
    }

    private static View rowNamed(RecyclerView list, int labelId, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to each position and idling makes the RecyclerView bind that row; a row
            // that was never laid out has no holder.
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView label = holder != null ? holder.itemView.findViewById(labelId) : null;
            // contentEquals compares the label's CharSequence directly, so styled label text still
            // matches the plain asset name.
            if (label != null && name.contentEquals(label.getText())) return holder.itemView;
        }
        throw new AssertionError("no setting row for " + name);
    }
}
