/*
 * Hosts a PhotoSortView overlay that places sticker bitmaps, and keeps a most-recent-first list of
 * used sticker names in shared preferences. setupSortView must run before stickers are added: it
 * opens the preferences, creates the view and attaches it at index 0 of the container (or unlocks
 * an existing view), routes the view's sort callbacks to the overridable hooks, and loads the
 * recent list. Adding a sticker places the bitmap on the view, moves its name to the front of the
 * recent list, and writes the list back as a JSON array. Locking the view's input handles back
 * presses, and drawing locks it briefly; detaching removes the view and clears the field, so a
 * later setupSortView builds a new one. onResume reloads every sticker through StickerLoader when
 * an enabled pack is no longer installed.
 */
package com.elvaren.android.sticker.base;

import android.animation.Animator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.elvaren.android.sticker.R;
import com.elvaren.android.sticker.loader.StickerLoader;
import com.elvaren.android.sticker.model.AppSticker;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.base.animation.AnimationType;
import com.elvaren.base.animation.AnimatorBuilder;
import com.elvaren.base.fragment.BaseConfig;
import com.elvaren.base.fragment.BaseFragment;
import com.elvaren.base.util.AssetReader;
import com.elvaren.base.util.Log2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class StickerFragment extends BaseFragment {

    /**
     * Applied only in loadRecentStickers; the save methods prepend without trimming, so the list
     * is capped at 15 names only when it is loaded.
     */
    protected final int recentLimit = 15;
    /**
     * Maximum stickers on the sort view; both limit checks refuse a new sticker once the count
     * reaches 20.
     */
    protected final int stickerLimit = 20;

    protected final int firstRequestCode = 8773;
    protected final int secondRequestCode = 8774;
    protected final int thirdRequestCode = 8775;
    /**
     * Package names checked with AssetReader.isPackageInstalled in onResume, one for each pack
     * flag of StickerLoader.
     */
    protected final String pack1Id = "com.elvaren.android.sticker.pack1";
    protected final String pack2Id = "com.elvaren.android.sticker.pack2";
    protected final String pack3Id = "com.elvaren.android.sticker.pack3";

    /** 공용 변수 선언 */
    protected PhotoSortView photoSortView;
    protected ViewGroup container;
    protected StickerListener listener;
    protected View anchorView;
    protected TextView messageView;

    /**
     * Canvas and layout size for a newly created sort view; setSize must run before setupSortView,
     * or the view is created at 0 by 0.
     */
    protected int stickerWidth, stickerHeight;

    protected ArrayList<Sticker> stickers;
    /**
     * Most recently used first; pack stickers are stored as EXPACK/<package>/<name>.
     */
    protected ArrayList<String> recentStickers;

    /**
     * Opened lazily in setupSortView; loadRecentStickers reads it without a null check, so it must
     * be opened first.
     */
    protected SharedPreferences prefs;

    // callback
    protected void onStickerAdded() {}

    protected void onStickerRemoved(int index) {}

    protected void onStickerMoved(int index) {}

    protected void onPacksRefreshed() {}

    protected void onSortBegin() {}

    protected void onSortEnd() {}


    /** 공용 인터페이스 */
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public void setSize(int width, int height) {
        this.stickerWidth = width;
        this.stickerHeight = height;
    }

    public void setListener2(StickerListener listener) {
        this.listener = listener;
    }


    /** Life Cycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlocks a surviving view that showSortView left locked; does nothing before
        // setupSortView has created a view.
        refreshSortView();
    }

// {{//-== setup method ==-

    @CallSuper
    protected void setupSortView() {
        // sticker sortview 생성
        if (prefs == null)
            prefs = getActivity().getSharedPreferences(BaseConfig.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // A view surviving an earlier setup is reused and only unlocked; a new view is sized from
        // stickerWidth and stickerHeight.
        if (photoSortView == null) {
            photoSortView = new PhotoSortView(getActivity());
            photoSortView.setCanvasSize(stickerWidth, stickerHeight);

            // Index 0 puts the view behind the container's other children; without a container the
            // view is built but never attached.
            if (container != null && photoSortView != null) {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(stickerWidth, stickerHeight);
                container.addView(photoSortView, 0, params);
            }
        } else {
            photoSortView.unlockInput();
        }

        // Set on every call, so a reused view reports to this fragment instance.
        photoSortView.setOnPhotoSortListener(new PhotoSortListener() {
            @Override
            public void onSortToggle() {
                toggleSortView();
            }

            @Override
            public void onSortBegin() {
                StickerFragment.this.onSortBegin();
            }

            @Override
            public void onSortEnd() {
                StickerFragment.this.onSortEnd();
            }
        });

        // The recent list is rebuilt from preferences on each setup, replacing any in-memory
        // order.
        stickers = StickerLoader.getStickers();
        recentStickers = new ArrayList<>();

        loadRecentStickers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any enabled pack whose app is missing triggers one full reload rather than removal of
        // just that pack.
        if (getActivity() != null) {
            boolean exception = false;
            if (StickerLoader.isPack1Enabled() && !AssetReader.isPackageInstalled(pack1Id, getActivity())) {
                exception = true;
            }

            if (StickerLoader.isPack2Enabled() && !AssetReader.isPackageInstalled(pack2Id, getActivity())) {
                exception = true;
            }

            if (StickerLoader.isPack3Enabled() && !AssetReader.isPackageInstalled(pack3Id, getActivity())) {
                exception = true;
            }

            if (exception) {
                // The list is emptied and the default index reset to -1 so loadStickers starts
                // from nothing.
                if (StickerLoader.getStickers() != null) StickerLoader.getStickers().clear();
                StickerLoader.setFirstDefaultIndex(-1);

                stickers = StickerLoader.getStickers();
                StickerLoader.loadStickers(getActivity(), new StickerLoader.LoadCallback() {
                    @Override
                    public void onComplete2() {
                        onPacksRefreshed();
                    }

                    // Load errors are ignored; only a successful load calls onPacksRefreshed.
                    @Override
                    public void onError2(String error) {
                    }
                });
            }
        }
    }

    @CallSuper
    protected void setAnchorView(View view) {
        this.anchorView = view;
    }

    /**
     * Returns true while the fragment is visible, so the caller treats the back press as consumed;
     * the view is locked if it has stickers and removed if it has none.
     */
    public boolean handleBackPress() {
        return toggleSortView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tests isHidden rather than the argument; when the fragment becomes visible, a locked
        // view is unlocked.
        if (!isHidden()) {
            refreshSortView();
        }
    }

    protected void refreshSortView() {
        if (photoSortView != null && photoSortView.isLocked()) {
            photoSortView.unlockInput();
        }
    }

    /**
     * Does nothing when no view exists, so the sticker is neither placed nor recorded.
     */
    protected void addStickerBitmap(Bitmap bitmap, String name) {
        if (photoSortView != null) {
            photoSortView.addSticker(bitmap);
            saveRecentSticker(name);
        }
    }

    protected void addPackStickerBitmap(Bitmap bitmap, String pk, String name) {
        if (photoSortView != null) {
            photoSortView.addSticker(bitmap);
            saveRecentPackSticker(pk, name);
        }
    }

    /**
     * Returns true when the pack is installed and at least one list sticker belongs to it;
     * reloadPack is started only for the first match. Returns false when the pack is missing or
     * nothing matches; an exception is logged and the flag keeps its current value.
     */
    protected boolean removeStickerFromPack(Context context, String pk) {
        boolean removed = false;

        if (AssetReader.isPackageInstalled(pk, context) && stickers != null) {
            try {
                for (Sticker sticker : stickers) {
                    if (sticker instanceof AppSticker) {
                        String pack = ((AppSticker) sticker).getPackageName();
                        if (pack.equals(pk)) {
                            removed = true;

                            // At the first matching sticker, the loader's default index is lowered
                            // by one and the pack is reloaded from that position.
                            int firstIndex = stickers.indexOf(sticker);
                            if (firstIndex >= 0) {
                                StickerLoader.setFirstDefaultIndex(StickerLoader.getFirstDefaultIndex() - 1);
                                StickerLoader.reloadPack(context, firstIndex, pk, new StickerLoader.PackListener() {
                                    @Override
                                    public void onStarted() {
                                        StickerFragment.this.onStickerAdded();
                                    }

                                    @Override
                                    public void onItemAdded(int index) {
                                        StickerFragment.this.onStickerRemoved(index);
                                    }

                                    @Override
                                    public void onFinished(int index) {
                                        StickerFragment.this.onStickerMoved(index);
                                    }
                                });
                            }

                            removed = true;
                            // Stops at the first match, so reloadPack is started at most once per
                            // call.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log2.e("robin e : " + e.toString());
                e.printStackTrace();
            }
        }

        return removed;
    }

    /**
     * True only when a view exists and holds stickers, so an empty view counts as not shown.
     */
    public boolean isSortViewShown() {
        return (photoSortView != null && photoSortView.hasStickers());
    }

    /**
     * Locks the sort view if it has stickers, otherwise detaches it
     *
     * @return true - the fragment is visible
     */
    public boolean toggleSortView() {
        // While the fragment is hidden, the view is left untouched and false is returned.
        if (isVisible()) {
            boolean hasStickers = isSortViewShown();
            if (hasStickers) {
                showSortView();
            } else {
                detachSortView();
            }

            return true;
        }

        return false;
    }

    protected boolean checkStickerLimit(String name) {
        // True means refuse: the limit is reached or no view exists, and a two-second message is
        // shown. Example: at 19 stickers 19 < 20 returns false; at 20 it shows the message and
        // returns true.
        if (photoSortView != null && photoSortView.getStickerCount() < stickerLimit) {
            return false;
        }

        showMessage(getString(R.string.sticker_max), 2000);
        return true;
    }

    protected boolean checkPackStickerLimit(String pk, String name) {
        if (photoSortView != null && photoSortView.getStickerCount() < stickerLimit) {
            return false;
        }

        showMessage(getString(R.string.sticker_max), 2000);
        return true;
    }

    /**
     * Changes visibility only; unlike detachSortView, the view stays attached and keeps its
     * stickers.
     */
    public void hideSortView() {
        if (photoSortView != null) {
            photoSortView.setVisibility(View.GONE);
        }
    }

    public void displaySortView() {
        if (photoSortView != null) {
            photoSortView.setVisibility(View.VISIBLE);
        }
    }

    @CallSuper
    public void detachSortView() {
        if (photoSortView != null) {
            ViewParent parent = photoSortView.getParent();
            // After this the field is null, so the add methods do nothing until setupSortView runs
            // again.
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(photoSortView);
            }

            photoSortView = null;
        }
    }

    @CallSuper
    public void showSortView() {
        // handleBackPress locks the view when it has stickers; refreshSortView and onHiddenChanged
        // undo the lock.
        if (photoSortView != null) {
            photoSortView.lockInput();
        }
    }

    protected void loadRecentStickers() {
        try {
            // A missing key falls back to an empty array, which gives an empty list.
            JSONArray array = new JSONArray(prefs.getString("recentSticker", new JSONArray().toString()));

            // Reuses the existing list object, so any holder of the reference sees the reloaded
            // names.
            if (recentStickers == null) {
                recentStickers = new ArrayList<>();
            } else {
                recentStickers.clear();
            }

            for (int i = 0; i < array.length(); i++) {
                String name = (String) array.get(i);
                if (name == null || name.isEmpty()) {

                } else if (name.startsWith("EXPACK")) {
                    // pack stickers are stored as "EXPACK/<package>/<name>"; keep only installed packs
                    String[] temp = name.split("/");
                    // Example: EXPACK/p/star splits into [EXPACK, p, star], so temp[1] is the
                    // package; an entry with an empty package part is dropped.
                    if (temp.length > 1 && !temp[1].isEmpty()) {
                        if (AssetReader.isPackageInstalled(temp[1], getActivity())) {
                            recentStickers.add(name);
                        }
                    }
                } else {
                    recentStickers.add(name);
                }

                // Counts only kept names, so skipped or dropped entries do not use up the 15
                // slots.
                if (recentStickers.size() >= recentLimit) {
                    break;
                }
            }
        } catch (JSONException e) {
            Log2.e("robin e : " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Moves the name to the front, removing any earlier copy so it appears once; example: [a, b,
     * c] with b gives [b, a, c]. Nothing is stored before setup creates the list.
     */
    protected void saveRecentSticker(String name) {
        if (recentStickers != null) {
            if (recentStickers.contains(name)) recentStickers.remove(name);
            recentStickers.add(0, name);

            try {
                JSONArray recent = new JSONArray();
                for (String sticker : recentStickers) {
                    recent.put(sticker);
                }

                if (prefs != null) {
                    // The whole list is rewritten on each save; apply does not wait for the write
                    // to finish.
                    prefs.edit().putString("recentSticker", recent.toString()).apply();
                }
            } catch (Exception e) {
                Log2.e("robin e : " + e.toString());
                e.printStackTrace();
            }
        }
    }

    protected void saveRecentPackSticker(String pk, String name) {
        // The prefix lets loadRecentStickers tell pack entries apart and check that their package
        // is still installed.
        name = "EXPACK/" + pk + "/" + name;

        if (recentStickers != null) {
            if (recentStickers.contains(name)) recentStickers.remove(name);
            recentStickers.add(0, name);

            try {
                JSONArray recent = new JSONArray();
                for (String sticker : recentStickers) {
                    recent.put(sticker);
                }

                if (prefs != null) {
                    prefs.edit().putString("recentSticker", recent.toString()).apply();
                }
            } catch (Exception e) {
                Log2.e("robin e : " + e.toString());
                e.printStackTrace();
            }
        }
    }

// {{//-== draw ==-

    /**
     * Draw additional layers
     *
     * @param canvas - destination where will be view drawn
     * @return - indicates whether sort view was drawn
     */
    @CallSuper
    public boolean drawSortView(Canvas canvas) {
        // Input is locked only for the draw and then restored, so a view that was already locked
        // stays locked.
        if (isSortViewShown()) {
            boolean isLocked = photoSortView.isLocked();
            if (!isLocked) {
                photoSortView.lockInput();
            }

            photoSortView.draw(canvas);

            if (!isLocked) {
                photoSortView.unlockInput();
            }
            // Returns false, drawing nothing, when no view exists or the view is empty.
            return true;
        }

        return false;
    }

    public void showMessage(final String msg, final int millis) {
        // With no message view assigned, messages are dropped.
        if (messageView == null) return;

        try {
            messageView.setText(msg);

            // If the view is already visible only the text changes, and any fade-out already
            // scheduled keeps its timing.
            if (messageView.getVisibility() != View.VISIBLE) {
                AnimatorBuilder
                        .with(AnimationType.FadeIn)
                        .duration(400L)
                        .withListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                messageView.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // A negative millis leaves the message shown; otherwise it fades
                                // out over 500 ms after a delay of millis, such as 2000 from the
                                // limit checks.
                                if (millis >= 0) {
                                    AnimatorBuilder
                                            .with(AnimationType.FadeOut)
                                            .duration(500L)
                                            .delay(millis)
                                            .withListener(new Animator.AnimatorListener() {
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                    if (messageView != null)
                                                        messageView.setVisibility(View.GONE);
                                                }

                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                            })
                                            .start(messageView);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        })
                        .start(messageView);
            }
        } catch (Exception e) {
        }
    }

// {{//-== method ==-

    protected int getDrawableId(Context context, String name) {
        // -1 comes back for a null name or a thrown exception, while getIdentifier itself returns
        // 0 for an unknown name.
        int id = -1;

        try {
            String pack = context.getApplicationContext().getPackageName();
            if (name != null) {
                id = context.getResources().getIdentifier(name, "drawable", pack);
            }
        } catch (Exception e) {
            Log2.e("robin sticker e : " + e.toString());
            e.printStackTrace();
        }

        return id;
    }
}
