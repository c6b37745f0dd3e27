/*
 * Drives the offer list screen: showOfferwall's intent is used to build OfferwallListActivity, and
 * titles binds each adapter position into a fresh holder to read what each row shows. The tests
 * cover which offers appear, their order, and how pages load on scroll. They also check the empty
 * state for an app with no offers and recovery from a failed refresh.
 */
package co.vellezo.offerwall.ui.activity.offerwalllist;

import static co.vellezo.offerwall.OfferwallTesting.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import co.vellezo.offerwall.OfferwallTesting;
import co.vellezo.offerwall.R;
import co.vellezo.offerwall.VellezoManager;
import co.vellezo.offerwall.VellezoOfferwall;
import co.vellezo.offerwall.ui.activity.offerwalldetail.OfferwallDetailActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OfferwallListTest {

    private OfferwallListActivity open(Application app) {
        VellezoOfferwall.showOfferwall();
        // Robolectric only records a started Activity, so the Activity is built here from that
        // same intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(OfferwallListActivity.class, intent).setup().get();
    }

    private static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is bound into a new holder of view type 0 rather than read from the screen,
            // so rows not yet scrolled into view are included.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    @Config(qualifiers = "h200dp") // two rows show: the next page comes only when scrolled
    public void showOfferwallListsTheOffersForThisUserPageByPage() throws Exception {
        Application app = OfferwallTesting.start("test-app", "user-1");
        // The installed partner package lets the offer that needs it into the list.
        OfferwallTesting.install(app, "com.example.partner");
        // With 3 as the maximum, the first load shows three offers.
        VellezoManager.INSTANCE.setMaxItems(3);
        RecyclerView list = open(app).findViewById(R.id.list_offerwall);
        await(() -> list.getAdapter().getItemCount() > 0);
        // newer OS, women excluded and teens are filtered out; highest priority first
        assertEquals(Arrays.asList("Open to all", "Needs the partner app", "For twenties"), titles(list));

        for (int i = 0; i < 5; i++) {
            // Five scrolls of 1000 px, each followed by idling the main looper, bring in the
            // remaining pages until all seven offers are listed.
            list.scrollBy(0, 1000);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("Open to all", "Needs the partner app", "For twenties", "Install the game",
                "Sold out for now", "Install from the store", "Done before"), titles(list));

        list.findViewHolderForAdapterPosition(6).itemView.performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(OfferwallDetailActivity.class.getName(), detail.getComponent().getClassName());
        // Position 6 is the last row, and its click starts the detail screen for ad 9.
        assertEquals(9, detail.getIntExtra("AD_ID", 0));
    }

    @Test
    public void anAppWithoutOffersShowsTheEmptyState() throws Exception {
        // other-app has no offers, so the list screen shows lbl_empty.
        OfferwallListActivity activity = open(OfferwallTesting.start("other-app", "user-1"));
        View empty = activity.findViewById(R.id.lbl_empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedRefreshShowsTheRetryViewAndRetryLoadsAgain() throws Exception {
        OfferwallListActivity activity = open(OfferwallTesting.start("test-app", "user-1"));
        RecyclerView list = activity.findViewById(R.id.list_offerwall);
        await(() -> list.getAdapter().getItemCount() > 0);

        OfferwallTesting.server.stop();
        // The listener is read from SwipeRefreshLayout's private field and called directly, as a
        // pull-down gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_offerwall))).onRefresh();
        // btn_retry is found only once the failure has put it in the view tree.
        await(() -> activity.findViewById(R.id.btn_retry) != null);
        View retry = activity.findViewById(R.id.btn_retry);

        OfferwallTesting.server.restart();
        retry.performClick();
        // The retry button's grandparent hides once the reload succeeds, and the list starts again
        // with the first offer.
        await(() -> ((View) retry.getParent().getParent()).getVisibility() == View.GONE);
        assertEquals("Open to all", titles(list).get(0));
    }
}
