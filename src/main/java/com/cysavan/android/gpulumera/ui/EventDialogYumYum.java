/*
 * Shows a full-screen, frameless dialog holding one image picked by drawable name. It slides the
 * image up from below the screen on open and back down on close. onCreateView builds the view and
 * wires the taps, and onViewCreated starts the 500 ms slide-in. Every way out (a tap on the
 * backdrop, a tap on the image, Back) goes through dismissAnim. Only a tap on the image sets
 * passListener, so only that path forwards the click to the listener given by setOnClickListener,
 * after the dialog is dismissed.
 */
package com.cysavan.android.gpulumera.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.common.CameraAppState;
import com.elvaren.base.display.DisplayHelper;

public class EventDialogYumYum extends DialogFragment {

    /**
     * Drawable name is looked up only at view creation, so setResource must be called before the
     * view is created to take effect.
     */
    private String mResourceName = "popup_yumyum";

    /**
     * Set only through newInstance or setContext; while it is null the image is left as the layout
     * defines it.
     */
    private Context mContext;
    private View root;
    private ImageView iv_event;

    private View dummy;

    private View.OnClickListener mListener;
    private boolean passListener = false;
    /**
     * Never cleared, so each instance slides out at most once.
     */
    private boolean dismissing = false;

    public EventDialogYumYum() {
        super();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomAlertDialog);
    }

    /**
     * Builds the fragment and stores the context used to resolve the drawable name.
     */
    public static EventDialogYumYum newInstance(@NonNull Context context) {
        EventDialogYumYum sfd = new EventDialogYumYum();
        sfd.setContext(context);
        return sfd;
    }

    public void setResource(String resourceName) {
        mResourceName = resourceName;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if(dialog != null) {
            // Stretches the dialog window to the whole screen so the backdrop catches taps
            // anywhere and the slide covers the full height.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.dialog_event_yumyum, container, false);
        iv_event = (ImageView) root.findViewById(R.id.iv_event);

        if(mContext != null) {
            // Resolves the name against the app's own package at runtime; getIdentifier returns 0
            // when no drawable of that name exists.
            int resourceId = mContext.getResources().getIdentifier(mResourceName, "drawable", mContext.getPackageName());
            iv_event.setImageResource(resourceId);
        }
        dummy = root.findViewById(R.id.dummy);
        // The spacer keeps the image above the navigation bar.
        dummy.getLayoutParams().height = DisplayHelper.getInstance(inflater.getContext()).getNavigationBarHeight();
        // A tap on the backdrop closes the dialog without notifying the listener.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAnim();
            }
        });

        iv_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passListener = true;

                dismissAnim();
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (root != null) {
            // Starts one screen height below its final place, taken from the shared screen size,
            // then animates to 0.
            root.setTranslationY(CameraAppState.screenSize.y);
            root.animate().translationY(0).setDuration(500).start();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Before onCreateView has run there is nothing to animate, so Back falls through
                // to the default dismiss.
                if (root != null) {
                    dismissAnim();
                } else {
                    super.onBackPressed();
                }
            }
        };
    }

    public void dismissAnim() {
        // A tap or Back during the slide-out starts no second one, so dismiss and the listener
        // run once.
        if (dismissing) {
            return;
        }
        dismissing = true;
        // Slides the content down by the screen height over 500 ms; the dialog is dismissed only
        // when this ends.
        root.animate().translationY(CameraAppState.screenSize.y).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The listener runs after dismiss, so it acts once the dialog is already going
                // away. The animation may end after the host saved its state.
                dismissAllowingStateLoss();

                // Backdrop taps and Back leave passListener false, so the listener fires only for
                // image taps.
                if(passListener && mListener != null) {
                    mListener.onClick(iv_event);
                }
            }
        }).setDuration(500).start();
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }
}
