/*
 * Shows a grid of items supplied by an adapter in a single-button EdoDialog. init inflates the
 * grid. setOnItemClickListener attaches the adapter, the item click listener and the column count
 * to it, and setAllViews calls it again during show().
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import io.edo.edomobile.R;

public class EdoDialogGridView extends EdoDialog
{
	View view;
	BaseAdapter adapter;
	GridView gv;
	int numColumns = 0;
	AdapterView.OnItemClickListener onItemClickListener;

	public EdoDialogGridView(Activity ctx, BaseAdapter adapter, int numColumns)
	{
		// true limits the dialog to the positive button.
		super(ctx, true);
		this.adapter = adapter;
		this.numColumns = numColumns;
	}

	@Override
	protected void init()
	{
		view = getInflater().inflate(R.layout.gv_options, null);
		gv = (GridView) view.findViewById(R.id.gv);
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
		return view;
	}

	@Override
	public void setMessage(int messageResId)
	{
	}

	@Override
	public void setMessage(String text)
	{
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{

		// The adapter and column count are attached only when this method runs, either from a
		// caller or from setAllViews.
		if (gv != null)
		{
			gv.setAdapter(adapter);
			gv.setOnItemClickListener(onItemClickListener);
			gv.setNumColumns(numColumns);
		}
		this.onItemClickListener = onItemClickListener;
	}
}
