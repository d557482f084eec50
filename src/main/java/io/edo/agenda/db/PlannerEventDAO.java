/*
 * Turns stored agenda data into PlannerEvents for a planner view and caches them per day. For each
 * day of a range the static side gathers calendar events, pending tasks and that day's page
 * contents, then converts each resource into a PlannerEvent, a JournalContent in the journal view,
 * or a placeholder. An instance keeps a window of days already loaded plus a map from day start to
 * events: getEventsForDate reads the map, loadEvents widens the window and runs loadData, and
 * loadData splits the results by day and notifies the listener.
 */
package io.edo.agenda.db;

import androidx.annotation.NonNull;

import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.ETaskDAO;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.ui.views.calendar.planner.helpers.PlannerEventsHelper;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Predicate;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.joda.time.DateTime;

public class PlannerEventDAO {
    /**
     * Window size in days, replaced by the constructor's daysToCache; loadEvents loads half of it
     * on each side of the first date and a whole span of it when extending.
     */
    int PREFILLED_DAYS = 14;
    public static final int MAX_FAKE_EVENTS = 1;


    PlannerEventsHelper.DaysLoadedListener daysLoadedListener;

    /**
     * 0 means no window yet; resetAndReloadNear sets both back to 0 to force a fresh load around
     * its date.
     */
    long startDateChecked = 0;
    long endDateChecked = 0;

    /**
     * Keyed by start-of-day millis; every access in this class, except handing the map to the
     * listener, is inside synchronized(data).
     */
    HashMap<Long, List<PlannerEvent>> data = new HashMap<>();
    int plannerViewType = 1;

    /**
     * Converts the stored events of every day between startDate and endDate into PlannerEvents
     * and hands them to the listener.
     */
    public synchronized static void getEventsSync(Realm realm, long startDate, long endDate, Set<String> calendarIds, int plannerViewType, @NonNull PlannerEventsHelper.OnEventsResultsListener listener) {
        // Whole days only: a range of exactly 14 days gives indices 0 to 13, so the day starting
        // at endDate is not included; each step adds a fixed 86400000 ms.
        long days = (endDate - startDate) / 86400000L;

        RealmResults<EResource> eventsRaw = new EPageDAO().query(realm).findAll();
        RealmResults<EResource> calendarEvents = new EEventDAO().query(realm).findAll();
        RealmResults<EResource> pendingTasks = new ETaskDAO().queryVirtual(realm).findAll();
        // A null set falls back to the hidden calendar ids from ECalendarDAO, so whatever is
        // passed is used as the set of hidden calendars.
        Set<String> tmpHiddenCalendarIds = calendarIds == null ? new ECalendarDAO().findAllHidden() : calendarIds;

        List<PlannerEvent> plannerEvents = new ArrayList<>();
        // Ids already emitted anywhere in the range; a resource found on several days is converted
        // only for the first of them.
        List<String> addedResources = new ArrayList<>();


        for (int i = 0; i < days; i++) {
            long currentDate = startDate + 86400000L * i;

            int fakeCount = 0;
            for (EResource resource : getDBEventsSync(realm, currentDate, eventsRaw, calendarEvents,
                    pendingTasks, tmpHiddenCalendarIds)) {
                if (!addedResources.contains(resource.getId())) {

                    // view type 0 is the journal
                    if (resource.isDone() && plannerViewType != 0) {
                        // Done items are skipped before being recorded, so outside the journal
                        // they are checked again on each later day.
                        continue;
                    }

                    PlannerEvent plannerEvent = convert(resource, currentDate, plannerViewType);

                    // With MAX_FAKE_EVENTS at 1, the first fake event of a day makes fakeCount 1
                    // and is replaced by a ... placeholder, after which fakeCount becomes 2; the
                    // next fake makes it 3 and is dropped without being recorded.
                    if (plannerViewType != 0 && plannerEvent.isFake()) {
                        fakeCount++;
                        if (fakeCount > MAX_FAKE_EVENTS) {
                            continue;
                        } else if (fakeCount == MAX_FAKE_EVENTS) {
                            plannerEvent = getFakeEvent("...", currentDate, plannerViewType);
                            fakeCount++;
                        }
                    }

                    plannerEvents.add(plannerEvent);
                    addedResources.add(resource.getId());
                }
            }
        }

        listener.onEvents(plannerEvents);
    }

    public synchronized static List<EResource> getDBEventsSync(Realm realm, long date,
                                                               RealmResults<EResource> eventsRaw, RealmResults<EResource> calendarEvents,
                                                               RealmResults<EResource> pendingTasks, Set<String> hiddenCalendarIds) {

        long pageDate = EResource.convertToPageDate(date);

        List<EResource> results = new ArrayList<>();

        // Sources are appended as calendar events, then pending tasks, then page contents, and
        // getEventsSync keeps the first copy of any id, so this order decides which copy wins and
        // which fake event counts first.
        List<EResource> allEvents = EEventDAO.filterAllEventsByPageDate(realm, calendarEvents, hiddenCalendarIds, pageDate);
        results.addAll(allEvents);

        results.addAll(ETaskDAO.filterByPageDate(pendingTasks, pageDate));

        EResource page = eventsRaw.where().equalTo("date", pageDate).findFirst();
        if (page != null && Lists.size(page.getContents()) > 0) {
            List<EResource> contents = page.getContents();
            results.addAll(contents);
        }

        return results;
    }

    public static PlannerEvent convert(EResource resource, long currentDate, int plannerViewType) {
        EResource content = resource.isReference() ? resource.getFirstContent() : resource;

        if (content == null) {
            return getFakeEvent("...", currentDate, plannerViewType);
        }

        long start, end;
        boolean isAllDay = content.isAllDay(), isFake = false;

        if (content.getLocalStartDate() != null) {
            start = content.getLocalStartDate();
            // The end is pulled back one second; with no end the event lasts one hour, so a start
            // at 10:00 ends at 11:00.
            end = content.getLocalEndDate() != null ? content.getLocalEndDate() - 1000 : start + 3600000L;
        } else if (plannerViewType != 0) {
            return getFakeEvent("...", currentDate, plannerViewType);
        } else {
            // This branch is reached only with view type 0, so isAllDay is false here.
            isAllDay = plannerViewType == 1;

            long extraOnTop = 4000;
            if (content.isTask()) {
                extraOnTop = 10000;
            } else if (content.isTaskList()) {
                extraOnTop = 9000;
            } else if (content.isProject()) {
                extraOnTop = 8000;
            }
            // Undated journal items sit just before the next local midnight M+86400000 ms: a task
            // at M+86390000, a task list 9 s before, a project 8 s before and anything else 4 s
            // before, with end equal to start.
            start = new DateTime().withMillis(currentDate).withTimeAtStartOfDay().getMillis() + 86400000L - extraOnTop;
            end = start;

            isFake = true;
        }


        long startInSec = start / 1000;
        long endInSec = end / 1000;

        PlannerEvent plannerEvent;

        if (plannerViewType == 0) {
            JournalContent jEvent = new JournalContent(
                    content.getId(),
                    startInSec,
                    Long.valueOf(endInSec),
                    isAllDay,
                    content.getTitle(),
                    content.getUIColor(ETheme.itemBackgroundColor),
                    isFake
            );

            jEvent.setKind(content.getKind());
            jEvent.setType(content.isNote() ? JournalContent.TYPE_NOTE : content.getType());

            jEvent.setPreviewUrl(content.getThumbnail());
            jEvent.setIsReference(resource.isReference());
            jEvent.setDone(content.isDone());
            jEvent.setHasAlarms(content.hasAlarms());
            jEvent.setHasAttachments(content.hasAttachments());

            String desc = content.isTextContent() ? content.getPlainText() : content.getDescription();
            jEvent.setDescription(desc);

            jEvent.setIsRecurrent(content.isRecurrent());
            jEvent.setPriority(content.getPriority());

            plannerEvent = jEvent;
        } else {
            plannerEvent = new PlannerEvent(
                    content.getId(),
                    startInSec,
                    Long.valueOf(endInSec),
                    isAllDay,
                    content.getTitle(),
                    content.getUIColor(ETheme.itemBackgroundColor),
                    isFake
            );
        }

        return plannerEvent;
    }

    public static PlannerEvent getFakeEvent(String title, long currentDate, int plannerViewType) {
        // Placeholders sit 2 s before the next local midnight, later than any undated journal
        // item; since start equals end, loadData counts them as overlapping that day only.
        long date = new DateTime().withMillis(currentDate).withTimeAtStartOfDay().getMillis() + 86400000L - 2000;
        long dateInSec = date / 1000;

        PlannerEvent event = new PlannerEvent(new Random().nextLong() + "", dateInSec, Long.valueOf(dateInSec), plannerViewType == 1, title, ETheme.itemBackgroundColor, true);

        return event;
    }

    public PlannerEventDAO(int plannerViewType, int daysToCache) {
        this.plannerViewType = plannerViewType;
        this.PREFILLED_DAYS = daysToCache;
    }

    public void setDaysLoadedListener(PlannerEventsHelper.DaysLoadedListener toNotify) {
        this.daysLoadedListener = toNotify;
    }

    public List<PlannerEvent> getEventsForDate(Calendar date, boolean withLoad) {
        // The key has to equal loadData's dayStart for the same day, or a loaded day is never
        // found.
        Long key = new MSDate(date).getStartOfDay().toMillis();
        List<PlannerEvent> tmp;
        synchronized (data) {
            tmp = data.get(key);
        }
        // An empty or missing day counts as not loaded; the caller gets an empty list now and the
        // events later through the DaysLoadedListener if a load runs.
        if (Lists.size(tmp) > 0) {
            return tmp;
        }

        if (withLoad) {
            loadEvents(date.getTimeInMillis(), true);
        }
        return new ArrayList<>();
    }


    public void loadEvents(long date, boolean async) {
        date = new DateTime(date).withTimeAtStartOfDay().getMillis();
        if (date >= startDateChecked && date <= endDateChecked) {
            return;
        }

        long startDate, endDate;

        // Integer halving: 14 gives 7, so a first call on day D loads D-7d to D+7d, and an odd 15
        // also gives 7.
        long halfCount = PREFILLED_DAYS / 2;
        startDate = date - halfCount * 86400000L;
        endDate = date + halfCount * 86400000L;

        if (startDateChecked == 0 || endDateChecked == 0) {
            startDateChecked = startDate;
            endDateChecked = endDate;

        } else {
            if ((startDateChecked < startDate && endDateChecked > endDate)) {
                return;
            }

            // Extends the window by one whole span from its current edge on the side where the new
            // range sticks out: with a window D-7d to D+7d and a call on D+8d, days D+7d to D+21d
            // are loaded and D+21d becomes the new end.
            if (endDateChecked < endDate) {
                startDate = endDateChecked;
                endDate = startDate + PREFILLED_DAYS * 86400000L;
                endDateChecked = endDate;

            } else if (startDateChecked > startDate) {
                endDate = startDateChecked;
                startDate = endDate - PREFILLED_DAYS * 86400000L;
                startDateChecked = startDate;

            }
        }

        final long finalEndDate = endDate;
        final long finalStartDate = startDate;
        if (!async) {
            DBManager.sync(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    loadData(realm, finalStartDate, finalEndDate);
                }
            });
        } else {
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    loadData(realm, finalStartDate, finalEndDate);
                }
            });
        }
    }

    private void loadData(Realm realm, long finalStartDate, long finalEndDate) {
        PlannerEventDAO.getEventsSync(realm, finalStartDate, finalEndDate, null, plannerViewType, new PlannerEventsHelper.OnEventsResultsListener() {
            @Override
            public void onEvents(List<PlannerEvent> events) {
                // An empty result stores nothing, so those days stay absent from the map, though
                // the listener is still called.
                if (Lists.size(events) > 0) {
                    long days = (finalEndDate - finalStartDate) / 86400000L;
                    for (int i = 0; i < days; i++) {

                        // Days are stepped in the device calendar, so each key is a local midnight
                        // as getEventsForDate looks it up.
                        long dayStart = new DateTime(finalStartDate).plusDays(i).withTimeAtStartOfDay().getMillis();
                        long dayEnd = new DateTime(dayStart).plusDays(1).getMillis();
                        List<PlannerEvent> dayEvents = Lists.filter(events, new Predicate<PlannerEvent>() {
                            @Override
                            public boolean test(PlannerEvent event) {
                                //we check if event is overlaping the day
                                return event.getStartDateInSeconds() * 1000L < dayEnd && event.getEndDateInSeconds() * 1000L > dayStart;
                            }
                        });
                        synchronized (data) {
                            // Each loaded day is replaced with its list, which may be empty; an
                            // event overlapping several days is stored under each of them.
                            data.put(dayStart, dayEvents);
                        }
                    }
                }

                if (daysLoadedListener != null) {
                    daysLoadedListener.onEvents(data);
                }
            }
        });
    }

    public void resetAndReloadNear(long date, boolean async) {
        // Zeroing both edges makes loadEvents treat the date as a first load, centred on it.
        startDateChecked = 0;
        endDateChecked = 0;
        synchronized (data) {
            data.clear();
        }
        loadEvents(date, async);
    }
}
