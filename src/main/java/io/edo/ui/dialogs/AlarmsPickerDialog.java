/*
 * Dialog for choosing notification advances, in milliseconds before an event. It offers six preset
 * checkboxes plus any number of custom entries. A "no notify" box and the other boxes keep each
 * other consistent: checking "no notify" clears everything, and any other change rechecks "no
 * notify" exactly when nothing is selected. setTimeAdvances fills the boxes from a list, and
 * getTimeAdvances reads them back without duplicates. onSave passes the result to the listener
 * only when it holds at most MAX_ALARMS entries.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.DateUIUtils;
import io.edo.ui.views.CustomAlarmView;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class AlarmsPickerDialog extends PickerBaseDialog {
	private CheckBox cbNoNotify, cbAtEventTime, cb5MinBefore, cb30MinBefore, cb1HourBefore, cb6HoursBefore, cb1DaysBefore;
	private Button btAddCustom;
	private LinearLayout llCustomTimeAdvances;
	public long defaultStartDate;
	/**
	 * Custom entries in the order they were added, kept in step with the children of
	 * llCustomTimeAdvances.
	 */
	ArrayList<CustomAlarmView> customAlarmViews = new ArrayList<CustomAlarmView>();
	/**
	 * Index i is the advance of the i-th preset checkbox: 0, 5 min, 30 min, 1 h, 6 h and 1 day, in
	 * milliseconds.
	 */
	public static final ArrayList<Long> defaultTimeAdvances = new ArrayList<Long>(){{
		add(0L); add(5 * DateUtils.MINUTE_IN_MILLIS); add(30 * DateUtils.MINUTE_IN_MILLIS); add(DateUtils.HOUR_IN_MILLIS);
		add(6 * DateUtils.HOUR_IN_MILLIS); add(DateUtils.DAY_IN_MILLIS);
	}};
	/**
	 * There are six presets, so checking all of them already exceeds this limit.
	 */
	public static final int MAX_ALARMS = 5;

	public AlarmsPickerDialog(Activity activity) {
		super(activity);
	}

	@Override public int getDialogLayoutRes() {return R.layout.layout_alarms_picker;}

	/** Called when DialogView is created, in order to do stuff on other views */
	@Override public void onViewCreated(Dialog dialogView) {
		cbNoNotify = (CheckBox) dialogView.findViewById(R.id.cb_no_notify);
		cbAtEventTime = (CheckBox) dialogView.findViewById(R.id.cb_at_event_time);
		// Must run after cbAtEventTime is found, because it sets that box's label.
		setDefaultStartDate(System.currentTimeMillis());
		cb5MinBefore = (CheckBox) dialogView.findViewById(R.id.cb_5_min_before);
		Sydalio.setText(cb5MinBefore, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(1), false));
		cb30MinBefore = (CheckBox) dialogView.findViewById(R.id.cb_30_min_before);
		Sydalio.setText(cb30MinBefore, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(2), false));
		cb1HourBefore = (CheckBox) dialogView.findViewById(R.id.cb_1_hour_before);
		Sydalio.setText(cb1HourBefore, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(3), false));
		cb6HoursBefore = (CheckBox) dialogView.findViewById(R.id.cb_6_hours_before);
		Sydalio.setText(cb6HoursBefore, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(4), false));
		cb1DaysBefore = (CheckBox) dialogView.findViewById(R.id.cb_1_days_before);
		Sydalio.setText(cb1DaysBefore, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(5), false));
		llCustomTimeAdvances = (LinearLayout) dialogView.findViewById(R.id.ll_custom_alarms);
		btAddCustom = (Button) dialogView.findViewById(R.id.bt_addCustom);

		cbNoNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking "no notify" directly does nothing; only checking it clears the other
				// boxes.
				if(isChecked) removeAll();
			}
		});
		cbAtEventTime.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		cb5MinBefore.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		cb30MinBefore.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		cb1HourBefore.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		cb6HoursBefore.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		cb1DaysBefore.setOnCheckedChangeListener(onNotifyCheckedChangeListener);

		btAddCustom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				CustomAlarmView cav = new CustomAlarmView(mActivity);
				addCustomAlarmView(cav);
			}
		});
	}
	public void setDefaultStartDate(long time) {
		defaultStartDate = time;
		// The "at event time" label also shows the start time, so call this again whenever the
		// event time changes.
		Sydalio.setText(cbAtEventTime, DateUIUtils.getAdvanceText(mActivity, defaultTimeAdvances.get(0), false) + " (" + new MSDate(defaultStartDate).getTimeString()+")");
	}
	CompoundButton.OnCheckedChangeListener onNotifyCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ArrayList<Long> timeAdvances = getTimeAdvances();
			// Unchecking the last selected advance checks "no notify" again, and checking any
			// advance unchecks it.
			cbNoNotify.setChecked(Lists.size(timeAdvances) <= 0);
		}
	};
	private void addCustomAlarmView(CustomAlarmView cav) {
		// Custom entries share the same listener, so they update "no notify" just like the
		// presets.
		cav.setOnCheckedChangeListener(onNotifyCheckedChangeListener);
		customAlarmViews.add(cav);
		llCustomTimeAdvances.addView(cav.getView());
	}
	/**
	 * Each uncheck fires the shared listener, which leaves "no notify" checked because the list is
	 * then empty.
	 */
	private void removeAll() {
		cbAtEventTime.setChecked(false);
		cb5MinBefore.setChecked(false);
		cb30MinBefore.setChecked(false);
		cb1HourBefore.setChecked(false);
		cb6HoursBefore.setChecked(false);
		cb1DaysBefore.setChecked(false);
		llCustomTimeAdvances.removeAllViews();
		customAlarmViews.clear();
	}

	public void setTimeAdvances(ArrayList<Long> advances) {
		if(Lists.size(advances) > 0) {
			for(Long advance : advances) {
				// Values that match a preset check that box. Any other value, such as 10 min,
				// becomes a new custom entry.
				if(advance.equals(defaultTimeAdvances.get(0))) cbAtEventTime.setChecked(true);
				else if(advance.equals(defaultTimeAdvances.get(1))) cb5MinBefore.setChecked(true);
				else if(advance.equals(defaultTimeAdvances.get(2))) cb30MinBefore.setChecked(true);
				else if(advance.equals(defaultTimeAdvances.get(3))) cb1HourBefore.setChecked(true);
				else if(advance.equals(defaultTimeAdvances.get(4))) cb6HoursBefore.setChecked(true);
				else if(advance.equals(defaultTimeAdvances.get(5))) cb1DaysBefore.setChecked(true);
				else {
					CustomAlarmView cav = new CustomAlarmView(mActivity);
					cav.setMillis(advance);
					addCustomAlarmView(cav);
					KeyboardUtils.openKeyboard(cav.editText);
				}
			}
		} else {
			// Checking "no notify" already calls removeAll through its listener; the explicit call
			// clears the boxes again.
			cbNoNotify.setChecked(true);
			removeAll();
		}
	}
	/**
	 * Presets come first in ascending order, then checked custom entries in the order they were
	 * added. A checked 5-minute preset and a custom entry of 300000 ms give a single entry.
	 */
	public ArrayList<Long> getTimeAdvances() {
		ArrayList<Long> timeAdvances = new ArrayList<Long>();
		if(cbAtEventTime.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(0));
		if(cb5MinBefore.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(1));
		if(cb30MinBefore.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(2));
		if(cb1HourBefore.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(3));
		if(cb6HoursBefore.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(4));
		if(cb1DaysBefore.isChecked()) addTimeAdvance(timeAdvances, defaultTimeAdvances.get(5));
		if(customAlarmViews.size() > 0) {
			for(CustomAlarmView cav : customAlarmViews) {
				long m = cav.getMillis();
				if(cav.isChecked()) addTimeAdvance(timeAdvances, m);
			}
		}
		return timeAdvances;
	}
	public static void addTimeAdvance(List<Long> list, Long timeAdvance) {
		// Skips a null list and any value already present, so the result never holds duplicates.
		if(list == null || list.contains(timeAdvance)) return;
		list.add(timeAdvance);
	}
	@Override public void onSave() {
		// Checking all six presets gives 6 > 5, so the dialog shows a toast and the listener is
		// not called.
		int nrAlarms = getTimeAdvances().size();
		if(nrAlarms <= MAX_ALARMS) {
			if(mAlarmsPickerListener != null) mAlarmsPickerListener.onAlarmsPicked(getTimeAdvances());
		} else Toast.makeText(mActivity, Strings.get(R.string.youCantSetMoreThanAlarms, MAX_ALARMS+""), Toast.LENGTH_LONG).show();
	}

	/**
	 * May be null, in which case a valid save has no effect.
	 */
	AlarmsPickerListener mAlarmsPickerListener;
	public void setAlarmsPickerListener(AlarmsPickerListener alarmsPickerListener) {
		this.mAlarmsPickerListener = alarmsPickerListener;
	}
	public static interface AlarmsPickerListener {
		public void onAlarmsPicked(ArrayList<Long> alarms);
	}
}
