/*
 * Shows a titled list or grid popup built on PopupDialogBase; subclasses supply the adapter and
 * the column count. show creates a new popup around the dialog_recycler_view layout. Its
 * onViewCreated callback themes the container, applies the stored title, and attaches a linear or
 * grid layout manager and the adapter. setTitle works before or after show: it always stores the
 * title and touches the TextView only once that view exists.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.PopupDialogBase;
import io.edo.utils.Strings;

public abstract class RecyclerViewPopupDialog {

	public Activity mActivity;
	RecyclerView mRecyclerView;
	private PopupDialogBase dialog;
	/**
	 * With this empty default the title view is hidden unless setTitle gives a value.
	 */
	String title = "";
	TextView tvTitle;

	public RecyclerViewPopupDialog(Activity activity) {
		this.mActivity = activity;
	}

	public void onViewCreated(View contentView) {
		contentView.findViewById(R.id.ll_container).setBackgroundColor(ETheme.backgroundColor);
		tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
		tvTitle.setTextColor(ETheme.tintColor);
		// Applies a title stored before the view existed.
		setTitle(title);
		mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
		// One column or fewer gives a vertical list; for example, getColumns() returning 3 gives a
		// three-column grid.
		if (getColumns() <= 1) {
			mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
		} else {
			mRecyclerView.setLayoutManager(new GridLayoutManager(mActivity, getColumns()));
		}
		// getAdapter is called again each time the view is created.
		mRecyclerView.setAdapter(getAdapter());
	}

	public void setTitle(String title) {
		this.title = title;
		if (tvTitle != null) {
			// The title view is shown only when Strings.isNoneEmpty accepts the title; otherwise
			// it is set to GONE and takes no space.
			if (Strings.isNoneEmpty(title)) {
				tvTitle.setVisibility(View.VISIBLE);
				Sydalio.setText(tvTitle, title);
			} else {
				tvTitle.setVisibility(View.GONE);
			}
		}
	}

	public abstract RecyclerView.Adapter getAdapter();

	public abstract int getColumns();

	public void show() {
		dialog = new PopupDialogBase(mActivity, -1) {
			@Override @NonNull
			public int getLayoutRes() {
				return R.layout.dialog_recycler_view;
			}

			@Override
			public void onViewCreated(View contentView) {
				RecyclerViewPopupDialog.this.onViewCreated(contentView);
			}
		};
		// A new popup is built on each call, with the animation flag set to true.
		dialog.show(true);
	}

	public void dismiss() {
		// dialog stays null until show has run, so dismiss before show does nothing.
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
