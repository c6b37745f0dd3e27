/*
 * A RecyclerView adapter that shows an "off" entry at adapter position 0, followed by one entry
 * per BeautyItem, so position p shows items[p - 1]. It keeps a single selected position and
 * redraws the old and new rows when that changes. Clicks go through SelectionListener. A locked
 * row is selected at once and reported with onSelected. An unlocked, unselected row first asks
 * onBeforeSelect, which can refuse. Tapping the already selected row (except "off") calls
 * onSelectedAgain. Lock state comes from default SharedPreferences for positions above 3.
 */
package com.cysavan.android.gpulumera.edit.beauty;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.util.GlideApp;

import java.util.ArrayList;

public class BeautyAdapter extends RecyclerView.Adapter<BeautyAdapter.ItemViewHolder> {
    private Context context;
    /**
     * Adapter position, counting the "off" slot, so 0 means the "off" entry starts selected.
     */
    private int selectedPosition = 0;
    private ArrayList<BeautyItem> items;
    private SelectionListener listener;
    private String prefKeyPrefix;

    public BeautyAdapter(Context context, ArrayList<BeautyItem> items, String prefKeyPrefix, SelectionListener listener) {
        this.context = context;
        this.items = items;
        this.prefKeyPrefix = prefKeyPrefix;
        this.listener = listener;
    }

    /**
     * Only stores the index and requests no rebind, so visible rows keep their old highlight until
     * the caller notifies the adapter.
     */
    public void setSelectedPosition(int pos) {
        selectedPosition = pos;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_abs, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The lock is read at bind time and captured by the click lambda below. Positions 0 to 3
        // are never locked. For later rows the key is prefix + "lock" + position, and a missing
        // key counts as locked; for example, position 5 with prefix "face" reads "facelock5".
        final boolean showLockIcon = position > 3
                && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(prefKeyPrefix + "lock" + position, true);
        if (position == 0) {
            holder.offButton.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.GONE);
            holder.reshapeIcon.setVisibility(View.GONE);
            // A filter color of 0 (fully transparent) leaves the icon looking untinted; the same
            // holds for the icon tint below.
            holder.offIcon.setColorFilter(selectedPosition == position ? 0xff1ed8c5 : 0);
            holder.label.setTextColor(selectedPosition == position ? 0x801ed8c5 : 0xff454545);
        } else {
            holder.offButton.setVisibility(View.GONE);
            holder.icon.setVisibility(View.VISIBLE);
            // Subtract one because adapter position 0 is the "off" slot, which has no BeautyItem.
            GlideApp.with(holder.icon).load(items.get(position - 1).getIconRes())
                    .apply(new RequestOptions().circleCrop())
                    .into(holder.icon);
            if (selectedPosition == position)
                holder.icon.setColorFilter(0x801ed8c5);
            else
                holder.icon.setColorFilter(0);
            // The extra icon appears only on the selected non-"off" row.
            holder.reshapeIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        }
        holder.lockIcon.setVisibility(showLockIcon ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (listener == null)
                return;
            // Locked rows skip onBeforeSelect and fire onSelected even when they are already
            // selected.
            if (showLockIcon) {
                final int lastSelectedPos = selectedPosition;
                selectedPosition = position;
                // Both the previous row and the new row are rebound, so the highlight moves.
                notifyItemChanged(lastSelectedPos);
                notifyItemChanged(selectedPosition);
                listener.onSelected(position);
            } else if (selectedPosition != position) {
                // The listener can refuse the selection; on false, nothing changes.
                if (listener.onBeforeSelect(position)) {
                    final int lastSelectedPos = selectedPosition;
                    selectedPosition = position;
                    notifyItemChanged(lastSelectedPos);
                    notifyItemChanged(selectedPosition);
                }
            } else if (position != 0) {
                // Tapping the already selected "off" row does nothing.
                listener.onSelectedAgain();
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one row for the "off" entry, so an empty list still shows one row; a null list
        // shows none.
        return items != null ? items.size() + 1 : 0;
    }

    /**
     * Callbacks for row taps; the positions passed are adapter positions, so items index =
     * position - 1.
     */
    public interface SelectionListener {
        boolean onBeforeSelect(int position);

        void onSelected(int position);

        void onSelectedAgain();
    }

    /**
     * Caches the row's child views; not every view is shown for every row, as onBindViewHolder
     * toggles them.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView label;
        private ImageView icon;
        private ImageView offIcon;
        private ConstraintLayout offButton;
        private ImageView reshapeIcon;
        private ImageView lockIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_off);
            icon = itemView.findViewById(R.id.iv_abs);
            offIcon = itemView.findViewById(R.id.iv_off);
            offButton = itemView.findViewById(R.id.btn_off);
            reshapeIcon = itemView.findViewById(R.id.iv_reshape);
            lockIcon = itemView.findViewById(R.id.iv_lock);
        }
    }
}
