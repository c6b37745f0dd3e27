/*
 * Shows album folders in a RecyclerView, each row with a Glide-loaded thumbnail, the folder's name
 * and its item count, and draws the row whose name matches the selected folder name in the active
 * color. The constructor reads the colors and screen metrics once. onCreateViewHolder inflates the
 * layout id returned by getItemViewType, and each FolderViewHolder adds a weak reference to its
 * row to the shared weakViews list. Binding stores the position as the tag of the background view;
 * the click listener reads that tag and reports a long click as onFolderDeleted and any other
 * click as onFolderSelected. updateFolders swaps the data and rebinds every row, while
 * releaseResources hands the tracked rows to ViewRecycler and clears Glide's memory cache.
 */
package com.cysavan.android.gpulumera.gallery;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.R;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.e.AlbumFolder;
import com.cysavan.android.gpulumera.util.GlideApp;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleImageView;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.ViewRecycler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AlbumFolder> folders;
    private String selectedFolderName;
    private Context context;
    private DisplayMetrics displayMetrics;
    public OnFolderClickListener listener;
    private int inactiveColor;
    private int activeColor;
    /**
     * Each row's root is rotated by the negative of this value when it is bound.
     */
    private int rotation;
    private int itemSize;
    /**
     * Weak references, so this list does not keep rows alive by itself; releaseResources passes
     * them to ViewRecycler.
     */
    private List<WeakReference<View>> weakViews;

    /**
     * The context must be an Activity, because it is cast to one to read the default display's
     * metrics, and any other context throws ClassCastException.
     */
    public FolderAdapter(Context context, ArrayList<AlbumFolder> folders, String selectedFolderName, boolean isShowList) {
        this.context = context;
        this.folders = folders;
        this.selectedFolderName = selectedFolderName;
        this.activeColor = this.context.getResources().getColor(R.color.album_folder_color_active);
        this.inactiveColor = this.context.getResources().getColor(R.color.album_folder_color_inactive);
        displayMetrics = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen width minus two spacings, split into four; for example, a 1080 px screen with
        // 12 px spacing gives (1080 - 24) / 4 = 264 px.
        this.itemSize = (displayMetrics.widthPixels - (this.context.getResources().getDimensionPixelSize(R.dimen.image_folder_spacing) * 2)) / 4;

        weakViews = new ArrayList<>();
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createFolderViewHolder(viewGroup, viewType);
    }

    public FolderViewHolder createFolderViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is a layout resource id taken from getItemViewType, so it is inflated directly;
        // attachToRoot is false because RecyclerView adds the view itself.
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(viewType, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder folderViewHolder, int position) {
        bindFolderViewHolder((FolderViewHolder) folderViewHolder, position);
    }

    public void bindFolderViewHolder(FolderViewHolder folderViewHolder, int position) {
        folderViewHolder.root.setRotation(-rotation);
        // The click listener picks the folder from this tag, so the tag must be rewritten on every
        // bind as holders are reused for other positions.
        folderViewHolder.background.setTag(position);

        if (folders != null) {
            AlbumFolder folder = folders.get(position);

            GlideApp.with(folderViewHolder.itemView.getContext())
                    .load(folder.getThumbnailPath())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.transparent)
                            .centerCrop())
                    .transition(new DrawableTransitionOptions().transition(R.anim.fade_in))
                    .into(folderViewHolder.thumbnail);
            folderViewHolder.nameText.setText(folder.getName());
            // The empty-string prefix makes the count a String; a bare int would be taken by
            // setText as a string resource id.
            folderViewHolder.countText.setText("" + folder.getCount());
            // Selection is matched by name, so every folder sharing the selected name turns
            // active, and a null selection leaves all rows inactive.
            if (selectedFolderName != null &&  folder.getName().equals(selectedFolderName)) {
                folderViewHolder.nameText.setTextColor(activeColor);
                folderViewHolder.countText.setTextColor(activeColor);
            } else {
                folderViewHolder.nameText.setTextColor(inactiveColor);
                folderViewHolder.countText.setTextColor(inactiveColor);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row shares one layout, and returning its resource id lets onCreateViewHolder
        // inflate viewType as is.
        return R.layout.folder_imageview;
    }

    @Override
    public int getItemCount() {
        // Both a null list and an empty list yield 0 rows.
        if(folders != null && folders.size() != 0)
            return folders.size();
        else
            return 0;
    }

    public void updateFolders(ArrayList<AlbumFolder> folders, String selectedFolderName) {
        this.folders = folders;
        this.selectedFolderName = selectedFolderName;
        // Rebinds every row so the active color follows the new selection name.
        notifyDataSetChanged();
    }

    public void releaseResources() {
        ViewRecycler.recycle(weakViews);
        // Clears Glide's whole in-memory cache for this context, not just the folder thumbnails.
        GlideApp.get(context).clearMemory();
    }

    public void setOnFolderClickListener(OnFolderClickListener onFolderClickListener) {
        this.listener = onFolderClickListener;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public ImageView thumbnail;
        public TextView nameText;
        public RippleImageView background;
        public TextView countText;

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            // The row height is fixed at 80 dp whatever the layout file says, and the width fills
            // the parent.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance(context).dpToPx(80)));
            background = itemView.findViewById(R.id.btn_background);
            background.setRippleColor(0xff77cdc9);
            background.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View v) {
                    // The list index comes from the tag set at bind time, while the listener is
                    // also given getAdapterPosition(), which RecyclerView computes at click time.
                    final int position = (Integer) v.getTag();
                    if(v instanceof RippleImageView) {
                        // A long press is reported as a deletion and a plain tap as a selection;
                        // both are skipped when no listener is set.
                        if(((RippleImageView)v).isLongClick()) {
                            if(listener != null)
                                listener.onFolderDeleted(getAdapterPosition(), folders.get(position));
                        } else {
                            if(listener != null)
                                listener.onFolderSelected(getAdapterPosition(), folders.get(position));
                        }
                    }
                }
            });

            this.thumbnail = itemView.findViewById(R.id.image_view);
            this.nameText = itemView.findViewById(R.id.tv_folder);
            this.nameText.setTypeface(FontHelper.getTypeface(itemView.getContext()));
            this.countText = itemView.findViewById(R.id.tv_folder_count);
            this.countText.setTypeface(FontHelper.getTypeface(itemView.getContext()));

            // Adds one entry per created holder; this is what releaseResources later recycles.
            weakViews.add(new WeakReference<View>(itemView));
        }
    }

    /**
     * Receives the adapter position and the clicked folder.
     */
    public interface OnFolderClickListener {
        void onFolderSelected(int position, AlbumFolder folder);
        void onFolderDeleted(int position, AlbumFolder folder);
    }
}
