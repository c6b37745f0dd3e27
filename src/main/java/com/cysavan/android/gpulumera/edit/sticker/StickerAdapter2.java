/*
 * Shows a horizontal strip of sticker tabs: a fixed "recent" button at adapter position 0, then
 * one cell per entry of the sticker list. Each sticker's runtime class picks its view type:
 * DefaultSticker, AppSticker or StickerItem. The view type is the layout id that
 * onCreateViewHolder inflates, and each holder's bind loads either the "_icon" or the "_icon_b"
 * drawable, depending on whether its cell is the selected one. Holders convert the list index they
 * get back to an adapter position by adding getHeaderCount(), so selection and every listener
 * callback use adapter positions, header included.
 */
package com.cysavan.android.gpulumera.edit.sticker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elvaren.android.sticker.model.AppSticker;
import com.elvaren.android.sticker.model.DefaultSticker;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;

import java.util.ArrayList;

public class StickerAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Sticker> stickers;
    private ArrayList<String> recentStickers;
    private StickerClickListener listener;
    /**
     * Adapter position of the highlighted cell, header included; -1 means nothing is selected yet.
     */
    private int selectedPosition = -1;
    /**
     * When true, the recent header is drawn with "sticker_btn_recent_b" instead of
     * "sticker_btn_recent" on its next bind.
     */
    private boolean useAltRecent = false;

    public StickerAdapter2(ArrayList<Sticker> stickers, ArrayList<String> recentStickers) {
        this.stickers = stickers;
        this.recentStickers = recentStickers;
    }

    /**
     * Only swaps the reference; it does not notify observers, so the caller must trigger a refresh
     * for the new list to appear.
     */
    public void setStickers(ArrayList<Sticker> stickers) {
        this.stickers = stickers;
    }

    public void setUseAltRecent(boolean isAlt) {
        useAltRecent = isAlt;
    }

    /**
     * The recent button takes the first position, before the stickers.
     */
    public int getHeaderCount() {
        // Every conversion between list index and adapter position adds or subtracts this value,
        // so changing it shifts all stickers and the selection comparison together.
        return 1;
    }

    @Override
    public int getItemViewType(int pos) {
        // Position 0 is always the recent header, even when the sticker list is null or empty.
        if (pos == 0) {
            return R.layout.line_sticker_recent;
        } else {
            // The bounds and null checks let a stale position or a null entry fall through to -1
            // instead of throwing.
            if (stickers != null && stickers.size() > pos - getHeaderCount() && stickers.get(pos - getHeaderCount()) != null) {
                // Classes are tested in this order, and the first match picks the layout.
                if (stickers.get(pos - getHeaderCount()) instanceof DefaultSticker) {
                    return R.layout.line_sticker_package;
                } else if (stickers.get(pos - getHeaderCount()) instanceof AppSticker) {
                    return R.layout.line_sticker_lock;
                } else if (stickers.get(pos - getHeaderCount()) instanceof StickerItem) {
                    return R.layout.line_sticker_unlock;
                }
            }
        }

        // Reached for a null list, an out-of-range index, a null entry or an unrecognised Sticker
        // subclass.
        return -1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View.inflate with a null parent drops the layout params declared in XML, which is why
        // each holder constructor sets its own width and height.
        if (viewType == R.layout.line_sticker_recent) {
            return new RecentViewHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_package) {
            return new PackageViewHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_lock) {
            return new LockViewHolder(View.inflate(parent.getContext(), viewType, null));
        } else if (viewType == R.layout.line_sticker_unlock) {
            return new UnlockViewHolder(View.inflate(parent.getContext(), viewType, null));
        }

        // Any view type not listed above, including the -1 from getItemViewType, yields null here.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_sticker_package) {
            if (stickers != null) {
                // For example, adapter position 3 becomes list index 2; the holder adds the header
                // back to get 3 again.
                int actualPosition = position - getHeaderCount();
                if (stickers.size() > actualPosition && stickers.get(actualPosition) != null && stickers.get(actualPosition) instanceof DefaultSticker) {
                    ((PackageViewHolder) holder).bind((DefaultSticker) stickers.get(actualPosition), actualPosition);
                }
            }
        } else if (holder.getItemViewType() == R.layout.line_sticker_lock) {
            if (stickers != null) {
                int actualPosition = position - getHeaderCount();
                // The cast relies on getItemViewType having already classified this entry as an
                // AppSticker.
                if (stickers.size() > actualPosition && stickers.get(actualPosition) != null) {
                    ((LockViewHolder) holder).bind((AppSticker) stickers.get(actualPosition), actualPosition);
                }
            }
        } else if (holder.getItemViewType() == R.layout.line_sticker_unlock) {
            if (stickers != null) {
                int actualPosition = position - getHeaderCount();
                if (stickers.size() > actualPosition && stickers.get(actualPosition) != null) {
                    ((UnlockViewHolder) holder).bind((StickerItem) stickers.get(actualPosition), actualPosition);
                }
            }
        } else if (holder.getItemViewType() == R.layout.line_sticker_recent) {
            ((RecentViewHolder) holder).bind(position);
        }
    }

    public void setSelectedPosition(int selectedPosition) {
        // The old position is kept so both cells are rebound: the previous one switches to its
        // "_icon_b" look and the new one to "_icon".
        int lastSelectedPosition = this.selectedPosition;

        this.selectedPosition = selectedPosition;
        notifyItemChanged(lastSelectedPosition);
        notifyItemChanged(this.selectedPosition);
    }

    @Override
    public int getItemCount() {
        // One header cell is always counted, so an empty or null list still shows the recent
        // button.
        if (stickers != null) {
            return stickers.size() + getHeaderCount();
        }

        return getHeaderCount();
    }

    public void setOnStickerClickListener(StickerClickListener listener) {
        this.listener = listener;
    }

    /**
     * Resolves a drawable by resource name inside this application's own package, returning null
     * when resName is null or the lookup fails.
     */
    private Drawable loadDrawable(Context context, String resName) {
        Drawable drawable = null;
        try {
            int resId;
            String packageName = context.getApplicationContext().getPackageName();
            if (resName != null) {
                // getIdentifier returns 0 for an unknown name; getDrawable(0) then throws
                // Resources.NotFoundException, which the catch below turns into a null result.
                resId = context.getResources().getIdentifier(resName, "drawable", packageName);
                drawable = context.getResources().getDrawable(resId);
            }
        } catch (Exception e) {
            Log2.e("robin sticker e : " + e.toString());
            e.printStackTrace();
        }

        return drawable;
    }


    /**
     * Cell for a DefaultSticker, with icons taken from this application's drawables named after
     * the sticker id.
     */
    public class PackageViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView icon;
        private CandyCircleProgress progressView;
        private int progressSize = 0;

        public PackageViewHolder(View v) {
            super(v);
            // Cells are one 6.7th of the screen width wide and fill the strip's height; the
            // recent, lock and unlock holders use the same width.
            v.setLayoutParams(new ViewGroup.LayoutParams((int) ((float) CameraAppState.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = v;

            icon = (ImageView) rootView.findViewById(R.id.iv_main);
            progressView = (CandyCircleProgress) rootView.findViewById(R.id.pb_progress);

            // The progress indicator is visible only until the first bind, which hides it again.
            progressView.setVisibility(View.VISIBLE);
            progressSize = (int) ((float) CameraAppState.screenSize.x / 10.5f);
        }

        /**
         * bind package icon imageview
         */
        public void bind(final Sticker sticker, final int position) {
            try {
                // The list index is turned back into an adapter position so it can be compared
                // with selectedPosition and passed to the listener.
                final int actualPosition = position + getHeaderCount();
                Drawable drawable;
                // For example, a sticker with id "x" shows "x_icon" when selected and "x_icon_b"
                // otherwise.
                if (actualPosition == selectedPosition) {
                    drawable = loadDrawable(rootView.getContext(), sticker.getId() + "_icon");
                } else {
                    drawable = loadDrawable(rootView.getContext(), sticker.getId() + "_icon_b");

                }

                icon.setImageDrawable(drawable);

                progressView.setVisibility(View.GONE);

                // The listener is replaced on every bind because recycled holders would otherwise
                // report the sticker they showed earlier.
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPackageClick(sticker, actualPosition);
                        }
                    }
                });
            } catch (Exception e) {
                Log2.e("robin sticker e: " + sticker.getId() + " / " + e.toString());
            }

        }
    }


    /**
     * Cell for an AppSticker, with icons resolved the same way as package cells.
     */
    public class LockViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView icon;
        private ImageView badge;

        public LockViewHolder(View v) {
            super(v);
            v.setLayoutParams(new ViewGroup.LayoutParams((int) ((float) CameraAppState.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = v;

            icon = (ImageView) rootView.findViewById(R.id.iv_main);
            badge = (ImageView) rootView.findViewById(R.id.iv_badge);
        }

        /**
         * bind package icon imageview
         */
        public void bind(final AppSticker sticker, final int position) {
            try {
                final int actualPosition = position + getHeaderCount();
                Drawable drawable;
                if (actualPosition == selectedPosition) {
                    drawable = loadDrawable(rootView.getContext(), sticker.getId() + "_icon");
                } else {
                    drawable = loadDrawable(rootView.getContext(), sticker.getId() + "_icon_b");
                }

                icon.setImageDrawable(drawable);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Only the sticker's package name is reported, not the sticker object.
                            listener.onLockClick(sticker.getPackageName(), actualPosition);
                        }
                    }
                });
            } catch (Exception e) {
                Log2.e("robin sticker e: " + sticker.getId() + " / " + e.toString());
            }
        }
    }

    /**
     * Cell for a StickerItem, whose icons live in another installed application identified by the
     * sticker's package name.
     */
    public class UnlockViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private ImageView icon;

        public UnlockViewHolder(View v) {
            super(v);
            v.setLayoutParams(new ViewGroup.LayoutParams((int) ((float) CameraAppState.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = v;

            icon = (ImageView) rootView.findViewById(R.id.iv_main);
        }

        /**
         * bind package icon imageview
         */
        public void bind(final StickerItem sticker, final int position) {
            try {
                final int actualPosition = position + getHeaderCount();
                PackageManager manager = rootView.getContext().getPackageManager();
                // PackageManager throws NameNotFoundException when that package is not installed;
                // the catch below logs it.
                Resources resources = manager.getResourcesForApplication(sticker.getPackageName());
                Drawable drawable;
                if (actualPosition == selectedPosition) {
                    // The identifier is looked up in the other package's namespace, with the same
                    // "_icon" / "_icon_b" naming as the other cells.
                    drawable = resources.getDrawable(resources.getIdentifier(sticker.getId() + "_icon", "drawable", sticker.getPackageName()));
                } else {
                    drawable = resources.getDrawable(resources.getIdentifier(sticker.getId() + "_icon_b", "drawable", sticker.getPackageName()));
                }
                icon.setImageDrawable(drawable);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onPackageClick(sticker, actualPosition);
                        }
                    }
                });
            } catch (Exception e) {
                // If any step fails, the icon and click listener from the holder's previous
                // binding stay in place.
                Log2.e("robin sticker error : " + sticker.getId() + " / " + e.toString());
            }
        }
    }

    /**
     * Cell for the fixed recent button at adapter position 0.
     */
    public class RecentViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView icon;

        public RecentViewHolder(View v) {
            super(v);
            v.setLayoutParams(new ViewGroup.LayoutParams((int) ((float) CameraAppState.screenSize.x / 6.7f), ViewGroup.LayoutParams.MATCH_PARENT));
            rootView = v;

            icon = (ImageView) rootView.findViewById(R.id.iv_main);
            // A default icon is set at creation, and bind replaces it with the current variant.
            icon.setImageDrawable(loadDrawable(rootView.getContext(), "sticker_btn_recent"));
        }

        public void bind(final int position) {
            String imageName = "sticker_btn_recent";

            if (useAltRecent) {
                imageName = "sticker_btn_recent_b";
            }

            Drawable drawable = loadDrawable(rootView.getContext(), imageName);

            // This position is already an adapter position, since the header has no list index, so
            // it is compared with selectedPosition directly: full opacity when selected, 0.4
            // otherwise.
            icon.setAlpha(position == selectedPosition ? 1f : 0.4f);
            icon.setImageDrawable(drawable);

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onRecentClick(position);
                    }
                }
            });
        }
    }


    /**
     * Positions passed to these callbacks are adapter positions, so the recent button reports 0
     * and the first sticker reports 1.
     */
    public interface StickerClickListener {
        void onRecentClick(int position);

        void onPackageClick(Sticker sticker, int position);

        void onLockClick(String packageName, int position);

    }
}
