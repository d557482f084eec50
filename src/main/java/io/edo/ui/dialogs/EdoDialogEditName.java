/*
 * Asks for a name in a single text field inside an EdoDialog with OK and Cancel. init inflates the
 * field, setAllViews fills it with defaultName and attaches the editor action listener, and
 * getName reads the result back.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;

public class EdoDialogEditName extends EdoDialog
{
	View view;
	EditText et_text;
	TextView.OnEditorActionListener onEditorActionListener;
	String defaultName = null;

	public EdoDialogEditName(Activity ctx, String defaultName)
	{
		super(ctx, false);
		this.defaultName = defaultName;

	}

	@Override
	protected void init()
	{
		// Inflated here because EdoDialog calls init from its own constructor; view and et_text
		// have no initialisers, so these assignments survive.
		view = getInflater().inflate(R.layout.et_name, null);
		et_text = (EditText) view.findViewById(R.id.et_text);
		ETheme.setThemeColors(et_text);
		super.init();
	}

	@Override
	protected void setAllViews()
	{
		super.setAllViews();
		Sydalio.setText(et_text,defaultName);
		setOnEditorActionListener(onEditorActionListener);

		// alert exists here only when an earlier show() created it, because show() calls
		// setAllViews before create(). Clearing these flags lets the field take focus and keyboard
		// input, and the soft input mode asks for the keyboard to appear.
		if (alert != null)
		{
			alert.getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			alert.getWindow()
				.setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	@Override
	public View getView()
	{
		return view;
	}

	/**
	 * Messages are ignored, so the dialog body is only the text field.
	 */
	@Override
	public void setMessage(int messageResId)
	{
	}

	@Override
	public void setMessage(String text)
	{
	}

	public String getName()
	{
		// Falls back to the stored name only if the field was never inflated.
		if (et_text != null)
			return et_text.getText()
				.toString();
		else
			return defaultName;
	}

	public void setNameText(String defaultName)
	{

		this.defaultName = defaultName;
		if (et_text != null)
			Sydalio.setText(et_text,this.defaultName);
	}

	public void setOnEditorActionListener(
		TextView.OnEditorActionListener onEditorActionListener)
	{
		this.onEditorActionListener = onEditorActionListener;
		if (et_text != null)
		{
			et_text.setOnEditorActionListener(onEditorActionListener);
		}
	}
}
