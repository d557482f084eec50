/*
 * Base for full-screen-style pickers whose layout comes from the subclass. The constructor creates
 * the themed Dialog, sets getDialogLayoutRes() as its content, wires optional close and save
 * buttons to onClose and onSave, and then calls onViewCreated. All these hooks run inside the base
 * constructor, so subclass overrides execute before the subclass's own field initialisers.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import androidx.annotation.LayoutRes;

import io.edo.edomobile.R;
import io.edo.utils.AndroidOS;

public abstract class PickerBaseDialog {

	public Activity mActivity;
	View btClose;
	View btSave;
	private Dialog dialog;

	public PickerBaseDialog(Activity activity) {
		this.mActivity = activity;
		if (AndroidOS.hasLollipop()) {
			dialog = new Dialog(mActivity, EdoDialog.getTheme(mActivity));
		} else {
			dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(getDialogLayoutRes());
		btClose = dialog.findViewById(R.id.bt_close);
		// The layout need not contain bt_close or bt_save; a missing button is simply left
		// unwired.
		if (btClose != null) {
			btClose.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onClose();
				}
			});
		}
		btSave = dialog.findViewById(R.id.bt_save);
		if (btSave != null) {
			btSave.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					onSave();
				}
			});
		}

		// Called last, so the subclass sees the content view and the wired buttons.
		onViewCreated(dialog);
	}

	@LayoutRes public abstract int getDialogLayoutRes();

	public abstract void onViewCreated(Dialog rootView);

	public abstract void onSave();

	/**
	 * By default closing only dismisses; subclasses override this to add work.
	 */
	public void onClose() {
		dismiss();
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

}
