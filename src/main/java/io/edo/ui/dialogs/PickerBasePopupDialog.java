/*
 * Base for pickers that appear either as a PopupDialogBase popup or as a plain themed Dialog over
 * the same subclass layout. Both paths pass the inflated content view to onViewCreated, which
 * binds optional close and save buttons to onClose and onSave. Each show call builds a new dialog
 * object. dismiss closes whichever of the two has been created.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import io.edo.edomobile.R;
import io.edo.ui.views.PopupDialogBase;
import io.edo.utils.AndroidOS;

public abstract class PickerBasePopupDialog {

	public Activity mActivity;
	View btClose;
	View btSave;
	private PopupDialogBase dialog;
	private Dialog simpleDialog;

	public PickerBasePopupDialog(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Called from both display paths; a layout without bt_close or bt_save leaves that button
	 * unwired.
	 */
	public void onViewCreated(View contentView) {
		btClose = contentView.findViewById(R.id.bt_close);
		if (btClose != null) {
			btClose.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onClose();
				}
			});
		}
		btSave = contentView.findViewById(R.id.bt_save);
		if (btSave != null) {
			btSave.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onSave();
				}
			});
		}
	}

	@LayoutRes public abstract int getDialogLayoutRes();

	public abstract void onSave();

	public void onClose() {
		dismiss();
	}

	public void show() {
		// -1 is passed on, which makes show(int) request animation.
		show(-1);
	}

	public void show(int animRes) {
		// A new popup is created on every call and replaces the reference held in dialog.
		dialog = new PopupDialogBase(mActivity, animRes) {
			@Override @NonNull
			public int getLayoutRes() {
				return getDialogLayoutRes();
			}

			@Override
			public void onViewCreated(View contentView) {
				PickerBasePopupDialog.this.onViewCreated(contentView);
			}
		};
		// Any animRes other than 0 enables animation; for example, -1 from show() passes true and
		// 0 passes false.
		dialog.show(animRes != 0);
	}

	public void showAsSimpleDialog() {
		// The title feature is removed before setContentView on pre-Lollipop, as required for
		// window features.
		if (AndroidOS.hasLollipop()) {
			simpleDialog = new Dialog(mActivity, EdoDialog.getTheme(mActivity));
		} else {
			simpleDialog = new Dialog(mActivity);
			simpleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Inflated with no parent, so the dialog becomes its container.
		View contentView = LayoutInflater.from(mActivity).inflate(getDialogLayoutRes(), null, false);
		simpleDialog.setContentView(contentView);
		onViewCreated(contentView);
		simpleDialog.show();
	}

	public void dismiss() {
		// Either dialog may be null if that display path was never used, so each is checked
		// separately.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (simpleDialog != null) {
			simpleDialog.dismiss();
		}
	}

}
