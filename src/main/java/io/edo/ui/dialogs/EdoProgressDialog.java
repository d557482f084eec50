/*
 * Wraps a platform ProgressDialog with title and subtitle handling, pause and resume, and
 * orientation locking while it is shown. show records the activity's requested orientation and
 * locks the screen to its current one; the dismiss callback restores it and then notifies an
 * optional listener. The title and subtitle setters fall back to the constructor values on null
 * and post their UI updates through runOnUiThread. They hide the message when it equals the title.
 * setBarProgress switches between a horizontal percentage bar and an indeterminate spinner,
 * rebuilding the dialog when it is showing.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.utils.AndroidOS;

public class EdoProgressDialog implements DialogInterface.OnDismissListener {

	private Activity activity;
	private String title, subTitle;
	/**
	 * Fallbacks used when a setter gets null or a resource id that resolves to null.
	 */
	private String originalTitle, originalSubTitle;
    /**
     * Overwritten on every show() and handed back to the activity in onDismiss.
     */
    private int activityRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;

	ProgressDialog progressDialog;
	/**
	 * Set only by pause when the dialog was up, so resume re-shows only what pause hid.
	 */
	private boolean isOnPause = false;
	/**
	 * True while the horizontal bar style is in effect; changing style while showing needs a fresh
	 * dialog.
	 */
	boolean progressBarEnabled = false;

	public EdoProgressDialog(Activity activity, String title, String subTitle) {
		this.activity = activity;
		this.originalTitle = title;
		this.originalSubTitle = subTitle;
		this.title = title;
		this.subTitle = subTitle;
		// Runs after the fields are set, because init pushes title and subTitle into the new
		// dialog.
		init();
	}

	private void init() {
		// Not cancelable, so only code can close it; the dismiss listener is this object, so every
		// close unlocks the orientation.
		progressDialog = new ProgressDialog(activity, getTheme(activity));
		progressDialog.setCancelable(false);
		progressDialog.setOnDismissListener(this);
		
		setTitle(title);
		setSubTitle(subTitle);
	}

	public EdoProgressDialog(Activity activity, int titleRes, int subTitleRes) {
		this.activity = activity;
		this.originalTitle = Sydalio.getStringNoDefaultValue(activity.getResources(), titleRes);
		this.originalSubTitle = Sydalio.getStringNoDefaultValue(activity.getResources(), subTitleRes);
		this.title = Sydalio.getStringNoDefaultValue(activity.getResources(), titleRes);
		this.subTitle = Sydalio.getStringNoDefaultValue(activity.getResources(), subTitleRes);
		init();
	}
	
	/**
	 * A BaseActivity's forceLightTheme wins over forceDarkTheme, and either overrides
	 * ETheme.isLight. On Lollipop and later a Material dialog theme is used, otherwise the app's
	 * pre-Lollipop style.
	 */
	public static int getTheme(Context context) {
		boolean isLightTheme = ETheme.isLight();
		if (context instanceof BaseActivity) {
			BaseActivity activity = (BaseActivity) context;
			if (activity.forceLightTheme()) isLightTheme = true;
			else if (activity.forceDarkTheme()) isLightTheme = false;
		}
		if (isLightTheme) {
			return AndroidOS.hasLollipop() ? android.R.style.Theme_Material_Light_Dialog : R.style.Base_Light_Dialog_PreLollipop;
		} else {
			return AndroidOS.hasLollipop() ? android.R.style.Theme_Material_Dialog : R.style.Base_Dark_Dialog_PreLollipop;
		}
	}

	public void show(String message) {
		// Passing the same text twice makes the subtitle equal the title, so the message is
		// cleared and only the title shows.
		show(message, message);
	}

	public void show(String title, String subTitle) {
		setTitle(title);
		setSubTitle(subTitle);
		show();
	}

	public void show(int messageRes) {
		show(messageRes, messageRes);
	}

	public void show(int titleRes, int subTitleRes) {
		setTitle(titleRes);
		setSubTitle(subTitleRes);
		show();
	}

	private void show() {
        // The orientation is recorded and the lock applied even when the activity is finishing and
        // the dialog is not shown.
        activityRequestedOrientation = activity.getRequestedOrientation();
		if (!activity.isFinishing()) {
			progressDialog.show();
		}
        setAutoOrientationDisabled(true);
	}

	public boolean isShowing() {
		return progressDialog.isShowing();
	}

	public void pause() {
		// dismiss() resets isOnPause to false, so the flag has to be set after it.
		boolean wasShowing = progressDialog.isShowing();
		dismiss();
		if (wasShowing) {
			isOnPause = true;
		}
	}

	public void dismiss() {
		// Any exception thrown while dismissing is swallowed, so callers may call dismiss in any
		// state.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			isOnPause = false;
		} catch (Exception e) {
		}
	}

	@Override public void onDismiss(DialogInterface dialogInterface) {
		// Puts back the orientation request saved in show() before telling the listener.
		setAutoOrientationDisabled(false);
		if (mOnDismissListener != null) mOnDismissListener.onDismiss(this);
	}

	public void cancel() {
		dismiss();
	}

	public void resume() {
		if (isOnPause) {
			show();
			isOnPause = false;
		}
	}

	/**
	 * A resource that resolves to null falls back to originalTitle rather than clearing the title.
	 */
	public void setTitle(int res) {
		title = Sydalio.getStringNoDefaultValue(activity.getResources(), res);
		if (title == null) {
			title = originalTitle;
		}
		// Posting to the UI thread lets callers set the title from any thread; the runnable reads
		// the field when it runs, so the latest value wins.
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				progressDialog.setTitle(title);
			}
		});
	}

	public void setTitle(String title) {
		this.title = title;
		if (this.title == null) {
			this.title = originalTitle;
		}
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				progressDialog.setTitle(EdoProgressDialog.this.title);
			}
		});
	}
	
	public String getTitle() {
		return title;
	}

	public void setSubTitle(int res) {
		subTitle = Sydalio.getStringNoDefaultValue(activity.getResources(), res);
		if (subTitle == null) subTitle = originalSubTitle;
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// Compares against the title at run time; when the two are equal the message is
				// removed so the text does not appear twice.
				if (title != null && title.equals(subTitle)) {
					progressDialog.setMessage(null);
				} else {
					progressDialog.setMessage(subTitle);
				}
			}
		});
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
		if (this.subTitle == null) {
			this.subTitle = originalSubTitle;
		}
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (title != null && title.equals(EdoProgressDialog.this.subTitle)) {
					progressDialog.setMessage(null);
				} else {
					progressDialog.setMessage(EdoProgressDialog.this.subTitle);
				}
			}
		});
	}
	
	public String getSubTitle() {
		return subTitle;
	}

	/**
	 * Returns the percentage actually sent to the bar, so callers can show the same number.
	 */
	public int setBarProgress(int progress, int maxValue, int startValue, int endValue) {
		int percentage = getPercent(progress, maxValue, startValue, endValue);
		setBarProgress(percentage);
		return percentage;
	}

	public int setBarProgress(int progress, int maxValue) {
		int percentage = getPercent(progress, maxValue);
		setBarProgress(percentage);
		return percentage;
	}

	public void setBarProgress(final int percentage) {
		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// 0 to 100 selects the horizontal bar; any other value, for example -1, switches
				// to the spinner.
				if (percentage >= 0 && percentage <= 100) {
					boolean wasShowing = false;
					if (!progressBarEnabled) {
						if (progressDialog.isShowing()) {
							// Detaching the listener first keeps this internal rebuild from
							// unlocking the orientation or notifying mOnDismissListener; init()
							// attaches it again.
							progressDialog.setOnDismissListener(null);
							dismiss();
							// A fresh dialog is built because a ProgressDialog applies its style
							// when it is first created.
							init();
							wasShowing = true;
						}
						progressBarEnabled = true;
						progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						progressDialog.setProgress(percentage);
						progressDialog.setMax(100);
						if (wasShowing) progressDialog.show();
					} else {
						progressDialog.setProgress(percentage);
					}
				} else {
					// This branch runs for every out-of-range value, so while showing each such
					// call rebuilds the dialog even if it already spins.
					boolean wasShowing = false;
					if (progressDialog.isShowing()) {
						progressDialog.setOnDismissListener(null);
						dismiss();
						init();
						wasShowing = true;
					}
					progressBarEnabled = false;
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setIndeterminate(true);
					if (wasShowing) progressDialog.show();
				}
			}
		});
	}

	public void setAutoOrientationDisabled(boolean disable) {
		// Locking maps the current configuration to landscape or portrait; unlocking restores the
		// request saved in show().
		activity.setRequestedOrientation(disable ? (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
						: activityRequestedOrientation);
	}

	private OnDismissListener mOnDismissListener;
	public void setOnDismissListener(OnDismissListener mOnDismissListener) {
		this.mOnDismissListener = mOnDismissListener;
	}
	interface OnDismissListener {
		void onDismiss(EdoProgressDialog edoProgressDialog);
	}

	public int getPercent(int progress, int maxValue) {
		// Example: progress 25 of 200 gives 12 after truncation. A maxValue of 0 with positive
		// progress casts infinity to Integer.MAX_VALUE, which setBarProgress treats as out of
		// range.
		return (int) ((float) progress / maxValue * 100f);
	}

	public int getPercent(int progress, int maxValue, int startValue, int endValue) {
		// Maps progress into the range from startValue to endValue; for example, 5 of 10 with 50
		// to 100 gives 25 + 50 = 75.
		return (int) ((float) progress / maxValue * (endValue - startValue)) + startValue;
	}
}
