/*
 * Builds an inflated editor for an alarm offset: a number field, a unit spinner (minutes, hours,
 * days or weeks before) and a checkbox. getMillis turns the count and unit into milliseconds, and
 * setMillis does the reverse by picking the largest unit that divides the value exactly. Every
 * text edit and spinner change runs checkMillis, which caps the value at four weeks and ticks the
 * checkbox for any positive offset. Callers place getView() in their own layout and read isChecked
 * and getMillis.
 */
package io.edo.ui.views;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.utils.Strings;
import io.edo.utils.Types;

import java.util.ArrayList;
import java.util.List;

public class CustomAlarmView {
    Activity mActivity;
    private View layout;
    public EditText editText;
    private Spinner spinner;
    private CheckBox cb;

    /**
     * Spinner positions; they match the order of items added to the adapter list in the
     * constructor, and both getMillis and setMillis rely on that order.
     */
    public static final int MINS_SELECTION = 0;
    public static final int HOURS_SELECTION = 1;
    public static final int DAYS_SELECTION = 2;
    public static final int WEEKS_SELECTION = 3;

    /**
     * The product is 2,419,200,000 ms, above Integer.MAX_VALUE, so the leading 4L keeps the
     * arithmetic in long.
     */
    public static final long MAX_MILLIS = 4L * 7 * 24 * 60 * 60 * 1000; // 4 weeks

    public CustomAlarmView(Activity activity) {
        this.mActivity = activity;

        // Inflated with no parent; the caller attaches it through getView.
        layout = LayoutInflater.from(activity).inflate(R.layout.layout_custom_alarm_editor, null, false);

        cb = (CheckBox) layout.findViewById(R.id.cb);
        editText = (EditText) layout.findViewById(R.id.editText);
        spinner = (Spinner) layout.findViewById(R.id.spinner);

        // Items must stay in the order minutes, hours, days, weeks to line up with the *_SELECTION
        // constants.
        List l = new ArrayList();
        l.add(Strings.get(R.string.timeBefore, Sydalio.getStringNoDefaultValue(activity, R.string.minutes)));
        l.add(Strings.get(R.string.timeBefore, Strings.get(R.string.hours)));
        l.add(Strings.get(R.string.timeBefore, Strings.get(R.string.days)));
        l.add(Strings.get(R.string.timeBefore, Sydalio.getStringNoDefaultValue(activity, R.string.weeks)));

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                activity,
                android.R.layout.simple_spinner_item,
                l);
        spinner.setAdapter(spinnerAdapter);
        // Both spinner callbacks run checkMillis, so changing the unit re-applies the cap and the
        // checkbox rule.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {
                checkMillis();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
                checkMillis();
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkMillis();
            }
        });
    }
    /**
     * Reads the value once. If it is above MAX_MILLIS, the fields are rewritten through setMillis;
     * for example, 5 weeks (3,024,000,000 ms) becomes 4 weeks. A positive value ticks the
     * checkbox, while zero or unparsable text leaves it as it is, so the code never unticks it.
     */
    public void checkMillis() {
        long millis = getMillis();
        if(millis > MAX_MILLIS) {
            setMillis(MAX_MILLIS);
        }
        if(millis > 0) {
            if(!cb.isChecked()) {
                cb.setChecked(true);
            }
        }
    }
    /**
     * Non-positive input leaves all fields untouched. Otherwise weeks, days and hours are tried in
     * turn, and the first whole multiple wins. For example, 90,000,000 ms leaves a remainder of
     * 3,600,000 in days, so it is shown as 25 hours.
     */
    public void setMillis(long millis) {
        if(millis <= 0) {
            return;
        } else {
            cb.setChecked(true);
            long l = 7 * 24 * 60 * 60 * 1000;
            long m = millis / l;
            long rest = millis % l;
            if(m > 0 && rest == 0) {
                Sydalio.setText(editText, ""+m);
                spinner.setSelection(3);
                return;
            }
            l = 24 * 60 * 60 * 1000;
            m = millis / l;
            rest = millis % l;
            if(m > 0 && rest == 0) {
                Sydalio.setText(editText, ""+m);
                spinner.setSelection(2);
                return;
            }
            l = 60 * 60 * 1000;
            m = millis / l;
            rest = millis % l;
            if(m > 0 && rest == 0) {
                Sydalio.setText(editText, ""+m);
                spinner.setSelection(1);
                return;
            }
            // Minutes is the fallback and has no remainder check, so leftover seconds are
            // truncated: 90,000 ms shows as 1 minute.
            l = 60 * 1000;
            m = millis / l;
            Sydalio.setText(editText, ""+m);
            spinner.setSelection(0);
        }
    }

    /**
     * Parses the field text as a count, with 0L passed as the default, and scales it by the
     * selected unit. For example, "3" with days selected gives 3*86,400,000 = 259,200,000. Any
     * other position is treated as minutes.
     */
    public long getMillis() {
        long unit = Types.longValueOf(editText.getText().toString(), 0L);
        switch (this.spinner.getSelectedItemPosition()) {
            case HOURS_SELECTION:
                return unit*60*60*1000;
            case DAYS_SELECTION:
                return unit*24*60*60*1000;
            case WEEKS_SELECTION:
                return unit*7*24*60*60*1000;
            case MINS_SELECTION:
            default:
                return unit*60*1000;
        }
    }

    public View getView() {
        return this.layout;
    }
    public boolean isChecked() {
        return this.cb.isChecked();
    }

    /**
     * CompoundButton also calls this listener when checkMillis or setMillis ticks the box from
     * code, not only on user taps.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        cb.setOnCheckedChangeListener(listener);
    }
}
