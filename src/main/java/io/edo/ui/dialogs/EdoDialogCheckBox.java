/*
 * Shows a multi-choice list of option strings, using the builder's built-in checkbox list, in an
 * EdoDialog with OK and Cancel. The caller's checkedItems array is updated in place as boxes are
 * toggled, and isChecked or getCheckedItems read it back.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;

import java.util.ArrayList;

public class EdoDialogCheckBox extends EdoDialog
{
	ListView lv;
	String[] opts;
	boolean[] checkedItems;
	View view;
	int resource = R.layout.row_checkbox;
	ArrayList<Integer> rbImages = new ArrayList<Integer>();
	public EdoDialogCheckBox(Activity ctx, ArrayList<String>opts, boolean[] checkedItems)
	{
		super(ctx, false);
		// Copies the list into the array form the builder expects.
		this.opts = opts.toArray(new String[opts.size()]);
		this.checkedItems = checkedItems;

	}
	public EdoDialogCheckBox(Activity ctx, String[] opts, boolean[] checkedItems)
	{
		super(ctx, false);
		this.opts = opts;
		this.checkedItems = checkedItems;

	}
	public EdoDialogCheckBox(Activity ctx, int[] rbIds, boolean[] checkedItems)
	{
		super(ctx, false);
		this.opts = new String[rbIds.length];
		this.checkedItems = checkedItems;

		for (int i = 0; i < rbIds.length; i++)
		{
			opts[i] = Sydalio.getStringNoDefaultValue(ctx.getResources(), rbIds[i]);
		}
	}
	@Override
	protected void init()
	{
		// Inflates a list layout before super.init, but getView returns null, so the builder's own
		// multi-choice list is the one shown.
		view = getInflater().inflate(R.layout.lv_options, null);
		lv = (ListView) view.findViewById(R.id.lv);
		super.init();
	}

	@Override
	protected void setAllViews()
	{
		super.setAllViews();
		// Runs after the base setup, so the option list is added to the builder before create().
		setCBTitles();
	}
	@Override
	public View getView()
	{
		return null;
	}
	/**
	 * Both setMessage overloads do nothing, so setAllViews never gives the builder a message
	 * alongside the list.
	 */
	@Override
	public void setMessage(int messageResId)
	{
	}

	@Override
	public void setMessage(String text)
	{
	}

	public void setCBTitles()
	{
		// Null or empty options add no list at all.
		if (opts != null && opts.length > 0)
		{
			dialog.setMultiChoiceItems(opts, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					// which is the option's position, so checkedItems needs an entry for every
					// option.
					checkedItems[which] = isChecked;
				}
			});
		}

	}

	public boolean isChecked(int which)
	{
		return checkedItems[which];
	}
	public boolean[] getCheckedItems()
	{
		return checkedItems;
	}
}
