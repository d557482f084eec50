/*
 * Shows a popup window over the soft keyboard, sized to the keyboard's measured height. A global
 * layout listener on the root view estimates the keyboard height from the visible display frame on
 * each layout pass and tracks whether the keyboard is open. show opens the popup at once if the
 * keyboard is open. Otherwise it opens the keyboard and sets a pending flag that the next layout
 * pass with the keyboard open consumes. Subclasses provide the layout and configure its views.
 */
package io.edo.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;

import io.edo.edomobile.R;
import io.edo.ui.utils.Views;
import io.edo.utils.AndroidOS;
import io.edo.utils.KeyboardUtils;

public abstract class KeyboardOverlayBase extends PopupWindow implements ViewTreeObserver.OnGlobalLayoutListener {
    public Activity c;
    private View mRootView;

    private int mKeyboardHeight = 0;
    private boolean mPendingOpen = false;
    private boolean mKeyboardOpen = false;
    private OnKeyboardListener mKeyboardHideListener;

    public KeyboardOverlayBase(Activity activity) {
        this(activity, Views.getRootViewFrom(activity));
    }

    /**
     * getLayoutRes and onViewCreated are called from this constructor, so subclass implementations
     * run before the subclass's own field initializers and constructor body. The height starts at
     * the keyboard_height dimension until a real keyboard height is measured.
     */
    public KeyboardOverlayBase(Activity activity, View view) {
        super(activity);
        this.c = activity;
        mRootView = view;

        if (AndroidOS.hasLollipop()) {
            setElevation(0);
        }

        View layout = LayoutInflater.from(activity).inflate(getLayoutRes(), null, false);
        onViewCreated(layout);

        setContentView(layout);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        setSize(ViewGroup.LayoutParams.MATCH_PARENT, c.getResources().getDimensionPixelSize(R.dimen.keyboard_height));
        setSizeForSoftKeyboard();

        // A non-null background lets outside touches dismiss the popup on older platform versions.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }

    public abstract void onViewCreated(View view);

    @NonNull
    public abstract int getLayoutRes();

    public void setKeyboardListener(OnKeyboardListener listener) {
        this.mKeyboardHideListener = listener;
    }

    @NonNull
    public Context getContext() {
        return c;
    }

    public void setSize(int mWidth, int mHeight) {
        setWidth(mWidth);
        setHeight(mHeight);
    }

    public void setSizeForSoftKeyboard() {
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * For example, a 1920 px screen with a visible frame from 63 to 1100 gives 1920 - 1037 = 883,
     * minus a 63 px status bar = 820. That is over the 100 px threshold, so the keyboard counts as
     * open.
     */
    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        mRootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = calculateScreenHeight();
        int keyboardHeight = screenHeight - (r.bottom - r.top);

        Resources resources = c.getResources();

        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            keyboardHeight -= resources.getDimensionPixelSize(resourceId);
        }

        if (keyboardHeight > 100) {
            this.mKeyboardHeight = keyboardHeight;
            this.setSize(ViewGroup.LayoutParams.MATCH_PARENT, mKeyboardHeight);

            // The open flag is set before onKeyboardShow, which checks it. So the listener hears
            // the height on every layout pass while the keyboard is open, not just the first.
            this.mKeyboardOpen = true;
            if (mPendingOpen) {
                showAtBottom();
                mPendingOpen = false;
            }

            onKeyboardShow();
        } else {
            // onKeyboardHide runs before the flag is cleared, so the listener fires once on the
            // change from open to closed. The popup is dismissed on every closed pass.
            onKeyboardHide();
            mKeyboardOpen = false;
        }
    }

    private int calculateScreenHeight() {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        return size.y;
    }

    /**
     * Exceptions from showAtLocation are printed and swallowed, so a failed show leaves the popup
     * hidden without crashing.
     */
    public void showAtBottom() {
        try {
            showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show(View view) {
        if (isKeyboardOpen()) {
            showAtBottom();
        } else {
            mPendingOpen = true;
            showKeyboard(view);
        }
    }

    public void showKeyboard(View view) {
        KeyboardUtils.openKeyboard(view);
    }

    public boolean isKeyboardOpen() {
        return mKeyboardOpen;
    }

    public int getKeyboardHeight() {
        return mKeyboardHeight;
    }

    public void onKeyboardShow() {
        if (mKeyboardOpen && mKeyboardHideListener != null)
            mKeyboardHideListener.onKeyboardShow(mKeyboardHeight);
    }

    public void onKeyboardHide() {
        if (mKeyboardOpen && mKeyboardHideListener != null)
            mKeyboardHideListener.onKeyboardHide();
        dismiss();
    }

    public interface OnKeyboardListener {
        void onKeyboardShow(int keyboardHeight);

        void onKeyboardHide();
    }
}
