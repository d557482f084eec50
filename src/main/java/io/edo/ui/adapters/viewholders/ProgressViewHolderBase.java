/*
 * Draggable, swipeable list row that overlays a file's transfer state on the item. The overlay
 * shows a circular progress button, a stop or retry button, a scanning animation or a selection
 * image. showProgress(EResource) looks up the transfer info and passes it to the overloads that
 * switch the overlay views by progress value. It then wires the stop button to retry failed
 * operations or to stop the transfer in the database. The overlay views are optional in the
 * layout: without fl_overlay, the show methods do nothing.
 */
package io.edo.ui.adapters.viewholders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dd.CircularProgressButton;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;

import io.edo.db.EFileDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.edomobile.R;
import io.edo.ui.utils.Transfers;
import io.edo.ui.utils.Views;
import io.edo.ui.views.ScanAnimation;
import io.edo.utils.EUtils;
import io.realm.Realm;

public abstract class ProgressViewHolderBase extends AbstractDraggableSwipeableItemViewHolder {
	public FrameLayout flProgress;
	public ImageButton ivStop;
	public ImageView ivOverlay;
	public FrameLayout flOverlay;
	public CircularProgressButton cbProgress;
	public ScanAnimation scanAnimation;

	public ProgressViewHolderBase(View view) {
		super(view);

		flOverlay = (FrameLayout) view.findViewById(R.id.fl_overlay);
		ivOverlay = (ImageView) view.findViewById(R.id.iv_overlay);
		flProgress = (FrameLayout) view.findViewById(R.id.fl_progress);
		cbProgress = (CircularProgressButton) view.findViewById(R.id.cb_progress);
		ivStop = (ImageButton) view.findViewById(R.id.iv_stop);
	}

	public void showProgress(final EResource file) {
		final Transfers.Info infos = EFiles.getTransferInfo(file);
		showProgress(infos);
		if(infos != null && ivStop != null) {
			ivStop.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Progress -1 means the retry icon is showing, so the click retries failed
					// operations asynchronously instead of stopping anything.
					if(infos.progress == -1) {
						DBManager.async(new DBManager.Transaction() {
							@Override public void execute(Realm realm) {
								EUtils.retryFailedOperations(realm);
							}
						});
					} else {
						// Runs synchronously, so onStopProgress is called inside the same
						// transaction, right after the transfer is stopped.
						DBManager.sync(new DBManager.Transaction() {
							@Override public void execute(Realm realm) {
								EFileDAO.stopTransfer(realm, file);
								onStopProgress();
							}
						});
					}
				}
			});
		}
	}
	public void showProgress(Transfers.Info info) {
		if(info != null) showProgress(info.progress);
		else hide();
	}
	/**
	 * The caller's null check covers only flOverlay, so a layout with fl_overlay must also contain
	 * the other overlay views.
	 */
	public void showProgress(int progress) {
		if(flOverlay == null) return;
		flOverlay.setVisibility(View.VISIBLE);
		ivOverlay.setVisibility(View.GONE);
		flProgress.setVisibility(View.VISIBLE);
		ivStop.setVisibility(View.VISIBLE);
		ivStop.setImageResource(R.mipmap.ic_progress_stop_w);
		// Only values from 1 to 99 give determinate progress. A value of -2 hides the overlay and
		// -3 starts the scan animation.
		if(progress > 0 && progress < 100) {
			cbProgress.setIndeterminateProgressMode(false);
			cbProgress.setProgress(progress);
		}
		else if(progress == -2) hide();
		else if(progress == -3) {
			if(flOverlay == null) return;
			flOverlay.setVisibility(View.VISIBLE);
			ivOverlay.setVisibility(View.GONE);
			flProgress.setVisibility(View.GONE);
			ivStop.setVisibility(View.GONE);
			// The scan animation is created once, on first use, with the parent's height at that
			// moment, and is reused afterwards.
			if(scanAnimation == null) {
				ViewGroup parent = (ViewGroup) flOverlay.getParent();
				scanAnimation = new ScanAnimation(flOverlay, parent.getHeight());
			}
			// The animation gets the overlay height that is read when the layout callback fires.
			Views.setLayoutListener(flOverlay, new Views.LayoutListener() {
				@Override public void onLoaded(View view) {
					scanAnimation.animate(flOverlay.getHeight());
				}
			});
		}
		else {
			// Any other value, including 0, 100 and values below -3, shows the clock icon and an
			// indeterminate spinner. A value of -1 shows the retry icon with a fixed progress
			// instead.
			ivStop.setImageResource(progress == -1 ? R.mipmap.ic_progress_retry_w : R.mipmap.ic_progress_clock_w);
			cbProgress.setProgress(1);
			cbProgress.setIndeterminateProgressMode(progress == -1 ? false : true);
		}
	}

	public void hide() {
		if(flOverlay != null) {
			flOverlay.setVisibility(View.GONE);
			ivOverlay.setVisibility(View.GONE);
			flProgress.setVisibility(View.GONE);
			ivStop.setVisibility(View.GONE);
		}
		// The scan animation is stopped even when the layout has no overlay.
		if(scanAnimation != null) {
			scanAnimation.stopAnimation();
		}
	}
	
	public void showSelected() {
		if(flOverlay == null) return;
		flOverlay.setVisibility(View.VISIBLE);
		ivOverlay.setVisibility(View.VISIBLE);
		flProgress.setVisibility(View.GONE);
		ivStop.setVisibility(View.GONE);
	}

	/**
	 * Hook for subclasses, called inside the synchronous stop transaction.
	 */
	public void onStopProgress() {}
}
