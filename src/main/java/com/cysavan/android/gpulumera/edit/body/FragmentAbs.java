/*
 * Overlays one of several sets of body images (abs, chest or breast, picked by setMode) on a
 * bitmap through a ControllerView and renders the result. applyLayoutSizes wires the views, fills
 * the thumbnail list for the chosen type and gives it to a horizontal BeautyAdapter. The adapter's
 * selection callbacks either load the picked image into the controller or, through onSelected,
 * show a download-with-ad child fragment that clears the item's lock flag when it ends. An edit
 * panel and an adjust panel with opacity and saturation seek bars slide in and out by rewriting
 * translationY through a ConstraintSet on each frame, and back presses close them innermost first.
 * apply renders the controller's output on a computation thread and delivers it on the main
 * thread.
 */
package com.cysavan.android.gpulumera.edit.body;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.cysavan.android.gpulumera.edit.beauty.BeautyAdapter;
import com.cysavan.android.gpulumera.edit.beauty.BeautyItem;
import com.cysavan.android.gpulumera.edit.beauty.JPBeautyFragment;
import com.cysavan.android.gpulumera.ui.DownloadWithAdFragment;
import com.elvaren.base.ui.ScaleImageView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.ArrayList;

public class FragmentAbs extends JPBeautyFragment implements SeekBar.OnSeekBarChangeListener, BeautyAdapter.SelectionListener
{
    /**
     * Chooses which of the four image sets applyLayoutSizes loads; its name() also goes to the
     * adapter and forms the per-item lock preference keys written in onSelected.
     */
    public enum AbsType
    {
        MALE,
        FEMALE,
        PECS,
        FEMALE_BREAST,
    }

    /**
     * Returns a fragment in MALE mode; call setMode before the view is built, because
     * applyLayoutSizes reads absType only once to fill the list.
     */
    public static FragmentAbs newInstance()
    {
        return new FragmentAbs();
    }

    public void setMode(AbsType absType)
    {
        this.absType = absType;
    }

    @Override
    protected void init()
    {
        undoRedoEnabled = true;
    }

    /**
     * Runs once while the view is built: it reads the guide preference, binds every view, sizes
     * three rows from CameraAppState, fills thumbs for absType and only then creates the adapter,
     * so the adapter always sees the full list.
     */
    @Override
    protected void applyLayoutSizes(View v)
    {
        super.applyLayoutSizes(v);

        // The guide flag defaults to true when the preference has never been written, so a first
        // visit shows the guide.
        guideEnabled = getPref().getBoolean("is_enable_abs_guide", true);

        undoRedoLayout = null;
        resetButton = null;

        rootLayout = v.findViewById(R.id.ly_root);
        absList = v.findViewById(R.id.list_abs);
        bottomSpace = v.findViewById(R.id.space_bottom);
        editMenuLayout = v.findViewById(R.id.layout_edit_menu);
        editLayout = v.findViewById(R.id.layout_edit);
        adjustLayout = v.findViewById(R.id.layout_adjust);
        // Registering a click listener, even a no-op one, makes the panel clickable, so taps on it
        // are consumed instead of falling through to the views behind it.
        adjustLayout.setOnClickListener(FragmentAbs::onClickIgnored);
        closeButton = v.findViewById(R.id.btn_edit_close);
        closeButton.setOnClickListener(this::onCloseClick);
        editModeButton = v.findViewById(R.id.btn_edit_mode);
        editModeButton.setOnClickListener(this::onEditModeClick);
        editAdjustButton = v.findViewById(R.id.btn_edit_adjust);
        editAdjustButton.setOnClickListener(this::onEditAdjustClick);
        directOpacityButton = v.findViewById(R.id.btn_direct_opacity);
        directOpacityButton.setOnClickListener(this::onDirectOpacityClick);
        editModeText = v.findViewById(R.id.tv_edit_mode);
        editModeIcon = v.findViewById(R.id.iv_edit_mode);
        opacitySeekBar = v.findViewById(R.id.sb_opacity);
        opacitySeekBar.setOnSeekBarChangeListener(this);
        saturationSeekBar = v.findViewById(R.id.sb_saturation);
        saturationSeekBar.setOnSeekBarChangeListener(this);

        // The ConstraintSet copies the layout's current constraints, changes only the three
        // heights, and applies them back; the edit panel's height also includes the bottom margin,
        // so it covers the space strip below the menu.
        ConstraintSet set = new ConstraintSet();
        set.clone(rootLayout);
        set.constrainHeight(absList.getId(), CameraAppState.thumbListHeight);
        set.constrainHeight(bottomSpace.getId(), CameraAppState.bottomMarginHeight);
        set.constrainHeight(editLayout.getId(), CameraAppState.editMenuHeight + CameraAppState.bottomMarginHeight);
        set.applyTo(rootLayout);

        controller = v.findViewById(R.id.controller);
        controller.setSource(bitmap, imageSize, this);

        // Each case adds ten items, and thumbs index i matches adapter position i + 1, because
        // position 0 stands for no overlay in onBeforeSelect. With the guide enabled, each case
        // posts its own guide event and sets simpleName with a type suffix.
        switch (absType)
        {
            case MALE:
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_01, R.drawable.abs_male_01));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_02, R.drawable.abs_male_02));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_03, R.drawable.abs_male_03));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_04, R.drawable.abs_male_04));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_05, R.drawable.abs_male_05));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_06, R.drawable.abs_male_06));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_07, R.drawable.abs_male_07));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_08, R.drawable.abs_male_08));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_09, R.drawable.abs_male_09));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_male_10, R.drawable.abs_male_10));
                if (guideEnabled)
                {
                    simpleName = getClass().getSimpleName() + "male";
                    postEditEvent(R.raw.guide_abs_male, R.string.guide_abs);
                }
                break;
            case FEMALE:
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_01, R.drawable.abs_female_01));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_02, R.drawable.abs_female_02));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_03, R.drawable.abs_female_03));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_04, R.drawable.abs_female_04));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_05, R.drawable.abs_female_05));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_06, R.drawable.abs_female_06));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_07, R.drawable.abs_female_07));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_08, R.drawable.abs_female_08));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_09, R.drawable.abs_female_09));
                thumbs.add(new BeautyItem(R.drawable.thumb_abs_female_10, R.drawable.abs_female_10));
                if (guideEnabled)
                {
                    simpleName = getClass().getSimpleName() + "female";
                    postEditEvent(R.raw.guide_abs_female, R.string.guide_abs);
                }
                break;
            case PECS:
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_01, R.drawable.chest_01));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_02, R.drawable.chest_02));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_03, R.drawable.chest_03));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_04, R.drawable.chest_04));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_05, R.drawable.chest_05));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_06, R.drawable.chest_06));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_07, R.drawable.chest_07));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_08, R.drawable.chest_08));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_09, R.drawable.chest_09));
                thumbs.add(new BeautyItem(R.drawable.thumb_chest_10, R.drawable.chest_10));
                if (guideEnabled)
                {
                    simpleName = getClass().getSimpleName() + "chest";
                    postEditEvent(R.raw.guide_chest, R.string.guide_abs);
                }
                break;
            case FEMALE_BREAST:
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_01, R.drawable.breast_01));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_02, R.drawable.breast_02));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_03, R.drawable.breast_03));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_04, R.drawable.breast_04));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_05, R.drawable.breast_05));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_06, R.drawable.breast_06));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_07, R.drawable.breast_07));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_08, R.drawable.breast_08));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_09, R.drawable.breast_09));
                thumbs.add(new BeautyItem(R.drawable.thumb_breast_10, R.drawable.breast_10));
                if (guideEnabled)
                {
                    simpleName = getClass().getSimpleName() + "female_breast";
                    postEditEvent(R.raw.guide_female_breast, R.string.guide_female_breast);
                }
                break;
            default:
                break;
        }

        downloadLayout = v.findViewById(R.id.ly_download);

        // Exactly one postEditEvent call happens per build: the chosen case posts one when the
        // guide is on, and this line posts the -1, -1 form when it is off.
        if (!guideEnabled) postEditEvent(-1, -1);

        adapter = new BeautyAdapter(getContext(), thumbs, absType.name(), this);
        absList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        absList.setAdapter(adapter);
        originalButton.setOnTouchListener(originalTouchListener);
        moveButton.setOnClickListener(this::onConfirmClick);
        backAllowed = true;
    }

    /**
     * Closes one level per tap: the adjust panel if it is open, otherwise the edit panel.
     */
    private void onCloseClick(View v)
    {
        if (adjustLayout.getVisibility() == View.VISIBLE)
        {
            setAdjustLayoutVisible(false);
        }
        else
        {
            setEditLayoutVisible(false);
        }
    }

    /**
     * toggleMode returns the controller's new mode, which then relabels the mode button.
     */
    private void onEditModeClick(View v)
    {
        if (controller != null)
        {
            updateModeIcon(controller.toggleMode());
        }
    }

    private void onEditAdjustClick(View v)
    {
        setAdjustLayoutVisible(true);
    }

    /**
     * Opens the edit panel if needed, then flips the adjust panel. Visibility changes are made in
     * posted runnables, so the adjust check here still sees the state from before this tap.
     */
    private void onDirectOpacityClick(View v)
    {
        if (editLayout.getVisibility() != View.VISIBLE)
        {
            setEditLayoutVisible(true);
        }
        setAdjustLayoutVisible(adjustLayout.getVisibility() != View.VISIBLE);
    }

    /**
     * Closes any open panel, then flips move mode and passes it to the controller. The
     * direct-opacity button is hidden while moving and shown again afterwards. The move toggle is
     * skipped entirely when there is no controller.
     */
    private void onConfirmClick(View v)
    {
        if (adjustLayout.getVisibility() == View.VISIBLE)
        {
            setAdjustLayoutVisible(false);
        }
        if (editLayout.getVisibility() == View.VISIBLE)
        {
            setEditLayoutVisible(false);
        }
        if (controller != null)
        {
            toggleMove();
            controller.setMoving(moveActive);
            if (directOpacityButton != null)
            {
                directOpacityButton.setVisibility(moveActive ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    protected void releaseResources() { }

    /**
     * Stores the flag that makes originalTouchListener ignore touches once the fragment is
     * leaving.
     */
    @Override
    protected void setExiting(boolean exiting)
    {
        this.exiting = exiting;
    }

    /**
     * Each press does one thing, in this priority order: a download fragment that is still
     * downloading swallows the press, and an idle one is removed. Then an open adjust panel
     * closes, then an open edit panel. A press is swallowed while backAllowed is false, move mode
     * is left, and only then does the base class handle it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (getDownloadFragment() != null)
        {
            if (getDownloadFragment().isDownloading()) return true;

            getDownloadFragment().remove();
            return true;
        }
        else if (adjustLayout.getVisibility() == View.VISIBLE)
        {
            setAdjustLayoutVisible(false);
            return true;
        }
        else if (editLayout.getVisibility() == View.VISIBLE)
        {
            setEditLayoutVisible(false);
            return true;
        }
        else if (!backAllowed)
        {
            return true;
        }
        else if (moveActive)
        {
            // Both panels are closed by now, so this leaves move mode as the confirm button does.
            onConfirmClick(null);
            return true;
        }
        else
        {
            return super.onBackPressed();
        }
    }

    /**
     * Returning false vetoes the selection while move mode is on. For example, position 3 loads
     * the getTextRes value of thumbs.get(2) into the controller and shows the opacity button,
     * while position 0 passes -1 and hides it.
     */
    @Override
    public boolean onBeforeSelect(int position)
    {
        if (moveActive) return false;
        if (directOpacityButton != null)
        {
            directOpacityButton.setVisibility(position <= 0 ? View.GONE : View.VISIBLE);
        }
        if (controller != null)
        {
            controller.setResource((position > 0 ? thumbs.get(position - 1).getTextRes() : -1));
        }
        return true;
    }

    /**
     * Tapping the already selected item opens the edit panel, except in move mode.
     */
    @Override
    public void onSelectedAgain()
    {
        if (moveActive) return;
        setEditLayoutVisible(true);
    }

    /**
     * Shows the download-with-ad fragment for the item at thumbs index position - 1. When its
     * completion animation ends, the preference absType.name() + "lock" + position is set to false
     * (for example "FEMALElock3"). The item is then selected, every row is refreshed, and
     * onBeforeSelect loads the overlay. Nothing happens if the adapter is gone by then.
     */
    @Override
    public void onSelected(int position)
    {
        // Raises the download container above its siblings so the child fragment draws over the
        // list and panels.
        downloadLayout.bringToFront();

        DownloadWithAdFragment downloadWithAdFragment = DownloadWithAdFragment.newFragment(
            thumbs.get(position - 1).getTextRes(), "place_edit_abs_sticker_download");
        downloadWithAdFragment.setDownloadCompleteListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (adapter != null)
                {
                    if (getContext() != null)
                    {
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean(
                            absType.name() + "lock" + position, false).apply();
                    }
                    adapter.setSelectedPosition(position);
                    adapter.notifyDataSetChanged();

                    onBeforeSelect(position);
                }
            }
        });
        // Uses the same class-name tag that getDownloadFragment looks up. commitAllowingStateLoss
        // lets the commit go through even after the state has been saved, at the cost of not
        // restoring it later.
        getChildFragmentManager().beginTransaction().replace(R.id.ly_download,
            downloadWithAdFragment, DownloadWithAdFragment.class.getSimpleName()).commitAllowingStateLoss();
    }

    private DownloadWithAdFragment getDownloadFragment()
    {
        return (DownloadWithAdFragment)getChildFragmentManager().findFragmentByTag(
            DownloadWithAdFragment.class.getSimpleName());
    }

    /**
     * A GONE panel is first made INVISIBLE so it takes part in layout and has a real height by the
     * time the posted slide reads getHeight(). Bringing it to the front keeps it above the list
     * while it slides.
     */
    private void setEditLayoutVisible(boolean visible)
    {
        if (visible)
        {
            if (editLayout.getVisibility() == View.GONE)
            {
                editLayout.setVisibility(View.INVISIBLE);
            }
            rootLayout.bringChildToFront(editLayout);
            editLayout.post(this::slideInEditLayout);
        }
        else
        {
            editLayout.post(this::slideOutEditLayout);
        }
    }

    /**
     * Moves the panel up by its own height from wherever it is now. For example, a 240 px panel at
     * rest animates translationY from 0 to -240 over 300 ms, slowing down at the end.
     */
    private void slideInEditLayout()
    {
        editLayout.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), - editLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> applyEditSlideInFrame(set, animation));
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    /**
     * Each frame re-clones the root's constraints before setting translationY, so the set reused
     * across frames never applies stale values for other views.
     */
    private void applyEditSlideInFrame(ConstraintSet set, ValueAnimator animation)
    {
        float v = (float)animation.getAnimatedValue();
        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), v);
        set.applyTo(rootLayout);
    }

    /**
     * Slides back to translationY 0 and then ends INVISIBLE, not GONE, so the panel keeps its
     * size. Visibility checks against VISIBLE still report it open until this animation finishes.
     */
    private void slideOutEditLayout()
    {
        ValueAnimator animator = ValueAnimator.ofFloat(editLayout.getTranslationY(), 0);
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> applyEditSlideOutFrame(set, animation));
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                if (editLayout != null) editLayout.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void applyEditSlideOutFrame(ConstraintSet set, ValueAnimator animation)
    {
        float v = (float)animation.getAnimatedValue();
        set.clone(rootLayout);
        set.setTranslationY(editLayout.getId(), v);
        set.applyTo(rootLayout);
    }

    /**
     * The controller's toggleVisibility runs on every call in either direction, so each show has
     * to be matched by one hide to keep the controller in step with the panel.
     */
    private void setAdjustLayoutVisible(boolean visible)
    {
        if (controller != null) controller.toggleVisibility();
        if (visible)
        {
            if (adjustLayout.getVisibility() == View.GONE)
            {
                adjustLayout.setVisibility(View.INVISIBLE);
            }
            adjustLayout.post(this::slideInAdjustLayout);
        }
        else
        {
            adjustLayout.post(this::slideOutAdjustLayout);
        }
    }

    /**
     * Unlike the edit panel, the adjust panel first jumps down by its own height and then animates
     * up to 0. Its frames are applied through editMenuLayout, the parent that holds its
     * constraints.
     */
    private void slideInAdjustLayout()
    {
        adjustLayout.setTranslationY(adjustLayout.getHeight());
        adjustLayout.setVisibility(View.VISIBLE);

        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), 0);
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> applyAdjustSlideInFrame(set, animation));
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void applyAdjustSlideInFrame(ConstraintSet set, ValueAnimator animation)
    {
        float v = (float)animation.getAnimatedValue();
        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), v);
        set.applyTo(editMenuLayout);
    }

    /**
     * Slides down by its own height and ends INVISIBLE, which mirrors slideInAdjustLayout's
     * starting offset.
     */
    private void slideOutAdjustLayout()
    {
        ValueAnimator animator = ValueAnimator.ofFloat(adjustLayout.getTranslationY(), adjustLayout.getHeight());
        ConstraintSet set = new ConstraintSet();
        animator.addUpdateListener(animation -> applyAdjustSlideOutFrame(set, animation));
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                super.onAnimationEnd(animation);
                if (adjustLayout != null) adjustLayout.setVisibility(View.INVISIBLE);
            }
        });
        animator.setDuration(300L);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private void applyAdjustSlideOutFrame(ConstraintSet set, ValueAnimator animation)
    {
        float v = (float)animation.getAnimatedValue();
        set.clone(editMenuLayout);
        set.setTranslationY(adjustLayout.getId(), v);
        set.applyTo(editMenuLayout);
    }

    /**
     * The button shows the opposite mode: STRETCH gets the reshape icon and label, and any other
     * mode gets the stretch ones.
     */
    private void updateModeIcon(ControllerView.TransformMode mode)
    {
        editModeIcon.setImageResource(mode == ControllerView.TransformMode.STRETCH ?
            R.drawable.edit_btn_reshape : R.drawable.edit_btn_stretch);
        editModeText.setText(getString(mode == ControllerView.TransformMode.STRETCH ?
            R.string.abs_edit_reshape : R.string.abs_edit_stretch));
    }

    /**
     * fromUser is ignored, so changes made in code also reach the controller; the progress value
     * is passed through unscaled.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        switch (seekBar.getId())
        {
            case R.id.sb_opacity:
                if (controller != null) controller.setAbsAlpha(progress);
                break;
            case R.id.sb_saturation:
                if (controller != null) controller.setAbsSatu(progress);
                break;
            default:
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    /**
     * Called once rendering finishes, and enables sliding and the buttons.
     */
    @Override
    public void onRenderDone()
    {
        slideEnabled = true;
        showButtons(true);
    }

    @Override
    protected int getLayoutRes()
    {
        return R.layout.layout_abs;
    }

    /**
     * Returns null instead of a Single while the original button is held or the progress bar is
     * showing, so callers must check for null. Otherwise the render runs on a computation thread
     * and its result or error arrives on the main thread.
     */
    public Single<Bitmap> apply(final Bitmap source)
    {
        if (clickLocked)
        {
            return null;
        }
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE)
        {
            return null;
        }
        else
        {
            return Single.<Bitmap>create(emitter -> applyFilterTo(source, emitter))
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
        }
    }

    /**
     * A null or already recycled result is reported as an error naming which case happened, so
     * subscribers never receive an unusable bitmap.
     */
    private void applyFilterTo(Bitmap source, SingleEmitter<Bitmap> emitter) throws Exception
    {
        Bitmap result = controller.applyToBitmap(source);
        if (result == null || result.isRecycled())
            emitter.onError(new Throwable(
                "Bitmap is " + (result == null ? "null" : "recycled")));
        else
            emitter.onSuccess(result);
    }

    private static void onClickIgnored(View v)
    {

    }

    /**
     * Returning true for every event on the button keeps the press alive, so the view still gets
     * the matching UP or CANCEL after DOWN. Returning false while exiting lets the touch pass on
     * unhandled.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if (exiting) return false;

            if (v.getId() == R.id.btn_original)
            {
                // Holding the button hides the overlay and shows the original. Lifting it restores
                // the overlay. clickLocked blocks apply while the button is held.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        clickLocked = true;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original_sel);
                        controller.setOverlayHidden(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        clickLocked = false;
                        originalButton.setBackgroundResource(R.drawable.edit_btn_original);
                        controller.setOverlayHidden(false);
                        break;
                    }
                }

                // Runs after every event on the button, including moves, which repeat the current
                // clickLocked value.
                notifyEditImage(clickLocked);
            }

            return true;
        }
    };

    /**
     * Replaced from preferences in applyLayoutSizes; it only controls whether a guide event is
     * posted and the simpleName suffix is set.
     */
    private boolean guideEnabled = true;

    private AbsType absType = AbsType.MALE;
    private ConstraintLayout rootLayout;
    private RecyclerView absList;
    private Space bottomSpace;
    private ConstraintLayout editLayout;
    private ConstraintLayout editMenuLayout;
    private ImageView closeButton;
    private ImageView editModeIcon;
    private TextView editModeText;
    private ConstraintLayout editModeButton;
    private ConstraintLayout editAdjustButton;
    private ConstraintLayout adjustLayout;
    private SeekBar opacitySeekBar;
    private SeekBar saturationSeekBar;
    private ScaleImageView directOpacityButton;
    private ConstraintLayout downloadLayout;
    private ControllerView controller;

    private BeautyAdapter adapter;
    /**
     * Items in adapter order, filled once per view build; adapter position p refers to index p -
     * 1.
     */
    private ArrayList<BeautyItem> thumbs = new ArrayList<>();
}
