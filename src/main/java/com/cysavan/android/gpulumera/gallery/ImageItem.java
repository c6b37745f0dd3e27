/*
 * Represents one photo or video in the album grid. A duration above -1 selects the video layout
 * and VideoItemViewHolder, and any other value selects the image layout and ImageItemViewHolder;
 * both holders make their cell a square a third of the screen wide, minus spacing. bindViewHolder
 * applies selection animation and rotation from the adapter, installs an ImageClickListener, and
 * toggles the new badge, spinner and check mark. It then loads the file thumbnail through Glide
 * keyed by dateModified, and for videos prints the duration as mm:ss or hh:mm:ss. The
 * AlbumCallback methods return the title and the state stored by onHeaderSelected.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.ui.RotateImageView;
import com.cysavan.android.gpulumera.ui.circleprogress.CandyCircleProgress;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontHelper;

import java.util.List;

public class ImageItem extends AbstractFlexibleItem<FlexibleViewHolder> implements AlbumCallback, ISectionable<FlexibleViewHolder, AlbumHeaderItem> {
	/**
	 * A value of -1 marks a placeholder cell that shows the spinner and no image; equals compares
	 * only this field, so all such placeholders are equal.
	 */
	public int itemId = 0;
	public String path;
	public String bucketId;
	public String bucketName;
	/**
	 * Parsed with Long.parseLong for the Glide signature on every non-placeholder bind, so a null
	 * or non-numeric value throws NumberFormatException there.
	 */
	public String dateModified;
	public int size;
	public int width;
	public int height;
	public boolean hidden;
	public boolean showNew = false;
	public boolean checked = false;
	/**
	 * -1 means an image; 0 or more makes this a video, counted in seconds when bindViewHolder
	 * formats it.
	 */
	public long duration = -1;
	public AlbumHeaderItem header;
	private String title;
	/**
	 * Holds the last value given to onHeaderSelected; getAlbumCount returns it.
	 */
	private int state;
	OnImageClickListener clickListener;

	public ImageItem(int id) {
		itemId = id;
	}
	public ImageItem(int id, AlbumHeaderItem header) {
		this(id);
		this.header = header;
	}

	@Override public boolean equals(Object o) {
		if (o instanceof ImageItem) {
			ImageItem inItem = (ImageItem) o;
			return this.itemId == inItem.itemId;
		}
		return false;
	}

	public AlbumHeaderItem getHeader() {
		return header;
	}

	@Override
	public void onHeaderAdded(AlbumHeaderItem headerItem) {
		this.header = headerItem;
	}

	@Override
	public int getLayoutRes() {
		// Must use the same test as createViewHolder, because bindViewHolder decides which fields
		// to use from the holder's type.
		if(duration > -1)
			return R.layout.select_album_video;
		else
			return R.layout.select_album_image;
	}

	@Override
	public void setHeader(AlbumHeaderItem header) {
		onHeaderAdded(header);
	}

	public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		if(duration > -1)
			return new VideoItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
		else
			return new ImageItemViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
	}

	public int getItemId() {
		return itemId;
	}

	static final class ImageItemViewHolder extends FlexibleViewHolder {
		public RotateImageView thumbnail;
		public ImageView newBadge;
		public RotateImageView checkButton;
		public CandyCircleProgress progress;
		public int size = 0;

		public ImageItemViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
			bindViews(itemView);
		}

		private void bindViews(View itemView) {
			// The screen width minus two spacings, split into thirds; for example, 1080 px with 8
			// px spacing gives (1080 - 16) / 3 = 354 px.
			size = (CameraAppState.screenSize.x - (itemView.getContext().getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2)) / 3;
			itemView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			itemView.setPadding(0, 0, 0, DisplayHelper.getInstance(itemView.getContext()).dpToPx(1));
			thumbnail = itemView.findViewById(R.id.image_view);
			// The thumbnail's own layout params are edited in place to the same square, and its
			// max size is capped to match.
			thumbnail.getLayoutParams().width = size;
			thumbnail.getLayoutParams().height = size;
			thumbnail.setMaxHeight(size);
			thumbnail.setMaxWidth(size);
			newBadge = itemView.findViewById(R.id.iv_new);
			checkButton = itemView.findViewById(R.id.btn_checked);
			progress = itemView.findViewById(R.id.pb_loading);
		}
	}

	static final class VideoItemViewHolder extends FlexibleViewHolder {
		public RotateImageView thumbnail;
		public ImageView playIcon;
		public ImageView newBadge;
		public RotateImageView checkButton;
		public CandyCircleProgress progress;
		public TextView durationText;
		public Context context;
		public int size = 0;

		public VideoItemViewHolder(View itemView, FlexibleAdapter adapter) {
			super(itemView, adapter);
			bindViews(itemView);
		}

		private void bindViews(View itemView) {
			context = itemView.getContext();
			// Uses the same formula as the image holder, so video and image cells line up in one
			// grid.
			this.size = (CameraAppState.screenSize.x - (context.getResources().getDimensionPixelSize(R.dimen.image_image_spacing) * 2)) / 3;
			itemView.setLayoutParams(new ViewGroup.LayoutParams(this.size, this.size));
			itemView.setPadding(0, 0, 0, DisplayHelper.getInstance(itemView.getContext()).dpToPx(1));
			this.thumbnail = (RotateImageView) itemView.findViewById(R.id.image_view);
			this.thumbnail.getLayoutParams().width = this.size;
			this.thumbnail.getLayoutParams().height = this.size;
			this.thumbnail.setMaxHeight(this.size);
			this.thumbnail.setMaxWidth(this.size);
			this.newBadge = (ImageView) itemView.findViewById(R.id.iv_new);
			this.checkButton = (RotateImageView) itemView.findViewById(R.id.btn_checked);
			this.playIcon = (ImageView) itemView.findViewById(R.id.iv_video_play);
			this.progress = (CandyCircleProgress) itemView.findViewById(R.id.pb_loading);
			this.durationText = (TextView) itemView.findViewById(R.id.tv_video_duration);
			this.durationText.setTypeface(FontHelper.getTypeface(itemView.getContext()));
			// Stays hidden until bindViewHolder writes a duration and shows it.
			this.durationText.setVisibility(View.INVISIBLE);
			DisplayHelper.getInstance(itemView.getContext()).setTextSizeFromDimen(this.durationText, R.dimen.album_grid_content_font_size);
		}
	}

	public void bindViewHolder(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
		// The adapter animates the cell into its selected or unselected look for this position.
		if(adapter.isSelected(position))
			adapter.animateView(holder.itemView, position, true);
		else
			adapter.animateView(holder.itemView, position, false);

		holder.itemView.setRotation(adapter.getItemRotation());
		// A new listener is made on each bind, so the position it reports is the one from the
		// latest bind.
		holder.itemView.setOnClickListener(new ImageClickListener(this, position));

		int size = 0;
		ImageView imageView, checkButton;

		// Any holder that is not a VideoItemViewHolder is cast to ImageItemViewHolder, so a holder
		// of another type would throw ClassCastException.
		if(holder instanceof VideoItemViewHolder) {
			VideoItemViewHolder videoViewHolder = (VideoItemViewHolder)holder;
			size = videoViewHolder.size;
			imageView = videoViewHolder.thumbnail;
			checkButton = videoViewHolder.checkButton;
			if(showNew)
				videoViewHolder.newBadge.setVisibility(View.VISIBLE);
			else
				videoViewHolder.newBadge.setVisibility(View.GONE);
			if(itemId == -1)
				videoViewHolder.progress.setVisibility(View.VISIBLE);
			else
				videoViewHolder.progress.setVisibility(View.GONE);
		} else {
			ImageItemViewHolder imageItemViewHolder = (ImageItemViewHolder)holder;
			size = imageItemViewHolder.size;
			imageView = imageItemViewHolder.thumbnail;
			checkButton = imageItemViewHolder.checkButton;
			if(showNew)
				imageItemViewHolder.newBadge.setVisibility(View.VISIBLE);
			else
				imageItemViewHolder.newBadge.setVisibility(View.GONE);
			if(itemId == -1)
				imageItemViewHolder.progress.setVisibility(View.VISIBLE);
			else
				imageItemViewHolder.progress.setVisibility(View.GONE);
		}

		if (itemId != -1) {
			// Clears any request still attached to the reused view, then loads from disk. The
			// memory cache is skipped, the decoded resource is cached on disk, and the
			// dateModified signature makes an edited file miss the old cache entry. The load is
			// decoded at the cell's size.
			GlideApp.with(holder.itemView.getContext()).clear(imageView);
			GlideApp.with(holder.itemView.getContext())
				.load("file://" + getPath())
				.apply(new RequestOptions()
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.signature(new MediaStoreSignature(null, Long.parseLong(dateModified), 0))
					.placeholder(R.drawable.transparent)
					.override(size, size)
					.centerCrop())
				.transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
				.into(imageView);
		} else {
			// Placeholders get no bitmap, so a reused cell does not keep showing a previous image.
			imageView.setImageBitmap(null);
		}

		if(checkButton != null) {
			// The check mark is visible only in selection mode on a checked item; INVISIBLE keeps
			// its layout space otherwise.
			if(FragmentGridAlbum.selectionMode)
				if(checked)
					checkButton.setVisibility(View.VISIBLE);
				else
					checkButton.setVisibility(View.INVISIBLE);
			else
				checkButton.setVisibility(View.INVISIBLE);
		}

		if(duration > -1) {
			if(holder instanceof VideoItemViewHolder) {
				((VideoItemViewHolder)holder).playIcon.setVisibility(View.VISIBLE);
				// split the duration in seconds into hours, minutes and seconds
				long hour = duration / 3600;
				// For example, 3725 s gives hour 1, minute (3725 - 3600) / 60 = 2 and second 3725
				// - 3600 - 120 = 5, shown as "01:02:05"; 125 s gives "02:05".
				long minute = (duration - (hour * 3600)) / 60;
				long second = duration - ((hour * 3600) + (minute * 60));
				// The hours field is left out for durations under one hour.
				if(hour == 0)
					((VideoItemViewHolder)holder).durationText.setText(String.format("%02d:%02d", minute, second));
				else
					((VideoItemViewHolder)holder).durationText.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				((VideoItemViewHolder)holder).durationText.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setClickListener(OnImageClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String getAlbumName() {
		return title;
	}

	@Override
	public int getAlbumCount() {
		// Returns the state stored by onHeaderSelected, not a count of items.
		return state;
	}

	@Override
	public void onHeaderSelected(int selectedState) {
		this.state = selectedState;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The grid is in selection mode. */
	@Override
	public boolean isEditing() {
		// Reads a static flag on FragmentGridAlbum, so every item gives the same answer.
		return FragmentGridAlbum.selectionMode;
	}

	/**
	 * Receives the position captured when the cell was last bound.
	 */
	public interface OnImageClickListener {
		void onImageClicked(int pos);
	}

}
