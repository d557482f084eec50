/*
 * Shows a keyboard-style overlay that holds a time picker whose widget can be switched between
 * modes, plus clear and save actions. Changes to the hour or minute are forwarded live through
 * onTimeChanged. Save reports the current time without closing, while clear dismisses and then
 * reports clearButtonClick. Each mode switch replaces the timePicker field, so the shared
 * timeChangedListener is reattached to whichever picker is current. setDefaultDate only works
 * after onViewCreated has assigned the picker.
 */
package io.edo.ui.pickers;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TimePicker;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import io.edo.edomobile.R;
import io.edo.ui.dialogs.TimePickerDialog;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.KeyboardOverlayBase;
import io.edo.utils.AndroidOS;
import io.edo.utils.MSDate;

import java.util.Calendar;

public class TimePickerKeyboard extends KeyboardOverlayBase
{
    TimePickerListener mTimePickerListener;

    /**
     * Null until onViewCreated; replaced by the picker returned on each mode switch.
     */
    private TimePicker timePicker;

    private TimePicker.OnTimeChangedListener timeChangedListener;

    public TimePickerKeyboard(Activity activity)
    {
        super(activity);
    }

    @Override
    public void onViewCreated(View rootView)
    {
        rootView.setBackgroundColor(ETheme.widgetBackgroundColor);

        final ImageButton modeSwitcher = (ImageButton) rootView.findViewById(R.id.bt_pickerModeSwitcher);
        // Hidden whenever hasLollipop is false, so on those systems the picker stays in its
        // initial mode.
        if (!AndroidOS.hasLollipop())
            modeSwitcher.setVisibility(View.GONE);

        modeSwitcher.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This replaces the timePicker reference, so save and setDefaultDate then use the
                // picker returned here. The time-changed listener below is registered on it again.
                timePicker = TimePickerDialog.switchSpinner(rootView, modeSwitcher);
                timePicker.setOnTimeChangedListener(timeChangedListener);
            }
        });

        // Gets the initial picker through TimePickerDialog from the root view and the switcher.
        timePicker = TimePickerDialog.getCurrentTimePicker(rootView, modeSwitcher);

        rootView.findViewById(R.id.bt_clear).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clear();
            }
        });

        rootView.findViewById(R.id.iv_save).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                save();
            }
        });

        // Built after the switcher's click handler is set. That handler only reads this field when
        // tapped, and by then the field has been assigned here.
        timeChangedListener = new TimePicker.OnTimeChangedListener()
        {


            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
            {
                if (mTimePickerListener != null)
                    mTimePickerListener.onTimeChanged(view.getCurrentHour(), view.getCurrentMinute());
            }
        };
        timePicker.setOnTimeChangedListener(timeChangedListener);
    }

    @Override
    public
    @NonNull
    @LayoutRes
    int getLayoutRes()
    {
        return R.layout.layout_time_picker_keyboard;
    }



    public void save()
    {
        // Leaves the overlay open; the listener receives the values the picker currently shows.
        if (mTimePickerListener != null)
            mTimePickerListener.saveButtonClick(timePicker.getCurrentHour(), timePicker.getCurrentMinute());

    }

    public void clear()
    {
        // Dismisses first and notifies second, so clear closes the overlay even without a
        // listener.
        dismiss();
        if (mTimePickerListener != null)
            mTimePickerListener.clearButtonClick();

    }

    public void setDefaultDate(Long millisDefaultDate)
    {
        // Null or non-positive millis are ignored, so 0 cannot set a time. Otherwise only the hour
        // and minute are taken, e.g. a date at 09:45 sets 9 and 45.
        if (millisDefaultDate != null && millisDefaultDate > 0)
        {
            MSDate msDate = new MSDate(millisDefaultDate.longValue());

            timePicker.setCurrentHour(msDate.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(msDate.get(Calendar.MINUTE));
        }
    }




    /**
     * Sets the listener used by save, clear and live time changes; null disables all three.
     */
    public void setDateColorPickerListener(TimePickerListener timePickerListener)
    {
        this.mTimePickerListener = timePickerListener;
    }


    public interface TimePickerListener
    {
        void saveButtonClick(int hour, int minute);

        void clearButtonClick();

        void onTimeChanged(int hour, int minute);
    }

}
