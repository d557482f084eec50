/*
 * Static helpers for Android views: inflating layouts, waiting for a layout pass before reading
 * sizes, resizing and detaching views, and tinting progress bars, images, text and checkboxes.
 * They also swap images with an animation and compute view positions in parent, window or screen
 * coordinates. Several tint and background helpers post their work to the view's message queue, so
 * it runs on the UI thread after already queued work rather than immediately. Version checks
 * choose between tint-list APIs on Lollipop and later and color filters on older releases.
 */
package io.edo.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.utils.AndroidOS;
import io.edo.utils.Colors;
import io.edo.utils.Images;

public class Views {

    public static View load(@LayoutRes int viewId) {
        return load(viewId, null, false);
    }

    /**
     * Inflates with the application context from App.getInstance(), so the layout gets the
     * application's theme, not an activity's. With a null root, LayoutInflater ignores the
     * layout_* attributes of the XML root element.
     */
    public static View load(@LayoutRes int viewId, @Nullable ViewGroup root, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(App.getInstance());
        return inflater.inflate(viewId, root, attachToRoot);
    }

    /**
     * One-shot: the observer removes itself after the first global layout, so onLoaded fires once.
     * A null listener still gets unregistered.
     */
    public static void setLayoutListener(final View view, final LayoutListener layoutListener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (layoutListener != null)
                            layoutListener.onLoaded(view);
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }

    /**
     * Tries the activity's own layout first, which is the first child of the content frame. If
     * that is missing it falls back to the content frame found through the decor view, and then to
     * the decor's root view. The content view is cast to ViewGroup, and an empty content frame
     * gives null from getChildAt(0), which triggers the fallbacks.
     */
    public static View getRootViewFrom(Activity activity) {
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView != null) {
            rootView = ((ViewGroup) rootView).getChildAt(0);
        }
        if (rootView == null) {
            rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }
        if (rootView == null) {
            rootView = activity.getWindow().getDecorView().getRootView();
        }
        return rootView;
    }

    /**
     * Only a ColorDrawable background yields a color; no background or any other drawable type
     * gives TRANSPARENT.
     */
    public static int getBackgroundColor(View view) {
        int color = Color.TRANSPARENT;
        Drawable drawable = view.getBackground();
        if (drawable instanceof ColorDrawable)
            color = ((ColorDrawable) drawable).getColor();
        return color;
    }

    public interface LayoutListener {
        void onLoaded(View view);
    }

    public interface ViewStatusListener {
        void onFrameLoaded(View view, int width, int height);
    }

    @SuppressWarnings("all")
    public static void getFrame(final View pView, final ViewStatusListener pViewStatusListener) {
        pView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Unregisters before calling back, so a layout triggered inside onFrameLoaded does
                // not call the listener a second time.
                pView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int width = pView.getWidth();
                int height = pView.getHeight();
                pViewStatusListener.onFrameLoaded(pView, width, height);
            }
        });
    }

    public static void setFrame(View view, int width, int height) {
        if (view == null)
            return;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Existing params are updated only with positive sizes or the WRAP_CONTENT and
        // MATCH_PARENT constants, so setFrame(v, 0, 200) keeps the width and sets only the height.
        // Without existing params, both values are used exactly as given.
        if (lp != null) {
            if (width > 0 || width == ViewGroup.LayoutParams.WRAP_CONTENT || width == ViewGroup.LayoutParams.MATCH_PARENT)
                lp.width = width;

            if (height > 0 || height == ViewGroup.LayoutParams.WRAP_CONTENT || height == ViewGroup.LayoutParams.MATCH_PARENT)
                lp.height = height;

            view.setLayoutParams(lp);
        } else
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    public static void removeFromParent(View view) {
        // The cast assumes the parent is a ViewGroup; a view with no parent is left as is.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null)
            parent.removeView(view);
    }

    public static void setProgressBarTintColor(ProgressBar progressBar, @ColorInt int color) {
        setProgressBarTintColor(progressBar, -1, color, -1);
    }

    /**
     * A value of -1 means "leave this tint unchanged". Because -1 as a ColorInt is opaque white
     * (0xFFFFFFFF), passing white skips that tint.
     */
    public static void setProgressBarTintColor(ProgressBar progressBar, @ColorInt int indeterminate, @ColorInt int progress, @ColorInt int background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (indeterminate != -1)
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(indeterminate));

            if (progress != -1)
                progressBar.setProgressTintList(ColorStateList.valueOf(progress));

            if (background != -1)
                progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(background));
        } else {
            // Older releases tint only the indeterminate and progress drawables, using a MULTIPLY
            // filter; the background color is not applied here.
            if (indeterminate != -1 && progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(indeterminate, PorterDuff.Mode.MULTIPLY);
            if (progress != -1 && progressBar.getProgressDrawable() != null)
                progressBar.getProgressDrawable().setColorFilter(progress, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static void setTintColor(final ImageView imageView, final @ColorInt int color) {
        // Posted so the filter is applied on the view's UI thread after its pending work, even
        // when called from elsewhere.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setColorFilter(color);
            }
        });
    }

    public static void setTintColor(final ImageButton imageView, final @ColorInt int color) {
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageView.setColorFilter(color);
            }
        });
    }

    public static void setTintColor(final TextView textView, final @ColorInt int color) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                textView.setTextColor(color);
                // getCompoundDrawables always returns four slots (left, top, right, bottom), some
                // possibly null. They are tinted in place and reset with setCompoundDrawables,
                // which keeps each drawable's current bounds.
                Drawable[] drawables = textView.getCompoundDrawables();
                if (drawables.length > 0) {
                    for (int i = 0; i < drawables.length; i++) {
                        Drawable drawable = drawables[i];
                        if (drawable != null) {
                            Images.setTint(drawable, color);
                        }
                        drawables[i] = drawable;
                    }
                    textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                }
            }
        });
    }

    public static void setTintColor(final CheckBox view, final @ColorInt int color) {
        view.post(new Runnable() {
            @Override
            public void run() {
                // The TextView overload posts again, so the text and drawable tint land one
                // message after the button tint below.
                setTintColor((TextView) view, color);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    view.setButtonTintList(Colors.getColorStateListFrom(color));
            }
        });
    }

    public static void setBackgroundTintList(View view, @ColorInt int color) {
        setBackgroundTintList(view, Colors.getColorStateListFrom(color));
    }

    public static void setBackgroundTintList(View view, ColorStateList colorStateList) {
        ViewCompat.setBackgroundTintList(view, colorStateList);
    }

    public static void setDefaultBackground(final View view, final boolean borderless) {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.setBackgroundResource(borderless ? R.drawable.button_background_borderless : R.drawable.button_background);
            }
        });
    }

    public static void setBackgroundColorToViewAndAllSubviews(ViewGroup group, @ColorInt int color) {
        // Recurses into nested groups, so every descendant, not only direct children, gets the
        // color.
        group.setBackgroundColor(color);
        for (int i = 0; i < group.getChildCount(); i++) {
            View childView = group.getChildAt(i);
            if (childView instanceof ViewGroup) {
                setBackgroundColorToViewAndAllSubviews((ViewGroup) childView, color);
            } else {
                childView.setBackgroundColor(color);
            }
        }
    }

    public static void setAppBarLayoutStatus(AppBarLayout appBarLayout, boolean expanded, int minHeight, int maxHeight) {
        appBarLayout.setActivated(expanded);

        // The cast requires the app bar to sit in a CoordinatorLayout. The height is changed in
        // place without setLayoutParams, so it takes effect on the next layout pass.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        if (expanded) {
            params.height = maxHeight;
        } else {
            params.height = minHeight;
        }
    }

    public static void setCursorAtEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static boolean performActionAvoidingLinkClick(TextView view, Runnable action) {
        // Both selection ends at -1 means the text has no selection; the action runs only then,
        // and only if the platform check passes. The return value tells the caller whether it ran.
        if (view.getSelectionStart() == -1 && view.getSelectionEnd() == -1 && AndroidOS.hasIceCreamSandwich403()) {
            action.run();
            return true;
        }
        return false;
    }

    public static int getScrollViewContentHeight(ScrollView view) {
        // Takes the scroll view's single child as its content, so this throws if the scroll view
        // is empty.
        return view.getChildAt(0).getHeight();
    }

    public static void setImageWithAnimation(final Context context, final ImageView imageView, final Drawable newImage, final Runnable onAnimationEnd) {
        if (AndroidOS.hasLollipop()) {
            // The reveal grows from the center to the farthest corner. For a 200x100 view, cx=100
            // and cy=50, so the radius is hypot(100, 50), about 111.8 px. The new image is set
            // before start so the reveal uncovers it.
            int cx = imageView.getWidth() / 2;
            int cy = imageView.getHeight() / 2;
            final Animator in = ViewAnimationUtils.createCircularReveal(
                    imageView,
                    cx,
                    cy,
                    0.0f,
                    (float) Math.hypot(Math.max(cx, imageView.getWidth() - cx), Math.max(cy, imageView.getHeight() - cy))
            );
            in.setDuration(250);
            imageView.setImageDrawable(newImage);
            in.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removes itself so the animator holds no reference to the listener and
                    // callback after it finishes.
                    in.removeListener(this);
                    if (onAnimationEnd != null)
                        onAnimationEnd.run();
                }
            });

            in.start();
        } else {

            // Fallback: a 250 ms fade-out, then the swap inside its end callback, then a 250 ms
            // fade-in. The caller's callback runs only after the fade-in ends, about 500 ms in
            // total.
            final Animation outAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
            outAnimation.setDuration(250);
            final Animation inAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            inAnimation.setDuration(250);

            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    imageView.setImageDrawable(newImage);
                    inAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (onAnimationEnd != null)
                                onAnimationEnd.run();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imageView.startAnimation(inAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            imageView.startAnimation(outAnimation);
        }
    }

    public static Point getCenterLocationInParent(View view) {
        // getX and getY are relative to the parent and include translation. The half width uses
        // integer division, so x=10 with width 51 gives 10 + 25 = 35.
        int x = (int) (view.getX() + view.getWidth() / 2);
        int y = (int) (view.getY() + view.getHeight() / 2);
        return new Point(x, y);
    }

    public static Point getLocationInWindow(View view) {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        return new Point(pos[0], pos[1]);
    }

    public static Point getCenterLocationInWindow(View view) {
        Point pose = getLocationInWindow(view);
        // Same centering as getCenterLocationInParent, but offset from the view's top-left corner
        // in window coordinates.
        int x = (int) (pose.x + view.getWidth() / 2);
        int y = (int) (pose.y + view.getHeight() / 2);
        return new Point(x, y);
    }

    public static Point getLocationOnScreen(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        return new Point(pos[0], pos[1]);
    }

    public static Point getCenterLocationOnScreen(View view) {
        Point pose = getLocationOnScreen(view);
        int x = (int) (pose.x + view.getWidth() / 2);
        int y = (int) (pose.y + view.getHeight() / 2);
        return new Point(x, y);
    }

}
