/*
 * Shows a list of tappable option strings, using the builder's built-in item list, in a
 * single-button EdoDialog. The options come from a list, an array or string resource ids.
 * setOnItemClickListener, which setAllViews runs again during show(), forwards the tapped position
 * to an AdapterView.OnItemClickListener.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;

import java.util.ArrayList;

public class EdoDialogListView extends EdoDialog
{
	ListView lv;
	String[] opts;
	View view;
	int textViewResourceId = R.id.tv_text;
	int resource = R.layout.row_text;
	AdapterView.OnItemClickListener onItemClickListener;

	public EdoDialogListView(Activity ctx, ArrayList<String> opts)
	{
		super(ctx, true);
		this.opts = opts.toArray(new String[opts.size()]);

	}

	public EdoDialogListView(Activity ctx, String[] opts)
	{
		super(ctx, true);
		this.opts = opts;

	}

	/**
	 * Each Integer is a string resource id, resolved here into the option text.
	 */
	public EdoDialogListView(Activity ctx, Integer[] opts)
	{
		super(ctx, true);
		this.opts = new String[opts.length];

		for (int i = 0; i < opts.length; i++)
		{
			this.opts[i] = Sydalio.getStringNoDefaultValue(ctx.getResources(), opts[i]);
		}

	}

	@Override
	protected void init()
	{
		// getView does not return the inflated list, so the builder's item list is the one
		// displayed.
		view = getInflater().inflate(R.layout.lv_options, null);
		lv = (ListView) view.findViewById(R.id.lv);
		super.init();
	}

	@Override
	protected void setAllViews()
	{
		super.setAllViews();
		setOnItemClickListener(onItemClickListener);
	}

	@Override
	public View getView()
	{
		return null;
	}

	/**
	 * Messages are ignored, so the builder shows the item list.
	 */
	@Override
	public void setMessage(int messageResId)
	{
	}

	@Override
	public void setMessage(String text)
	{
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener)
	{
		if (dialog != null)
		{
			dialog.setItems(opts, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Only the position carries meaning: parent and view are null and the id is
					// -1. The listener is called without a null check, so one must be set before
					// items are tapped.
					onItemClickListener.onItemClick(null, null, which, -1);
				}
			});
		}
		this.onItemClickListener = onItemClickListener;
	}
}
