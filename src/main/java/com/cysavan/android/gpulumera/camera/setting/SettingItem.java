/*
 * Turns one settings entry into a list row whose layout and holder depend on the entry's type:
 * types 1 and 2 give a row with a checkbox or a switch, 3 a button row that may carry a consent
 * withdraw button, 4 a logo picker row, 5 a version row, and a null entry or any other type falls
 * back to the checkbox/switch row. Binding copies the entry into the recycled holder, so the click
 * handlers set up in each holder's constructor act on the entry it shows now. The logo row reads
 * and writes shared state in CameraAppState, with lastResultCode holding the chosen stamp index,
 * and resizes its image to fit the chosen stamp. The context is captured at bind time and used by
 * later helpers.
 */
package com.cysavan.android.gpulumera.camera.setting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.edit.logo.LogoAdapter;
import com.cysavan.android.gpulumera.edit.logo.LogoDateStamp;
import com.cysavan.android.gpulumera.ui.SwitchButton;
import com.elvaren.base.eugdpr.ConsentManager;
import com.elvaren.base.ui.RippleClickListener;
import com.elvaren.base.ui.RippleConstraintLayout;
import com.elvaren.base.ui.ScaleTextView;
import com.elvaren.base.ui.StampBuilder;
import com.elvaren.base.ui.flexibleadapter.FlexibleAdapter;
import com.elvaren.base.ui.flexibleadapter.items.AbstractFlexibleItem;
import com.elvaren.base.ui.flexibleadapter.items.IHeader;
import com.elvaren.base.ui.flexibleadapter.items.ISectionable;
import com.elvaren.base.ui.flexibleadapter.viewholders.FlexibleViewHolder;
import com.elvaren.base.util.FontHelper;

import java.util.List;

public class SettingItem extends AbstractFlexibleItem implements ISectionable {

    ///////////////////
    // ITEM INTERNAL VARS
    ///////////////////
    private Context context;
    /**
     * The entry this row shows; equals compares it by reference.
     */
    private FragmentSetting.SettingItem setting;
    /**
     * Section header stored by setHeader and returned by getHeader.
     */
    private IHeader adapter;
    /**
     * Last stamp shown in the logo row. It persists across binds, so when lastResultCode points
     * past the end of the stamp list, the earlier drawable is shown again.
     */
    private StampBuilder.StampDrawable logoDrawable;

    /////////////////////
    // Override functions
    /////////////////////
    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder,
                               int position, List payloads) {

        // The declared type is the common base; bindSetting picks the concrete holder with
        // instanceof.
        SettingItem.this.bindSetting(adapter, (FlexibleViewHolder)holder, position,
                payloads);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(FlexibleAdapter adapter,
                                                    LayoutInflater inflater, ViewGroup parent) {

        return SettingItem.this.buildViewHolder(adapter, inflater, parent);
    }

    ////////////////////
    // CONSTRUCTOR
    ////////////////////

    public SettingItem(FragmentSetting.SettingItem setting) {
        super();
        // A null entry makes getLayoutRes and buildViewHolder fall back to the plain setting row.
        this.setting = setting;
    }

    public FragmentSetting.SettingItem getSetting() {
        return setting;
    }

    @Override
    public int getLayoutRes() {
        // Types 1 and 2 share one layout, and bindSetting decides which control is visible. A null
        // entry or any other type also gets line_setting_item.
        if (setting != null) {
            switch (setting.getType()) {
                case 1:
                case 2:
                    return R.layout.line_setting_item;
                case 3:
                    return R.layout.line_setting_item_button;
                case 4:
                    return R.layout.line_setting_item_logo;
                case 5:
                    return R.layout.line_setting_item_version;
            }
        }

        return R.layout.line_setting_item;
    }

    /**
     * Must return the same holder class for each type as getLayoutRes picks a layout, because each
     * holder looks up view ids that exist only in its own layout.
     */
    public FlexibleViewHolder buildViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {

        if (setting != null) {
            switch(setting.getType()) {
                case 1:
                case 2:
                    return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).
                            inflate(getLayoutRes(), parent, false),
                        adapter);
                case 3:
                    return new ButtonViewHolder(LayoutInflater.from(parent.getContext()).
                        inflate(getLayoutRes(), parent, false),
                        adapter);
                case 4:
                    return new LogoViewHolder(LayoutInflater.from(parent.getContext()).
                        inflate(getLayoutRes(), parent, false),
                        adapter);
                case 5:
                    return new VersionViewHolder(LayoutInflater.from(parent.getContext()).
                        inflate(getLayoutRes(), parent, false),
                        adapter);
            }
        }

        // This default pairs with line_setting_item, the layout getLayoutRes returns for a null
        // entry or an unknown type.
        return new SwitchViewHolder(LayoutInflater.from(parent.getContext()).
            inflate(getLayoutRes(), parent, false),
            adapter);
    }

    public void bindSetting(FlexibleAdapter adapter, FlexibleViewHolder holder,
                            int position, List payloads) {

        // The context is refreshed on every bind, so togglePrivacy, the logo listener and
        // sizeViewToResource use the context of the row bound most recently.
        if (holder != null && holder.itemView != null) {
            context = holder.itemView.getContext();
        }

        if (holder instanceof SwitchViewHolder) {
            SwitchViewHolder swHolder = (SwitchViewHolder)holder;
            // Holders are recycled across entries, so the entry is reassigned on every bind; the
            // ripple listener built in the constructor reads this field.
            swHolder.setting = this.setting;
            // TITLE
            if (this.setting.getTitle() == null) {
                // A null title string means the entry supplies a string resource id instead.
                swHolder.titleText.setText(this.setting.getTitleResId());
            } else {
                swHolder.titleText.setText(this.setting.getTitle());
            }

            // HINT
            if (this.setting.getHint() != null) {
                swHolder.hintText.setVisibility(View.VISIBLE);
                swHolder.hintText.setText(this.setting.getHint());
            } else {
                // GONE rather than INVISIBLE, so the row closes up the space of a missing hint.
                swHolder.hintText.setVisibility(View.GONE);
            }

            // Hint Image
            if (this.setting.getIcon() != null) {
                swHolder.hintImage.setImageDrawable(this.setting.getIcon());
                swHolder.hintImage.setVisibility(View.VISIBLE);
            } else {
                swHolder.hintImage.setImageDrawable(null);
                swHolder.hintImage.setVisibility(View.GONE);
            }

            // Disabled entries are drawn at 20% opacity and stop taking clicks. Both branches set
            // every value, so a recycled holder never keeps an earlier entry's state.
            if (this.setting.isDisabledOption()) {
                swHolder.itemButton.setAlpha(0.2f);
                swHolder.itemButton.setEnabled(false);
                swHolder.titleText.setEnabled(false);
            } else {
                swHolder.itemButton.setAlpha(1.f);
                swHolder.itemButton.setEnabled(true);
                swHolder.titleText.setEnabled(true);
            }

            // Type 1 shows only the checkbox and type 2 only the switch; any other type that
            // reaches this holder through the fallback shows neither.
            switch(this.setting.getType()) {
                case 1:
                    swHolder.checkBox.setButtonDrawable(R.drawable.draw_cb_setting);
                    swHolder.checkBox.setVisibility(View.VISIBLE);
                    swHolder.switchButton.setVisibility(View.GONE);
                    swHolder.checkBox.setChecked(this.setting.isChecked());
                    break;
                case 2:
                    swHolder.checkBox.setVisibility(View.GONE);
                    swHolder.switchButton.setVisibility(View.VISIBLE);
                    // The switch reflects isEnabled, while the checkbox above reflects isChecked.
                    swHolder.switchButton.setCheckedNotAnimation(this.setting.isEnabled());
                    swHolder.switchButton.setDrawableResIds(
                        R.drawable.setting_switch_frame,
                        R.drawable.setting_switch_state_normal,
                        R.drawable.setting_switch_state_mask,
                        R.drawable.setting_selector_switch_slider);
                    break;
                default:
                    swHolder.checkBox.setVisibility(View.GONE);
                    swHolder.switchButton.setVisibility(View.GONE);
                    break;
            }
        } else if (holder instanceof ButtonViewHolder) {
            ButtonViewHolder btnHolder = (ButtonViewHolder)holder;
            btnHolder.setting = this.setting;
            // TITLE
            if (this.setting.getTitle() == null) {
                btnHolder.titleText.setText(this.setting.getTitleResId());
            } else {
                btnHolder.titleText.setText(this.setting.getTitle());
            }

            // HINT
            if (this.setting.getHint() != null) {
                btnHolder.hintText.setVisibility(View.VISIBLE);
                btnHolder.hintText.setText(this.setting.getHint());
            } else {
                btnHolder.hintText.setVisibility(View.GONE);
            }

            // The key match ignores case, so "Privacy" also qualifies. The withdraw button is
            // shown and wired only when ConsentManager reports the user as in the EEA.
            if (this.setting.getKey().equalsIgnoreCase("privacy")) {
                if (ConsentManager.isInEea()) {
                    btnHolder.withdrawButton.setVisibility(View.VISIBLE);
                    btnHolder.withdrawButton.setOnClickListener(v -> {
                        togglePrivacy(holder, v);
                    });
                }
            } else {
                // Every non-privacy button entry hides the withdraw button, so a holder reused
                // from a privacy row does not show it elsewhere.
                btnHolder.withdrawButton.setVisibility(View.GONE);
            }
            // Hint Image
            if (this.setting.getIcon() != null) {
                btnHolder.hintImage.setImageDrawable(this.setting.getIcon());
                btnHolder.hintImage.setVisibility(View.VISIBLE);
            } else {
                btnHolder.hintImage.setImageDrawable(null);
                btnHolder.hintImage.setVisibility(View.GONE);
            }

            if (this.setting.isDisabledOption()) {
                btnHolder.itemButton.setAlpha(0.2f);
                btnHolder.itemButton.setEnabled(false);
                btnHolder.titleText.setEnabled(false);
            } else {
                btnHolder.itemButton.setAlpha(1.f);
                btnHolder.itemButton.setEnabled(true);
                btnHolder.titleText.setEnabled(true);
            }

        } else if (holder instanceof LogoViewHolder) {
            LogoViewHolder logoHolder = (LogoViewHolder)holder;
            logoHolder.setting = this.setting;

            logoHolder.selectImage.setVisibility(View.VISIBLE);
            if (context != null) {
                logoHolder.dateText.setText(context.getResources()
                        .getString(R.string.watermark_date));
            } else {
                logoHolder.dateText.setText("Timestamp");
            }

            LogoDateStamp logoDateStamp = logoHolder.setting.getLogoManager();

            // A lastResultCode above -1 is an index into the stamp list, and -1 means no logo.
            // Example: with lastResultCode 2 and four stamps, stamp index 2 is shown and the date
            // label is hidden.
            if (CameraAppState.lastResultCode > -1) {
                if (logoDateStamp != null && logoDateStamp.getStampItems() != null
                        && logoDateStamp.getStampItems().size() > CameraAppState.lastResultCode) {
                    logoDrawable = (StampBuilder.StampDrawable)logoDateStamp.getStampItems()
                        .get(CameraAppState.lastResultCode);
                }

                if (logoDrawable != null) {
                    // The colour filter is cleared so the stamp draws in its own colours.
                    logoDrawable.clearColorFilter();
                    logoHolder.selectImage.setImageDrawable(logoDrawable);
                    sizeViewToDrawable(logoHolder.selectImage, logoDrawable);
                }

                logoHolder.dateText.setVisibility(View.GONE);
            } else {
                // No logo chosen: the placeholder image is shown with the date label visible.
                logoHolder.selectImage.setImageResource(R.drawable.setting_logo_none);
                logoHolder.dateText.setVisibility(View.VISIBLE);
            }

            // The listener is replaced on every bind and captures this holder and the
            // logoDateStamp read above.
            logoHolder.setting.setLogoItem(new LogoAdapter.LogoListener() {
                @Override
                public void onLogoSelected(int selected) {
                    // Picker index 0 means no logo; it turns auto-save off and resets
                    // lastResultCode to -1.
                    if (selected == 0) {
                        CameraAppState.isAutoSave = false;
                        CameraAppState.lastResultCode = -1;

                        ((LogoViewHolder) holder).
                            selectImage.setImageResource(R.drawable.setting_logo_none);
                        ((LogoViewHolder) holder).
                            dateText.setVisibility(View.VISIBLE);

                        // Resizes the image to the placeholder's intrinsic size; nothing happens
                        // if no context has been captured.
                        sizeViewToResource(((LogoViewHolder) holder).
                            selectImage, R.drawable.setting_logo_none);

                    } else {
                        // Picker index n maps to stamp n-1. Example: selected 3 needs at least 3
                        // stamps (size > 2), shows stamp index 2, and stores lastResultCode 2.
                        CameraAppState.isAutoSave = true;
                        if (logoDateStamp != null && logoDateStamp.getStampItems() != null
                                && logoDateStamp.getStampItems().size() > selected - 1) {
                            StampBuilder.StampDrawable item = (StampBuilder.StampDrawable)logoDateStamp
                                .getStampItems().get(selected - 1);
                            if (item != null) {
                                // Builds a new DATE-style stamp from the chosen item's source with
                                // a 3/10 factor instead of showing the list item itself, and the
                                // result also replaces logoDrawable for later binds.
                                logoDrawable = new StampBuilder(context)
                                    .create(item.getSource(), StampBuilder.StampStyle.DATE, 3f / 10f);
                                if (logoDrawable != null) {
                                    logoDrawable.clearColorFilter();
                                    ((LogoViewHolder) holder)
                                        .selectImage.setImageDrawable(logoDrawable);
                                    sizeViewToDrawable(((LogoViewHolder) holder)
                                        .selectImage, logoDrawable);
                                }
                            }
                        }
                        // Stored whether or not a stamp was drawn above.
                        CameraAppState.lastResultCode = selected - 1;
                        ((LogoViewHolder) holder).
                            dateText.setVisibility(View.GONE);
                    }

                    // Runs for both the no-logo choice and a stamp choice, before the entry
                    // dismisses the picker.
                    if (logoDateStamp != null) {
                        logoDateStamp.savePrefs();
                    }

                    ((LogoViewHolder) holder).setting.dismissLogo();
                }
            });
        } else if (holder instanceof VersionViewHolder) {
            VersionViewHolder verHolder = (VersionViewHolder)holder;
            // A fixed label, set again on every bind.
            verHolder.versionText.setText("5.4.19-play");
        }
    }
    private void togglePrivacy(FlexibleViewHolder holder, View view) {
        // The returned value sets both the button's label and colour and the value passed to
        // notifyWatermark. The call uses the context captured at the last bind.
        boolean toggled = ConsentManager.toggleConsent(context);
        ((ButtonViewHolder) holder).setWithdrawState(toggled);
        setting.notifyWatermark(toggled);
    }

    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof SettingItem) {
            SettingItem target = (SettingItem)inObject;
            // Reference equality: two items are equal only when they wrap the same entry object,
            // and two null entries also count as equal.
            return target.setting == this.setting;
        }

        return false;
    }

    /**
     * Row for checkbox and switch entries. The controls themselves are disabled, and all taps go
     * through itemButton.
     */
    public class SwitchViewHolder extends FlexibleViewHolder {
        private ConstraintLayout rootLayout;
        private RippleConstraintLayout itemButton;
        private TextView titleText, hintText;
        private ImageView hintImage;
        private SwitchButton switchButton;
        private CheckBox checkBox;
        /**
         * Set by bindSetting and null until the first bind, so the listeners check it before use.
         */
        private FragmentSetting.SettingItem setting = null;

        public SwitchViewHolder(View view,
                                FlexibleAdapter adapter) {

            super(view, adapter);

            rootLayout = (ConstraintLayout)itemView.findViewById(R.id.ly_root);

            itemButton = (RippleConstraintLayout)itemView.findViewById(
                R.id.btn_item);

            itemButton.setRippleDelayClick(false);
            itemButton.setRippleColor(0x903C3C3C);

            titleText = (TextView)itemView.findViewById(
                R.id.tv_setting_item_title);

            hintText = (TextView)itemView.findViewById(
                R.id.tv_setting_item_hint);

            hintImage = (ImageView)itemView.findViewById(
                    R.id.iv_setting_hint);

            switchButton = (SwitchButton)itemView.findViewById(
                R.id.btn_setting_switch);

            checkBox = (CheckBox)itemView.findViewById(
                    R.id.btn_setting_check);

            titleText.setTypeface(FontHelper.getTypeface(view.getContext()));
            hintText.setTypeface(FontHelper.getTypeface(view.getContext()));
            // Disabled so the controls do not react to taps themselves; their state changes only
            // in the ripple handler below.
            switchButton.setEnabled(false);
            checkBox.setEnabled(false);

            itemButton.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    // call reserve action
                    if (setting != null) {
                        // performAction runs first on every tap, before the checkbox or switch
                        // state changes.
                        setting.performAction();
                    }

                    if (checkBox != null && checkBox.getVisibility() == View.VISIBLE &&
                        setting != null) {
                        // selectOption receives the checkbox state from before the tap, and its
                        // return value becomes the new state.
                        checkBox.setChecked(setting.selectOption(checkBox.isChecked()));
                    }

                    if (switchButton != null && switchButton.getVisibility() == View.VISIBLE) {
                        // curState is the state after the toggle. The entry gets that state,
                        // and the switch moves only if applyToggle returns true.
                        boolean curState = !switchButton.isChecked();
                        if (setting != null) {
                            if (setting.applyToggle(curState)) {
                                switchButton.setChecked(curState);
                            }
                        } else {
                            // With no entry bound, the switch just toggles.
                            switchButton.setChecked(curState);
                        }
                    }
                }
            });

            DisplayHelper dpHelper = DisplayHelper.getInstance(view.getContext());
            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_header_font_size,
                new TextView[] {
                    titleText
                });

            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_hint_font_size,
                new TextView[] {
                    hintText
                });

            // On scaled displays, row height, hint image top padding, the clickable area's left
            // padding and the checkbox's right padding use scaled dimensions; otherwise the layout
            // values stand.
            if (dpHelper.isScaled()) {
                ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams)rootLayout.getLayoutParams();
                params.height = (int)dpHelper.getScaledDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(params);

                hintImage.setPadding(hintImage.getPaddingLeft(),
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top),
                    hintImage.getPaddingRight(),
                    hintImage.getPaddingBottom());

                itemButton.setPadding(
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_navigation_content_lpadding),
                    itemButton.getPaddingTop(),
                    itemButton.getPaddingRight(),
                    itemButton.getPaddingBottom());

                checkBox.setPadding(checkBox.getPaddingLeft(),
                    checkBox.getPaddingTop(),
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_setting_element_padding_right),
                    checkBox.getPaddingBottom());
            }
        }
    }

    /**
     * Button row: a tap runs the entry's action and changes no checked state here. Privacy entries
     * may also show the withdraw button.
     */
    public class ButtonViewHolder extends FlexibleViewHolder {
        private ConstraintLayout rootLayout;
        private RippleConstraintLayout itemButton;
        private ScaleTextView withdrawButton;
        private TextView titleText, hintText;
        private ImageView hintImage;
        private FragmentSetting.SettingItem setting = null;

        public ButtonViewHolder(View view,
                                FlexibleAdapter adapter) {

            super(view, adapter);

            rootLayout = (ConstraintLayout)itemView.findViewById(R.id.ly_root);

            itemButton = (RippleConstraintLayout)itemView.findViewById(
                R.id.btn_item);

            itemButton.setRippleColor(0x903C3C3C);

            titleText = (TextView)itemView.findViewById(
                R.id.tv_setting_item_title);

            hintText = (TextView)itemView.findViewById(
                R.id.tv_setting_item_hint);

            hintImage = (ImageView)itemView.findViewById(
                R.id.iv_setting_hint);

            withdrawButton = (ScaleTextView)itemView.findViewById(
                    R.id.btn_withdraw);
            withdrawButton.setTypeface(FontHelper.getTypeface(view.getContext()));
            // The withdraw label and colour are set once when the holder is built, using the
            // view's context; togglePrivacy updates it after that.
            setWithdrawState(ConsentManager.isPersonalized(view.getContext()));

            titleText.setTypeface(FontHelper.getTypeface(view.getContext()));
            hintText.setTypeface(FontHelper.getTypeface(view.getContext()));

            itemButton.setOnClickRippleListener(new RippleClickListener() {
                @Override
                public void onClickRipple(View view) {
                    // call reserve action
                    if (setting != null) {
                        setting.performAction();
                    }
                }
            });

            DisplayHelper dpHelper = DisplayHelper.getInstance(view.getContext());
            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_header_font_size,
                new TextView[] {
                    titleText
                });

            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_hint_font_size,
                new TextView[] {
                    hintText
                });

            if (dpHelper.isScaled()) {
                ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams)rootLayout.getLayoutParams();
                params.height = (int)dpHelper.getScaledDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(params);

                hintImage.setPadding(hintImage.getPaddingLeft(),
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_setting_element_top_hint_image_padding_top),
                    hintImage.getPaddingRight(),
                    hintImage.getPaddingBottom());

                itemButton.setPadding(
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_navigation_content_lpadding),
                    itemButton.getPaddingTop(),
                    itemButton.getPaddingRight(),
                    itemButton.getPaddingBottom());
            }
        }

        /**
         * true shows the withdraw label in grey at 30% opacity; false shows the accept label in
         * the app's primary colour at full opacity.
         */
        private void setWithdrawState(boolean isWithdraw) {
            withdrawButton.setText(isWithdraw ? R.string.eugdpr_withdraw : R.string.eugdpr_accept);
            withdrawButton.setTextColor(isWithdraw ? Color.parseColor("#757575") : CameraAppState.primaryColor);
            withdrawButton.setAlpha(isWithdraw ? 0.3f : 1f);
        }
    }

    /**
     * Logo row: a tap calls onItemAction(1) on the bound entry, and a touch listener shrinks the
     * image and label while pressed.
     */
    public class LogoViewHolder extends FlexibleViewHolder {
        private ConstraintLayout rootLayout;
        private ImageView selectImage;
        private TextView dateText;
        private FragmentSetting.SettingItem setting = null;

        public LogoViewHolder(View view,
                                FlexibleAdapter adapter) {
            super(view, adapter);

            rootLayout = (ConstraintLayout)itemView.findViewById(R.id.ly_root);
            selectImage = (ImageView)itemView.findViewById(
                R.id.btn_select_date);

            dateText = (TextView)itemView.findViewById(R.id.tv_date);

            DisplayHelper dpHelper = DisplayHelper.getInstance(view.getContext());

            float textSize;
            // The text is shrunk on displays with scale below 1 but never enlarged. Example: scale
            // 0.8 uses the scaled dimension, and scale 1.2 uses the plain dimension.
            if (dpHelper.getScale() < 1f) {
                textSize = dpHelper.getScaledDimension(R.dimen.main_page_setting_element_logo_font_size);
            } else {
                textSize = view.getResources()
                    .getDimension(R.dimen.main_page_setting_element_logo_font_size);
            }

            dateText.setTypeface(FontHelper.getDateTypeface(view.getContext()));
            // getDimension returns pixels, so the size is set in px rather than sp.
            dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // The touch listener only scales the views and returns false, so the click listener
            // still fires.
            rootLayout.setOnTouchListener(touchListener);
            rootLayout.setOnClickListener(clickListener);

            if (dpHelper.isScaled()) {
                ViewGroup.MarginLayoutParams params = 
                    (ViewGroup.MarginLayoutParams)rootLayout.getLayoutParams();
                params.height = (int)dpHelper.getScaledDimension(R.dimen.setting_item_height);
                rootLayout.setLayoutParams(params);

                int selectMargin = 
                    (int)dpHelper.getScaledDimension(R.dimen.main_page_setting_element_functional_logo_padding_tb);
                ViewGroup.MarginLayoutParams selectParams = 
                    (ViewGroup.MarginLayoutParams)selectImage.getLayoutParams();

                // The same scaled margin goes on all four sides of the logo image.
                selectParams.setMargins(selectMargin,
                    selectMargin,
                    selectMargin,
                    selectMargin);
                selectImage.setLayoutParams(selectParams);
            }
        }

        /**
         * Press feedback: the image and date label shrink to 80% on down and go back to full size
         * on up or cancel.
         */
        private View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The mask removes the pointer index, so only the action code is compared.
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (selectImage != null) {
                            selectImage.setScaleX(.8f);
                            selectImage.setScaleY(.8f);
                        }
                        if (dateText != null) {
                            dateText.setScaleX(.8f);
                            dateText.setScaleY(.8f);
                        }
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        if (selectImage != null) {
                            selectImage.setScaleX(1f);
                            selectImage.setScaleY(1f);
                        }
                        if (dateText != null) {
                            dateText.setScaleX(1f);
                            dateText.setScaleY(1f);
                        }
                }

                // Returns false for every event, so touches are never consumed here.
                return false;
            }
        };

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setting != null) {
                    // This holder sends no argument other than 1.
                    setting.onItemAction(1);
                }
            }
        };
    }

    /**
     * Version row: the fonts are set here, and the version text is set in bindSetting.
     */
    public class VersionViewHolder extends FlexibleViewHolder {
        private TextView titleText, versionText;

        public VersionViewHolder(View view,
                                FlexibleAdapter adapter) {
            super(view, adapter);

            titleText = (TextView)itemView.findViewById(R.id.tv_title);
            versionText = (TextView)itemView.findViewById(R.id.tv_version);

            titleText.setTypeface(FontHelper.getTypeface(view.getContext()));
            versionText.setTypeface(FontHelper.getTypeface(view.getContext()));

            DisplayHelper dpHelper = DisplayHelper.getInstance(view.getContext());
            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_header_font_size,
                new TextView[] { titleText });
            // Both labels use the header font size dimension.
            dpHelper.applyTextSize(FontHelper.getTypeface(view.getContext()),
                R.dimen.main_page_setting_element_header_font_size,
                new TextView[] { versionText });
        }
    }

    @Override
    public IHeader getHeader() {
        return adapter;
    }

    @Override
    public void setHeader(IHeader adapter) {
        // Stored only so that getHeader can return it.
        this.adapter = adapter;
    }

    /**
     * Sizes the view to a stamp's draw size truncated to int, or to another drawable's intrinsic
     * size. The view's parent must be a ConstraintLayout for the cast. Example: a draw width of
     * 120.7 gives 120 px.
     */
    private void sizeViewToDrawable(View view, Drawable drawable) {
        ConstraintLayout.LayoutParams layoutParams =
            (ConstraintLayout.LayoutParams)view.getLayoutParams();

        if (drawable instanceof StampBuilder.StampDrawable) {
            layoutParams.width = (int)((StampBuilder.StampDrawable)drawable).getDrawWidth();
            layoutParams.height = (int)((StampBuilder.StampDrawable)drawable).getDrawHeight();
        } else {
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();
        }

        view.setLayoutParams(layoutParams);
    }

    private void sizeViewToResource(View view, int drawableResource) {
        // Skipped entirely until a bind has captured a context.
        if (context != null) {
            ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) view.getLayoutParams();
            Drawable drawable = ResourcesCompat
                .getDrawable(context.getResources(), drawableResource, null);
            layoutParams.width = drawable.getIntrinsicWidth();
            layoutParams.height = drawable.getIntrinsicHeight();

            view.setLayoutParams(layoutParams);
        }
    }

}
