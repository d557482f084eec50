package io.edo.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.utils.Colors;

/**
 * Toasts and snackbars. Toasts use the application context, so they can be shown from any class;
 * snackbars are attached to the content view of the given activity.
 */
public class Toasts {

    /**
     * A toast cannot stay on screen indefinitely: FOREVER is shown as LONG there. On a snackbar it
     * stays until dismissed.
     */
    public enum Duration {
        SHORT,
        LONG,
        FOREVER
    }

    /**
     * The background colour of the message. Without a theme the platform look is used.
     */
    public enum Theme {
        SUCCESS,
        ERROR,
        WARNING,
        INFO
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The last snackbar asked for, until it is shown or dismissed. Material's SnackbarManager holds
     * a snackbar that waits for its turn only weakly, and keeps one waiting at a time.
     */
    private static Snackbar waiting;

    public static void show(final String text, final Duration duration) {
        show(null, text, duration);
    }

    /**
     * Can be called from any thread: the toast is posted to the main thread when needed.
     */
    public static void show(@Nullable final Theme theme, final String text, final Duration duration) {
        final Context context = App.getInstance();
        if (context == null || text == null) {
            return;
        }

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast toast;
                if (theme == null) {
                    toast = Toast.makeText(context, text, getToastLength(duration));
                } else {
                    toast = new Toast(context);
                    toast.setDuration(getToastLength(duration));
                    toast.setView(getThemedToastView(context, theme, text));
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                            (int) UIUtils.convertDpToPixel(context, 64));
                }
                toast.show();
            }
        });
    }

    public static Snackbar showSnackbar(Activity activity, String text, Duration duration, @Nullable String actionLabel, @Nullable Runnable action) {
        return showSnackbar(activity, null, text, duration, actionLabel, action);
    }

    /**
     * Must be called on the main thread. Returns null when the activity has no content view to
     * attach to, or is finishing. The action is added only when both label and runnable are given.
     */
    public static Snackbar showSnackbar(Activity activity, @Nullable Theme theme, String text, Duration duration, @Nullable String actionLabel, @Nullable final Runnable action) {
        if (activity == null || activity.isFinishing() || text == null) {
            return null;
        }

        View root = activity.findViewById(android.R.id.content);
        if (root == null) {
            return null;
        }

        Snackbar snackbar = Snackbar.make(root, text, getSnackbarLength(duration));
        if (actionLabel != null && action != null) {
            snackbar.setAction(actionLabel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        }

        if (theme != null) {
            int color = getColor(theme);
            snackbar.getView().setBackgroundColor(color);
            int textColor = getTextColor(color);
            snackbar.setTextColor(textColor);
            snackbar.setActionTextColor(textColor);
        }

        waiting = snackbar;
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar shown) {
                release(shown);
            }

            @Override
            public void onDismissed(Snackbar dismissed, int event) {
                release(dismissed);
            }
        });
        snackbar.show();
        return snackbar;
    }

    private static void release(Snackbar snackbar) {
        if (waiting == snackbar) {
            waiting = null;
        }
    }

    static int getToastLength(Duration duration) {
        return duration == Duration.SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
    }

    static int getSnackbarLength(Duration duration) {
        if (duration == Duration.LONG) {
            return Snackbar.LENGTH_LONG;
        } else if (duration == Duration.FOREVER) {
            return Snackbar.LENGTH_INDEFINITE;
        }
        return Snackbar.LENGTH_SHORT;
    }

    @ColorInt
    static int getColor(Theme theme) {
        switch (theme) {
            case SUCCESS:
                return Colors.get(R.color.edo_green_2);
            case ERROR:
                return Colors.get(R.color.edo_red_2);
            case WARNING:
                return Colors.get(R.color.yellow_dark);
            default:
                return Colors.get(R.color.edo_blue_2);
        }
    }

    @ColorInt
    private static int getTextColor(@ColorInt int backgroundColor) {
        return Colors.isLight(backgroundColor) ? Color.BLACK : Color.WHITE;
    }

    private static View getThemedToastView(Context context, Theme theme, String text) {
        int color = getColor(theme);
        int padding = (int) UIUtils.convertDpToPixel(context, 12);

        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(UIUtils.convertDpToPixel(context, 24));

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(getTextColor(color));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setBackground(background);
        return textView;
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
