/*
 * Shows a two-button dialog offering the camera or the gallery. Each button first dismisses the
 * dialog and then calls the matching BaseActivity method, takePhoto or pickImageFromGallery,
 * passing on the listener given to the constructor. The dialog is built once in the constructor
 * and can be shown and dismissed repeatedly.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.utils.AndroidOS;

public class ImagePickersDialog {

	private Activity mActivity;
	private Dialog dialog;

	public ImagePickersDialog(final BaseActivity activity, final BaseActivity.FilePickedListener filePickedListener) {
		this.mActivity = activity;
		// Lollipop and later get the shared EdoDialog theme; older versions use the default dialog
		// with its title bar removed, which must happen before setContentView.
		if (AndroidOS.hasLollipop()) {
			dialog = new Dialog(mActivity, EdoDialog.getTheme(mActivity));
		} else {
			dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		dialog.setContentView(R.layout.layout_image_picker);
		Button btCamera = (Button) dialog.findViewById(R.id.bt_camera);
		// setElevation exists only from Lollipop, hence the guard; 0 removes the button shadow.
		if (AndroidOS.hasLollipop()) btCamera.setElevation(0);
		btCamera.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				activity.takePhoto(filePickedListener);
			}
		});
		Button btGallery = (Button) dialog.findViewById(R.id.bt_gallery);
		if (AndroidOS.hasLollipop()) btGallery.setElevation(0);
		btGallery.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				dialog.dismiss();
				activity.pickImageFromGallery(filePickedListener);
			}
		});
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

}
