/*
 * Shows a keyboard-style overlay for choosing a day, made of a horizontal calendar and Today,
 * Tomorrow and Next week shortcut buttons. Calendar selections pass through the listener installed
 * by setDefaultDate into loadDate. loadDate reports each change through onDateChanged and rebinds
 * the selection area so that a tap on it confirms that date. The shortcut buttons and the
 * selection area all end in pickDate, which calls dismiss and then reports onDatePicked. The
 * single listener field may be null, so every callback is guarded.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.ui.views.HorizontalCalendarView;
import io.edo.ui.views.KeyboardOverlayBase;
import io.edo.utils.MSDate;

import java.util.Calendar;

import org.joda.time.DateTime;

public class DatePickerKeyboard extends KeyboardOverlayBase
{
    /**
     * These views are looked up in onViewCreated and stay null until it has run.
     */
    HorizontalCalendarView mDatePicker;
    Button btToday;
    Button btTomorrow;
    Button btNextWeek;
    LinearLayout llSelection;
    LinearLayout llHeader;
    LinearLayout llContainer;

    /**
     * The constructor overwrites this with its dateMillis argument, so the current-time
     * initializer only holds until then.
     */
    private long mDefaultDateSelectedMillis = System.currentTimeMillis();


    CalendarPickerListener mCalendarPickerListener;

    /**
     * Applies dateMillis both as the calendar's selection and, through loadDate, as the first
     * onDateChanged report and the date a tap on the selection area picks.
     */
    public DatePickerKeyboard(Activity activity, CalendarPickerListener mCalendarPickerListener, long dateMillis)
    {
        super(activity);

        mDefaultDateSelectedMillis = dateMillis;


        this.mCalendarPickerListener = mCalendarPickerListener;

        CurrentUser.getPreferences().doesWeekStartsOnMonday();

        setDefaultDate(mDefaultDateSelectedMillis);

        setSelectedDate(mDefaultDateSelectedMillis);
    }

    public DatePickerKeyboard(Activity activity, CalendarPickerListener mCalendarPickerListener)
    {
        // Delegates with the current instant, so the initial selection is now.
        this(activity, mCalendarPickerListener, System.currentTimeMillis());
    }

    @Override
    public
    @LayoutRes
    int getLayoutRes()
    {
        return R.layout.layout_date_picker_keyboard;
    }

    @Override
    public void onViewCreated(View view)
    {

        llContainer = (LinearLayout) view.findViewById(R.id.ll_container);
        mDatePicker = (HorizontalCalendarView) view.findViewById(R.id.datePicker);
        llSelection = (LinearLayout) view.findViewById(R.id.ll_selection);

        llHeader = (LinearLayout) view.findViewById(R.id.ll_header);
        llHeader.setBackgroundColor(ETheme.textInputBackgroundColor);

        btToday = (Button) view.findViewById(R.id.bt_today);
        ETheme.setThemeColors(btToday, true);

        btTomorrow = (Button) view.findViewById(R.id.bt_tomorrow);
        ETheme.setThemeColors(btTomorrow, true);

        btNextWeek = (Button) view.findViewById(R.id.bt_nextWeek);
        ETheme.setThemeColors(btNextWeek, true);


        // The display's pixel dimensions are compared to detect landscape; in portrait the
        // calendar keeps its layout size.
        int screenWidth = c.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = c.getResources().getDisplayMetrics().heightPixels;

        // On a 2000x1000 display this gives 2000 / 2.5 = 800 and 1000 / 1.5 = 666.67, which the
        // int cast truncates to 666.
        if(screenWidth > screenHeight)
        {
            //Landscape mode is set
            Views.setFrame(mDatePicker,(int) (((double)screenWidth)/2.5), (int) (((double)screenHeight)/1.5));
        }

        btToday.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Zeroing every field below the day makes the picked value local midnight of
                // today, e.g. 14:37:05.120 becomes 00:00:00.000 of the same date.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                pickDate(cal.getTimeInMillis());
            }
        });

        btTomorrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar cal = Calendar.getInstance();
                // The day is added before the time is cleared, and Calendar.add carries over into
                // the next month or year, so the result is midnight of the next calendar day.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                pickDate(cal.getTimeInMillis());
            }
        });

        btNextWeek.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Calendar cal = Calendar.getInstance();
                // Moves seven days ahead and normalises to midnight before snapping to the week
                // start.
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                // Snaps the result to MSDate's first day of that week, so the picked date is the
                // start of next week rather than exactly seven days from now.
                cal.setTimeInMillis(new MSDate(cal.getTimeInMillis()).getFirstDayOfWeek().toMillis());

                pickDate(cal.getTimeInMillis());
            }
        });

    }

    /**
     * Needs mDatePicker, so it only takes effect once onViewCreated has run. It converts the
     * millis through a Calendar into a Joda DateTime for the calendar view, and installs the
     * listener that sends each later user selection to loadDate.
     */
    public void setDefaultDate(long dateInMillis)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateInMillis);
        mDatePicker.setSelectedDate(new DateTime(cal));

        mDatePicker.setListener(new HorizontalCalendarView.DatePickerListener()
        {
            @Override
            public void onDateSelected(DateTime dateSelected)
            {
                loadDate(dateSelected.getMillis());
            }
        });
    }

    /**
     * Does not close the overlay. It reports the browsed date and replaces the selection area's
     * click listener, so a tap there picks whichever date was loaded last.
     */
    public void loadDate(final long dateInMillis)
    {
        if (mCalendarPickerListener != null)
            mCalendarPickerListener.onDateChanged(dateInMillis);

       llSelection.setOnClickListener(new View.OnClickListener()
       {
           @Override
           public void onClick(View v)
           {
               pickDate(dateInMillis);
           }
       });


    }

    /**
     * Delegates to loadDate with the same millis.
     */
    private void setSelectedDate(long milliseconds)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliseconds);
        loadDate(milliseconds);
    }

    /**
     * dismiss runs before onDatePicked, and it runs even when no listener is set.
     */
    private void pickDate(long dateInMillis)
    {
        dismiss();
        if (mCalendarPickerListener != null)
            mCalendarPickerListener.onDatePicked(dateInMillis);
    }

    /**
     * Replaces the listener; a null listener silences both callbacks.
     */
    public void setCalendarPickerListener(CalendarPickerListener calendarPickerListener)
    {
        this.mCalendarPickerListener = calendarPickerListener;
    }

    /**
     * onDateChanged fires on the initial load and on each calendar selection; onDatePicked fires
     * once a date is confirmed.
     */
    public interface CalendarPickerListener
    {
        void onDateChanged(long dateInMillis);
        void onDatePicked(long dateInMillis);
    }

}
