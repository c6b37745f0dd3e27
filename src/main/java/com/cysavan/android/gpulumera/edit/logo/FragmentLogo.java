/*
 * The editor sets the listeners, the photo path, the start index and the start state before the
 * fragment builds its views. init then reads the photo's EXIF date, builds the adapter over
 * LogoDateStamp and, once the view is posted, sends the start stamp and onApply. Each tap sends a
 * row through select, which stores the index, passes the stamp's drawable (null for "no stamp")
 * and sends onReset on "no stamp". logoIndex and hidden together decide what getLogoIndex reports.
 */
package com.cysavan.android.gpulumera.edit.logo;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.base.CandyFragment;

/**
 * The editor's watermark panel: a list of date stamps (LogoDateStamp's formats, dated from the
 * photo's EXIF time) with a "no stamp" row first, and a check that marks the saved photo as
 * stamped. Choosing a row hands its drawable to the editor, which previews and later draws it.
 */
public class FragmentLogo extends CandyFragment {

	public interface DrawableListener {
		/** @param drawable the chosen stamp, or null for "no stamp" */
		void onDrawableChanged(Drawable drawable);
	}

	public interface ApplyListener {
		/** The panel is laid out; the editor makes room for it. */
		void onApply();
	}

	public interface ResetListener {
		/** "No stamp" was chosen. */
		void onReset();
	}

	private View parentView;
	private DrawableListener drawableListener;
	private ApplyListener applyListener;
	private ResetListener resetListener;
	private LogoDateStamp logoManager;
	private LogoAdapter adapter;
	private RecyclerView logoList;
	private CheckBox tagCheck;
	private String logoPath;
	/**
	 * The stamp index; -1, or any negative value, means no stamp.
	 */
	private int logoIndex = -1;
	/**
	 * When true, getLogoIndex reports -1 whatever logoIndex holds.
	 */
	private boolean hidden;
	private boolean tagged;

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public void setDrawableListener(DrawableListener listener) {
		this.drawableListener = listener;
	}

	public void setApplyListener(ApplyListener listener) {
		this.applyListener = listener;
	}

	public void setResetListener(ResetListener listener) {
		this.resetListener = listener;
	}

	/** @param hidden true to open with "no stamp" chosen */
	public void setInitialState(boolean hidden) {
		this.hidden = hidden;
	}

	public void setLogoIndex(int index) {
		this.logoIndex = index;
	}

	/** The photo whose EXIF time the stamps show. */
	public void setLogoPath(String path) {
		this.logoPath = path;
	}

	public void setTagged(boolean tagged) {
		this.tagged = tagged;
		if (tagCheck != null) {
			tagCheck.setChecked(tagged);
		}
	}

	public int getLogoIndex() {
		// For example, with logoIndex 2 and hidden true, this returns -1.
		return hidden ? -1 : logoIndex;
	}

	public int getSelectedLogo() {
		return getLogoIndex();
	}

	public boolean isChecked() {
		// Before findViews has run, this falls back to the value given to setTagged.
		return tagCheck != null ? tagCheck.isChecked() : tagged;
	}

	public boolean isLogoHidden() {
		return hidden || logoIndex < 0;
	}

	public int getLogoHeight() {
		// Returns 0 until the root view exists.
		return root != null ? root.getHeight() : 0;
	}

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_logo;
	}

	@Override
	protected void findViews(View rootView) {
		logoList = rootView.findViewById(R.id.list_logo);
		tagCheck = rootView.findViewById(R.id.cb_logo_tag);
	}

	@Override
	protected void init() {
		logoManager = LogoDateStamp.getInstance(getContext());
		// The date is read before applyDefault and before the adapter is built, so the stamps the
		// list shows carry the photo's date.
		logoManager.readExifDate(logoPath);
		logoManager.applyDefault();

		tagCheck.setChecked(tagged);
		adapter = new LogoAdapter(getContext(), logoManager);
		adapter.setSelectable(true);
		adapter.setSelectedIndex(getLogoIndex());
		// Adapter positions are one ahead of stamp indices: position 0 becomes select(-1), "no
		// stamp", and position 3 becomes stamp 2.
		adapter.setLogoListener(position -> select(position - 1));
		logoList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
		logoList.setAdapter(adapter);

		// Queued on root, so it runs after init returns. The start stamp goes out only when one is
		// chosen, but onApply always goes out.
		root.post(() -> {
			if (getLogoIndex() > -1 && drawableListener != null) {
				drawableListener.onDrawableChanged(stampAt(getLogoIndex()));
			}
			if (applyListener != null) {
				applyListener.onApply();
			}
		});
	}

	private Drawable stampAt(int index) {
		// An index outside the list gives null, the same drawable as "no stamp".
		return index >= 0 && index < logoManager.getStampItems().size() ? logoManager.getStampItems().get(index) : null;
	}

	private void select(int index) {
		logoIndex = index;
		// Any negative index hides the stamp. The drawable listener still hears about it, with
		// null, before onReset.
		hidden = index < 0;
		if (drawableListener != null) {
			drawableListener.onDrawableChanged(stampAt(index));
		}
		if (hidden && resetListener != null) {
			resetListener.onReset();
		}
	}

	/** Closes the panel; the chosen stamp stays with the editor. */
	public void close() {
		remove();
	}

	/** Closes the panel and lets the editor drop the preview. */
	@Override
	public boolean onBackPressed() {
		remove();
		// The key is always consumed.
		return true;
	}
}
