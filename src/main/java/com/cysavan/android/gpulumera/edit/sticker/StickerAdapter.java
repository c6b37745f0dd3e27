/*
 * Fills the sticker grid with the stickers of one pack given to setStickerPack. That setter does
 * not notify the view, so callers follow it with notifyDataSetChanged. Each cell finds its image
 * by a drawable name built from the pack id and the cell position. A DefaultSticker joins id and
 * position directly and looks in this app; a StickerItem joins them with an underscore and looks
 * in its own package. Taps report the underscore form, plus the package for a StickerItem. For
 * example, id heart at position 3 reads heart3 or heart_3 and reports heart_3.
 */
package com.cysavan.android.gpulumera.edit.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.elvaren.android.sticker.model.DefaultSticker;
import com.elvaren.android.sticker.model.Sticker;
import com.elvaren.android.sticker.model.StickerItem;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.util.Log2.Logger2;

public class StickerAdapter extends RecyclerView.Adapter {
    private Sticker sticker;
    private StickerClickListener clickListener;
    private int selectedIndex = -1;
    private String lastKey = "";

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSticker((StickerViewHolder) holder, position);
    }

    public StickerViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id returned by getItemViewType, so it is inflated directly.
        View view = View.inflate(parent.getContext(), viewType, null);
        StickerViewHolder holder = new StickerViewHolder(view);
        return holder;
    }

    public void bindSticker(final StickerViewHolder holder, final int position) {
        // Without a pack nothing is bound; getItemCount is 0 in that case anyway.
        if (sticker == null) {
            return;
        } else if (sticker instanceof DefaultSticker) {
            holder.progressView.setVisibility(View.GONE);

            // getIdentifier gives 0 when no drawable has that name.
            int mainId = getResourceId(holder.root.getContext(), sticker.getId() + "" + position);

            holder.mainImage.setImageResource(mainId);

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onStickerClick(sticker.getId() + "_" + position);
                }
            });
        } else if (sticker instanceof StickerItem) {
            // Any failure, such as a missing package or drawable, is logged. The holder then keeps
            // its previous image and listener, with its progress view already hidden.
            try {
                holder.progressView.setVisibility(View.GONE);

                Resources resources = holder.root.getContext().getPackageManager().getResourcesForApplication(((StickerItem)sticker).getPackageName());
                int id = resources.getIdentifier(sticker.getId() + "_" + position, "drawable", ((StickerItem)sticker).getPackageName()); // res 👈🏻패키지가 설치되어 있는 경우
                Drawable value = resources.getDrawable(id);

                holder.mainImage.setImageDrawable(value);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickListener != null)
                            clickListener.onPackStickerClick(((StickerItem)sticker).getPackageName(), sticker.getId() + "_" + position);
                    }
                });
            } catch (Exception e) {
                Logger2.e("morgan sticker e: " + sticker.getId() + " / " + e.toString());
            }
        }
    }

    @Override
    public int getItemCount() {
        // One cell for each sticker the pack reports through getSize.
        return sticker != null ? sticker.getSize() : 0;
    }

    public void setStickerPack(Sticker pack) {
        sticker = pack;
    }

    public void setClickListener(StickerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Looks the name up as a drawable in this app's package. It returns 0 when nothing matches,
     * and -1 for a null name or any exception.
     */
    private int getResourceId(Context context, String name) {
        String pkg;
        try {
            pkg = context.getApplicationContext().getPackageName();
            if (name != null) {
                return context.getResources().getIdentifier(name, "drawable", pkg);
            } else {
                return -1;
            }
        } catch (Exception e) {
            Logger2.e("morgan sticker e : " + e.toString());
            e.printStackTrace();
            return -1;
        }
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {
        private View root;
        private View borderView;
        private ImageView mainImage;
        private ImageView badgeImage;
        private CandyCircleProgress progressView;

        public StickerViewHolder(View itemView) {
            super(itemView);

            // Square cells one 5.5th of the screen width: 1080 px gives 196 px.
            itemView.setLayoutParams(new ViewGroup.LayoutParams((int) (CameraAppState.screenSize.x / 5.5f), (int) (CameraAppState.screenSize.x / 5.5f)));

            root = itemView;
            borderView = root.findViewById(R.id.v_border);
            mainImage = (ImageView) root.findViewById(R.id.iv_main);
            badgeImage = (ImageView) root.findViewById(R.id.iv_badge);

            ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) badgeImage.getLayoutParams();
            param.bottomMargin = DisplayHelper.getInstance(root.getContext()).dpToPx(9);
            param.rightMargin = DisplayHelper.getInstance(root.getContext()).dpToPx(10);
            badgeImage.setLayoutParams(param);

            progressView = (CandyCircleProgress) root.findViewById(R.id.pb_progress);
            // Stays shown until bindSticker hides it, which happens only for DefaultSticker and
            // StickerItem packs.
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns a layout id as the view type, which onCreateViewHolder inflates. With a single
        // type, every cell shares one layout.
        return R.layout.line_sticker_item;
    }

    public interface StickerClickListener {
        void onStickerClick(String sticker);
        void onPackStickerClick(String pack, String sticker);
    }
}
