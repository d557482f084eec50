package io.edo.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Opens and closes the soft keyboard and reports when it opens or closes.
 */
public class KeyboardUtils {

    public static void closeKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow((focus != null ? focus : activity.getWindow().getDecorView()).getWindowToken(), 0);
    }

    /**
     * Focuses the view and shows the keyboard for it once the view is laid out.
     */
    public static void openKeyboard(final View view) {
        view.requestFocus();
        view.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static void setListener(Activity activity, KeyboardListener listener) {
        setListener(activity.findViewById(android.R.id.content), listener);
    }

    /**
     * Watches the layouts of the view's window. The keyboard counts as open while it covers more
     * than 15% of the window; the listener hears only changes, so nothing is reported while it
     * stays closed from the start.
     */
    public static void setListener(final View view, final KeyboardListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect visibleFrame = new Rect();
            private boolean open = false;

            @Override
            public void onGlobalLayout() {
                View root = view.getRootView();
                root.getWindowVisibleDisplayFrame(visibleFrame);
                int keyboardHeight = root.getHeight() - visibleFrame.bottom;
                boolean nowOpen = keyboardHeight > root.getHeight() * 0.15;
                if (nowOpen != open) {
                    open = nowOpen;
                    if (open) {
                        listener.onKeyboardOpen(keyboardHeight);
                    } else {
                        listener.onKeyboardClose();
                    }
                }
            }
        });
    }
}
