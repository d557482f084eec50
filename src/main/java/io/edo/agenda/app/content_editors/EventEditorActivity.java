/*
 * Creates or edits a calendar event on top of the task editor. The static start entry checks
 * connectivity and, for one occurrence of a recurring event, fetches the original event from the
 * server, then launches the activity with either a content id or a JSON payload. onCreate reads
 * the date and instance id from the extras, and the setup methods fill the fields (calendar,
 * dates, location, recurrence) that reloadList turns into option rows. Row clicks go by action
 * code to pickers whose callbacks update those fields and rebuild the list. save builds an event
 * from the fields and writes it through EEventDAO, and onOperationEnd then refreshes and closes,
 * or offers a retry.
 */
package io.edo.agenda.app.content_editors;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.app.section_settings.CalendarsPickerActivity;
import io.edo.agenda.ui.adapters.OptionsAdapter;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.ERecurrenceUIUtils;
import io.edo.agenda.ui.utils.EventMenu;
import io.edo.agenda.ui.views.CustomRecurrenceDialog;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EEvents;
import io.edo.db.EPosition;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.DatePickerDialog;
import io.edo.ui.dialogs.TimePickerDialog;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.utils.Colors;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Locations;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EventEditorActivity extends TaskEditorActivity {

    /**
     * Start date in milliseconds, stored as a long; onCreate falls back to the current time when
     * it is absent.
     */
    public final static String EXTRA_DATE = "DATE";
    /**
     * Id of the occurrence the user opened; onCreate hands it to EventMenu together with the
     * content.
     */
    public final static String EXTRA_INSTANCEID = "INSTANCEID";

    /**
     * Action codes carried by this editor's own rows; onListItemClick switches on them and passes
     * every other code to the parent handler.
     */
    public final static int ACTION_EVENT_SELECT_CALENDAR = 100;
    public final static int ACTION_EVENT_ALL_DAY = 101;
    public final static int ACTION_EVENT_START_DATE = 102;
    public final static int ACTION_EVENT_END_DATE = 103;
    public final static int ACTION_EVENT_LOCATION = 104;


    //region OPTION LISTS
    String instanceId = null;
    /**
     * Target calendar; null means none was chosen, so the row shows the app name and save attaches
     * no position.
     */
    EResource mCalendar;
    String mLocation;
    /**
     * Row objects are created once and reused; the load methods only change their fields before
     * each rebuild.
     */
    OptionsAdapter.OptionItem calendarItem = new OptionsAdapter.OptionItem(AgendaIcons.calendarCheck(ETheme.listIconColor, 18), Strings.get(R.string.calendar), null, ACTION_EVENT_SELECT_CALENDAR);
    boolean mForceSelectToday = false;
    /**
     * When true, the date rows hide their time text and lose the second action that opens the time
     * picker.
     */
    boolean mAllDay = false;
    OptionsAdapter.OptionItem allDayItem = new OptionsAdapter.OptionItem(AgendaIcons.calendar(ETheme.listIconColor, 18), Strings.get(R.string.allDay), null, ACTION_EVENT_ALL_DAY);
    OptionsAdapter.OptionItem startDateItem = new OptionsAdapter.OptionItem(R.mipmap.no_image, Strings.get(R.string.selectStartDate), "", ACTION_EVENT_START_DATE, null);
    OptionsAdapter.OptionItem endDateItem = new OptionsAdapter.OptionItem(R.mipmap.no_image, Strings.get(R.string.selectEndDate), "", ACTION_EVENT_END_DATE, null);
    OptionsAdapter.OptionItem locationItem = new OptionsAdapter.OptionItem(AgendaIcons.location(ETheme.listIconColor, 18), Strings.get(R.string.location), null, ACTION_EVENT_LOCATION);
    /**
     * Built only when an existing event is edited; menuAction depends on it.
     */
    EventMenu eventMenu;
    //endregion

    public static void start(final BaseActivity context, final Long date,  final EResource event){
        // When offline, a dialog is shown whose runnable re-enters start with the same arguments,
        // and this call stops here.
        if (EUIUtils.isInternetOffDialog(context, new Runnable() {
            @Override
            public void run() {
                EventEditorActivity.start(context, date, event);
            }
        }, null)) {
            return;
        }

        if (event != null){
            final String instanceId = event.getId();
            String recurrenceId = event.getRecurrenceId();
            // a single occurrence of a recurrent event: edit the original event
            if (event.isRecurrent() && !instanceId.equals(recurrenceId)){
                // The loader stays up until the server replies. The editor opens only on an OK
                // reply with at least one activity: that entity's JSON becomes CONTENT_JSON and
                // the occurrence id travels as the instance id. On any other reply the loader is
                // dismissed and nothing opens.
                context.loading.show(R.string.loading, R.string.event);
                new EEventDAO().getOriginalFrom(event, new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(final EResponse response) {
                        // Dismissing the loader and starting an activity are UI work, so the reply
                        // handling is posted to the UI thread.
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                context.loading.dismiss();
                                if (response.isOK() && response.activities != null && response.activities.size() > 0){
                                    EventEditorActivity.startEventEditor(context, date, null,
                                            response.activities.get(0).getEntity().toString(), instanceId);
                                }
                            }
                        });
                    }
                });
            }
            else {
                // A non-recurring event, or the original of a series, opens by id with no instance
                // id.
                startEventEditor(context, date, instanceId, null, null);
            }
        }
        else {
            // No event means a new one; both id and JSON are null, so the intent carries a null
            // CONTENT_JSON.
            startEventEditor(context, date, null, null, null);
        }
    }

    /**
     * Exactly one of CONTENT_ID and CONTENT_JSON is put: the JSON goes in whenever id is null,
     * even if it is null too. The instance id is always put, possibly null, and NEW_TASK lets a
     * non-activity flow start it.
     */
    private static void startEventEditor(Activity context, Long date, String id, String contentJson, String instanceId){
        Intent i = new Intent(context, EventEditorActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (date != null){
            i.putExtra(EXTRA_DATE, date);
        }
        if (id != null){
            i.putExtra("CONTENT_ID", id);
        }
        else {
            i.putExtra("CONTENT_JSON", contentJson);
        }

        i.putExtra(EXTRA_INSTANCEID, instanceId);
        context.startActivity(i);

    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (getIntent() != null && getIntent().getExtras() != null){
            // These reads happen before super.onCreate, so mStartDate and instanceId are already
            // set while the parent creates the screen.
            mStartDate = getIntent().getExtras().getLong(EXTRA_DATE, System.currentTimeMillis());
            instanceId = getIntent().getExtras().getString(EXTRA_INSTANCEID);
        }

        super.onCreate(savedInstanceState);
        // Calendar setup runs first because setupCalendar also calls setupColor, which depends on
        // the chosen calendar.
        setupCalendar();
        setupLocation();
        setupRecurrence();

        if (content != null){
            // Only an existing event gets the menu; when it reports a delete, the editor closes
            // because its content is gone.
            eventMenu = new EventMenu(c, content, instanceId);
            eventMenu.setCompletedListener(new EventMenu.OnCompletedListener() {
                @Override
                public void onCompleted(EventMenu.Actions actionCode, String contentId) {
                    if (actionCode == EventMenu.Actions.delete) {
                        finish();
                    }
                }
            });


        }
        else{
            // A new event gets its alarms adjusted instead of a menu.
            fixAlarms();
        }

        // Rows are built only after every setup step has filled its field.
        reloadList();

        Sydalio.setText(tvTitle, "");
        tvTitle.setVisibility(View.VISIBLE);
        ivCheck.setVisibility(View.GONE);
        findViewById(R.id.inputMarginView).setVisibility(View.VISIBLE);
    }


    @Override
    public void setupText() {
        super.setupText();
        Sydalio.setHint(etText, R.string.writeHere);
        if (content != null){
            // The name of an existing event pre-fills the text field; a new event starts with only
            // the hint.
            Sydalio.setText(etText, content.getName());
        }
    }

    @Override
    public void menuAction(View v){
        // eventMenu is null for new events, so this expects an existing event.
        eventMenu.show(v);
    }

    @Override
    public boolean canAddRepeatRule() {
        // Events always allow a repeat rule.
        return true;
    }


    //region OPTION LISTS
    @Override
    public void reloadList(){
        // Fixed row order: calendar, all-day, start, end, location, alarms, recurrence, color
        // (left out when loadColor returns null), description.
        items.clear();
        items.add(loadCalendar());
        items.add(loadAllDay());
        items.add(loadStartDate());
        items.add((loadEndDate()));
        items.add((loadLocation()));
        items.add((loadAlarms()));
        items.add((loadRecurrence()));
        OptionsAdapter.OptionItem colorItem = loadColor();
        if (colorItem != null){
            items.add(colorItem);
        }

        items.add((loadDescription()));
        adapter.setItems(items, true);
    }

    @Override
    public void onListItemClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {
        // Only enabled rows are handled here; a disabled row, such as the calendar row in edit
        // mode, falls through to the parent handler.
        if (item.isEnabled){
            switch (item.action){
                case ACTION_EVENT_SELECT_CALENDAR:
                    selectCalendar(); return;
                case ACTION_EVENT_ALL_DAY:
                    selectAllDay(); return;
                case ACTION_EVENT_START_DATE:
                    selectEventDate(false); return;
                case ACTION_EVENT_END_DATE:
                    selectEndDate(); return;
                case ACTION_EVENT_LOCATION:
                    selectLocation(); return;
            }
        }
        super.onListItemClick(holder, item, position);
    }
    //endregion


    //region CALENDAR
    public void setupCalendar(){
        String calendarId = null;
        if (content == null){
            // A new event gets the user's default calendar only on a premium plan; otherwise
            // mCalendar stays null and the row shows the app name.
            if (CurrentUser.hasPremiumPlan()){
                calendarId = ECalendarDAO.getDefaultUserCalendarId();
            }
        }
        else {
            // An existing event uses the parent id at index 0 as its calendar.
            calendarId = content.getParentId(0); //todo impostare il primo
        }

        if (calendarId != null){
            // The calendar is looked up in the local database by id.
            mCalendar = new ECalendarDAO().find(getDB(), calendarId);
        }

        setupColor();
        loadCalendar();
    }

    private OptionsAdapter.OptionItem loadCalendar(){
        if (mCalendar != null){
            calendarItem.value = mCalendar.getTitle();
        }
        else{
            calendarItem.value = Strings.get(R.string.app_name);
        }

        // The calendar row is disabled in edit mode, so an existing event cannot be moved to
        // another calendar here.
        calendarItem.isEnabled = !isEditMode();
        return calendarItem;
    }

    public void selectCalendar(){
        CalendarsPickerActivity.start(c, new CalendarsPickerActivity.CalendarsListener() {
            @Override
            public void onCalendarSelected(EResource calendar) {
                // The picked calendar is also stored as the user's default, so the next new event
                // on a premium plan starts in it.
                mCalendar = calendar;
                if (mCalendar != null){
                    ECalendarDAO.setDefaultUserCalendarId(mCalendar.getId());
                }

                thereAreChanges(true);
                calendarItem.isSelected = true;
                // Color is set up again because a calendar whose isEdoCalendar is false forces its
                // own color.
                setupColor();
                reloadList();
            }
        });
    }

    //endregion


    //region ALL DAY AND DATES
    @Override
    public void setupDate(){
        if (content != null) {
            // An existing event copies its all-day flag and dates; the end comes from
            // EEvents.getEndDateForUI instead of the raw local end date.
            mAllDay = content.isAllDay();
            if (content.getLocalStartDate() != null){
                mStartDate = content.getLocalStartDate();
            }

            if (content.getLocalEndDate() != null){
                mEndDate = EEvents.getEndDateForUI(content);
            }

        }
        else{
            if (mStartDate == null) {
                this.mStartDate = System.currentTimeMillis();
            }

            // For a new event, a start at exactly midnight takes the current hour and minute: a
            // date of 00:00 opened at 14:35 becomes 14:35 that day.
            addCurrentTimeToDate(false);
        }

        fixEndDate();
    }

    public OptionsAdapter.OptionItem loadAllDay(){
        allDayItem.isSwitcher = true;
        allDayItem.isSelected = mAllDay;
        allDayItem.value = "  ";
        allDayItem.isEnabled = true;
        return allDayItem;
    }

    public void selectAllDay(){
        // Toggling all-day runs fixEndDate before the rebuild, so the end is repaired if it is
        // missing or before the start.
        mAllDay = !mAllDay;
        thereAreChanges(false);
        allDayItem.isSelected = true;
        fixEndDate();
        reloadList();
    }

    public OptionsAdapter.OptionItem loadStartDate(){
        // The row name shows the date; the value shows the time only for timed events, and only
        // then does the second action open the start time picker.
        if (mStartDate != null){
            MSDate date = new MSDate(mStartDate);
            startDateItem.name = date.toString();
            startDateItem.value = mAllDay ? "" : date.getTimeString();
            if (!mAllDay){
                startDateItem.secondAction = new Runnable() {
                    @Override
                    public void run() {
                        selectEventTime(false);
                    }
                };
            }
            else{
                startDateItem.secondAction = null;
            }
        }
        else {
            startDateItem.name = Strings.get(R.string.selectStartDate);
            startDateItem.value = "";
            startDateItem.secondAction = null;
        }

        startDateItem.isEnabled = true;
        return startDateItem;
    }

    public OptionsAdapter.OptionItem loadEndDate(){
        // Same as the start row, but the second action opens the end time picker.
        if (mEndDate != null){
            MSDate date = new MSDate(mEndDate);
            endDateItem.name = date.toString();
            endDateItem.value = mAllDay ? "" : date.getTimeString();
            if (!mAllDay) {
                endDateItem.secondAction = new Runnable() {
                    @Override
                    public void run() {
                        selectEventTime(true);
                    }
                };
            }
            else{
                endDateItem.secondAction = null;
            }
        }
        else{
            endDateItem.name = Strings.get(R.string.selectEndDate);
            endDateItem.value = "";
            endDateItem.secondAction = null;
        }

        endDateItem.isEnabled = true;
        return endDateItem;
    }

    public void selectEventDate(final boolean setEndDate) {
        // The picker opens on the bound being edited, or on now when that bound is unset; the pick
        // is applied with selectTime false, so no time picker follows.
        Long date = setEndDate ? mEndDate : mStartDate;
        if (date == null){
            date = System.currentTimeMillis();
        }

        DatePickerDialog dialog = new DatePickerDialog(c, date);
        dialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePicked(long millis) {
                setEventDate(setEndDate, false, millis);
            }
        });

        dialog.show();
    }

    public void setEventDate(boolean setEndDate, boolean selectTime, long millis){
        // Only one bound is replaced; fixEndDate then repairs the end if the new value put it
        // before the start.
        if (!setEndDate){
            mStartDate = millis;
        }
        else{
            mEndDate = millis;
        }

        fixEndDate();

        // The time picker follows only when requested and the event is timed.
        if (selectTime && !mAllDay){
            selectEventTime(setEndDate);
        }

        thereAreChanges(false);
        reloadList();
    }

    @Override
    public void fixEndDate() {
        // mStartDate must be set here. A missing end, or one before the start, becomes start plus
        // 3,600,000 ms (one hour): start 10:00 with end 09:30 gives end 11:00. An end equal to the
        // start is kept.
        if (mEndDate == null || mEndDate < mStartDate){
            mEndDate = mStartDate + 3600000L; //+1 ora
        }
    }

    public void addCurrentTimeToDate(boolean isEndDate){
        Long startDate = this.mStartDate;
        if (isEndDate) startDate = mEndDate;

        if (startDate != null){
            MSDate date = new MSDate(startDate);
            // Only a bound at exactly 00:00 is changed; any other time is treated as chosen by the
            // user and left alone.
            if (date.get(Calendar.HOUR_OF_DAY) == 0 && date.get(Calendar.MINUTE) == 0) {
                MSDate now = new MSDate();
                startDate = new MSDate(startDate).withTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).toMillis();
                if (!isEndDate) {
                    this.mStartDate = new MSDate(startDate).withTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).toMillis();
                } else {
                    mEndDate = new MSDate(startDate).withTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)).toMillis();
                }
            }
        }
    }

    public void selectEndDate(){
        selectEventDate(true);
    }


    public void selectEventTime(final boolean setEndDate) {
        // A midnight bound first takes the current time, so the picker opens on a usable hour
        // instead of 00:00.
        addCurrentTimeToDate(setEndDate);
        Long startDate = this.mStartDate;
        if (setEndDate) startDate = mEndDate;

        if (startDate != null){
            // The third argument labels the picker's clear button, which turns the event into an
            // all-day one.
            final TimePickerDialog timePicker = new TimePickerDialog(this, startDate, Strings.get(R.string.allDay));
            // The date is captured when the picker opens, so the chosen hours and minutes are
            // applied to that day even if the fields change meanwhile.
            final Long finalDate = startDate;
            timePicker.setDateColorPickerListener(new TimePickerDialog.TimePickerListener() {
                @Override
                public void saveButtonClick(int hours, int minuts) {
                    fixAlarms();

                    if (!setEndDate) {
                        // Setting a time always makes the event timed. Example: start 10:00 and
                        // end 11:00, start changed to 12:30; fixEndDate then sees the end before
                        // the start and moves it to 13:30.
                        mStartDate = new MSDate(finalDate).withTime(hours, minuts).toMillis();
                        mAllDay = false;
                        startDateItem.isSelected = true;
                    } else {
                        mEndDate = new MSDate(finalDate).withTime(hours, minuts).toMillis();
                        mAllDay = false;
                        endDateItem.isSelected = true;
                    }

                    thereAreChanges(false);

                        fixEndDate();

                    EventEditorActivity.this.reloadList();
                    timePicker.dismiss();
                }

                @Override
                public void clearButtonClick() {
                    // Clearing the time makes the event all-day and drops the alarm advances,
                    // since they were set relative to a time.
                    mAllDay = true;
                    mTimeAdvances = null;
                    thereAreChanges(false);
                    fixEndDate();
                    EventEditorActivity.this.reloadList();
                    timePicker.dismiss();
                }
            });

            timePicker.show();
        }
        else{

            // With no bound to edit, the date picker for that bound opens instead of the time
            // picker.
            if (setEndDate){
                selectEndDate();
            }
            else{
                selectEventDate(false);
            }
        }
    }
    //endregion

    //region LOCATION
    public void setupLocation(){
        if (content != null){
            this.mLocation = content.getLocation();
        }

        loadLocation();
    }

    private OptionsAdapter.OptionItem loadLocation(){
        if (mLocation != null){
            // A fresh row object is built on every load with the same image; with a location, the
            // address becomes the row's name.
            locationItem = new OptionsAdapter.OptionItem(locationItem.image, mLocation, ACTION_EVENT_LOCATION);
        }
        else{
            locationItem = new OptionsAdapter.OptionItem(locationItem.image, Strings.get(R.string.location),null, ACTION_EVENT_LOCATION);
        }

        return locationItem;
    }

    public void selectLocation(){
        pickLocation(new BaseActivity.LocationPickedListener() {
            @Override
            public void onLocationPicked(Locations.Location location) {
                // A null location, or one with no full name, leaves the current location
                // unchanged.
                if (location != null){
                    String address = location.getFullName();
                    if (address != null){
                        mLocation = address;
                        thereAreChanges(true);
                        locationItem.isSelected = true;
                        // The rebuild is posted to the UI thread because the picker callback does
                        // not promise to run there.
                        c.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadList();
                            }
                        });
                    }
                }

            }
        });
    }
    //endregion


    @Override
    public void selectRecurrence(){
        // The recurrence dialog needs a start date, so nothing opens without one; it receives the
        // current rule and the start.
        if (mStartDate != null){
            ERecurrenceUIUtils.showDialog(c, mRecurrence, mStartDate, new CustomRecurrenceDialog.RepeatDialogListener() {
                @Override
                public void onRuleDone(String rrule) {
                    // The rule string returned by the dialog is stored as is and passed to
                    // EEvents.create on save.
                    mRecurrence = rrule;
                    thereAreChanges(true);
                    repeatRuleItem.isSelected = true;
                    reloadList();
                }
            });
        }

    }

    /**
     * Left empty: events keep their times in the start and end date rows, so the parent's separate
     * time setup is skipped.
     */
    @Override
    public void setupTime(){

    }

    /**
     * Left empty for the same reason as setupTime: the end time lives in the end date row.
     */
    @Override
    public void setupEndTime() {

    }

    @Override
    public void setupDescription(){
        if (content != null){
            // The description text comes from the existing event; a new event leaves mDescription
            // as it is.
            mDescription = content.getText();
        }

        descriptionItem = new OptionsAdapter.OptionItem(Icons.quote(ETheme.listIconColor, 18), Strings.get(R.string.description), 7);
    }

    @Override
    public Integer getDefaultColor(){
        // Color used when no other color is selected.
        return Colors.fromHex("#c9daf8");
    }

    @Override
    public void setupColor(){
        super.setupColor();
        // A calendar whose isEdoCalendar is false dictates the event color, so the color row and
        // the color view are disabled. Any other case, including no calendar, re-enables them.
        if (mCalendar != null && !mCalendar.isEdoCalendar()){
            mSelectedColor = mCalendar.getUIColor();
            colorItem.isEnabled = false;
            colorView.setClickable(false);
            colorView.setEnabled(false);
        }
        else {
            colorItem.isEnabled = true;
            colorView.setClickable(true);
            colorView.setEnabled(true);
        }
    }

    @Override
    public OptionsAdapter.OptionItem loadColor(){
        super.loadColor();
        // A disabled color row is returned as null, which makes reloadList leave it out.
        if (!colorItem.isEnabled){
            return null;
        }

        return colorItem;
    }

    @Override
    public void setupAttachUI(boolean attach) {
        //non facciamo niente per gli eventi
    }

    @Override
    public void addListenerToContent(){
        // non facciamo niente per gli eventi
    }

    //region SAVE
    @Override
    public void save(final View v) {
        // A blank summary ends save with no message. With no selected color, the color is passed
        // as an empty string.
        KeyboardUtils.closeKeyboard(EventEditorActivity.this);

        String eventSummary = etText.getText().toString();
        if (Strings.isBlank(eventSummary)) return;

        final EResource event = EEvents.create(eventSummary, this.mStartDate, this.mEndDate, this.mAllDay, this.mRecurrence, mSelectedColor != null ? Colors.toHex(mSelectedColor) : "");
        EEvents.fixDates(event);

        if (content != null){
            // If the edited content is no longer valid, the editor closes without saving.
            if (!content.isValid()){
                finish();
                return;
            }

            // Copying the id makes the request target the existing record instead of creating a
            // new one.
            event.setId(content.getId());
            // TODO modifico il colore ecc...se cambio il calendario ?
        }

        if (mCalendar != null){
            // The event is placed in exactly one position, the chosen calendar; with no calendar,
            // no positions are set.
            List<EPosition> positions = new ArrayList<>();
            positions.add(mCalendar.toPosition(null));
            event.setPositions(positions);
        }

        // Alarms, location and description are copied onto the event before the connectivity
        // check, so a retry from the offline dialog rebuilds them from the same fields.
        event.setAlarmsByTimeAdvances(mTimeAdvances);
        event.setLocation(this.mLocation);
        event.setText(mDescription);

        // When offline, the editor stays open under the dialog. The dialog's runnable calls save
        // again.
        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                save(v);
            }
        }, null)) {
            return;
        }

        // No content id means a new event: upsert, reported with isNew true. Otherwise update,
        // reported with isNew false. Both run in an async database transaction behind a loader.
        if (contentId == null){
            loading.show(R.string.saving, R.string.newEvent);
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {
                    new EEventDAO().upsert(db, event, new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            onOperationEnd(true, response.isOK());
                        }
                    });
                }
            });

            return;
        }

        loading.show(Strings.get(R.string.saving), event.getName());
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm db) {
                new EEventDAO().update(db, event, new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse response) {
                        onOperationEnd(false, response.isOK());
                    }
                });
            }
        });
    }

    /**
     * On success the app is told the database changed, then the events for the page date of
     * mStartDate are refreshed. Only after that refresh does the UI thread dismiss the loader,
     * show the created-or-saved toast and close. A failure shows a retry dialog: retry calls save
     * again with a null view, cancel closes the editor.
     */
    public void onOperationEnd(final boolean isNew, final boolean isOK){
        if (isOK) {
            ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();

            refreshEvents(EResource.convertToPageDate(mStartDate), new BaseServerDAO.WebTransaction() {
                @Override
                public void onComplete(EResponse response) {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            Toasts.show(Toasts.Theme.SUCCESS, Strings.get((isNew) ? R.string.newEventCreated : R.string.allChangesHaveBeenSaved), Toasts.Duration.LONG);
                            finish();
                        }
                    });
                }
            });

            return;
        }

        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading.dismiss();
                EUIUtils.dialogRetry(c, new Runnable() {
                    @Override
                    public void run() {
                        save(null);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }
    //endregion




    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Sydalio so its localized strings apply to this screen.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
