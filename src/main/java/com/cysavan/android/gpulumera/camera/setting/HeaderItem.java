/*
 * Supplies a section header row for a flexible-adapter list: it keeps one title string, inflates
 * the header layout into a HeaderViewHolder and writes the title into that holder on each bind.
 * The holder sets the app font, bold style and display-scaled sizes once when it is built, so
 * binding only sets text. Headers compare equal by title.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractHeaderItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontHelper;

import java.util.List;

public class HeaderItem extends AbstractHeaderItem implements IHeader {

	///////////////////
	// ITEM INTERNAL VARS
	///////////////////
	private String headerTitle = null;
	
	/////////////////////
	// Override functions
	/////////////////////
	@Override
	public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, 
	        int position, List payloads) {
	    // The cast relies on the holder having come from buildViewHolder, the only holder type
	    // this item creates.
	    HeaderItem.this.bindHeader(adapter, (HeaderViewHolder)holder, position, payloads);
	}
	@Override
	public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter, 
	        LayoutInflater inflater, ViewGroup parent) {
	    return HeaderItem.this.buildViewHolder(adapter, inflater, parent);
	}

	////////////////////
	// CONSTRUCTOR
	////////////////////
	public HeaderItem() {
		super();
	}
	public HeaderItem(String title) {
		this();
		// The title may be null; bindHeader then sets null text, and equals never matches this
		// header.
		this.headerTitle = title;
	}
	public HeaderViewHolder buildViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
		// The passed inflater is not used; one is taken from the parent's context, and
		// attachToRoot is false because the RecyclerView attaches the row itself.
		return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).
            inflate(getLayoutRes(), parent, false),
            adapter);
	}

	@Override
	public int getLayoutRes() {
		return R.layout.line_setting_header;
	}

	public void bindHeader(FlexibleAdapter adapter, HeaderViewHolder holder, 
	                       int position, List payloads) {
		
		holder.titleText.setText(this.headerTitle);
	}
	public class HeaderViewHolder extends FlexibleViewHolder {
		protected TextView titleText;
		public HeaderViewHolder(View view,
                                FlexibleAdapter adapter) {
		    
            super(view, adapter, true);
            
            // The title view is looked up inside the header container, so the layout must nest
            // tv_navi_head_title within ly_navigation_header.
            RelativeLayout parentLayout = (RelativeLayout)view.findViewById(R.id.ly_navigation_header);
            titleText = (TextView)parentLayout.findViewById(R.id.tv_navi_head_title);

            DisplayHelper dpHelper = DisplayHelper.getInstance(view.getContext());

            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_header_font_size,
                new TextView[] {
                    titleText
                });
            // Bold is applied with the same app typeface that was passed to applyTextSize above.
            titleText.setTypeface(FontHelper.getTypeface(view.getContext()), Typeface.BOLD);
            // Height and top margin are replaced with scaled dimensions only on scaled displays;
            // otherwise the layout values stand.
            if (dpHelper.isScaled()) {
                ViewGroup.MarginLayoutParams lParams = (ViewGroup.MarginLayoutParams)titleText.getLayoutParams();
                lParams.height = (int)dpHelper.getScaledDimension(R.dimen.main_page_setting_header_height);
                lParams.topMargin = (int)dpHelper.getScaledDimension(R.dimen.main_page_navigation_header_margin_top);
                titleText.setLayoutParams(lParams);
            }
		}

	}

	@Override
	public boolean equals(Object inObject) {
		// Equality rests on the title alone, and the other item's title must be non-null, so a
		// header with a null title never equals anything, not even itself.
		if (inObject != null && inObject instanceof HeaderItem) {
			HeaderItem item = (HeaderItem)inObject;
			if (item.headerTitle != null  &&
				item.headerTitle.equals(this.headerTitle)) {
				return true;
			}
		}
		
		return false;
	}
}
