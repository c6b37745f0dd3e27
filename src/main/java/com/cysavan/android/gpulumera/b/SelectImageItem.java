/*
 * Represents one image cell in a FlexibleAdapter grid and holds its file path, modification time,
 * pick count and album header. bindViewHolder loads the thumbnail through Glide, reflects the
 * adapter's selection state through animation, and shows the count badge and remove button only
 * while selectedCount is positive. The nested view holder computes a square cell size from the
 * screen width once and stores it in static fields shared by every holder. Header callbacks store
 * the header and a flag that getAlbumCount later returns.
 */
package com.cysavan.android.gpulumera.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.gallery.AlbumCallback;
import com.cysavan.android.gpulumera.gallery.AlbumHeaderItem;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;

import java.util.List;

/**
 * The type Select image item.
 *
 * @param <VH> the type parameter
 */
public class SelectImageItem<VH extends FlexibleViewHolder> extends AbstractFlexibleItem<SelectImageItem.SelectImageViewHolder>
        implements AlbumCallback, ISectionable<SelectImageItem.SelectImageViewHolder, AlbumHeaderItem> {

    public String imagePath;
    public String thumbnailPath;
    /**
     * The Modified time.
     */
    public String modifiedTime;
    private String name;
    /**
     * Holds the last flag passed to onHeaderSelected, which getAlbumCount returns unchanged.
     */
    private int flexFlag;
    private ImageView removeButton;
    /**
     * This listener is attached to the remove button only when the item binds in the picked state.
     */
    private View.OnClickListener clickListener;
    /**
     * The view type.
     */
    public int viewType = 0;
    /**
     * The Selected count.
     */
    public int selectedCount = 0;
    public AlbumHeaderItem item;

    /**
     * Instantiates a new Select image item.
     *
     * @param type the type
     */
    public SelectImageItem(int type) {
        viewType = type;
    }

    public SelectImageItem(int type, AlbumHeaderItem item) {
        // Chains to the single-argument constructor so viewType is set before the header is
        // stored.
        this(type);
        this.item = item;
    }

    /**
     * Two items count as equal when their view types and image paths match; adapter
     * lookups therefore match by type and path.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SelectImageItem) {
            SelectImageItem other = (SelectImageItem) o;
            return viewType == other.viewType
                    && (imagePath == null ? other.imagePath == null : imagePath.equals(other.imagePath));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by combining the same two fields; for example viewType 1 with a null path
        // hashes to 31.
        return 31 * viewType + (imagePath == null ? 0 : imagePath.hashCode());
    }

    @Override
    public AlbumHeaderItem getHeader() {
        return item;
    }

    @Override
    public void setHeader(AlbumHeaderItem item) {
        this.item = item;
    }

    public String getImagePath() {
        return imagePath;
    }

    @Override
    public String getAlbumName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getAlbumCount() {
        return flexFlag;
    }

    @Override
    public void onHeaderSelected(int flag) {
        flexFlag = flag;
    }

    @Override
    public void onHeaderAdded(AlbumHeaderItem item) {
        // Adding a header just stores it as this item's header, the same as setHeader.
        setHeader(item);
    }

    /** The image is picked (has a count badge). */
    @Override
    public boolean isEditing() {
        return selectedCount > 0;
    }

    @Override
    public SelectImageViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        // The view is inflated without attaching it to the parent, leaving the adapter to add it.
        return new SelectImageViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, SelectImageViewHolder holder, int position, List payloads) {
        // The adapter's own selection state drives the animation, separately from selectedCount.
        if (adapter.isSelected(position)) {
            adapter.animateView(holder.itemView, position, true);
        } else {
            adapter.animateView(holder.itemView, position, false);
        }
        // modifiedTime must parse as a long, because null or non-numeric text throws
        // NumberFormatException here. Using it as the cache signature makes a changed file at the
        // same path reload instead of reusing a cached thumbnail, and override decodes it at the
        // shared cell size.
        GlideApp.with(holder.context)
                .load("file://" + getImagePath())
                .apply(
                        new RequestOptions()
                                .signature(new MediaStoreSignature(null, Long.parseLong(modifiedTime), 0))
                                .placeholder(R.drawable.transparent)
                                .override(SelectImageViewHolder.thumbWidth, SelectImageViewHolder.thumbHeight)
                                .centerCrop()
                )
                .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                .into(holder.imageView);

        // This field follows the holder bound most recently, since a recycled holder can be
        // rebound to another item.
        removeButton = holder.removeButton;
        // The count badge and remove button are shown only for selected images
        if (selectedCount > 0) {
            holder.countBorder.setVisibility(View.VISIBLE);
            // The badge shows the count as plain text, for example "2" when selectedCount is 2.
            holder.countText.setText("" + selectedCount);
            holder.countLayout.setVisibility(View.VISIBLE);
            holder.removeButton.setVisibility(View.VISIBLE);
            // The listener is set only in this branch, and the else branch merely hides the
            // button.
            holder.removeButton.setOnClickListener(clickListener);
        } else {
            // INVISIBLE hides the badge and button but keeps their layout space, so the cell size
            // stays constant.
            holder.countBorder.setVisibility(View.INVISIBLE);
            holder.countLayout.setVisibility(View.INVISIBLE);
            holder.removeButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.select_imageview_en;
    }

    static final class SelectImageViewHolder extends FlexibleViewHolder {
        /**
         * These static sizes are computed by the first holder created and then reused by every
         * later holder, so a screen-size change is not picked up.
         */
        public static int thumbWidth;
        public static int thumbHeight;
        public RotateImageView imageView;
        public RotateImageView checkButton;
        public TextView countText;
        public ImageView countBack;
        public ImageView countBorder;
        public ImageView removeButton;
        public Context context;
        private RelativeLayout countLayout;

        public SelectImageViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            bindViews(view);
        }

        private void bindViews(View view) {
            context = view.getContext();
            // Three square thumbnails per row, minus the spacing between them
            if (thumbWidth == 0) {
                // Integer division of the screen width less two spacings; for example a width of
                // 1080 and a spacing of 6 gives (1080 - 12) / 3 = 356.
                thumbWidth = (CameraAppState.screenSize.x
                        - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2) / 3;
            }
            if (thumbHeight == 0) {
                // A height still at zero is set equal to the width, which makes each cell square.
                thumbHeight = thumbWidth;
            }
            view.setLayoutParams(new ViewGroup.LayoutParams(thumbWidth, thumbHeight));
            imageView = (RotateImageView) view.findViewById(R.id.image_view);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = thumbWidth;
            // The image is one spacing shorter than the cell, leaving a gap under each thumbnail;
            // with the numbers above, 356 - 6 = 350.
            layoutParams.height = thumbHeight - context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing);
            imageView.setMaxHeight(thumbHeight);
            imageView.setMaxWidth(thumbWidth);
            countLayout = (RelativeLayout) view.findViewById(R.id.layout_pic_count);
            removeButton = (ImageView) view.findViewById(R.id.btn_img_remove);
            countText = (TextView) view.findViewById(R.id.tv_count);
            countBack = (ImageView) view.findViewById(R.id.iv_count_back);
            countBorder = (ImageView) view.findViewById(R.id.iv_count_border);
            checkButton = (RotateImageView) view.findViewById(R.id.btn_checked);
            // The check button is always hidden in this layout.
            checkButton.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            super.onClick(view);
        }

        @Override
        public boolean onLongClick(View view) {
            return super.onLongClick(view);
        }
    }
}
