/*
 * Fills a grid of square sticker thumbnails from a list of name strings set through setPaths. Each
 * entry is either a drawable name in this application's own package or an
 * "EXPACK/<package>/<resource>" path that names a drawable in another installed application. The
 * two kinds are resolved through different resource lookups and report taps through different
 * ItemClickListener methods. The list has no header and only one view type, so adapter positions
 * index the list directly.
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

import com.elvaren.base.util.Log2;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;

import java.util.ArrayList;

public class StickerItemAdapter extends RecyclerView.Adapter {

    /**
     * Entries may be plain drawable names or "EXPACK/" paths; a null list shows an empty grid.
     */
    private ArrayList<String> items;
    private ItemClickListener listener;

    public StickerItemAdapter() {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * The view type is the layout id from getItemViewType, inflated with no parent; the holder
     * sets its own size because of that.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(View.inflate(parent.getContext(), viewType, null));
    }

    @Override
    public int getItemViewType(int pos) {
        // Every cell uses the same layout, so view type and layout id are the same value.
        return R.layout.line_sticker_item;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder)holder, position);
    }

    public void bindItem(final ItemViewHolder holder, final int position) {
        if (items != null) {
            // "EXPACK/<package>/<resource>" entries are drawables of another installed package
            if (items.get(position).startsWith("EXPACK")) {
                // For example, "EXPACK/pkg/res" splits into ["EXPACK", "pkg", "res"], giving the
                // package "pkg" and the resource "res".
                String[] params = items.get(position).split("/");

                // Entries with fewer than three parts are skipped, and the holder keeps whatever
                // it showed before.
                if (params != null && params.length > 2) {
                    final String packageName = params[1];
                    final String resName = params[2];

                    try {
                        PackageManager manager = holder.rootView.getContext().getPackageManager();
                        // This throws when the named package is not installed, and the catch below
                        // logs it.
                        Resources resources = manager.getResourcesForApplication(packageName);
                        Drawable drawable = resources.getDrawable(resources.getIdentifier(resName, "drawable", packageName));
                        holder.icon.setImageDrawable(drawable);

                        holder.rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onExpackClick(packageName, resName);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // On failure the cell keeps the image and click listener from its previous
                        // binding.
                        Log2.e("robin sticker error : " + e.toString());
                    }
                }
            } else {
                // The result can be 0 when the name is unknown, or -1 when the lookup threw.
                int resId = getDrawableId(holder.rootView.getContext(), items.get(position));

                holder.icon.setImageResource(resId);
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // The name is read from the list when the cell is tapped, not when it
                            // was bound.
                            listener.onItemClick(items.get(position));
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    /**
     * Only replaces the reference; callers must notify the adapter for the grid to refresh.
     */
    public void setPaths(ArrayList<String> items) {
        this.items = items;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the drawable id for resName in this application's package: 0 if getIdentifier finds
     * nothing, -1 if resName is null or an exception occurs.
     */
    private int getDrawableId(Context context, String resName) {
        int imageResource = -1;
        try {
            String packageName = context.getApplicationContext().getPackageName();
            if (resName != null) {
                imageResource = context.getResources().getIdentifier(resName, "drawable", packageName);
            }
        } catch (Exception e) {
            Log2.e("robin sticker e : " + e.toString());
            e.printStackTrace();
        }

        return imageResource;
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private View rootView;
        private View border;
        private ImageView icon;

        public ItemViewHolder(View v) {
            super(v);
            // Cells are square, each side one 5.5th of the screen width.
            v.setLayoutParams(new ViewGroup.LayoutParams((int) ((float) CameraAppState.screenSize.x / 5.5f), (int) ((float) CameraAppState.screenSize.x / 5.5f)));
            rootView = v;

            border = rootView.findViewById(R.id.v_border);
            icon = (ImageView) rootView.findViewById(R.id.iv_main);
        }
    }


    /**
     * onItemClick receives a plain drawable name; onExpackClick receives the package and resource
     * parts of an "EXPACK" entry.
     */
    public interface ItemClickListener {
        void onItemClick(String name);

        void onExpackClick(String packageName, String resName);
    }
}
