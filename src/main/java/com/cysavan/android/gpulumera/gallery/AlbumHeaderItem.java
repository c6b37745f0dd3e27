/*
 * Adapter header item for the album grid that draws one of two layouts: a title header (headerId
 * -1) with a ripple button and a content switch, or a section header with a select-all button and
 * an underline. getLayoutRes and createViewHolder pick the layout from headerId, and
 * bindHeaderView fills whichever holder was made. Ripple clicks and switch toggles go to an
 * OnHeaderSwitchListener, and select-all taps go to an OnHeaderClickListener with the bound
 * position. setAllSelected raises selectionChanged only when the value flips. Each section-header
 * bind clears that flag, and it also resets allSelected unless FragmentGridAlbum.selectionMode is
 * on.
 */
package com.cysavan.android.gpulumera.gallery;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleRelativeLayout;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AlbumHeaderItem extends AbstractHeaderItem {

    /**
     * Used only in section-header binds, to get the DisplayHelper and the select/deselect strings;
     * when it is null, the color, margin and label styling is skipped.
     */
    private Context context;
    /**
     * Today's date as "yyyy.MM.dd", fixed at construction; a section header whose title equals it
     * can show overrideTitle instead.
     */
    private String date;

    /**
     * Adapter entry point; the cast holds because createViewHolder only returns FlexibleViewHolder
     * subclasses.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        bindHeaderView(adapter, (FlexibleViewHolder) holder, position, payloads);
    }

    /**
     * Receives events from the title header only: taps on the ripple button and changes of the
     * content switch.
     */
    public interface OnHeaderSwitchListener {
        void onRippleClick();
        void onSwitchChanged(boolean isChecked);
    }

    /**
     * Receives select-all taps with the adapter position captured at the last bind.
     */
    public interface OnHeaderClickListener {
        void onHeaderClick(int position);
    }

    /**
     * Holder for the headerId -1 layout; all scaling and font setup happens once here, so binds
     * only set text, visibility and listeners.
     */
    static class TitleHeaderViewHolder extends FlexibleViewHolder {

        public RippleRelativeLayout rippleLayout;
        public TextView titleText;
        public TextView navTitleText;
        public SwitchButton contentSwitch;
        public View dividerView;

        public TitleHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            // Forces the header to the full screen width, so it spans the grid whatever the column
            // count.
            view.getLayoutParams().width = CameraAppState.screenSize.x;

            rippleLayout = (RippleRelativeLayout) view.findViewById(R.id.btn_title_header);
            rippleLayout.setRippleColor(CameraAppState.primaryColor);
            titleText = (TextView) rippleLayout.findViewById(R.id.tv_title_header);
            navTitleText = (TextView) view.findViewById(R.id.tv_nav_title_header);
            dividerView = view.findViewById(R.id.iv_title_header_divider);
            contentSwitch = (SwitchButton) view.findViewById(R.id.switch_content_type);

            DisplayHelper scaler = DisplayHelper.getInstance(view.getContext());
            scaler.setTextSizeFromDimen(navTitleText, R.dimen.album_grid_header_font_size);
            scaler.setTextSizeFromDimen(titleText, R.dimen.album_grid_header_font_size);

            DisplayHelper.setHeight((int) scaler.scaleDimenIdToPx(R.dimen.album_grid_header_height), rippleLayout);

            int drawablePadding = (int) scaler.scaleDimenIdToPx(R.dimen.album_grid_header_drawable_padding);
            navTitleText.setCompoundDrawablePadding(drawablePadding);
            titleText.setCompoundDrawablePadding(drawablePadding);

            // The params object is changed in place and then set again, so the view picks up the
            // new right margin.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentSwitch.getLayoutParams();
            params.rightMargin = (int) scaler.scaleDimenIdToPx(R.dimen.album_grid_header_switch_right_margin);
            contentSwitch.setLayoutParams(params);

            scaler.applyTypefaceAndSize(FontHelper.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{titleText});
            scaler.applyTypefaceAndSize(FontHelper.getTypeface(view.getContext()), R.dimen.album_grid_header_font_size, new TextView[]{navTitleText});
        }
    }
    /**
     * Holder for section headers; the header text and select-all button get the same scaled height
     * and font size so they line up in one row.
     */
    static class PlainHeaderViewHolder extends FlexibleViewHolder {

        public View underline;
        public TextView headerText;
        public TextView selectAllButton;

        public PlainHeaderViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            underline = view.findViewById(R.id.underline);
            headerText = (TextView) view.findViewById(R.id.header);
            selectAllButton = (TextView) view.findViewById(R.id.btn_select_all);
            DisplayHelper scaler = DisplayHelper.getInstance(view.getContext());
            scaler.setTextSizeFromDimen(headerText, R.dimen.album_grid_content_header_font_size);
            scaler.setTextSizeFromDimen(selectAllButton, R.dimen.album_grid_content_header_font_size);
            DisplayHelper.setHeight((int) scaler.scaleDimenIdToPx(R.dimen.album_grid_content_header_height), headerText, selectAllButton);
            scaler.applyTypefaceAndSize(FontHelper.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{headerText});
            scaler.applyTypefaceAndSize(FontHelper.getTypeface(view.getContext()), R.dimen.album_grid_content_header_font_size, new TextView[]{selectAllButton});
        }
    }

    /**
     * -1 selects the title layout; any other value gives a section header, and the value alone
     * decides equality.
     */
    private int headerId;
    private String title;
    /**
     * Shown only on the section header whose title equals today's date, and only when it is
     * non-empty.
     */
    private String overrideTitle;
    /**
     * Adapter position from the last section-header bind; title-header binds leave it unchanged.
     */
    private int lastPosition;

    /**
     * Both start true, are applied to the content switch on every title-header bind, and are not
     * updated by user toggles.
     */
    private boolean switchChecked = true;
    private boolean switchVisible = true;

    private OnHeaderSwitchListener headerListener;
    private OnHeaderClickListener headerClickListener;

    /**
     * selectionChanged is true between a flipping setAllSelected call and the next section-header
     * bind.
     */
    private boolean allSelected = false;
    private boolean selectionChanged = false;

    /**
     * When false, the select-all button is GONE and no click listener is set on this bind.
     */
    private boolean showSelectAll = true;

    /**
     * The constructor captures today's date once, so the overrideTitle check compares against the
     * day the item was made.
     */
    public AlbumHeaderItem(int headerId, Context context) {
        this.headerId = headerId;
        this.context = context;
        setSelectable(true);
        // A header is not content: lists built from the grid's enabled items (the detail pager's)
        // leave it out.
        enabled = false;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
        String strDate = sdf.format(new Date());
        date = strDate;
    }

    /**
     * Two headers with the same headerId are equal even if their titles or listeners differ.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AlbumHeaderItem))
            return false;
        AlbumHeaderItem that = (AlbumHeaderItem)object;
        return this.getHeaderId() == that.getHeaderId();
    }


    public void setOverrideTitle(String overrideTitle) {
        this.overrideTitle = overrideTitle;
    }

    public int getHeaderId() {
        return headerId;
    }

    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void setShowSelectAll(boolean showSelectAll) {
        this.showSelectAll = showSelectAll;
    }

    /**
     * A title header maps to item_album_recycler_title_header, and any other headerId maps to
     * item_album_recycler_header.
     */
    @Override
    public int getLayoutRes() {
        // The layout and the view holder type both depend on headerId == -1. getLayoutRes and
        // createViewHolder must agree, or bindHeaderView casts to the wrong holder.
        return (headerId == -1) ? R.layout.item_album_recycler_title_header : R.layout.item_album_recycler_header;
    }

    /**
     * Each call inflates a fresh view from getLayoutRes, so the holder type always matches the
     * inflated layout.
     */
    public FlexibleViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return (headerId == -1) ? new TitleHeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter)
                : new PlainHeaderViewHolder(inflater.inflate(getLayoutRes(), parent, false), adapter);
    }

    /**
     * Binding must follow createViewHolder from the same item, since the branch is chosen by
     * holder type, not by headerId.
     */
    public void bindHeaderView(FlexibleAdapter adapter, FlexibleViewHolder holder, int position, List payloads) {
        if (holder instanceof TitleHeaderViewHolder) {
            TitleHeaderViewHolder holder2 = (TitleHeaderViewHolder) holder;
            holder2.rippleLayout.setVisibility(View.VISIBLE);
            // Listeners are replaced on every bind because holders are recycled; the anonymous
            // classes read headerListener at event time, so a later setHeaderListener or
            // releaseListeners takes effect without rebinding.
            holder2.rippleLayout.setOnClickRippleListener(new RippleClickListener() {

                @Override
                public void onClickRipple(View v) {
                    if (headerListener != null) {
                        headerListener.onRippleClick();
                    }
                }
            });
            holder2.titleText.setText(title);
            holder2.dividerView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the switch's space, so the title does not shift
            // when the switch is hidden.
            holder2.contentSwitch.setVisibility((switchVisible) ? View.VISIBLE : View.INVISIBLE);
            // setChecked runs before the new listener is installed, so any state change it causes
            // goes to the listener left from the holder's previous bind.
            holder2.contentSwitch.setChecked(switchChecked);
            holder2.contentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (headerListener != null) {
                        headerListener.onSwitchChanged(isChecked);
                    }
                }
            });
        } else {
            // Any holder that is not a title holder is treated as a section holder.
            PlainHeaderViewHolder holder2 = (PlainHeaderViewHolder) holder;
            holder2.headerText.setVisibility(View.VISIBLE);
            // today's header shows the override title when one is set
            if(date != null && getTitle() != null && getTitle().equals(date) && overrideTitle != null && !overrideTitle.equals("") ) {
                holder2.headerText.setText(overrideTitle);
            } else {
                holder2.headerText.setText(getTitle());
            }

            if(holder2.selectAllButton != null) {
                if (showSelectAll) {
                    holder2.selectAllButton.setVisibility(View.VISIBLE);
                    holder2.selectAllButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (headerClickListener != null) {
                                // position is the value captured on this bind; if items move
                                // without a rebind, the callback reports the old position.
                                headerClickListener.onHeaderClick(position);
                            }
                        }
                    });
                } else {
                    holder2.selectAllButton.setVisibility(View.GONE);
                }
            }


            lastPosition = position;

            if(context != null) {
                DisplayHelper scaler = DisplayHelper.getInstance(context);
                // All-selected styling applies only while selection mode is on; otherwise
                // allSelected is forced back to false, so leaving selection mode clears the state
                // on the next bind.
                if (FragmentGridAlbum.selectionMode && allSelected) {
                    Paint.FontMetrics fm = holder2.selectAllButton.getPaint().getFontMetrics();
                    // The underline's top margin is -(headerHeight - fontHeight)/2, truncated to
                    // int, plus 4dp. For example, a 48px header with 20px text gives -14px, plus
                    // 4dp, which lifts the underline up to just under the text.
                    float cap_height = Math.abs(fm.top - fm.bottom);
                    DisplayHelper.setMargins(0, (int) -((scaler.scaleDimenIdToPx(R.dimen.album_grid_content_header_height) - cap_height) / 2f) + scaler.scaleDpToPx(4), 0, 0, holder2.underline);
                    holder2.underline.setBackgroundColor(CameraAppState.primaryColor);
                    holder2.selectAllButton.setTextColor(CameraAppState.primaryColor);
                    holder2.selectAllButton.setText(context.getString(R.string.album_deselect_all));
                } else {
                    allSelected = false;
                    Paint.FontMetrics fm = holder2.selectAllButton.getPaint().getFontMetrics();
                    float cap_height = Math.abs(fm.top - fm.bottom);
                    DisplayHelper.setMargins(0, (int) -((scaler.scaleDimenIdToPx(R.dimen.album_grid_content_header_height) - cap_height) / 2f) + scaler.scaleDpToPx(4), 0, 0, holder2.underline);
                    holder2.underline.setBackgroundColor(CameraAppState.highlightColor);
                    holder2.selectAllButton.setTextColor(CameraAppState.highlightColor);
                    holder2.selectAllButton.setText(context.getString(R.string.album_select_all));
                }
            }
            // Cleared on every section-header bind, even when context is null.
            selectionChanged = false;
        }
        Logger2.e("header " + position + " " + getTitle() + " " + getHeaderId());
    }

    /**
     * Going from false to true, or true to false, sets selectionChanged; setting the same value
     * again leaves the flag as it was.
     */
    public void setAllSelected(boolean select) {

        if (this.allSelected != select) {
            selectionChanged = true;
        }
        this.allSelected = select;

    }
    public boolean isAllSelected() {
        return this.allSelected;
    }

    public boolean isSelectionChanged() {
        return this.selectionChanged;
    }

    /**
     * After this, taps and toggles on already-bound views reach no one, since the handlers read
     * these fields when the event happens.
     */
    public void releaseListeners() {
        headerListener = null;
        headerClickListener = null;
    }

    public void setHeaderClickListener(OnHeaderClickListener listener) {
        this.headerClickListener = listener;
    }

    public void setHeaderListener(OnHeaderSwitchListener listener) {
        this.headerListener = listener;
    }

}
