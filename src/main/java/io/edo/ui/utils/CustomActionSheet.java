/*
 * Shows a bottom-sheet dialog whose content a subclass supplies. onCreate puts the subclass layout
 * inside the sliding panel's drag view, and onAttachedToWindow slides the panel open. Every close
 * path (dismiss, hide, cancel, back press, tap on the faded area) only collapses the panel. The
 * Dialog actually closes in the panel listener once the state reaches COLLAPSED, right after
 * onCollapsed runs.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydalio.android.Sydalio;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import io.edo.edomobile.R;

public abstract class CustomActionSheet extends Dialog {
    SlidingUpPanelLayout mLayout;
    LinearLayout mDragView;
    public Activity c;

    public abstract int getLayoutRes();

    public abstract void onViewCreated(View view);

    public void onCollapsed() {
    }

    public void onExpanded() {
    }

    public CustomActionSheet(Activity activity) {
        // The dialog style and the bar light mode both follow ETheme.isLight() at construction
        // time, so a theme switch reaches only sheets built afterwards.
        super(activity, ETheme.isLight() ? R.style.Base_Light_ActionSheet : R.style.Base_Dark_ActionSheet);
        this.c = activity;
        UIUtils.setBarsLightMode(getWindow(), ETheme.isLight());
    }//end c'tor

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_action_sheet);

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mDragView = (LinearLayout) findViewById(R.id.dragView);

        // Inflated with no parent, and handed to onViewCreated before it is added to mDragView.
        View view = getLayoutInflater().inflate(getLayoutRes(), null);
        if (view != null) {
            onViewCreated(view);
            mDragView.addView(view);
        }

        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(PanelState.COLLAPSED);
            }
        });

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // super.dismiss() goes past the overridden dismiss, which would only collapse
                // again. This is the one place the dialog really closes.
                if (newState.equals(PanelState.COLLAPSED)) {
                    onCollapsed();
                    CustomActionSheet.super.dismiss();
                } else if (newState.equals(PanelState.EXPANDED)) {
                    onExpanded();
                }
            }
        });
    }

    @Override
    public void show() {
        super.show();

        int width = c.getResources().getDisplayMetrics().widthPixels;
        int height = c.getResources().getDisplayMetrics().heightPixels;
        // In landscape the window width is capped at the screen height; for example, 1920x1080
        // pixels gives a 1080-pixel-wide sheet.
        if (width > height) {
            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(getWindow().getAttributes());
            wmlp.width = height;
            getWindow().setAttributes(wmlp);
        }
    }

    @Override
    public void hide() {
        dismiss();
    }

    @Override
    public void dismiss() {
        mLayout.setPanelState(PanelState.COLLAPSED);
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The panel opens 150 ms after attachment, so the sheet slides up from collapsed rather
        // than appearing already expanded.
        mLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLayout.setPanelState(PanelState.EXPANDED);
            }
        }, 150);
    }

    @Override
    public void onBackPressed() {
        // On back, an expanded or anchored sheet collapses and so closes; in any other state the
        // default Dialog back handling runs.
        if (mLayout != null && (mLayout.getPanelState() == PanelState.EXPANDED || mLayout.getPanelState() == PanelState.ANCHORED)) {
            mLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    public void setTextViewText(TextView textView, String text) {
        // A null text clears the view; a null view is ignored.
        if (text != null && textView != null) {
            Sydalio.setText(textView, text);
        } else if (textView != null) {
            Sydalio.setText(textView, null);
        }
    }

}
