/*
 * Presents a subclass's layout inside a card in a full-screen, transparent popup centred on the
 * activity's root view. The constructor inflates a shared frame and puts the subclass layout into
 * its content container. It then hands that layout to onViewCreated before the window is
 * configured. A tap on the frame dismisses the popup.
 */
package io.edo.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import io.edo.edomobile.R;
import io.edo.ui.utils.Animations;
import io.edo.ui.utils.Views;
import io.edo.utils.Dimensions;

public abstract class PopupDialogBase extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public Activity c;
    private View mRootView;
    private View contentView;
    private LinearLayout contentLayout;
    public View dialogView;

    public CardView backgroundCardView;

    public PopupDialogBase(Activity activity, int elevation) {
        this(activity, Views.getRootViewFrom(activity), elevation);
    }

    /**
     * A negative elevation selects the 15 dp default, and elevation is applied only on API 21 and
     * above. onViewCreated runs inside this constructor, before subclass fields are initialised.
     */
    public PopupDialogBase(Activity activity, View view, int elevation) {
        super(activity);
        this.c = activity;
        mRootView = view;

        contentView = LayoutInflater.from(activity).inflate(R.layout.layout_popup_dialog_base, null, false);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        contentLayout = contentView.findViewById(R.id.ll_contentLayout);
        backgroundCardView = contentView.findViewById(R.id.card_view);

        if (Build.VERSION.SDK_INT >= 21) {
            if (elevation >= 0) {
                backgroundCardView.setCardElevation(elevation);
            } else {
                backgroundCardView.setCardElevation(Dimensions.convertDpToPixelSize(15.0f));
            }
        }

        dialogView = loadDialogLayout();
        contentLayout.addView(dialogView);
        onViewCreated(dialogView);

        setContentView(contentView);

        // The window fills the screen, so the transparent frame catches taps around the card and
        // its click listener dismisses the popup.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    public abstract void onViewCreated(View view);

    @NonNull
    public abstract int getLayoutRes();

    public View loadDialogLayout() {
        return LayoutInflater.from(c).inflate(getLayoutRes(), null, false);
    }

    @NonNull
    public Context getContext() {
        return c;
    }

    public void setSize(int mWidth, int mHeight) {
        setWidth(mWidth);
        setHeight(mHeight);
    }

    /**
     * Each call shows the popup centred on the root view again.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);

        showAtCenter();
    }

    private void showAtCenter() {
        try {
            showAtLocation(mRootView, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The animation starts only after the window is shown, and it passes 1.05 to the expand
     * animation for the card.
     */
    public void show(boolean animate) {
        showAtCenter();

        if (animate)
            Animations.expandPopupAnimation(backgroundCardView, 1.05f);
    }
}
