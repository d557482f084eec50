/*
 * Shows a date-picking popup with two parts: one of four DatePicker views, chosen by a stored
 * spinner-or-calendar preference and by the light or dark theme, and quick buttons for today,
 * tomorrow and the start of next week. onViewCreated wires the views, selects the visible picker
 * through getCurrentDatePicker and then applies the default date. The mode switcher flips the
 * preference with switchSpinner and selects the picker again. Every path that yields a date,
 * whether a quick button or onSave, goes through pickDate, which closes the dialog and hands the
 * millisecond value to the registered DatePickerListener.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import com.sydalio.android.Sydalio;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.TextViews;
import io.edo.utils.AndroidOS;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;

import java.util.Calendar;

public class DatePickerDialog extends PickerBasePopupDialog
{
	private DatePicker datePicker;
	/**
	 * Initial date in epoch milliseconds; null or a value of zero or less leaves the picker on its
	 * own starting date.
	 */
	Long defaultDate                   = null;
	/**
	 * Receives the picked date; it may stay null, in which case picking only closes the dialog.
	 */
	DatePickerListener mDatePickerListener;
	/**
	 * Preference key shared by getCurrentDatePicker and switchSpinner; the stored value persists,
	 * so a mode switch carries over to later dialogs.
	 */
	public static final String PREF_SPINNER_KEY     = "useSpinnerDatePicker";
	public static final boolean PREF_SPINNER_DEFAULT_VALUE = false;
	Button btToday, btTomorrow, btNextWeek;
	View pickersContainer;


	public DatePickerDialog(Activity activity, Long defaultDate)
	{
		super(activity);
		this.defaultDate = defaultDate;

	}

	@Override
	public void onViewCreated(View view)
	{
		super.onViewCreated(view);
		pickersContainer = view.findViewById(R.id.fl_pickers);
		pickersContainer.setBackgroundColor(ETheme.backgroundColor);
		final ImageButton modeSwitcher = (ImageButton) view.findViewById(R.id.bt_pickerModeSwitcher);

		// The mode switcher is hidden before Lollipop, matching getCurrentDatePicker, which sets
		// the first day of the week only from Lollipop on.
		if (!AndroidOS.hasLollipop())
			modeSwitcher.setVisibility(View.GONE);

		modeSwitcher.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// switchSpinner shows a different DatePicker view. The field must be reassigned so
				// that onSave reads the picker that is now visible. It takes the date chosen so far.
				DatePicker previous = datePicker;
				datePicker = switchSpinner(pickersContainer, modeSwitcher);
				datePicker.updateDate(previous.getYear(), previous.getMonth(), previous.getDayOfMonth());
			}
		});

		// Must run before setDefaultDate and before any button click or save, because all of them
		// read the datePicker field.
		datePicker = getCurrentDatePicker(pickersContainer, modeSwitcher);

		btToday = (Button) view.findViewById(R.id.bt_today);
		TextViews.setDefaultBoldTypeface(btToday);
		Sydalio.setText(btToday,R.string.today);

		btTomorrow = (Button) view.findViewById(R.id.bt_tomorrow);
		TextViews.setDefaultBoldTypeface(btTomorrow);
		Sydalio.setText(btTomorrow, R.string.tomorrow);

		btNextWeek = (Button) view.findViewById(R.id.bt_nextWeek);
		// The label names Sunday or Monday to match the user's week start, which is the day the
		// next-week button lands on.
		Sydalio.setText(btNextWeek, CurrentUser.getPreferences().isSundayFirst() ? R.string.sunday : R.string.monday);
		TextViews.setDefaultBoldTypeface(btNextWeek);

		btToday.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Quick picks use the same withTime(0, 0) normalisation as onSave, so they deliver
				// the same time of day as a date saved from the picker.
				MSDate msDate = new MSDate()
						.withTime(0, 0);

				pickDate(msDate.toMillis());
			}
		});

		btTomorrow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				MSDate msDate = new MSDate()
						.withTime(0, 0)
						.add(Calendar.DAY_OF_YEAR, 1);
				pickDate(msDate.toMillis());
			}
		});

		btNextWeek.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Moves one week ahead and then to that week's first day, as MSDate computes it.
				MSDate msDate = new MSDate()
						.withTime(0, 0)
						.add(Calendar.WEEK_OF_YEAR, 1)

						.getFirstDayOfWeek();

				pickDate(msDate.toMillis());
			}
		});

		// Runs last, once datePicker refers to the visible picker.
		setDefaultDate();
	}

	// Shows the picker matching the spinner preference and the theme, hides the others
	public static DatePicker getCurrentDatePicker(View root, ImageButton modeSwitcher)
	{
		// The four checks each cover one combination of useSpinner and lightTheme, so exactly one
		// picker ends up visible and assigned; for example, spinner mode with a dark theme shows
		// datePickerSpinnerDark and hides the other three.
		DatePicker datePicker = null;
		final int firstDay = CurrentUser.getPreferences().isSundayFirst() ? Calendar.SUNDAY : Calendar.MONDAY;
		boolean useSpinner = new Preferences().getBoolean(PREF_SPINNER_KEY, PREF_SPINNER_DEFAULT_VALUE);
		boolean lightTheme = ETheme.isLight();
		DatePicker datePickerSpinnerLight = (DatePicker) root.findViewById(R.id.datePickerSpinnerLight);

		if (useSpinner && lightTheme)
		{
			datePickerSpinnerLight.setVisibility(View.VISIBLE);
			datePicker = datePickerSpinnerLight;
		}
		else
			datePickerSpinnerLight.setVisibility(View.GONE);

		DatePicker datePickerSpinnerDark = (DatePicker) root.findViewById(R.id.datePickerSpinnerDark);
		if (useSpinner && !lightTheme)
		{
			datePickerSpinnerDark.setVisibility(View.VISIBLE);
			datePicker = datePickerSpinnerDark;
		}
		else
			datePickerSpinnerDark.setVisibility(View.GONE);

		DatePicker datePickerCalendarLight = (DatePicker) root.findViewById(R.id.datePickerCalendarLight);
		if (!useSpinner && lightTheme)
		{
			datePickerCalendarLight.setVisibility(View.VISIBLE);
			datePicker = datePickerCalendarLight;
		}
		else
			datePickerCalendarLight.setVisibility(View.GONE);

		DatePicker datePickerCalendarDark = (DatePicker) root.findViewById(R.id.datePickerCalendarDark);
		if (!useSpinner && !lightTheme)
		{
			datePickerCalendarDark.setVisibility(View.VISIBLE);
			datePicker = datePickerCalendarDark;
		}
		else
			datePickerCalendarDark.setVisibility(View.GONE);

		// DatePicker has setFirstDayOfWeek only from API 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			datePicker.setFirstDayOfWeek(firstDay);

		// The switcher icon shows the current mode: a clock while the spinner is shown, a filter
		// while the calendar is shown.
		modeSwitcher.setImageDrawable(useSpinner ? Icons.clock(Color.WHITE, 20)
		                                         : Icons.filter(Color.WHITE, 20));
		return datePicker;
	}


	/**
	 * Inverts the stored preference, reading the default when it is unset, so the first toggle on
	 * a fresh install stores true; it then selects and returns the picker that is now visible.
	 */
	public static DatePicker switchSpinner(View root, ImageButton modeSwitcher)
	{

		Preferences pref = new Preferences();
		pref.put(PREF_SPINNER_KEY, !pref.getBoolean(PREF_SPINNER_KEY, PREF_SPINNER_DEFAULT_VALUE));
		return getCurrentDatePicker(root, modeSwitcher);
	}


	@Override
	public int getDialogLayoutRes()
	{
		return R.layout.layout_date_picker;
	}


	@Override
	public void onSave()
	{
		// Year, zero-based month and day are read from whichever picker is currently visible and
		// passed to MSDate.withDay unchanged.
		pickDate(new MSDate().withDay(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth())
			.withTime(0, 0)
			.toMillis());
	}

	@Override
	public void onClose()
	{
		super.onClose();
	}


	private void setDefaultDate()
	{
		// Calendar.MONTH is zero-based, as updateDate expects, so a stored March date gives index
		// 2 and the picker shows March.
		if (defaultDate != null && defaultDate > 0)
		{
			MSDate date = new MSDate(defaultDate);
			datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		}
	}


	private void pickDate(long millis)
	{
		// The dialog is dismissed before the listener runs, and it is dismissed even when no
		// listener is registered.
		dismiss();
		if (mDatePickerListener != null)
			mDatePickerListener.onDatePicked(millis);
	}


	public void setDatePickerListener(DatePickerListener datePickerListener)
	{
		this.mDatePickerListener = datePickerListener;
	}


	/**
	 * Callback for the chosen date in epoch milliseconds.
	 */
	public static interface DatePickerListener
	{
		public void onDatePicked(long millis);
	}


}
