/*
 * Builds a dialog whose content is one checkbox labelled with the doNotShowAgain string. Every
 * toggle writes the checked state to Preferences under the key passed to the constructor, so other
 * code can read that key to decide whether to show the message. init inflates the view before the
 * base init runs, and getView hands that view to the base class. After the base view setup, the
 * alert window is made focusable and asks for the soft keyboard.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.utils.Preferences;

public class EdoDialogShowAgain extends EdoDialog {
	View view;
	Preferences edoPreferences;
	String skipMessagePrefName = null;

	public EdoDialogShowAgain(Activity activity, String skipMessagePrefName) {
		super(activity, false);
		this.skipMessagePrefName = skipMessagePrefName;
	}

	@Override
	protected void init() {
		// A new Preferences object is made on every init and used by the checkbox listener.
		edoPreferences = new Preferences();

		// Inflated before super.init(), so getView returns a non-null view from then on.
		view = getInflater().inflate(R.layout.list_item_checkbox, null);
		CheckBox checkBox = (CheckBox) view
				.findViewById(R.id.checkbox);
		Sydalio.setText(checkBox, R.string.doNotShowAgain);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Stores true or false on every change, so unchecking again writes false back
				// under the same key.
				edoPreferences.put(skipMessagePrefName, isChecked);
			}
		});

		super.init();
	}
	
	@Override protected void setAllViews() {
		super.setAllViews();

        // alert may still be null here, so the window changes apply only once it exists.
        if (alert != null) {
            // Clear the focusable not touchable flag so edit texts can receive input.
            alert.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE |
                    LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Show the soft keyboard when the dialog appears.
            alert.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
	}
	
	@Override
	public View getView() {
		return view;
	}
}
