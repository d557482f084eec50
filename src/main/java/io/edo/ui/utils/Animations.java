/*
 * Static helpers that show and hide views with animation: alpha and translation property
 * animations, resource-based view animations, circular reveals, a popup scale and a bounce. Most
 * hiding helpers set the final visibility when the animation ends, so the view stays visible while
 * it animates. The circular reveals fall back to alpha fades before Lollipop. The bounce uses a
 * nested damped-cosine interpolator for its timing.
 */
package io.edo.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import io.edo.edomobile.R;

public class Animations {

	public static int DURATION = 350;

	public static Animation getTranslateAnimation(float fromXDelta, float fromYDelta, float toXDelta, float toYDelta, long duration, Animation.AnimationListener listener) {

		// ABSOLUTE makes each delta a pixel offset from the view's own position.
		TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromXDelta, Animation.ABSOLUTE, toXDelta, Animation.ABSOLUTE, fromYDelta, Animation.ABSOLUTE, toYDelta);
		translateAnimation.setDuration(duration);
		if (listener != null) {
			translateAnimation.setAnimationListener(listener);
		}
		return translateAnimation;
	}

	public static void collapseToTop(final View view, final Animator.AnimatorListener listener) {
		// Fades out, then sets GONE so the view stops taking layout space. The caller's listener
		// only hears the end event.
		view.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				view.setVisibility(View.GONE);
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});
	}

	public static void showFromTop(final View view, final Animator.AnimatorListener listener) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0f);
		// setListener replaces any listener on the view's shared property animator. A collapse
		// still running therefore no longer sets GONE after this show.
		view.animate().alpha(1).setListener(listener);
	}

	public static void collapseToBottom(View view) {
		// The view's layout params must be FrameLayout's, or the cast throws. The view slides down
		// by its height plus bottom margin to leave fully; for example, 120 + 16 = 136 px.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		int margin = params.bottomMargin;
		view.animate().translationY(view.getHeight() + margin).setInterpolator(new AccelerateInterpolator(2)).start();
	}

	public static void showFromBottom(View buttons) {
		buttons.animate().translationY(0f).setInterpolator(new DecelerateInterpolator(2)).start();
	}


	/*
   * visibility: View.GONE, ...
   * durationInMillis: null if not passed
   */
	public static void setVisibilityWithAnimationToView(Context context, final View view, final int visibility, int animResourceId, Long durationInMillis) {
		// The previous animation is cleared so it cannot finish and override the new visibility.
		final Animation animation = AnimationUtils.loadAnimation(context, animResourceId);
		animation.reset();
		view.clearAnimation();

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				// Showing sets VISIBLE at the start so the enter animation can be seen. Hiding
				// applies GONE or INVISIBLE only at the end.
				if (View.VISIBLE == visibility) {
					view.setVisibility(visibility);
				}

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				if ((View.GONE == visibility) || (View.INVISIBLE == visibility)) {
					view.setVisibility(visibility);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// A null duration keeps the one defined in the animation resource.
		if (durationInMillis != null) {
			animation.setDuration(durationInMillis);
		}
		view.startAnimation(animation);
	}

	public static void appearAnimation(View view, Long duration, Animator.AnimatorListener animatorListener) {
		view.setAlpha(0);
		view.setVisibility(View.VISIBLE);
		ViewPropertyAnimator propertyAnimator = view.animate();
		// The Long duration is unboxed, so it must not be null.
		propertyAnimator.alpha(1).setDuration(duration).setListener(animatorListener);
	}

	public static void disappearAnimation(final View view, Long duration) {
		view.setAlpha(1);
		view.setVisibility(View.VISIBLE);
		ViewPropertyAnimator propertyAnimator = view.animate();
		// Clearing the listener stops an earlier one from firing. The view ends transparent but
		// still VISIBLE.
		propertyAnimator.alpha(0).setDuration(duration).setListener(null);
	}

	//circle reveal
	public static void circleRevealExpandAnimation(final View viewToAnimate, long duration, Animator.AnimatorListener listener) {
		// The 100 ms delay gives the view time to be laid out, so its width and height are
		// non-zero when the radius is computed.
		viewToAnimate.setVisibility(View.INVISIBLE);
		viewToAnimate.postDelayed(new Runnable() {

			@Override
			public void run() {
				viewToAnimate.setVisibility(View.VISIBLE);

		// get the center for the clipping circle
				int cx = viewToAnimate.getWidth() / 2;
				int cy = viewToAnimate.getHeight() / 2;

		// get the final radius for the clipping circle
				int finalRadius = (int) Math.hypot(Math.max(cx, viewToAnimate.getWidth() - cx), Math.max(cy, viewToAnimate.getHeight() - cy));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						final Animator anim = ViewAnimationUtils.createCircularReveal(viewToAnimate, cx, cy, 0, finalRadius);
						anim.setDuration(duration);
						if (listener != null) {
							anim.addListener(listener);
						}
						anim.start();
					}
				else {
					// Before Lollipop this falls back to an alpha fade-in with the same duration
					// and listener.
					appearAnimation(viewToAnimate, duration, listener);
					viewToAnimate.setVisibility(View.VISIBLE);
				}
			}
		}, 100);
	}

	public static void circleRevealCollapseAnimation(final View viewToAnimate, long duration) {
		viewToAnimate.setVisibility(View.VISIBLE);

		// get the center for the clipping circle
		int cx = viewToAnimate.getWidth() / 2;
		int cy = viewToAnimate.getHeight() / 2;

		// get the initial radius for the clipping circle
		int initialRadius = (int) Math.hypot(Math.max(cx, viewToAnimate.getWidth() - cx), Math.max(cy, viewToAnimate.getHeight() - cy));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			final Animator anim = ViewAnimationUtils.createCircularReveal(viewToAnimate, cx, cy, initialRadius, 0);
			anim.setDuration(duration);
			anim.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animator) {

					super.onAnimationEnd(animator);
					// GONE is applied only after the circle has closed.
					viewToAnimate.setVisibility(View.GONE);
				}
			});
			anim.start();
		}
		else {
			// The fallback fades to transparent but leaves the view VISIBLE.
			Animations.disappearAnimation(viewToAnimate, duration);
			viewToAnimate.setVisibility(View.VISIBLE);
		}
	}

	public static void expandPopupAnimation(View view) {

		expandPopupAnimation(view, 1.2f);
	}

	public static void expandPopupAnimation(final View viewToAnimate, float newScale) {
		final int duration = 200;
		// The view grows from 0.7 to newScale over 200 ms, then eases back to 1 over 80 ms (200 ×
		// 0.4).
		viewToAnimate.setScaleX(0.7f);
		viewToAnimate.setScaleY(0.7f);
		viewToAnimate.animate().scaleX(newScale).scaleY(newScale).setDuration(duration).setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {

				super.onAnimationEnd(animation);
				// The listener is cleared so finishing the settle step does not start it again.
				viewToAnimate.animate().setDuration((long) (duration * .4f)).scaleX(1f).scaleY(1f).setListener(null);
			}
		});
	}

	public static void expandBounceAnimation(View viewToAnimate) {
		Animation animationToScale = AnimationUtils.loadAnimation(viewToAnimate.getContext(), R.anim.bounce);
		// The fixed 1000 ms replaces the duration from the bounce resource.
		double animationDuration = (double) 1000;
		animationToScale.setDuration((long) animationDuration);
		animationToScale.setInterpolator(new MyBounceInterpolator(0.1, 15));
		viewToAnimate.startAnimation(animationToScale);
	}

	/**
	 * Damped cosine interpolator used for the bounce effect.
	 */
	private static class MyBounceInterpolator implements Interpolator {

		/**
		 * Amplitude acts as the decay time constant, so a smaller value settles faster. Frequency
		 * sets how many oscillations occur. Both defaults are overwritten by the only constructor.
		 */
		double mAmplitude = 0.1;
		double mFrequency = 20;

		public MyBounceInterpolator(double amplitude, double frequency) {

			mAmplitude = amplitude;
			mFrequency = frequency;
		}

		@Override
		public float getInterpolation(float time) {

			// Computes 1 − e^(−t/a)·cos(f·t). It gives 0 at t = 0 and swings above and below 1 as
			// the cosine changes sign. With a = 0.1 the decay factor is e^(−10) ≈ 0.00005 at t =
			// 1, so the value ends almost exactly at 1.
			return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) * Math.cos(mFrequency * time) + 1);
		}
	}
}
