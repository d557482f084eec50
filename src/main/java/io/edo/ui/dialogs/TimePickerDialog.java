/*
 * Shows a popup for picking an hour and minute, optionally preset from a start date, and reports
 * the result through TimePickerListener. The layout holds four TimePicker views, one per
 * combination of spinner or clock style and light or dark theme. getCurrentTimePicker shows the
 * one that matches the stored spinner preference and the theme, and hides the rest. The mode
 * switcher flips that preference and carries the shown time over to the new picker. Save reports
 * the visible picker's hour and minute, and Clear dismisses and reports a clear. The timePicker
 * field is assigned in onViewCreated, and onSave and setDefaultDate both read it.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TimePicker;

import com.sydalio.android.Sydalio;

import java.util.Calendar;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.utils.AndroidOS;
import io.edo.utils.Dimensions;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;

public class TimePickerDialog extends PickerBasePopupDialog {
    public static final String PREF_SPINNER_KEY = "useSpinnerTimePicker";
    public static final boolean PREF_SPINNER_DEFAULT_VALUE = false;
    /**
     * Optional receiver of save and clear events; when null, both actions notify no one.
     */
    TimePickerListener mDateColorPickerListener;
    String clearButtonText;
    private TimePicker timePicker;
    View pickersContainer;

    /**
     * Applied only when non-null and greater than zero; otherwise the picker keeps its own initial
     * time.
     */
    Long defaultStartDate;

    public TimePickerDialog(Activity activity, Long defaultStartDate, String clearButtonText) {
        super(activity);
        this.clearButtonText = clearButtonText;
        this.defaultStartDate = defaultStartDate;
    }

    @Override public void onViewCreated(View view) {
        super.onViewCreated(view);

        // After layout, narrows the dialog so it keeps 32dp clear on each side of the screen. For
        // example, if 32dp converts to 96px on a 1080px-wide screen, the maximum is 1080 - 192 =
        // 888px, and a wider view is set to 888 with height -2, the WRAP_CONTENT value.
        Views.setLayoutListener(view, new Views.LayoutListener() {
            @Override
            public void onLoaded(View view) {
                int padding = (int) Dimensions.convertDpToPixelSize(32);
                int maxWidth = view.getResources().getDisplayMetrics().widthPixels - padding * 2;
                if (maxWidth < view.getWidth()) {
                    Views.setFrame(view, maxWidth, -2);
                }
            }
        });

        pickersContainer = view.findViewById(R.id.fl_pickers);
        pickersContainer.setBackgroundColor(ETheme.backgroundColor);

        final ImageButton modeSwitcher = (ImageButton) view.findViewById(R.id.bt_pickerModeSwitcher);

        // Before Lollipop the switcher is hidden, so the user stays on whichever picker style the
        // stored preference selects.
        boolean isLollipopPhone = AndroidOS.hasLollipop();
        if (!isLollipopPhone) {
            modeSwitcher.setVisibility(View.GONE);
        }

        modeSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchSpinner returns a different TimePicker view, so the old one is kept to
                // copy its hour and minute; without this the new picker would show its own time.
                TimePicker previous = timePicker;
                timePicker = switchSpinner(pickersContainer, modeSwitcher);
                timePicker.setCurrentHour(previous.getCurrentHour());
                timePicker.setCurrentMinute(previous.getCurrentMinute());
            }
        });
        timePicker = getCurrentTimePicker(pickersContainer, modeSwitcher);

        // A null clearButtonText falls back to the localized "clear" string.
        String btText = clearButtonText != null ? clearButtonText : Strings.get(R.string.clear);
        Button btClear = (Button) view.findViewById(R.id.bt_clear);
        Sydalio.setText(btClear, btText);

        btClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        // Must run after timePicker is assigned above, because setDefaultDate writes into it.
        setDefaultDate();
    }

    /**
     * Each of the four blocks below matches one combination of the two flags, so exactly one
     * picker ends up visible and returned. For example, spinner off with a dark theme shows only
     * clockDark. It also applies the user's 24-hour setting, and sets the switcher icon to a clock
     * while the spinner is shown and to the filter icon otherwise.
     */
    public static TimePicker getCurrentTimePicker(View pickersContainer, ImageButton modeSwitcher) {
        boolean is24HourFormat = CurrentUser.getPreferences().is24HourFormat();
        boolean useSpinnerTimePicker = new Preferences().getBoolean(PREF_SPINNER_KEY, PREF_SPINNER_DEFAULT_VALUE);

        // Only the picker matching the current mode and theme stays visible
        boolean isLightTheme = io.edo.ui.utils.ETheme.isLight();
        TimePicker timePicker = (TimePicker) pickersContainer.findViewById(R.id.timePickerSpinnerLight);
        if (useSpinnerTimePicker && isLightTheme) {
            timePicker.setVisibility(View.VISIBLE);
        } else {
            timePicker.setVisibility(View.GONE);
            // The null set here is always overwritten by one of the later blocks, since together
            // they cover the three remaining flag combinations.
            timePicker = null;
        }
        TimePicker spinnerDark = (TimePicker) pickersContainer.findViewById(R.id.timePickerSpinnerDark);
        if (useSpinnerTimePicker && !isLightTheme) {
            spinnerDark.setVisibility(View.VISIBLE);
            timePicker = spinnerDark;
        } else {
            spinnerDark.setVisibility(View.GONE);
        }
        TimePicker clockLight = (TimePicker) pickersContainer.findViewById(R.id.timePickerClockLight);
        if (!useSpinnerTimePicker && isLightTheme) {
            clockLight.setVisibility(View.VISIBLE);
            timePicker = clockLight;
        } else {
            clockLight.setVisibility(View.GONE);
        }
        TimePicker clockDark = (TimePicker) pickersContainer.findViewById(R.id.timePickerClockDark);
        if (!useSpinnerTimePicker && !isLightTheme) {
            clockDark.setVisibility(View.VISIBLE);
            timePicker = clockDark;
        } else {
            clockDark.setVisibility(View.GONE);
        }

        timePicker.setIs24HourView(is24HourFormat);
        modeSwitcher.setImageDrawable(
                useSpinnerTimePicker
                        ? Icons.clock(Color.WHITE, 20)
                        : Icons.filter(Color.WHITE, 20)
        );

        return timePicker;
    }

    /**
     * Flips the stored spinner flag before rebuilding, so the chosen style is also the one picked
     * the next time a dialog opens.
     */
    public static TimePicker switchSpinner(View pickersContainer, ImageButton modeSwitcher) {
        Preferences preferences = new Preferences();
        boolean useSpinnerTimePicker = preferences.getBoolean(PREF_SPINNER_KEY, PREF_SPINNER_DEFAULT_VALUE);
        preferences.put(PREF_SPINNER_KEY, !useSpinnerTimePicker);
        return getCurrentTimePicker(pickersContainer, modeSwitcher);
    }

    @Override public int getDialogLayoutRes() {
        return R.layout.layout_time_picker;
    }

    /**
     * TimePicker reports the hour as 0-23 even when it displays 12-hour time, so the listener
     * always receives a 24-hour value.
     */
    @Override public void onSave() {
        if (mDateColorPickerListener != null) {
            mDateColorPickerListener.saveButtonClick(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
    }

    @Override public void onClose() {
        super.onClose();
    }

    /**
     * Dismisses first, then tells the listener the value was cleared.
     */
    public void clear() {
        dismiss();
        if (mDateColorPickerListener != null) {
            mDateColorPickerListener.clearButtonClick();
        }
    }

    private void setDefaultDate() {
        if (defaultStartDate != null && defaultStartDate > 0) {
            MSDate date = new MSDate(defaultStartDate);
            // HOUR_OF_DAY gives 0-23, which matches what setCurrentHour expects whatever the
            // 12/24-hour display mode.
            timePicker.setCurrentHour(date.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(date.get(Calendar.MINUTE));
        }
    }

    public void setDateColorPickerListener(TimePickerListener listener) {
        mDateColorPickerListener = listener;
    }

    public interface TimePickerListener {
        void saveButtonClick(int hour, int minute);
        void clearButtonClick();
    }
}
