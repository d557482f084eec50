/*
 * Wraps an AlertDialog.Builder: title, message, button texts and listeners are kept in fields, and
 * setAllViews pushes them into the builder when show() runs. The AlertDialog built at that point
 * is kept in alert. init runs from the constructor, so subclasses override it to inflate their
 * content views and then call super.init. getView supplies that content, and subclasses override
 * the setMessage overloads to keep a message out of the builder. While alert is showing, setTitle
 * and setMessage update it directly instead of the builder.
 */
package io.edo.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.UIUtils;
import io.edo.utils.AndroidOS;

public class EdoDialog
{
	Context context;
	AlertDialog.Builder dialog;
	AlertDialog alert;
	private LayoutInflater inflater;
	String title, text;
	String btPositiveText, btNegativeText;
	/**
	 * Default button actions only dismiss alert; callers replace them through the
	 * setOnPositiveClickListener and setOnNegativeClickListener methods.
	 */
	View.OnClickListener positiveListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			alert.dismiss();
		}

	};
	View.OnClickListener negativeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			alert.dismiss();
		}

	};
	/**
	 * When true, no negative button is ever added to the builder.
	 */
	private boolean onlyPositiveButton = false;
	/**
	 * The initial 50 is replaced in init by 10 dp converted to pixels.
	 */
	public int viewPadding = 50;

	public EdoDialog(Context context, boolean onlyPositiveButton)
	{
		this.context = context;
		this.onlyPositiveButton = onlyPositiveButton;
		init();
	}

	/**
	 * Runs inside the constructor, before any subclass field initialisers. A subclass field
	 * assigned in an init override must have no initialiser of its own, or it is reset once the
	 * super constructor returns.
	 */
	protected void init()
	{
		viewPadding = (int) UIUtils.convertDpToPixel(context, 10);
		// From Lollipop on, the builder gets an explicit Material dialog theme from getTheme.
		if (AndroidOS.hasLollipop())
			dialog = new AlertDialog.Builder(context, getTheme(context));
		else
			dialog = new AlertDialog.Builder(context);

		btPositiveText = Sydalio.getStringNoDefaultValue(context.getResources(), R.string.ok);
		btNegativeText = Sydalio.getStringNoDefaultValue(context.getResources(), R.string.cancel);
	}

	@RequiresApi(api = 21)
	public static int getTheme(Context context)
	{
		boolean lightTheme = ETheme.isLight();
		// An activity's force flags override the global theme; forceLightTheme is checked first,
		// so it wins if both are set.
		if (context instanceof BaseActivity)
		{
			BaseActivity baseActivity = (BaseActivity) context;
			if (baseActivity.forceLightTheme())
				lightTheme = true;
			else if (baseActivity.forceDarkTheme())
				lightTheme = false;
		}

		return lightTheme ? android.R.style.Theme_Material_Light_Dialog_NoActionBar : android.R.style.Theme_Material_Dialog_NoActionBar;
	}

	public void show()
	{
		// The stored values go into the builder before create(), because the builder's settings
		// reach only dialogs created after them.
		setAllViews();
		alert = dialog.create();
		if (!AndroidOS.hasLollipop())
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// If the window token is no longer valid, the exception is printed and the dialog is
		// simply not shown.
		try
		{
			alert.show();
		}
		catch (WindowManager.BadTokenException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * dismiss, cancel and isShowing all use alert, which exists only after show().
	 */
	public void dismiss()
	{
		alert.dismiss();
	}

	public void cancel()
	{

		alert.dismiss();
	}

	public void setCancelable(boolean cancelable)
	{
		dialog.setCancelable(cancelable);
	}

	public boolean isShowing()
	{
		return alert.isShowing();
	}

	public LayoutInflater getInflater()
	{

		if (inflater == null)
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater;
	}

	protected void setAllViews()
	{
		setTitle(title);
		setMessage(text);
		setPositiveButtonText(btPositiveText);
		setOnPositiveClickListener(positiveListener);
		setNegativeButtonText(btNegativeText);
		setOnNegativeClickListener(negativeListener);

		View view = getView();
		if (view != null)
			dialog.setView(view);
	}

	public void setTitle(String title)
	{
		this.title = title;
		// A showing dialog is updated in place; otherwise the builder is changed, so the next
		// show() uses the new title. Null becomes an empty string.
		if (alert != null && alert.isShowing())
			alert.setTitle(this.title != null ? this.title : "");
		else
			dialog.setTitle(this.title != null ? this.title : "");
	}

	public void setTitle(int textId)
	{
		this.title = Sydalio.getStringNoDefaultValue(context.getResources(), textId);
		if (alert != null && alert.isShowing())
			alert.setTitle(this.title != null ? this.title : "");
		else
			dialog.setTitle(this.title != null ? this.title : "");
	}

	public void setMessage(String text)
	{
		this.text = text;
		if (alert != null && alert.isShowing())
			alert.setMessage(this.text != null ? this.text : "");
		else
			dialog.setMessage(this.text != null ? this.text : "");
	}

	public void setMessage(int textId)
	{
		this.text = Sydalio.getStringNoDefaultValue(context.getResources(), textId);
		if (alert != null && alert.isShowing())
			alert.setMessage(this.text);
		else
			dialog.setMessage(this.text);
	}

	/**
	 * Only stores the text; it reaches the builder when setOnPositiveClickListener runs, which
	 * setAllViews does right after this during show().
	 */
	public void setPositiveButtonText(String text)
	{
		this.btPositiveText = text;
	}

	public void setPositiveButtonText(int textId)
	{
		this.btPositiveText = Sydalio.getStringNoDefaultValue(context.getResources(), textId);
	}

	public void setOnPositiveClickListener(final View.OnClickListener listener)
	{

		this.positiveListener = listener;
		dialog.setPositiveButton(btPositiveText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The wrapped listener receives a null View.
				if (listener != null)
					listener.onClick(null);
			}

		});
	}

	public void setNegativeButtonText(String text)
	{
		this.btNegativeText = text;

	}

	public void setNegativeButtonText(int textId)
	{
		this.btNegativeText = Sydalio.getStringNoDefaultValue(context.getResources(), textId);

	}

	public void setOnNegativeClickListener(final View.OnClickListener listener)
	{

		this.negativeListener = listener;
		// Skipped entirely in single-button dialogs, which leaves the builder without a negative
		// button.
		if (!onlyPositiveButton)
		{
			dialog.setNegativeButton(btNegativeText, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (listener != null)
						listener.onClick(null);
				}
			});
		}
	}

	/**
	 * Base dialogs have no content view; setAllViews adds a view only when a subclass returns one.
	 */
	public View getView()
	{
		return null;
	}
}
