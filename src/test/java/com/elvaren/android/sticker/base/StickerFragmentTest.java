/*
 * Loads the sticker catalogue through StickerLoader and places stickers with StickerFragment
 * inside a plain AppCompatActivity. The loader's catalogue and first default index are static, so
 * they are cleared before and after each test. load() waits for the asynchronous completion
 * callback by sleeping and draining the main looper. The fragment is attached without a view, so
 * the test gives it a size, and sometimes a container, before setupSortView creates the sort view
 * that holds the stickers.
 */
package com.elvaren.android.sticker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.elvaren.android.sticker.loader.StickerLoader;
import com.elvaren.android.sticker.model.AppSticker;
import com.elvaren.android.sticker.model.DefaultSticker;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.base.fragment.BaseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StickerFragmentTest {
    private AppCompatActivity activity;
    private boolean loaded;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        StickerLoader.clear();
        // Reset to -1 so the index asserted later comes from this load.
        StickerLoader.setFirstDefaultIndex(-1);
    }

    @After
    public void tearDown() {
        StickerLoader.clear();
    }

    private void load() throws InterruptedException {
        loaded = false;
        StickerLoader.loadStickers(activity, new StickerLoader.LoadCallback() {
            @Override
            public void onComplete2() {
                loaded = true;
            }

            @Override
            public void onError2(String errorMessage) {
                // An error fails the test with the loader's message.
                throw new AssertionError(errorMessage);
            }
        });
        // Up to 500 polls of 10 ms, about five seconds, after which the flag must be set.
        for (int i = 0; i < 500 && !loaded; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loaded);
    }

    @Test
    public void loaderReadsTheCatalogueAndTheFragmentPlacesASticker() throws InterruptedException {
        load();
        ArrayList<Sticker> stickers = StickerLoader.getStickers();
        // The pack app is not installed, so it is offered as an AppSticker before the defaults.
        assertEquals(2, stickers.size());
        assertTrue(stickers.get(0) instanceof AppSticker);
        assertTrue(stickers.get(1) instanceof DefaultSticker);
        assertEquals(1, StickerLoader.getFirstDefaultIndex());
        assertFalse(StickerLoader.isPack1Enabled());

        StickerFragment fragment = new StickerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "sticker").commitNow();
        FrameLayout container = new FrameLayout(activity);
        fragment.setContainer(container);
        fragment.setSize(320, 320);
        fragment.setupSortView();

        // Sticker drawables are looked up by name: the default sticker's id plus "_0" names its
        // first image.
        String name = stickers.get(1).getId() + "_0";
        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), fragment.getDrawableId(activity, name));
        fragment.addStickerBitmap(bitmap, name);

        // Adding a bitmap puts the sort view into the container as its first child. It also
        // records the name in the recent list, which is stored in shared preferences as a JSON
        // array.
        assertSame(fragment.photoSortView, container.getChildAt(0));
        assertEquals(1, fragment.photoSortView.getStickerCount());
        assertTrue(fragment.isSortViewShown());
        assertEquals("[\"stk_basic_0\"]", activity.getSharedPreferences(BaseConfig.PREFERENCE_NAME, 0).getString("recentSticker", ""));
    }

    @Test
    public void aLoadedCatalogueIsNotReadAgain() throws InterruptedException {
        load();
        // The second load must find the catalogue already filled and leave it at two entries
        // rather than append again.
        load();
        assertEquals(2, StickerLoader.getStickers().size());
    }

    @Test
    public void theTwentyFirstStickerIsRefused() {
        StickerFragment fragment = new StickerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "sticker").commitNow();
        // No container is set here, so the limit is checked on the sort view alone.
        fragment.setSize(320, 320);
        fragment.setupSortView();
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Each of the first twenty adds is allowed. checkStickerLimit turns true only once twenty
        // are placed, and the count stays at twenty.
        for (int i = 0; i < 20; i++) {
            assertFalse(fragment.checkStickerLimit("s"));
            fragment.addStickerBitmap(bitmap, "s");
        }

        assertTrue(fragment.checkStickerLimit("s"));
        assertEquals(20, fragment.photoSortView.getStickerCount());
    }
}
