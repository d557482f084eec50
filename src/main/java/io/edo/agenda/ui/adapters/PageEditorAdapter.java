/*
 * Builds the adapter for a page editor list: either a page folder's contents or all tasks for one
 * page date, topped by a single header row that shows that day's events. PageEditorAdapter leaves
 * list handling to ContentsAdapter, then wraps its inner adapter in HeaderAdapter, which supplies
 * one PageEventsHeader. The header queries every event in the Realm database, filters and sorts
 * those for the page date, and renders them as rows in its container. A Realm change listener
 * rebuilds the rows and tells the outer adapter the new item count. loadAdapterToRecyclerView must
 * run before startResultsObserver or stopResultsObserver, because both use mHeaderAdapter.
 */
package io.edo.agenda.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.ui.adapters.viewholders.day.DayViewHolder;
import io.edo.agenda.ui.adapters.viewholders.day.EventRowViewHolder;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.ETaskDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

import java.util.List;

public class PageEditorAdapter extends ContentsAdapter {

    Realm mDB;
    long pageDate;

    public PageEditorAdapter(BaseActivity context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, final EResource pageFolder) {
        // Both lists start from the folder contents; when "hideCompleted" is false they hold the
        // same items, and when it is true the second keeps only items whose status is not "done".
        super(context, swipeRefreshLayout, recyclerView, pageFolder,
                DBManager.toRealmResults(pageFolder.getContents()),
                !new Preferences().getBoolean("hideCompleted", false) ?  // get conditionally all tasks or only uncompleted
                        DBManager.toRealmResults(pageFolder.getContents()) :
                        DBManager.toRealmResults(pageFolder.getContents()).where().notEqualTo("status", "done").findAll());

        mDB = context.getDB();
        // A folder without a page date gets 0, which loadEventsUI treats as no day and answers by
        // hiding the events header.
        this.pageDate = pageFolder.getPageDate() == null ? 0 : pageFolder.getPageDate();
        this.notesBorders = false;
    }

    /**
     * Shows the tasks of all pages with the given page date.
     */
    public PageEditorAdapter(BaseActivity context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, final long pageDate) {
        // load all tasks and filter by page date
        this(context, swipeRefreshLayout, recyclerView, pageDate, ETaskDAO.filterByPageDate(new ETaskDAO().queryVirtual(context.getDB()).findAll(), pageDate));
    }

    /**
     * Private, so the date constructor can build the task list once and pass it to super as both
     * the full and the shown list, with no folder.
     */
    private PageEditorAdapter(BaseActivity context, SwipeRefreshLayout swipeRefreshLayout, RecyclerView recyclerView, final long pageDate, final RealmResults<EResource> fullList) {
        super(context, swipeRefreshLayout, recyclerView, (EResource) null, fullList, fullList);
        mDB = context.getDB();
        this.pageDate = pageDate;
        this.notesBorders = false;
    }

    @Override
    public void notifyDataSetChanging(){
        super.notifyDataSetChanging();
    }

    /**
     * Reports a header for every instance, which matches the single header row that HeaderAdapter
     * adds.
     */
    @Override
    public boolean hasHeader(){
        return true;
    }

    HeaderAdapter mHeaderAdapter;

    @Override
    public void loadAdapterToRecyclerView(RecyclerView.LayoutManager layoutManager){
        super.loadAdapterToRecyclerView(layoutManager);
        // Replaces the adapter that super set with a header wrapper around mWrappedAdapter, so
        // position 0 becomes the events header and content rows shift down by one.
        mHeaderAdapter = new HeaderAdapter(this, mWrappedAdapter);
        mRecyclerView.setAdapter(mHeaderAdapter);
    }

    public int eventsCount(){
        // Before the RecyclerView is loaded there is no header adapter, so a throwaway
        // PageEventsHeader is built only to count; this inflates a view, runs a Realm query and
        // posts a UI load.
        return mHeaderAdapter != null ? mHeaderAdapter.eventsCount() : new PageEventsHeader(mActivity, null, pageDate, null).eventsCount();
    }

    @Override
    public void startResultsObserver() {
        super.startResultsObserver();
        // Needs loadAdapterToRecyclerView to have run first, since mHeaderAdapter is assigned only
        // there.
        mHeaderAdapter.addResultsObserver();
    }

    @Override
    public void stopResultsObserver() {
        super.stopResultsObserver();
        mHeaderAdapter.removeResultsObserver();
    }

    public static class HeaderAdapter extends AbstractHeaderFooterWrapperAdapter<PageEventsHeader, PageEventsHeader> {

        PageEventsHeader pageEventsHeader;
        /**
         * Holds the outer PageEditorAdapter, used for its activity, its page date and
         * onListStateChanged.
         */
        PageEditorAdapter mHeaderAdapter;

        public HeaderAdapter(PageEditorAdapter mHeaderAdapter, RecyclerView.Adapter wrappedAdapter) {
            setAdapter(wrappedAdapter);
            this.mHeaderAdapter = mHeaderAdapter;
        }

        @Override
        public PageEventsHeader onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
            // The callback runs on each change to the event results; it moves to the UI thread and
            // reports the current item count, header row included, to the outer adapter.
            pageEventsHeader = new PageEventsHeader(mHeaderAdapter.mActivity, null, mHeaderAdapter.pageDate, new Runnable() {
                @Override
                public void run() {
                    mHeaderAdapter.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mHeaderAdapter.onListStateChanged(getItemCount());
                        }
                    });
                }
            });
            // On this first call addResultsObserver only sets reloadEvents, because the
            // constructor has already loaded the rows; it also registers the change listener.
            pageEventsHeader.addResultsObserver();
            return pageEventsHeader;
        }

        public int eventsCount(){
            // Same fallback as PageEditorAdapter.eventsCount, for when the header view holder has
            // not been created yet.
            return pageEventsHeader != null ? pageEventsHeader.eventsCount() : new PageEventsHeader(mHeaderAdapter.mActivity, null, mHeaderAdapter.pageDate, null).eventsCount();
        }

        @Override
        public void onBindHeaderItemViewHolder(PageEventsHeader pageEventsHeader, int i) {
        }

        @Override
        public PageEventsHeader onCreateFooterItemViewHolder(ViewGroup viewGroup, int i) {
            return null;
        }

        @Override
        public void onBindFooterItemViewHolder(PageEventsHeader pageEventsHeader, int i) {
        }

        @Override
        public int getHeaderItemCount() {
            // One header row and no footer rows.
            return 1;
        }

        @Override
        public int getFooterItemCount() {
            return 0;
        }

        public void addResultsObserver(){
            if(pageEventsHeader != null)
                pageEventsHeader.addResultsObserver();
        }
        public void removeResultsObserver(){
            if(pageEventsHeader != null)
                pageEventsHeader.removeResultsObserver();
        }
    }

    public static class PageEventsHeader extends RecyclerView.ViewHolder {
        LinearLayout containerView;
        LinearLayout header;
        Long mPageDate;
        RealmResults<EResource> allEvents;
        List<EResource> filteredEvents;
        BaseActivity activityContext;
        RealmChangeListener realmChangeListener;

        /**
         * False until the first addResultsObserver; later calls reload the rows, since changes
         * made while no listener was attached were not seen.
         */
        boolean reloadEvents = false;

        public PageEventsHeader(BaseActivity context, View view, long pageDate, Runnable onEventsUpdated) {
            // When no view is given, the editor_header layout is inflated from the application
            // context, with no parent.
            super(view == null ?
                    LayoutInflater.from(App.getInstance()).inflate(R.layout.editor_header, null, false)
                    : view);

            this.activityContext = context;
            mPageDate = pageDate;

            containerView = (LinearLayout) itemView.findViewById(R.id.ll_container);
            header = (LinearLayout) itemView.findViewById(R.id.ll_header);
            (itemView.findViewById(R.id.separator)).setBackgroundColor(ETheme.dividerColor);
            // Every event is queried, not only this day's, so the listener fires on any event
            // change and filtering to the page date happens in getEventsByDay on each load.
            allEvents = new EEventDAO().query(context.getDB()).findAll();
            realmChangeListener = new RealmChangeListener<RealmResults<EResource>>() {
                @Override
                public void onChange(RealmResults<EResource> contents) {
                    loadEventsUI();
                    if (onEventsUpdated != null)
                        onEventsUpdated.run();
                }
            };
            loadEventsUI();
        }

        public void loadEventsUI() {
            activityContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // clear view
                    containerView.removeAllViews();

                    // For example, a folder with no page date has mPageDate 0, so both views are
                    // hidden; with a date but no matching events they are hidden as well.
                    if (mPageDate != 0) {
                        filteredEvents = getEventsByDay(mPageDate);
                        if (filteredEvents.size() > 0) {
                            header.setVisibility(View.VISIBLE);
                            containerView.setVisibility(View.VISIBLE);
                            for (EResource e : filteredEvents) {
                                // Each event adds a row to containerView; the page date is
                                // converted from UTC to local time for the row.
                                EventRowViewHolder.set(activityContext, MSDate.convertUTCDateToLocalDate(mPageDate), e, containerView, true, false);
                            }
                        }
                        else {
                            header.setVisibility(View.GONE);
                            containerView.setVisibility(View.GONE);
                        }
                    }
                    else{
                        header.setVisibility(View.GONE);
                        containerView.setVisibility(View.GONE);
                    }
                }
            });
        }

        public List<EResource> getEventsByDay(final long date) {
            // The filter gets the full event results, the hidden calendars and the date;
            // DayViewHolder.sortEvents then orders the list in place before it is returned.
            List<EResource> dayEvents = EEventDAO.filterAllEventsByPageDate(activityContext.getDB(), allEvents, new ECalendarDAO().findAllHidden(), date);
            DayViewHolder.sortEvents(dayEvents);
            return dayEvents;
        }

        public void addResultsObserver() {
            if(reloadEvents) loadEventsUI(); else{
                // prevent double event loading on startup config
                reloadEvents  = true;
            }
            // From here on, every change to allEvents calls loadEventsUI and then the
            // onEventsUpdated callback.
            allEvents.addChangeListener(realmChangeListener);
        }

        public void removeResultsObserver() {
            // Removes every change listener on allEvents, not only realmChangeListener.
            allEvents.removeAllChangeListeners();
        }

        public int eventsCount(){
            // Runs the filter again on each call instead of reading filteredEvents, so the count
            // reflects the database even before the rows have loaded.
            return mPageDate != null ? Lists.size(getEventsByDay(mPageDate)) : 0;
        }
    }
}
