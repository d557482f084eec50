/*
 * Asks for a link and an optional display name in a dialog coloured from ETheme, then hands both
 * to a NewLinkListener. The name field is prefilled with defaultName when that is not empty. OK
 * reports only a non-empty link and uses the link as the name when the name field is empty. OK and
 * Cancel both close the dialog. The dialog is built once in the constructor; show and dismiss only
 * toggle it.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.utils.AndroidOS;
import io.edo.utils.Strings;

public class LinkPickerDialog {

		private Activity mActivity;
		private Dialog dialog;

		public LinkPickerDialog(final BaseActivity activity, String defaultName, final NewLinkListener newLinkListener) {
			this.mActivity = activity;
			// The title feature is removed before setContentView, as Android requires for window
			// features.
			if (AndroidOS.hasLollipop()) {
				dialog = new Dialog(mActivity, EdoDialog.getTheme(mActivity));
			} else {
				dialog = new Dialog(mActivity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
			dialog.setContentView(R.layout.dialog_new_link);
			// Colours are applied in code because they come from ETheme fields rather than the
			// layout.
			dialog.findViewById(R.id.ll_background).setBackgroundColor(ETheme.backgroundColor);
			((TextView) dialog.findViewById(R.id.tv_title)).setTextColor(ETheme.tintColor);

			final EditText etName = (EditText) dialog.findViewById(R.id.et_name);
			// An empty default is skipped, so the field keeps its hint.
			if (Strings.isNotEmpty(defaultName)) Sydalio.setText(etName, defaultName);
			etName.setBackgroundColor(ETheme.textInputBackgroundColor);
			etName.setTextColor(ETheme.tintColor);
			etName.setHintTextColor(ETheme.placeholderColor);

			final EditText etLink = (EditText) dialog.findViewById(R.id.et_link);
			etLink.setBackgroundColor(ETheme.textInputBackgroundColor);
			etLink.setTextColor(ETheme.tintColor);
			etLink.setHintTextColor(ETheme.placeholderColor);

			Button btOk = (Button) dialog.findViewById(R.id.bt_ok);
			btOk.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// With an empty link the listener is not called, but the dialog is still
					// dismissed below.
					if (Strings.isNotEmpty(etLink.getText())) {
						String link = etLink.getText().toString();
						String name;
						if (Strings.isNotEmpty(etName.getText())) {
							name = etName.getText().toString();
						} else {
							// Example: link typed and name left blank calls onNewLink with the
							// link text for both arguments.
							name = link;
						}
						newLinkListener.onNewLink(link, name);
					}
					// Runs on every OK tap, whether or not a link was reported.
					dismiss();
				}
			});

			Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
			btCancel.setTextColor(ETheme.barItemTintColor);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					dismiss();
				}
			});
		}

		public void show() {
			dialog.show();
		}

		public void dismiss() {
			dialog.dismiss();
		}

	/**
	 * Receives the link first and the display name second.
	 */
	public interface NewLinkListener {
		void onNewLink(String link, String name);
	}
}
