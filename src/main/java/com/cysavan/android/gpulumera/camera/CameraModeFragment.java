/*
 * Shows one camera-mode page as a title and a badge. The title colour depends on whether this
 * page's index matches the selected index and on a checked flag. The host sets the index and
 * listener, then pushes selection through setSelected or setChecked. Each of these stores the
 * selection, writes the item's hidden flag and repaints through updateView. onCreateView replays
 * the stored selection, so a view built after those calls shows the same state. Tapping the page
 * reports its index to the listener.
 */
package com.cysavan.android.gpulumera.camera;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;
import com.elvaren.base.display.DisplayHelper;
import com.cysavan.android.gpulumera.ui.LetterSpacingAutoFitTextView;
import com.elvaren.base.util.FontHelper;

public class CameraModeFragment extends Fragment {
    /**
     * Set only through newInstance. setSelected and setChecked write its hidden flag, so it must
     * be set before either runs.
     */
    private PageOptions item;

    private LetterSpacingAutoFitTextView titleView;
    private ImageView newBadge;
    private OnIndexSelectedListener listener;
    private int index;
    private int selectedIndex;
    private PictureRatio selectedMode;
    private boolean checked;

    /**
     * ARGB title colours. updateView picks one from the item's hidden flag and from checked.
     */
    private int colorBlack = 0xff000000;
    private int colorDim = 0x7f454545;
    private int colorWhite = 0xffffffff;
    private int colorDimWhite = 0x99ffffff;
    private int currentColor = colorBlack;

    public static CameraModeFragment newInstance(PageOptions item) {
        CameraModeFragment result = new CameraModeFragment();
        result.setItem(item);
        return result;
    }

    private void setItem(PageOptions item) {
        this.item = item;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.pager_camera_camera, container, false);

        titleView = (LetterSpacingAutoFitTextView) result.findViewById(R.id.textView);
        newBadge = (ImageView) result.findViewById(R.id.iv_new);

        DisplayHelper.getInstance(result.getContext()).applyFont(FontHelper.getTypeface(getContext()), R.dimen.main_btn_text_size, new TextView[]{titleView});

        updateView();
        // Selection calls can arrive before the view exists, so the stored index and mode are
        // applied again once the title view is found.
        setSelected(selectedIndex, selectedMode);

        // Reports the index stored by setIndex, not a value taken from the view.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onIndexSelected(index);
                }
            }
        });

        return result;
    }

    /**
     * Returns early without an item and skips views that are not inflated yet, so it can run
     * before onCreateView.
     */
    private void updateView() {
        if (item == null)
            return;

        if (titleView != null) {
            titleView.setText(item.getTitle());
            // The hidden flag marks the page whose index was selected. With checked true, that
            // page is white and the others dim white. With checked false, they are colorBlack and
            // colorDim.
            if (item.getHidden()) {
                currentColor = checked ? colorWhite : colorBlack;
            } else {
                currentColor = checked ? colorDimWhite : colorDim;
            }
            titleView.setTextColor(currentColor);
        }

        if (newBadge != null) {
            newBadge.setVisibility(item.getEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(OnIndexSelectedListener listener) {
        this.listener = listener;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A null mode leaves the item's hidden flag as it was but still records the index and
     * repaints.
     */
    public void setSelected(int index, PictureRatio mode) {
        if (mode != null)
            item.setHidden(index == this.index);
        this.selectedIndex = index;
        this.selectedMode = mode;
        updateView();
    }

    /**
     * Unlike setSelected, this always rewrites the hidden flag. It also stores checked, which
     * switches updateView to the white colour pair.
     */
    public void setChecked(int index, boolean isChecked) {
        item.setHidden(index == this.index);
        this.selectedIndex = index;
        this.checked = isChecked;
        updateView();
    }

    public interface OnIndexSelectedListener {
        void onIndexSelected(int position);
    }
}
