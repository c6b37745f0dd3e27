/*
 * Feeds a RecyclerView with picture-ratio buttons, a divider and one collage icon per entry of
 * CameraAppState.galleryItems. Each view type is a layout resource id, so getItemViewType,
 * onCreateViewHolder and onBindViewHolder agree on which holder a position gets. fullRatioMode
 * decides whether the strip starts with three ratio buttons or two, which shifts the divider and
 * every collage position by one. A single selected position covers ratio and collage items alike.
 * select repaints the old and new positions, and clicks report the chosen ratio or collage to the
 * listener.
 */
package com.cysavan.android.gpulumera.camera;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.e.DetectResult;
import com.cysavan.android.gpulumera.ui.CollagueIconView;

public class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Sizes in dp, converted to pixels once in the constructor.
     */
    private final int collageIconSizeDp = 52;
    private final int dividerSizeDp = 13;
    private OnRatioSelectListener listener;

    private boolean fullRatioMode = true;

    /**
     * One selection index covers the whole list, so choosing a collage removes the highlight from
     * a ratio button and the reverse. -1 means nothing is selected.
     */
    private int previousSelected = -1;
    private int selected = -1;
    private CollageMode collageMode = CollageMode.includeCollage;

    private int collageIconSize;
    private int dividerSize;

    public RatioAdapter(Context context, boolean fullRatioMode) {
        collageIconSize = DisplayHelper.getInstance(context).dpToPx(collageIconSizeDp);
        dividerSize = DisplayHelper.getInstance(context).dpToPx(dividerSizeDp);
        this.fullRatioMode = fullRatioMode;
    }

    @Override
    public int getItemViewType(int position) {
        // Full mode puts ratios at positions 0 to 2, the divider at 3 and collages from 4 on.
        // Otherwise ratios sit at 0 and 1, the divider at 2 and collages from 3 on.
        if (fullRatioMode) {
            if (position == 0) {
                return R.layout.line_ratio;
            } else if (position == 1) {
                return R.layout.line_ratio;
            } else if (position == 2) {
                return R.layout.line_ratio;
            } else if (position == 3) {
                return R.layout.line_divider;
            } else {
                return R.layout.line_collage;
            }
        } else {
            if (position == 0) {
                return R.layout.line_ratio;
            } else if (position == 1) {
                return R.layout.line_ratio;
            } else if (position == 2) {
                return R.layout.line_divider;
            } else {
                return R.layout.line_collage;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;

        // Views are inflated without a parent, so each holder sets its own layout params.
        if (viewType == R.layout.line_ratio) {
            View layout = View.inflate(parent.getContext(), viewType, null);
            result = new RatioViewHolder(layout);
        } else if (viewType == R.layout.line_divider) {
            View layout = View.inflate(parent.getContext(), viewType, null);
            result = new DividerViewHolder(layout);
        } else if (viewType == R.layout.line_collage) {
            View layout = View.inflate(parent.getContext(), viewType, null);
            result = new CollageViewHolder(layout);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_ratio) {
            // Full mode shows full, 4:3 and 1:1 buttons; otherwise it shows 4:3 and 1:1. A tap
            // passes the matching ratio to canSelect.
            if (position == 0) {
                if (fullRatioMode) {
                    ((RatioViewHolder) holder).ratioImage.setImageResource(R.drawable.camera_btn_ratio_full);
                } else {
                    ((RatioViewHolder) holder).ratioImage.setImageResource(R.drawable.camera_btn_ratio_3x4);
                }
                ((RatioViewHolder) holder).ratioImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Highlights this button before the listener hears of the choice.
                        select(0);

                        if (listener != null) {
                            if (fullRatioMode)
                                listener.canSelect(PictureRatio.PIC_FULL);
                            else
                                listener.canSelect(PictureRatio.PIC_4X3);
                        }
                    }
                });
            } else if (position == 1) {
                if (fullRatioMode) {
                    ((RatioViewHolder) holder).ratioImage.setImageResource(R.drawable.camera_btn_ratio_3x4);
                } else {
                    ((RatioViewHolder) holder).ratioImage.setImageResource(R.drawable.camera_btn_ratio_1x1);
                }

                ((RatioViewHolder) holder).ratioImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select(1);

                        if (listener != null) {
                            if (fullRatioMode)
                                listener.canSelect(PictureRatio.PIC_4X3);
                            else
                                listener.canSelect(PictureRatio.PIC_1X1);
                        }
                    }
                });
            } else if (position == 2) {
                if (fullRatioMode) {
                    ((RatioViewHolder) holder).ratioImage.setImageResource(R.drawable.camera_btn_ratio_1x1_w);
                    ((RatioViewHolder) holder).ratioImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            select(2);

                            if (listener != null) {
                                listener.canSelect(PictureRatio.PIC_1X1);
                            }
                        }
                    });
                } else {
                    return;
                }
            }

            // The selected ratio button is fully opaque; the others are drawn at 40 percent.
            if (selected == position) {
                ((RatioViewHolder) holder).ratioImage.setAlpha(1f);
            } else {
                ((RatioViewHolder) holder).ratioImage.setAlpha(0.4f);
            }
        } else if (holder.getItemViewType() == R.layout.line_collage) {
            // Skips the ratio buttons and divider to get a gallery index. In full mode, position 4
            // is gallery item 0.
            int adjustedPosition;
            if (fullRatioMode) {
                adjustedPosition = position - 4;
            } else {
                adjustedPosition = position - 3;
            }

            // Positions outside the gallery list skip binding and keep whatever the holder showed
            // before.
            if (CameraAppState.galleryItems != null && adjustedPosition >= 0 && adjustedPosition < CameraAppState.galleryItems.size()) {
                DetectResult item = CameraAppState.galleryItems.get(adjustedPosition);

                // The last list position passes dividerSize as the final argument; other collage
                // positions pass zero for both sizes.
                if (position == 0) {
                    ((CollageViewHolder) holder).iconView.setCollague(item, collageIconSize, dividerSize, 0);
                } else if (position == getItemCount() - 1) {
                    ((CollageViewHolder) holder).iconView.setCollague(item, collageIconSize, 0, dividerSize);
                } else {
                    ((CollageViewHolder) holder).iconView.setCollague(item, collageIconSize, 0, 0);
                }

                // Highlighted only when selected and the item's height is above -1.
                if (position == selected && item.height > -1) {
                    ((CollageViewHolder) holder).iconView.setSelect(true);
                } else {
                    ((CollageViewHolder) holder).iconView.setSelect(false);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Starts from the ratio buttons plus the divider, 4 or 3 slots. Without gallery items, or
        // with collages excluded, one slot is removed, so only the ratio buttons remain. Otherwise
        // one slot is added per gallery item, e.g. full mode with 5 items gives 9.
        int result = 0;

        if (fullRatioMode)
            result += 4;
        else
            result += 3;

        if (CameraAppState.galleryItems == null || collageMode == CollageMode.excludeCollage) {
            if (fullRatioMode)
                result -= 1;
            else
                result -= 1;
        } else {
            result += CameraAppState.galleryItems.size();
        }

        return result;
    }

    /**
     * Counts the leading non-collage slots, divider included, which matches the offset used when
     * binding collages.
     */
    public int getRatioItemCount() {
        return fullRatioMode ? 4 : 3;
    }

    public void setListener(OnRatioSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Repaints both the old and new positions, so only the new one shows as selected.
     */
    public void select(int position) {
        previousSelected = selected;
        selected = position;

        notifyItemChanged(previousSelected);
        notifyItemChanged(position);
    }

    public void setCollageMode(CollageMode collageMode) {
        this.collageMode = collageMode;
        // Rebinds everything because the item count depends on the mode.
        notifyDataSetChanged();
    }

    public enum CollageMode {
        excludeCollage,
        includeCollage,
    }

    public class RatioViewHolder extends RecyclerView.ViewHolder {
        private ImageView ratioImage;

        public RatioViewHolder(View itemView) {
            super(itemView);
            int w;
            // Ratio buttons take a seventh of the screen width at full height, e.g. 154 px on a
            // 1080 px screen.
            w = CameraAppState.screenSize.x / 7;

            itemView.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
            ratioImage = (ImageView) itemView.findViewById(R.id.iv_ratio);
        }
    }

    public class DividerViewHolder extends RecyclerView.ViewHolder {
        public DividerViewHolder(View itemView) {
            super(itemView);
            // The divider takes a ninth of the screen width, e.g. 120 px on a 1080 px screen.
            int w = CameraAppState.screenSize.x / 9;

            itemView.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public class CollageViewHolder extends RecyclerView.ViewHolder {
        private CollagueIconView iconView;

        public CollageViewHolder(View itemView) {
            super(itemView);


            iconView = (CollagueIconView) itemView.findViewById(R.id.img_collage);
            iconView.enableShadow(false);
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the adapter position, which counts the ratio buttons and divider,
                    // not the gallery index. The ratio passed here is always 4:3.
                    select(getAdapterPosition());

                    if (listener != null) {
                        listener.onCollageRatioSelected(PictureRatio.PIC_4X3, getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Implemented by the host to receive ratio taps and collage taps.
     */
    public interface OnRatioSelectListener {
        boolean canSelect(PictureRatio mode);

        void onCollageRatioSelected(PictureRatio mode, int index);
    }
}
