/*
 * Shows a panel of share-app tiles and an optional ad slot, and passes the tapped app's
 * ThumbnailItem to a ShareListener. init subscribes to PlaceEvent on the event bus. It then
 * attaches the "place_share" ad view at once if AdManager already has one, or asks AdManager to
 * load it. Tiles come from ShareAppManager's cached list, or from a list loaded on an io thread
 * and delivered on the main thread; when init runs without a context, loadPending defers that load
 * to onAttach. Enter and exit animations fade the background and slide the bottom layout over 300
 * ms, and onDestroy clears the subscription and releases ShareAppManager.
 */
package com.cysavan.android.gpulumera.edit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.constraint.ConstraintLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.ad.AdManager;
import com.cysavan.android.gpulumera.ad.PlaceEvent;
import com.cysavan.android.gpulumera.base.CandyFragment;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.e.ThumbnailItem;
import com.cysavan.android.gpulumera.share.ShareAppManager;
import com.elvaren.base.display.DisplayHelper;
import com.elvaren.base.ui.ScaleImageView;
import com.elvaren.base.util.FontHelper;
import com.elvaren.base.util.Log2;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ShareFragment extends CandyFragment {

	/**
	 * Receives the item behind the tapped tile; this fragment performs no sharing itself.
	 */
	public interface ShareListener {
		void onShareTargetSelected(ThumbnailItem item);
	}

	private LinearLayout appRowOne;
	private LinearLayout appRowTwo;
	private ScaleImageView cancelButton;
	private ConstraintLayout bottomLayout;

	private FrameLayout adFrame;
	private View backgroundView;

	/**
	 * Set through newInstance; when it is null, tile taps do nothing.
	 */
	private ShareFragment.ShareListener listener;
	public static final String TAG = "ShareFragment";
    private DisplayHelper displayHelper;
    /**
     * Holds the PlaceEvent subscription made in init; onDestroy clears it so the handler stops
     * calling attachPlaceShare.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set by init when getContext() is null, so that onAttach runs loadShareTargets once a context
     * exists.
     */
    private boolean loadPending;


    /**
     * Factory that wires the listener into the new instance before it is shown.
     */
    public static ShareFragment newInstance(ShareFragment.ShareListener listener) {
		ShareFragment fragment = new ShareFragment();
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_share;
	}

	@Override
	protected void findViews(View view) {
		// The casts must match the view types declared in fragment_share.
		bottomLayout = (ConstraintLayout) view.findViewById(R.id.layout_bottom);
		cancelButton = (ScaleImageView) view.findViewById(R.id.btn_cancel);

		appRowTwo = (LinearLayout) view.findViewById(R.id.layout_app_2);
		appRowOne = (LinearLayout) view.findViewById(R.id.layout_app_1);

		adFrame = (FrameLayout) view.findViewById(R.id.frame_ad);
		backgroundView = view.findViewById(R.id.view_background);
	}

	@Override
	protected void init() {
		// Subscribing before the load request below means a PlaceEvent for "place_share" that
		// arrives once the ad is ready attaches it.
		disposables.add(
				com.elvaren.base.util.EventBus.getInstance()
						.subscribe(PlaceEvent.class, (e) -> onShareEvent(e))
		);
		displayHelper = DisplayHelper.getInstance(getActivity());

		// An ad view AdManager already holds is attached now; otherwise a load is requested and
		// onShareEvent attaches the ad when the matching event arrives.
		if (isPlaceShareAvailable())  {
			attachPlaceShare();
		} else {
			AdManager.getInstance().loadAd(getContext(), "place_share");
		}

		cancelButton.setOnClickListener(view -> onCancel(view));

		if (getContext() != null) {
			loadShareTargets();
		} else {
			loadPending = true;
		}
	}

	/**
	 * Events for other places are ignored, and a repeated matching event does not add the view
	 * twice because attachPlaceShare checks adFrame first.
	 */
	private void onShareEvent(PlaceEvent e) throws Exception {
		if (e.matches("place_share")) {
			attachPlaceShare();
		}
	}

	/**
	 * Closes the fragment through remove() without notifying the listener.
	 */
	private void onCancel(View v) {
		remove();
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (loadPending) {
			loadShareTargets();
		}
	}

	/**
	 * A non-empty cached list is shown straight away; otherwise the list is loaded asynchronously,
	 * and if there is no activity to supply a context the fragment removes itself instead.
	 */
	private void loadShareTargets() {
		ArrayList<ThumbnailItem> thumbItems = ShareAppManager.getInstance().getCachedApps();
		if (thumbItems != null && thumbItems.size() > 0) {
			showShareTargets(thumbItems);
		} else {
			Activity activity = getActivity();
			if (activity != null) {
				// The result is delivered on the main thread because onLoaded builds views;
				// CameraAppState.isKoreanLocale is passed to ShareAppManager unchanged.
				ShareAppManager.getInstance().loadApps(getActivity().getApplicationContext(), CameraAppState.isKoreanLocale)
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Observer<ArrayList<ThumbnailItem>>() {
							@Override
							public void onSubscribe(Disposable d) {

							}

							@Override
							public void onNext(ArrayList<ThumbnailItem> arrayList) {
								onLoaded(arrayList);
							}

							@Override
							public void onError(Throwable e) {
								// Errors are only logged, and no tiles are added.
								Log2.Logger2.e("load share error : "+e.getLocalizedMessage());
							}

							@Override
							public void onComplete() {

							}
						});
            } else {
                remove();
            }
		}
	}

	/**
	 * Drops the result when the fragment has lost its context, since showShareTargets needs it for
	 * getString and for building views.
	 */
	public void onLoaded(ArrayList<ThumbnailItem> thumbItems) {
		if (getContext() != null) {
			showShareTargets(thumbItems);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the PlaceEvent handler before ShareAppManager is released.
		disposables.clear();
		if (ShareAppManager.getInstance() != null) {
			ShareAppManager.getInstance().release();
		}
	}


	/**
	 * Matches each target's name case-insensitively against fixed package names, "...", or the SMS
	 * package reported by ShareAppManager, to choose a label and a fallback icon. Only indexes 0
	 * to 4 become tiles in appRowOne.
	 */
	private void showShareTargets(List<ThumbnailItem> targets) {
		if (targets != null && targets.size() > 0) {
			for (int i = 0; i<targets.size(); i++) {
			    // These defaults remain when the name matches none of the cases below.
			    String name = "";
				int imgDefaultResId = -1;
				Drawable drawable = targets.get(i).getDrawable();

				if (targets.get(i).getName().equalsIgnoreCase("com.kakao.talk")) {
					name = getString(R.string.share_kakaotalk);
					imgDefaultResId = R.drawable.share_ic_kakaotalk;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.instagram.android")) {
					name = getString(R.string.share_instagram);
					imgDefaultResId = R.drawable.share_ic_insta;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.facebook.katana")) {
					name = getString(R.string.share_facebook);
					imgDefaultResId = R.drawable.share_ic_facebook;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.kakao.story")) {
					name = getString(R.string.share_kakaostory);
					imgDefaultResId = R.drawable.share_ic_kakaostory;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.pinterest")) {
					name = getString(R.string.share_pinterest);
					imgDefaultResId = R.drawable.share_ic_pinterest;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.facebook.orca")) {
					name = getString(R.string.share_facebook_orca);
					imgDefaultResId = R.drawable.share_ic_orca;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.twitter.android")) {
					name = getString(R.string.share_twitter);
					imgDefaultResId = R.drawable.share_ic_twitter;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.whatsapp")) {
					name = getString(R.string.share_whatapp);
					imgDefaultResId = R.drawable.share_ic_whatsapp;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.tumblr")) {
					name = getString(R.string.share_tumblr);
					imgDefaultResId = R.drawable.share_ic_tumblr;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.tencent.minihd.qq")) {
					name = getString(R.string.share_tencent_qq);
					imgDefaultResId = R.drawable.share_ic_tencent;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.tencent.mm")) {
					name = getString(R.string.share_tencent);
					imgDefaultResId = R.drawable.share_ic_wechat;
				} else if (targets.get(i).getName().equalsIgnoreCase("jp.naver.line.android")) {
					name = getString(R.string.share_line);
					imgDefaultResId = R.drawable.share_ic_line;
				} else if (targets.get(i).getName().equalsIgnoreCase("com.google.android.apps.plus")) {
					name = getString(R.string.share_google_plus);
					imgDefaultResId = R.drawable.share_ic_googleplus;
				} else if (targets.get(i).getName().equalsIgnoreCase("...")) {
					name = getString(R.string.share_more);
					imgDefaultResId = R.drawable.share_ic_more;
				} else if (targets.get(i).getName().equalsIgnoreCase(ShareAppManager.getInstance().getSmsPackageName())) {
					name = getString(R.string.share_sms);
					imgDefaultResId = R.drawable.share_ic_sms;
				}
				// Example: with 7 targets, indexes 0 to 4 get tiles and 5 to 6 get none, but the
				// whole list is still passed to onTargetClick.
				if (i<5) {
					if (appRowOne != null) {
						ViewGroup layout = null;
						// The target's own drawable is preferred; the resource icon picked above
						// is used only when the drawable is null.
						if (drawable != null) {
							layout = createDrawableItem(name, drawable, i);
						} else {
							layout = createIconItem(name, imgDefaultResId, i);
						}
						// Each tile is tagged with i by its builder, and this lambda hands over
						// the full list so the tag can be mapped back to a target.
						layout.setOnClickListener(v -> onTargetClick(targets, v));
						appRowOne.addView(layout);
						// The row becomes visible once it holds at least one tile.
						if (appRowOne.getVisibility() != View.VISIBLE) {
							appRowOne.setVisibility(View.VISIBLE);
						}
					}
				}
			}

		}
	}

	/**
	 * Reads the Integer position tag and bounds-checks it against the list the tile was built from
	 * before calling the listener.
	 */
	private void onTargetClick(List targets, View v) {
		if (listener != null) {
			int index = (int) v.getTag();
			if (index >= 0 && targets.size() > index && targets.get(index) != null) {
				listener.onShareTargetSelected((ThumbnailItem) targets.get(index));
			}
		}
	}

	/**
	 * True only when AdManager can return a view for "place_share" at this moment.
	 */
	private boolean isPlaceShareAvailable() {
		boolean available = false;
		View adView = AdManager.getInstance().getAdView(getContext(), "place_share");
		if (adView != null) {
			available = true;
		}
		return available;
	}

	private ViewGroup createIconItem(String text, int iconId, int position) {
		// Five equal tiles span the screen width minus 20 dp on each side; for example, a 1080 px
		// screen at 3 px per dp gives (1080 - 120) / 5 = 192 px per tile, with a tile height of 92
		// dp.
		int width = (int) ((CameraAppState.screenSize.x - displayHelper.dpToPx(20) * 2) / 5);
        int height = (int) DisplayHelper.getInstance(getContext()).dpToPx(92);

        LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.CENTER);

		ImageView icon = new ImageView(getActivity());
        int iconSize = (int)DisplayHelper.getInstance(getContext()).dpToPx(36);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(iconSize, iconSize);
		icon.setLayoutParams(lllp);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageResource(iconId);
		layout.addView(icon);

		TextView textView = new TextView(getActivity());
        // The label row is 12 dp high, sits 6 dp below the 36 dp icon and uses 9 dp text.
        int textHeight = (int)DisplayHelper.getInstance(getContext()).dpToPx(12);
		lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textHeight);
		lllp.topMargin = (int)DisplayHelper.getInstance(getContext()).dpToPx(6);
		textView.setLayoutParams(lllp);
		textView.setText(text);
		textView.setTextColor(Color.parseColor("#454545"));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
		textView.setTypeface(FontHelper.getTypeface(getContext()));
		layout.addView(textView);

		// The tag is the index into the targets list, which onTargetClick reads back.
		layout.setTag(position);

		return layout;
	}

	/**
	 * Builds the same layout as createIconItem, but the icon comes from the target's own drawable
	 * instead of a resource id.
	 */
	private ViewGroup createDrawableItem(String text, Drawable drawable, int position) {
		int width = (int) ((CameraAppState.screenSize.x - displayHelper.dpToPx(20) * 2) / 5);
        int height = (int) DisplayHelper.getInstance(getContext()).dpToPx(92);

        LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVerticalGravity(Gravity.CENTER);

		ImageView icon = new ImageView(getActivity());
        int iconSize = (int)DisplayHelper.getInstance(getContext()).dpToPx(36);
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(iconSize, iconSize);
		icon.setLayoutParams(lllp);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setImageDrawable(drawable);
		layout.addView(icon);

		TextView textView = new TextView(getActivity());
        int textHeight = (int)DisplayHelper.getInstance(getContext()).dpToPx(12);
		lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, textHeight);
		lllp.topMargin = (int)DisplayHelper.getInstance(getContext()).dpToPx(6);
		textView.setLayoutParams(lllp);
		textView.setText(text);
		textView.setTextColor(Color.parseColor("#454545"));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9f);
		textView.setTypeface(FontHelper.getTypeface(getContext()));
		layout.addView(textView);

		layout.setTag(position);

		return layout;
	}

	private void setListener(ShareListener listener) {
		this.listener = listener;
	}

	/**
	 * Starts removal, then still returns whatever the base class returns.
	 */
	@Override
	public boolean onBackPressed() {
		remove();
		return super.onBackPressed();
	}

    @Override
    protected void enterAnim(AnimatorListenerAdapter listener) {
        onPreEnterAnim();
        // The start state matches the animator's first frame, fully transparent and 300 px down,
        // so the layout does not appear before the first update.
        bottomLayout.setAlpha(0f);
        bottomLayout.setTranslationY(300f);

        // The property names only serve as keys for getAnimatedValue; applyEnterFrame copies the
        // values onto the views by hand.
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", 0f, 1f);
        PropertyValuesHolder translationHolder = PropertyValuesHolder.ofFloat("trans_pvh", 300f, 0f);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaHolder, translationHolder);
        animator.addUpdateListener(animation -> applyEnterFrame(alphaHolder, translationHolder, animation));
        animator.setDuration(300);
        if (listener != null) {
            animator.addListener(listener);
        }
        // Added after the caller's listener, this one runs onPostEnterAnim once the slide-in ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onPostEnterAnim();
            }
        });
        animator.start();
    }

    private void applyEnterFrame(PropertyValuesHolder alphaHolder, PropertyValuesHolder translationHolder, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue(alphaHolder.getPropertyName());
        float translationY = (float) animator.getAnimatedValue(translationHolder.getPropertyName());

        // The background only fades, while the bottom layout both fades and slides.
        backgroundView.setAlpha(alpha);
        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(translationY);
    }


    @Override
    protected void exitAnim(AnimatorListenerAdapter listener) {
        // Starts from root's current alpha and translation, not bottomLayout's, and ends fully
        // transparent and 300 px down.
        PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat("alpha_pvh", root.getAlpha(), 0f);
        PropertyValuesHolder translationHolder = PropertyValuesHolder.ofFloat("trans_pvh", root.getTranslationY(), 300f);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(alphaHolder, translationHolder);
        animator.addUpdateListener(animation -> applyExitFrame(alphaHolder, translationHolder, animation));
        animator.setDuration(300);
        animator.addListener(listener);
        animator.start();
    }

    private void applyExitFrame(PropertyValuesHolder alphaHolder, PropertyValuesHolder translationHolder, ValueAnimator animator) {
        float alpha = (float) animator.getAnimatedValue(alphaHolder.getPropertyName());
        float translationY = (float) animator.getAnimatedValue(translationHolder.getPropertyName());

        backgroundView.setAlpha(alpha);
        bottomLayout.setAlpha(alpha);
        bottomLayout.setTranslationY(translationY);
    }

	/**
	 * Moves the ad view into adFrame: it detaches the view from any earlier parent, hides its
	 * tv_text title when that is empty, and adds it only if adFrame does not already contain it.
	 */
	private void attachPlaceShare() {
		View adView = AdManager.getInstance().getAdView(getContext(), "place_share");
		if (adView != null) {
			try {
				// A view can have only one parent, so the ad is detached from wherever it was
				// shown before.
				ViewParent vp = adView.getParent();
				if (vp != null && vp instanceof ViewGroup) {
					((ViewGroup)vp).removeView(adView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 타이틀 제거
			TextView tvText = (TextView) adView.findViewById(R.id.tv_text);
			// The title is hidden only when it has no text; a title with text stays visible.
			if (tvText != null) {
				if (tvText.getText() == null || tvText.getText().length() == 0) {
					tvText.setVisibility(View.GONE);
				}
			}

			if (adFrame != null && adFrame.indexOfChild(adView) == -1) {
				try {
					// The parent is checked again right before addView, which throws if the view
					// still has a parent.
					ViewParent vp = adView.getParent();
					if (vp != null && vp instanceof ViewGroup) {
						((ViewGroup)vp).removeView(adView);
					}

					adFrame.addView(adView);
					// The frame becomes visible only after the ad has been added successfully.
					adFrame.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
