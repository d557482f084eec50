/*
 * Lets the user build a recurrence rule in a dialog and returns it as a string through
 * RepeatDialogListener. The constructor parses an incoming rule into the shared fields interval,
 * frequency, daysSelected, count and until. It then wires three sections (week days, frequency,
 * end), whose load methods redraw their rows from those fields. Each sub-picker writes into the
 * fields and calls the matching load method, so while the dialog is open the fields decide what is
 * shown. On save, getRule rebuilds the rule from the fields and the checked end radio button;
 * clear resets everything and reports an empty string.
 */
package io.edo.agenda.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.DatePickerDialog;
import io.edo.ui.dialogs.EdoDialogCheckBox;
import io.edo.ui.pickers.StringsPicker;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.TextViews;
import io.edo.utils.AndroidOS;
import io.edo.utils.MSDate;
import io.edo.utils.RRule;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CustomRecurrenceDialog
{

	/**
	 * Interval kept when there is no rule, or when the parsed rule has no interval.
	 */
	public static final int	DEF_REPEAT_VALUE	= 1;
	/**
	 * Sizes the value arrays built in selectFrequency and selectCount, which hold MAX_REPEAT_VALUE
	 * + 1 entries.
	 */
	public static final int	MAX_REPEAT_VALUE	= 500;
	private TextView		tvFrequencyValue;
	/**
	 * Anchor for getFrequencyEndDate, which unboxes it, so it must be non-null before the
	 * constructor's setup calls run.
	 */
	Long					startDate;
	/**
	 * Local-time end date in millis, or null when the rule has none; it is read through getUntil,
	 * which clamps it.
	 */
	Long					until;
	private int				interval			= DEF_REPEAT_VALUE;
	/**
	 * Index into frequencyTypes and into the cases of getFrequencyEndDate: 0 days, 1 weeks, 2
	 * months, 3 years.
	 */
	private int				frequency			= 1;
	String[]				frequencyTypes		= new String[]{ Strings.get( R.string.days ), Strings.get( R.string.weeks ), Strings.get( R.string.months ),
																Strings.get( R.string.years ) };

	private Dialog			dialog;
	LinearLayout			llWeekDays;
	TextView				tvWeekDaysValue;
	int[]					daysNamesShortIds	= new int[]{ R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun };
	int[]					daysNamesIds		= new int[]{ R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday,
																R.string.saturday, R.string.sunday };

	/**
	 * One flag per weekday, Monday first, matched index by index with daysNamesShortIds and
	 * daysNamesIds.
	 */
	boolean[]				daysSelected		= new boolean[]{ false, false, false, false, false, false, false };
	RadioGroup				radioGroup;
	RadioButton				rbNever;
	RadioButton				rbUntil;
	RadioButton				rbCount;
	/**
	 * Occurrence limit, where 0 means none chosen; loadCount and getRule both use 1 in that case.
	 */
	int						count				= 0;

	private Activity		activity;

	private RepeatDialogListener mRepeatDialogListener;

	public interface RepeatDialogListener
	{
		public void onRuleDone(String rule);
		
	}

	/**
	 * parseRule must run before the setup calls so the rows and the checked radio button reflect
	 * the incoming rule. setupWeekDays comes before setupFrequency because loadFrequency calls
	 * loadWeekDays, which needs llWeekDays to be set.
	 */
	public CustomRecurrenceDialog( BaseActivity activity, String rule, Long startDate, RepeatDialogListener listener )
	{
		this.activity = activity;
		dialog = new Dialog( this.activity, AndroidOS.hasLollipop() ? android.R.style.Theme_Material_Light_Dialog_NoActionBar : android.R.style.Theme_Holo_Light_Dialog_NoActionBar );

		dialog.setContentView( R.layout.dialog_repeat );
		this.startDate = startDate;
		parseRule( rule );
		setRepeatDialogListener( listener );
		setupWeekDays();
		setupFrequency();
		setupEnd();

		TextView tv = (TextView) dialog.findViewById( R.id.tv_ends );
		TextViews.setDefaultBoldTypeface( tv );

		dialog.findViewById( R.id.bt_cancel ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				cancel();
			}
		} );

		dialog.findViewById( R.id.bt_save ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				save();
			}
		} );
	}

	public void show()
	{
		dialog.show();
	}

	public void dismiss()
	{
		dialog.dismiss();
	}

	/**
	 * A null or unparsable rule leaves the defaults in place. Count is preferred over until, so a
	 * rule carrying both keeps only the count; until is stored after conversion from UTC to local
	 * time.
	 */
	private void parseRule( String rule )
	{
		if ( rule != null )
		{
			RRule r = RRule.parse( rule );
			if ( r != null )
			{
				if ( r.getFrequency() != null )
				{
					frequency = r.getFrequency();
				}
				if ( r.getInterval() != null )
				{
					interval = r.getInterval();
				}
				daysSelected = r.getSelectedDaysOfWeek();

				if ( r.getCount() != null )
				{
					count = r.getCount();
				}
				else if ( r.getUntil() != null )
				{
					until = MSDate.convertUTCDateToLocalDate( r.getUntil() );
				}
			}
		}
	}

	/**
	 * Returns null when interval is 0 or less, for example after clear. The end part follows the
	 * checked radio button: a count (0 promoted to 1), the clamped until passed through
	 * EResource.convertToPageDate, or neither when never is checked.
	 */
	private String getRule()
	{
		if ( interval > 0 )
		{
			RRule r;
			r = new RRule( frequency, interval, daysSelected, rbCount.isChecked() ? Integer.valueOf( count == 0 ? 1 : count ) : null, rbUntil.isChecked() ? EResource.convertToPageDate( getUntil() ) : null );
			return r.toString();
		}
		else
		{
			return null;
		}
	}

	/**
	 * SELECT FREQUENCY START
	 */

	private void setupFrequency()
	{
		tvFrequencyValue = (TextView) dialog.findViewById( R.id.tv_repeat_value );
		dialog.findViewById( R.id.ll_repetitions ).setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				selectFrequency();
			}
		} );
		loadFrequency();
	}

	/**
	 * For example, interval 3 with frequency 1 gives "3 " followed by the weeks string; interval 0
	 * shows the none string.
	 */
	private String getFrequencyValueText()
	{
		return interval != 0 ? interval + " " + frequencyTypes[ frequency ] : Strings.get( R.string.none );
	}

	/**
	 * A new frequency or interval changes the period length, so week-day visibility and the
	 * clamped until text are refreshed as well.
	 */
	private void loadFrequency()
	{
		String frequencyValueText = getFrequencyValueText();
		Sydalio.setText( tvFrequencyValue, frequencyValueText );
		loadWeekDays();
		loadUntil();
	}

	/**
	 * Picker index i means the value i + 1. A current interval of 4 preselects index 3, and an
	 * interval of 0 or 1 preselects index 0.
	 */
	public void selectFrequency()
	{
		final int[] values = new int[ MAX_REPEAT_VALUE + 1 ];
		for ( int i = 0; i < values.length; i++ )
		{
			values[ i ] = i + 1;
		}
		int selected = interval - 1 > 0 ? interval - 1 : 0;

		StringsPicker picker = new StringsPicker( activity, Strings.get( R.string.repeatEvery ), values, frequencyTypes );
		picker.setDefaultIndex1( selected );
		picker.setDefaultIndex2( frequency );
		picker.setStringsPickerListener( new StringsPicker.StringsPickerListener() {

			@Override
			public void onStringsPicked( int number, String numberText, int type, String typeText )
			{
				interval = values[ number ];
				frequency = type;
				loadFrequency();
			}
		} );
		picker.show();
	}

	/**
	 * Adds one interval of the chosen unit to startDate; for example, frequency 1 with interval 2
	 * gives startDate plus two weeks. With interval 0, or a frequency outside 0 to 3, it returns
	 * startDate itself, so the period length is zero.
	 */
	private long getFrequencyEndDate()
	{
		if ( interval > 0 )
		{
			switch ( frequency )
			{
				case 0:
				{
					return new MSDate( startDate ).add( Calendar.DAY_OF_YEAR, interval ).toMillis();
				}
				case 1:
				{
					return new MSDate( startDate ).add( Calendar.WEEK_OF_YEAR, interval ).toMillis();
				}
				case 2:
				{
					return new MSDate( startDate ).add( Calendar.MONTH, interval ).toMillis();
				}
				case 3:
				{
					return new MSDate( startDate ).add( Calendar.YEAR, interval ).toMillis();
				}
			}
		}
		return startDate;
	}

	/**
	 * SELECT FREQUENCY END
	 */
	/**
	 * SELECT WEEK DAYS START
	 */
	private void setupWeekDays()
	{
		llWeekDays = (LinearLayout) dialog.findViewById( R.id.ll_week_days );
		tvWeekDaysValue = (TextView) dialog.findViewById( R.id.tv_week_days_value );
		llWeekDays.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				selectWeekDays();
			}
		} );
		loadWeekDays();
	}

	private String getWeekDaysValueText()
	{
		List<String> selectedDays = getSelectedWeekDaysNames( true );
		if ( selectedDays.size() > 0 )
		{
			return Strings.join( selectedDays );
		}
		else
		{
			return Strings.get( R.string.none );
		}
	}

	/**
	 * Worked case: weekly with interval 1 spans seven days, so the row is shown. Daily with
	 * interval 6 spans exactly 518400000 ms, and because the test is strictly greater, the row is
	 * hidden.
	 */
	private void loadWeekDays()
	{
		String weedDaysValueText = getWeekDaysValueText();

		// week days are only shown when the period is longer than six days
		boolean visible = getFrequencyEndDate() - startDate > 518400000L;

		llWeekDays.setVisibility( visible ? View.VISIBLE : View.GONE );
		Sydalio.setText( tvWeekDaysValue, weedDaysValueText );
	}

	/**
	 * forValue picks the short names for the summary row and the full names otherwise, in Monday
	 * to Sunday order.
	 */
	private List<String> getSelectedWeekDaysNames( boolean forValue )
	{
		ArrayList<String> days = new ArrayList<String>();
		int[] ids = forValue ? daysNamesShortIds : daysNamesIds;
		for ( int i = 0; i < ids.length; i++ )
		{
			if ( daysSelected[ i ] )
			{
				days.add( Strings.get( ids[ i ] ) );
			}
		}
		return days;
	}

	/**
	 * The local dialog shadows the field, so dismiss inside the listener closes only the checkbox
	 * dialog and leaves the recurrence dialog open. The selection is taken only when the positive
	 * button is pressed.
	 */
	private void selectWeekDays()
	{
		final EdoDialogCheckBox dialog = new EdoDialogCheckBox( activity, daysNamesIds, daysSelected );
		dialog.setTitle( R.string.days );

		dialog.setOnPositiveClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v )
			{
				CustomRecurrenceDialog.this.daysSelected = dialog.getCheckedItems();
				loadWeekDays();
				dialog.dismiss();
			}
		} );
		dialog.show();
	}

	/**
	 * SELECT WEEK DAYS END
	 */
	/**
	 * SET END START
	 */
	private void setupEnd()
	{
		// The initial radio choice follows the same precedence as parseRule: a positive count
		// wins, then a set until, otherwise never.
		radioGroup = (RadioGroup) dialog.findViewById( R.id.radioGroup );
		rbNever = (RadioButton) dialog.findViewById( R.id.rb_never );
		setupUntil();
		setupCount();
		if ( count > 0 )
		{
			rbCount.setChecked( true );
		}
		else if ( until != null )
		{
			rbUntil.setChecked( true );
		}
		else
		{
			rbNever.setChecked( true );
		}
	}

	/**
	 * SELECT UNTIL START
	 */
	private void setupUntil()
	{
		rbUntil = (RadioButton) dialog.findViewById( R.id.rb_on );
		rbUntil.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				selectUntil();
			}
		} );
		loadUntil();
	}

	/**
	 * The null check is needed because loadFrequency calls this during construction, before
	 * setupEnd has looked up rbUntil.
	 */
	private void loadUntil()
	{
		if ( rbUntil != null )
		{
			SpannableString ss = Strings.underline( new MSDate( getUntil() ).toString(), ETheme.accentColor );
			Sydalio.setText( rbUntil, ss );
		}
	}

	/**
	 * The picker opens on the clamped date and stores the raw timestamp; later reads go through
	 * getUntil again.
	 */
	private void selectUntil()
	{
		DatePickerDialog dialog = new DatePickerDialog( activity, getUntil() );
		dialog.setDatePickerListener( new DatePickerDialog.DatePickerListener() {

			@Override
			public void onDatePicked( long timestamp )
			{
				until = timestamp;
				loadUntil();
			}
		} );
		dialog.showAsSimpleDialog();
	}

	/**
	 * Returns the later of until and getFrequencyEndDate, so the end never falls inside the first
	 * period. For example, with daily interval 3, an until one day after start yields start plus
	 * three days.
	 */
	private long getUntil()
	{
		long frequencyEndDate = getFrequencyEndDate();
		if ( until != null )
		{
			if ( until < frequencyEndDate )
			{
				return frequencyEndDate;
			}
			else
			{
				return until;
			}
		}
		else
		{
			return frequencyEndDate;
		}
	}

	/**
	 * SELECT UNTIL END
	 */
	/**
	 * SELECT COUNT START
	 */
	private void setupCount()
	{
		rbCount = (RadioButton) dialog.findViewById( R.id.rb_after );
		rbCount.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View view )
			{
				selectCount();
			}
		} );
		loadCount();
	}

	private void loadCount()
	{
		String before = Strings.get( R.string.after ) + " ";
		SpannableString number = Strings.underline( ( count == 0 ? 1 : count ) + " " + Strings.get( R.string.occurrences ), ETheme.accentColor );
		Sydalio.setText( rbCount, Strings.concat( before, number ) );
	}

	/**
	 * Uses the same 1-based index mapping as selectFrequency. The second column holds only the
	 * occurrences label, so its index is ignored.
	 */
	private void selectCount()
	{
		final int[] values = new int[ MAX_REPEAT_VALUE + 1 ];
		for ( int i = 0; i < values.length; i++ )
		{
			values[ i ] = i + 1;
		}
		int selected = count - 1 > 0 ? count - 1 : 0;
		String[] ends = new String[]{ Strings.get( R.string.occurrences ) };

		StringsPicker picker = new StringsPicker( activity, Strings.get( R.string.after ), values, ends );
		picker.setDefaultIndex1( selected );
		picker.setStringsPickerListener( new StringsPicker.StringsPickerListener() {

			@Override
			public void onStringsPicked( int selection, String text1, int selection2, String text2 )
			{
				count = values[ selection ];
				loadCount();
			}
		} );
		picker.show();
	}

	/**
	 * SELECT COUNT END
	 */
	public void save()
	{
		if ( mRepeatDialogListener != null )
		{
			mRepeatDialogListener.onRuleDone( getRule() );
		}

		dismiss();
	}

	public void cancel()
	{
		dismiss();
	}

	/**
	 * Re-runs each setup so the rows and radio buttons redraw from the reset fields; setupEnd
	 * checks never because count is 0 and until is null. It then reports an empty string instead
	 * of a rule.
	 */
	public void clear()
	{
		interval = 0;
		frequency = 0;
		count = 0;
		until = null;
		daysSelected = new boolean[]{ false, false, false, false, false, false, false };

		setupFrequency();
		setupWeekDays();
		setupEnd();

		if ( mRepeatDialogListener != null )
		{
			mRepeatDialogListener.onRuleDone( "" );
		}


		dismiss();
	}

	public void setRepeatDialogListener(RepeatDialogListener listener)
	{
		this.mRepeatDialogListener = listener;
	}
}
