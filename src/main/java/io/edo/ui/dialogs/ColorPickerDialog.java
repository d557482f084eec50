/*
 * Popup dialog that hosts a ColorPicker created with the activity. Once the layout is ready, the
 * picker loads into it and closes the dialog through its dismiss callback. The chosen color
 * reaches the caller only through the listener forwarded by setColorPickerListener.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;

import io.edo.edomobile.R;
import io.edo.ui.pickers.ColorPicker;

public class ColorPickerDialog extends PickerBasePopupDialog {
	ColorPicker colorPicker;

	public ColorPickerDialog(Activity activity) {
		super(activity);
		colorPicker = new ColorPicker(activity);
	}

	@Override public void onViewCreated(View dialogView) {
		super.onViewCreated(dialogView);
		colorPicker.setColorPickerDismissListener(new ColorPicker.ColorPickerDismissListener() {
			@Override public void onDismiss() {dismiss();}
		});
		colorPicker.load(dialogView);
	}

	@Override public int getDialogLayoutRes() {return R.layout.layout_color_picker;}
	/**
	 * Saving does nothing, because results reach the caller only through the picker's listener.
	 */
	@Override public void onSave() {}
	@Override public void onClose() {
		super.onClose();
	}

	public void setColorPickerListener(ColorPicker.ColorPickerListener colorPickerListener) {
		colorPicker.setColorPickerListener(colorPickerListener);
	}
}
