/*
 * Shows a dialog that lists requested Android permissions, one row per distinct label and
 * description, under an HTML-styled title. The constructor only stores its arguments; onCreate
 * runs on the first show(). It resolves each permission name into a PermissionEntry, drops entries
 * equal to one already listed, and adds a row for each loaded one. The panel slides up whenever
 * the window gains focus. dismiss() slides it down and closes only when the slide ends, with the
 * animating flag making repeat calls do nothing meanwhile.
 */
package com.elvaren.base;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionDialog extends Dialog {
	
	/**
	 * Takes its label and description from the permission's group when the system has one,
	 * otherwise from the permission itself. Entries in permissionTexts or permissionIcons replace
	 * the system description or icon.
	 */
	private class PermissionEntry {

		private int iconRes = -1;
		
		private String description;
		private String label;
		private String permission;
		/**
		 * Stays false when getPermissionInfo throws; label and description are then null and
		 * createPermissionView skips the entry.
		 */
		private boolean loaded = false;
		
		public PermissionEntry(String permission) {
			
			this.permission = permission;
			
			try {
				PermissionInfo pi = getContext().getPackageManager().getPermissionInfo(permission, PackageManager.GET_META_DATA);
				
				try {

					PermissionGroupInfo pgi = getContext().getPackageManager().getPermissionGroupInfo(pi.group, PackageManager.GET_META_DATA);
					
					this.label = pgi.loadLabel(getContext().getPackageManager()).toString();
					CharSequence groupDesc = pgi.loadDescription(getContext().getPackageManager());
					this.description = lookupDescription(permission, groupDesc != null ? groupDesc.toString() : "");
					this.iconRes = lookupIcon(permission, pgi.icon);
					this.loaded = true;
					
				} catch (PackageManager.NameNotFoundException e) {
					// The permission exists but its group cannot be found, so the row falls back
					// to the permission's own label, description and icon.
					Logger2.debug("HJ", "Permission Error : " + permission);

					this.label = pi.loadLabel(getContext().getPackageManager()).toString();
					CharSequence desc = pi.loadDescription(getContext().getPackageManager());
					this.description = lookupDescription(permission, desc != null ? desc.toString() : "");
					this.iconRes = lookupIcon(permission, pi.icon);

					this.loaded = true;
				}

			} catch (PackageManager.NameNotFoundException e) {
				Logger2.debug("HJ", "Permission Error : " + permission);
			}
		}

		/**
		 * A name missing from permissionIcons keeps defIcon and is only logged, never thrown.
		 */
		private int lookupIcon(String permission, int defIcon) {
			int icon = defIcon;
			
			if (permissionIcons.containsKey(permission)) {
				icon = permissionIcons.get(permission);				
			} else {
				Logger2.error("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + defIcon);
			}
			
			return icon;
			
		}
		
		/**
		 * Every listed permission gets its string resource, so two names mapped to the same
		 * resource end up with identical descriptions.
		 */
		private String lookupDescription(String permission, String defaultDesc) {
			String description = defaultDesc;
			
			if (permissionTexts.containsKey(permission)) {
				description = getContext().getResources().getString(permissionTexts.get(permission));
			} else {
				Logger2.error("HJ", "Error : Can't find permission describe : " + permission + " -> convert default : " + defaultDesc);
			}
			
			return description;
		}

		public boolean isLoaded() {
			return this.loaded;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getLabel() {
			return label;
		}
		
		/**
		 * ArrayList.contains in onCreate calls this method, so the new entry is compared against
		 * each listed one. They match only when the listed entry is loaded and both label and
		 * description are equal. For example, READ_ and WRITE_EXTERNAL_STORAGE share
		 * R.string.permission_folder; when they also resolve to the same label, only the first
		 * gets a row.
		 */
		@Override
		public boolean equals(Object o) {
			
			if (o != null && o instanceof PermissionEntry) {
				PermissionEntry entry = (PermissionEntry)o;
				
				if (entry.isLoaded() && entry.getLabel().equals(label)
						&& entry.getDescription().equals(description)
						) {
					return true;
				}
				
			}
			
			return false;
		}
	}

	
	// --------------------------------------------------------------------------------------
	// PermissionDialog
	// --------------------------------------------------------------------------------------
	
	private View.OnClickListener okListener;
	private View.OnClickListener cancelListener;
	
	private String[] permissions;
	private Spanned titleText;

	private LinearLayout dialogLayout;

	private int itemLayoutRes = R.layout.dialog_permission_item;
	private int layoutRes = R.layout.dialog_permission;

	private LinearLayout permissionWrapper;

	private ScaleImageView okButton;

	private TextView titleView;
	
	private Typeface typeface = null;

	private DisplayHelper displayConfig;

	private View softKeyView;


	/**
	 * READ/WRITE_EXTERNAL_STORAGE share a drawable, and so do READ_CONTACTS and GET_ACCOUNTS.
	 */
	private HashMap<String, Integer> permissionIcons = new HashMap<String, Integer>() {
		{
			put("android.permission.READ_EXTERNAL_STORAGE", R.drawable.permission_ic_folder);
			put("android.permission.WRITE_EXTERNAL_STORAGE", R.drawable.permission_ic_folder);
			put("android.permission.CAMERA", R.drawable.permission_ic_camera);
			put("android.permission.ACCESS_COARSE_LOCATION", R.drawable.permission_ic_location);
			put("android.permission.RECORD_AUDIO", R.drawable.permission_ic_mic);
			put("android.permission.SYSTEM_ALERT_WINDOW", R.drawable.permission_ic_popup);
			put("android.permission.READ_CONTACTS", R.drawable.permission_ic_address);
			put("android.permission.GET_ACCOUNTS", R.drawable.permission_ic_address);
		}
	};

	/**
	 * A name not listed here shows the system description, or an empty string when the system has
	 * none.
	 */
	private HashMap<String, Integer> permissionTexts = new HashMap<String, Integer>() {
		{
			put("android.permission.READ_EXTERNAL_STORAGE", R.string.permission_folder);
			put("android.permission.WRITE_EXTERNAL_STORAGE", R.string.permission_folder);
			put("android.permission.CAMERA", R.string.permission_camera);
			put("android.permission.ACCESS_COARSE_LOCATION", R.string.permission_location);
			put("android.permission.RECORD_AUDIO", R.string.permission_mic);
			put("android.permission.SYSTEM_ALERT_WINDOW", R.string.permission_popup);
			put("android.permission.READ_CONTACTS", R.string.permission_address);
			put("android.permission.GET_ACCOUNTS", R.string.permission_address);
		}
	};
	/**
	 * Set from the start of the slide-down until its end; show() clears it.
	 */
	private boolean animating;
	
	/**
	 * permissions may be null, which just yields no rows.
	 */
	public PermissionDialog(Context context, String[] permissions, View.OnClickListener okListener, View.OnClickListener cancelListener) {
		super(context, R.style.CustomAlertDialog);

		this.okListener = okListener;
		this.cancelListener = cancelListener;
		
		this.permissions = permissions;
		this.typeface = FontHelper.getRegularTypeface(getContext());
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (dialogLayout != null) {
				dialogLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.content_noti_dialog_slide_up));
			}
		}
	}

	@Override
	public void show() {

		super.show();
		
		animating = false;
		if (dialogLayout != null) {
			dialogLayout.clearAnimation();
			dialogLayout.setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Call setItemLayout and setLayout before the first show(), since onCreate reads the ids only
	 * then. Item layouts need tv_permission_name and tv_permission_hint.
	 */
	public void setItemLayout(int itemLayout) {
		this.itemLayoutRes = itemLayout;
	}
	
	public void setLayout(int layoutRes) {
		this.layoutRes = layoutRes;
	}
	
	/**
	 * Every '#' opens a grey font tag and every '%' closes it. For example, "Allow #Camera%"
	 * becomes "Allow <font color='#454545'>Camera</font>". A literal '#' or '%' therefore cannot
	 * be shown.
	 */
	private Spanned formatHtml(String text) {
		text = text.replaceAll("#", "<font color='#454545'>");
		text = text.replaceAll("%", "</font>");
		
		return Html.fromHtml(text);
	}
	
	/**
	 * Returns null for an unloaded entry, and onCreate skips it. When DisplayHelper exists, the
	 * typeface is re-applied with scaled font sizes. Margins on ly_permission_item change only for
	 * a custom display ratio.
	 */
	private View createPermissionView(PermissionEntry entry, int layoutRes) {
		
		if (!entry.isLoaded()) {
			Logger2.debug("HJ", "Parse failed");
		} else {
			View permissionView = getLayoutInflater().inflate(layoutRes, null);
			
			TextView name = (TextView) permissionView.findViewById(R.id.tv_permission_name);
			TextView hint = (TextView) permissionView.findViewById(R.id.tv_permission_hint);

			name.setTypeface(typeface);
			name.setText(entry.getLabel());
			
			hint.setTypeface(typeface);
			hint.setText(entry.getDescription());
			
			if (displayConfig != null) {
				displayConfig.applyTypefaceAndSize(typeface, R.dimen.custom_dialog_permission_item_title_font_size, new TextView[]{name});
				displayConfig.applyTypefaceAndSize(typeface, R.dimen.custom_dialog_permission_item_hint_font_size, new TextView[]{hint});
				
				if (displayConfig.isCustomRatio()) {
					View parent = permissionView.findViewById(R.id.ly_permission_item);
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) parent.getLayoutParams();
					lp.leftMargin = (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_item_margin_left);
					lp.topMargin = (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_item_margin_top);
					
					parent.setLayoutParams(lp);
				}				
			}
			
			return permissionView;
		}
		
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(layoutRes);
		displayConfig = DisplayHelper.getInstance(getContext());

		dialogLayout = (LinearLayout) findViewById(R.id.ly_dialog);
		// The outer wrapper that applyLayoutScale pads. The rows go into ly_permissions, found
		// below under the same local name.
		permissionWrapper = (LinearLayout) dialogLayout.findViewById(R.id.ly_permission_dialog_wrapper);
		
		okButton = (ScaleImageView) findViewById(R.id.btn_ok);
		if (okButton != null) {
			okButton.setOnClickListener(okListener);
		} 
		
		titleView = (TextView) findViewById(R.id.tv_permission_title);
		titleText = formatHtml(getContext().getResources().getString(R.string.permission_title));
		titleView .setText(titleText);

		
		// load permissions
		if (permissions != null) {
			
			LinearLayout permissionWrapper = (LinearLayout) findViewById(R.id.ly_permissions);
			
			List<PermissionEntry> parsed = new ArrayList<PermissionEntry>();
			for (int i = 0; i < permissions.length; i++ ) {
				
				PermissionEntry pEntry = new PermissionEntry(permissions[i]);
				// Every new entry is added to parsed, even one that produced no view. An unloaded
				// one can never match a later entry, because equals needs the listed entry to be
				// loaded.
				if (!parsed.contains(pEntry)) {
					View permissionView = createPermissionView(pEntry, itemLayoutRes);
					if (permissionView != null) {
						
						permissionWrapper.addView(permissionView);
					}
					
					parsed.add(pEntry);
				}
			}
			
		}
		
		// The optional spacer is given the navigation bar height so content clears the soft keys.
		softKeyView = findViewById(R.id.dummy_softkey);
		if (softKeyView != null) {
			
			if (getContext() != null) {
				int navigationBarHeight = DisplayHelper.getInstance(getContext()).getNavigationBarHeight();
				DisplayHelper.setHeight(navigationBarHeight, softKeyView);
			}
		}		

		applyLayoutScale();

	}
	
	/**
	 * The title size applies whenever DisplayHelper exists. Wrapper padding, title margin and the
	 * scaled 60 dp button height apply only for a custom ratio.
	 */
	private void applyLayoutScale() {

		if (displayConfig != null) {
			displayConfig.applyTypefaceAndSize(typeface, R.dimen.custom_dialog_permission_title_font_size, new TextView[]{titleView});
			
			if (displayConfig.isCustomRatio()) {
				// apply scale
				if (permissionWrapper != null) {
					int permissionWrapperPaddingLR = (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_wrapper_padding_lr);
					permissionWrapper.setPadding(
							permissionWrapperPaddingLR,  (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_wrapper_padding_top),
							permissionWrapperPaddingLR, (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_wrapper_padding_bottom));					
				}

				if (titleView != null) {
					ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
					lp.bottomMargin = (int) displayConfig.scaleDimenIdToPx(R.dimen.custom_dialog_permission_title_margin_bottom);
					
					titleView.setLayoutParams(lp);
				}
				
				if (okButton != null) {
					okButton.getLayoutParams().height = displayConfig.scaleDpToPx(60);
				}
			}				
			
		}		
		
	}
	
	@Override
	public void dismiss() {

		// The real Dialog.dismiss runs only from onAnimationEnd, after the panel is made
		// INVISIBLE.
		if (animating) {
			return;
		}
		
		if (dialogLayout != null) {
			Animation slideUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
			slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					animating = true;
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					if (dialogLayout != null) {
						dialogLayout.setVisibility(View.INVISIBLE);
					}
					
					animating = false;
					PermissionDialog.super.dismiss();
				}
			});

			dialogLayout.startAnimation(slideUpAnim);			
		}
	}

	/**
	 * false skips both the animation and the animating check.
	 */
	public void dismissAnimated(boolean animated) {
		if (animated) {
			dismiss();
		} else {
			super.dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		
		if (cancelListener != null) {
			// cancelListener gets a null View. For a cancelable dialog, super.onBackPressed then
			// cancels, which goes through the animated dismiss().
			cancelListener.onClick(null);
		}
		
		super.onBackPressed();
	}
	
}
