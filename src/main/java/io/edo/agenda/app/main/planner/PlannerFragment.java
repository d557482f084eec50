/*
 * Shows the planner as a scrolling list of day pages through a PagesDaysAdapter, and adds toolbar
 * controls (a month and year label, a view-type menu, a today button) and a chat box footer that
 * creates content for today's page. Queue progress reaches setProgressBar either from
 * loadingReceiver, registered in onResume and unregistered in onPause, or from the queue info read
 * on resume. setProgressBar colours and hides the bar, and it may start a resync through
 * onSocketConnected. reloadRecycleView replaces the adapter, re-registers observers and syncs
 * events. lastDay, syncEventsOnResume and the static REFRESH_LIST carry state between lifecycle
 * calls and drawer events.
 */
package io.edo.agenda.app.main.planner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.wang.avi.AVLoadingIndicatorView;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.agenda.app.main.HomeBaseFragment;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.adapters.PagesDaysAdapter;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.OnDayClickListener;
import io.edo.agenda.ui.utils.PageMenu;
import io.edo.agenda.ui.views.ChatBoxView;
import io.edo.agenda.ui.views.PickersActionSheet;
import io.edo.api.edo.EMainSocket;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.camerascanner.CameraDocumentDetectorActivity;
import io.edo.ui.adapters.itemanimator.FadeInLeftAnimator;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.FileInfo;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the adapter's listener for calendar update and date-change callbacks, and as the
 * file-picked listener for image, PDF and scan pickers started from the footer.
 */
public class PlannerFragment extends HomeBaseFragment<PagesDaysAdapter> implements PagesDaysAdapter.PagesDaysAdapterListener, BaseActivity.FilePickedListener {

    /**
     * Time of the last onResume, compared on the next resume to detect a day change.
     */
    long lastDay = System.currentTimeMillis();
    /**
     * Set in onPause and cleared once visible events are synced, either in onResume or by the full
     * sync in reloadRecycleView.
     */
    boolean syncEventsOnResume = false;

    /**
     * Static, so any code can set it. It is consumed at most once, on the next drawer close, which
     * then refreshes the adapter.
     */
    public static boolean REFRESH_LIST = false;

    @BindView(R.id.planner_holder)
    View plannerHolder;
    @BindView(R.id.layout_content)
    View llContent;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    /**
     * Registered in addObservers and removed in removeObservers. Each "LOCAL_CALENDARS_UPDATE"
     * broadcast posts an adapter refresh onto c's UI thread.
     */
    private BroadcastReceiver updateCalendarsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            c.runOnUiThread(new Runnable() {
                public void run() {
                    mAdapter.notifyDataSetChanging();
                }
            });
        }
    };

    /**
     * These four toolbar views are assigned only by loadRightButton and replaced on each call, so
     * showToolbarLoading needs loadRightButton to have run first.
     */
    ImageButton btSwitch;
    AVLoadingIndicatorView aviToolbarLoading;
    TextView tvToday;
    ImageView ivToday;

    CustomPopupMenu mPopupMenu;

    /**
     * Month and year label made by setToolbar. notifyDateChange null-checks it because the label
     * exists only when hosted by MainActivity.
     */
    CheckedTextView checkedTextView;

    /**
     * Created by setupFooter during onCreateView. onResume moves it to the new page date when the
     * day has changed.
     */
    ChatBoxView chatBoxView;

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------- Constructors ---
    //----------------------------------------------------------------------------------------------
    public static PlannerFragment newInstance() {
        return new PlannerFragment();

    }
    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(View inflatedView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setProgressBarState uses progressBar and setupFooter uses llContent, so both run only
        // after super.onCreateView has produced the view.
        View view = super.onCreateView(inflatedView, container, savedInstanceState);

        loadUITheme(view);
        hideFabWhenScroll = false;
        setToolbar();
        setProgressBarState(BarState.inProgress);
        setupFooter();

        loadUI();

        // The drawer listener is attached only under MainActivity, and only onDrawerClosed does
        // anything.
        if (c != null && c instanceof MainActivity) {
            ((MainActivity)c).drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {

                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    // Clearing the flag before refreshing means one refresh per time REFRESH_LIST
                    // is set, however often the drawer closes.
                    if (REFRESH_LIST) {
                        REFRESH_LIST = false;
                        if (mAdapter != null) {
                            mAdapter.notifyDataSetChanging();
                        }
                    }
                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter;

        filter = new IntentFilter();
        // Queue progress broadcasts arrive only while resumed, because onPause unregisters this
        // receiver.
        filter.addAction("io.edo.NOTIFICAION_ID_QUEUE_INFO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        c.registerReceiver(loadingReceiver, filter);

        // Reads the queue state first, so the bar reflects progress made while paused before any
        // new broadcast arrives.
        EMainSocket.QueueProcessInfo info = EMainSocket.getInstance().getCurrentQueueInfo();
        setProgressBar(info.percent, info.error);
        if (info.refreshData && mAdapter != null) {
            mAdapter.notifyDataSetChanging();
        }

        // Example: paused late on one day and resumed after midnight, isSameDay is false. The
        // today button is rebuilt with the new day number, and the chat box targets the new page
        // date.
        MSDate lastDayDate = new MSDate();
        if (!lastDayDate.isSameDay(lastDay)) {
            loadRightButton();

            long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
            chatBoxView.setPageDate(pageDate);
        }
        // Updated on every resume, so the day check above always compares against the latest
        // resume.
        lastDay = System.currentTimeMillis();

        // After a pause, visible events are resynced once here with false. A reload in between
        // already cleared the flag, so this is skipped then.
        if (syncEventsOnResume) {
            if (mAdapter != null) {
                mAdapter.syncVisibleEvents(false);
            }
            syncEventsOnResume = false;
        }

        AgendaUI.checkTrialOverAndShowDialog(c);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so any failure is ignored here.
        try {
            c.unregisterReceiver(loadingReceiver);
        } catch (Exception e) {

        }
        syncEventsOnResume = true;
    }

    @Override
    public void addObservers() {
        super.addObservers();
        c.registerReceiver(updateCalendarsReceiver, new IntentFilter("LOCAL_CALENDARS_UPDATE"));
    }

    @Override
    public void removeObservers() {
        super.removeObservers();
        // Same guard as in onPause, for a receiver that may already be gone.
        try {
            c.unregisterReceiver(updateCalendarsReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void reloadRecycleView() {
        // Returns when the fragment is not attached, since the runnable below works through c and
        // the fragment's views.
        if (!isAdded())
            return;

        c.runOnUiThread(new Runnable() {
            public void run() {
                mRecyclerView.setHasFixedSize(true);
                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setItemAnimator(new FadeInLeftAnimator());

                // A new adapter is built on each reload. The previous adapter's results observer
                // is stopped first, and the fragment's observers are registered again.
                if (mAdapter != null) {
                    mAdapter.stopResultsObserver();
                }
                // getAdapter builds a fresh adapter on the current database. The null check guards
                // the steps that follow.
                mAdapter = getAdapter(getDB());
                if (mAdapter != null) {
                    mAdapter.load();
                    // Re-registers updateCalendarsReceiver along with the base observers for the
                    // new adapter.
                    addObservers();

                    mAdapter.setOnListStateChangedListener(PlannerFragment.this);
                    mAdapter.setPagesDaysAdapterListener(PlannerFragment.this);
                    // Starts a full event sync anchored on today's page date. Clearing the flag
                    // below stops onResume from syncing a second time.
                    mAdapter.syncEvents(EResource.convertToPageDate(System.currentTimeMillis()), true);
                    syncEventsOnResume = false;
                }
            }
        });
    }

    @Override
    public int getListId() {
        return R.id.my_recycler_view;
    }

    @Override
    public int getSwipeRefreshLayoutId() {
        return R.id.swipeRefreshLayout;
    }

    @Override
    public PagesDaysAdapter getAdapter(Realm db) {
        // Tapping a day opens the page editor for that page date, passing the tapped holder view
        // along.
        PagesDaysAdapter adapter = new PagesDaysAdapter(getChildFragmentManager(), mRecyclerView, plannerHolder, db, new OnDayClickListener() {
            @Override
            public void onDayClick(long pageDate, boolean showTasksActive, View dayHolder) {
                PageEditorActivity.start(c, pageDate, showTasksActive, dayHolder);
            }
        });

        // A long press looks up the stored page for that date and opens its PageMenu anchored on
        // the day view.
        adapter.setOnDayLongClickListener(new PagesDaysAdapter.OnDayLongClickListener() {
            @Override
            public void onDayLongClick(View dayHolder, long pageDate) {
                PageMenu pageMenu = new PageMenu(getBaseActivity(), dayHolder);
                pageMenu.show((EResource) new EPageDAO().findPage(getDB(), pageDate).findFirst());
            }
        });
        // Scroll listening is attached to the same recycler view the adapter was built with.
        adapter.enableScrollListener(mRecyclerView);
        return adapter;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_journal;
    }

    @Override
    public int getFabId() {
        return -1;
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------- SCROLLING ----
    //----------------------------------------------------------------------------------------------
    public void scrollToToday(View view) {
        // Scrolls only when the adapter exists and already holds items. Otherwise the call does
        // nothing.
        if (mAdapter != null) {
            if (((PagesDaysAdapter)mAdapter).mItems.size() > 0) {
                mAdapter.scrollToToday();
            }
        }
    }

    public void scrollToPageDate(View view, long pageDate) {
        // Same as the three-argument form with no resource id.
        scrollToPageDate(view, pageDate, null);
    }

    public void scrollToPageDate(View view, long pageDate, String resourceId) {
        if (mAdapter != null) {
            if (((PagesDaysAdapter)mAdapter).mItems.size() > 0) {
                mAdapter.scrollToPageDate(pageDate, resourceId);
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    public void setToolbar() {
        // Only MainActivity has the bar slots, so under any other host the toolbar is left alone.
        if (c != null && c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)c;
            LayoutInflater inflater = LayoutInflater.from(mainActivity);

            MSDate msDate = new MSDate();

            // Clears the title so the month label in the left slot takes its place.
            mainActivity.setTitle(null);

            if (mainActivity.leftBarButton != null) {
                mainActivity.leftBarButton.setVisibility(View.VISIBLE);
                // Emptied before inflating, so repeated calls do not stack labels.
                mainActivity.leftBarButton.removeAllViews();
            }

            View cView = inflater.inflate(R.layout.calendar_toggle, mainActivity.leftBarButton, false);
            checkedTextView = (CheckedTextView) cView.findViewById(R.id.calendar_toggle);
            TextViews.setDefaultBoldTypeface(checkedTextView);
            Views.setTintColor(checkedTextView, ETheme.tintColor);
            // The label only displays the month and year; taps are not handled here.
            checkedTextView.setClickable(false);
            // Text is the "MMM" month form plus the four-digit year, with the first letter
            // capitalised, for the current date.
            Sydalio.setText(checkedTextView, Strings.capitalizingFirstLetter(msDate.toString("MMM") + " " + msDate.get(Calendar.YEAR)));

            mainActivity.leftBarButton.addView(cView);

            loadRightButton();
        }
    }

    /**
     * Rebuilds the right slot from scratch on each call. It reassigns btSwitch, aviToolbarLoading,
     * tvToday and ivToday, so the spinner always starts hidden.
     */
    public void loadRightButton() {
        if (c != null && c instanceof MainActivity) {

            MSDate msDate = new MSDate();

            MainActivity mainActivity = (MainActivity)c;

            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            mainActivity.rightBarButton.setVisibility(View.VISIBLE);
            mainActivity.rightBarButton.removeAllViews();
            View rView = inflater.inflate(R.layout.bar_master_right_buttons, mainActivity.rightBarButton, false);

            btSwitch = (ImageButton) rView.findViewById(R.id.bt_switch);
            aviToolbarLoading = (AVLoadingIndicatorView) rView.findViewById(R.id.avi_toolbarLoading);
            aviToolbarLoading.setIndicatorColor(ETheme.barItemTintColor);
            // INVISIBLE rather than GONE keeps the spinner's space in the layout.
            aviToolbarLoading.setVisibility(View.INVISIBLE);

            Views.setTintColor(btSwitch, ETheme.barItemTintColor);
            btSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu opens only when an adapter exists, since its actions call
                    // mAdapter.setCalendarView.
                    if (mAdapter != null) {
                        showMenu(view);
                    }
                }
            });

            View todayView = rView.findViewById(R.id.fl_todayButton);
            tvToday = (TextView)todayView.findViewById(R.id.tv_day);
            Views.setTintColor(tvToday, ETheme.barItemTintColor);
            // Day of month in two digits, for example the 5th shows "05", drawn over the empty
            // calendar icon below.
            Sydalio.setText(tvToday, msDate.toString("dd"));
            TextViews.setDefaultBoldTypeface(tvToday);

            ivToday = (ImageView)todayView.findViewById(R.id.iv_right_button);
            ivToday.setImageDrawable(Icons.calendarEmpty(null, 23));
            Views.setTintColor(ivToday, ETheme.barItemTintColor);

            todayView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    todayClick(view);
                }
            });

            mainActivity.rightBarButton.addView(rView);
        }
    }

    /**
     * Swaps the day number for the spinner. tvToday becomes GONE while loading, and the spinner
     * falls back to INVISIBLE when done.
     */
    public void showToolbarLoading(boolean show) {
        if (show) {
            aviToolbarLoading.show();
            aviToolbarLoading.setVisibility(View.VISIBLE);
            tvToday.setVisibility(View.GONE);
        } else {
            aviToolbarLoading.hide();
            aviToolbarLoading.setVisibility(View.INVISIBLE);
            tvToday.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called once from onCreateView; it has no body.
     */
    public void loadUI() {
        
    }

    public void todayClick(View view) {
        scrollToToday(view);
    }

    // ---------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------ MENU ----------
    public void showMenu(View anchorView) {
        // The three items map menu text to view types: journal is 0, weekly is 1 and monthly is 2.
        List<CustomPopupMenu.Item> actions = new ArrayList<>();
        actions.add(new CustomPopupMenu.Item(R.string.journal, new Runnable() {
            @Override
            public void run() {
                setViewType(0);
            }
        }));
        actions.add(new CustomPopupMenu.Item(R.string.weekly, new Runnable() {
            @Override
            public void run() {
                setViewType(1);
            }
        }));
        actions.add(new CustomPopupMenu.Item(R.string.monthly, new Runnable() {
            @Override
            public void run() {
                setViewType(2);
            }
        }));

        mPopupMenu = new CustomPopupMenu();
        // Closes the soft keyboard before showing the popup over anchorView.
        KeyboardUtils.closeKeyboard(c);
        mPopupMenu.show(c, anchorView, actions);
    }

    public void setViewType(final int viewType) {
        // Rebuilds the right slot first, which also hides any spinner. setCalendarView then runs
        // 250 ms later on the main queue.
        loadRightButton();
        ThreadQueue.main(c).asyncAfter(new Runnable() {
            @Override
            public void run() {
                mAdapter.setCalendarView(viewType, true);
            }
        }, 250);
    }
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCalendarEventsStartUpdate() {
        // Runs only while the fragment is selected. It shows the spinner and schedules the end
        // callback 10000 ms later.
        c.runOnUiThread(new Runnable() {
            public void run() {
                if (isSelected) {
                    showToolbarLoading(true);
                    // Safety timeout in case the end-of-update callback never arrives
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCalendarEventsEndUpdate();
                        }
                    }, 10000);
                }
            }
        });
    }

    @Override
    public void onCalendarEventsEndUpdate() {
        // May run twice, from the adapter and from the delayed fallback. The second call only
        // repeats the same hidden state.
        if (!isDestroyed()) {
            c.runOnUiThread(new Runnable() {
                public void run() {
                    if (isSelected) {
                        showToolbarLoading(false);
                    }
                }
            });
        }
    }

    @Override
    public void notifyDateChange(long firstVisiblePageDate, int viewType) {
        // Relabels the toolbar with the month and year of the first visible page date; viewType is
        // not used.
        MSDate msDate = new MSDate(firstVisiblePageDate);
        if (checkedTextView != null)
            Sydalio.setText(checkedTextView, Strings.capitalizingFirstLetter(msDate.toString("MMM") + " " + msDate.get(Calendar.YEAR)));
    }

    //----------------------------------------------------------------------------------------------
    //------------------------------------------- FOOTER ---------------------------------------
    //----------------------------------------------------------------------------------------------
    public void setupFooter() {
        // The footer chat box lives inside llContent and starts on today's page date.
        long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
        chatBoxView = new ChatBoxView(c, llContent, pageDate, false, true, true);
        chatBoxView.setChatBoxEventListener(new ChatBoxView.ChatBoxEventListener() {
            @Override
            public void newProject() {
                // Each create action recomputes today's page date at tap time, so a footer left
                // open past midnight targets the new day.
                long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
                ProjectEditorActivity.start(c, null, pageDate, null);
            }
            @Override
            public void newText(String s) {

            }

            @Override
            public void newNote() {
                long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
                TextEditorActivity.start(c, null, null, pageDate, null, null);
            }

            @Override
            public void newTask() {
                long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
                TaskEditorActivity.start(c, null, null, pageDate, null);
            }

            @Override
            public void newTodoList() {
                long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
                TaskListEditorActivity.start(c, null, pageDate, null, null);
            }

            @Override
            public void newContent(Long pageDate, EResource content) {
                // Content arriving without a page date is dropped.
                if (pageDate != null) {
                    addNewContent(content, pageDate, null);
                }
            }

            @Override
            public void pickImage() {
                // Passing this fragment as listener routes picked images back through
                // onFilePicked.
                getBaseActivity().pickImageFromCameraOrDevice(PlannerFragment.this);
            }

            @Override
            public void pickFile() {
                // The file picker is limited to PDF files.
                getBaseActivity().pickFiles(io.edo.edomobile.BaseActivity.FileType.PDF, PlannerFragment.this);
            }

            @Override
            public void scan() {
                startScan();
            }

            @Override
            public boolean pickersWillAppear(PickersActionSheet pickersActionSheet) {
                // Make sure today's page exists before showing the pickers
                long currentDate = EResource.convertToPageDate(System.currentTimeMillis());
                // Returning false cancels the pickers when today's page is missing and
                // EUIUtils.isInternetOffDialog reports true. Otherwise a missing page is created
                // before the pickers show.
                if ((EResource) new EPageDAO().findPage(getDB(), currentDate).findFirst() == null) {
                    if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                        @Override
                        public void run() {

                        }
                    }, null)) {
                        return false;
                    }
                    createNewPage(null, currentDate, null);
                }
                return true;
            }

            @Override
            public void onTextBeginEditing() {

            }
        });
    }

    private void createNewPage(EResource res, long pageDate, BaseServerDAO.WebTransaction transaction) {
        // Creates the page with EPageDAO on the fragment's database.
        new EPageDAO().createNewPage(getDB(), res, pageDate, transaction);
    }

    /**
     * Does nothing when pageDate is null. Otherwise it writes in a background transaction and
     * reports back on the UI thread.
     */
    public void addNewContent(EResource content, Long pageDate, BaseServerDAO.WebTransaction transaction) {
        if (pageDate != null) {
            // The id is read up front so the UI-thread lookup below can find the stored copy by
            // id.
            final String contentId = content.getId();

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {
                    // Wraps the caller's transaction: it forwards the response, if a caller
                    // transaction exists, and then tells the App the database was updated.
                    BaseServerDAO.WebTransaction wTransaction = new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            if (transaction != null) {
                                transaction.onComplete(response);
                            }

                            ((io.edo.agenda.app.App)io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                        }
                    };
                    new EPageDAO().addContentToPage(db, content, pageDate, wTransaction);

                    c.runOnUiThread(new Runnable() {
                        public void run() {
                            // Refreshing the UI-thread Realm lets it see the write just made on
                            // the background one. Without it, the lookup below can miss the new
                            // content.
                            c.getDB().refresh();

                            EResource contentResult = new EResourceDAO().find(c.getDB(), contentId);

                            if (contentResult != null) {
                                // Files get a long "uploading" toast. Other content scrolls the
                                // list to its day and item.
                                if (contentResult.isFile()) {
                                    Toasts.show(Strings.get(R.string.uploading), Toasts.Duration.LONG);
                                } else {
                                    scrollToPageDate(llContent, pageDate, contentResult.getId());
                                }

                                AgendaUI.showAddedToDayMessage(c, pageDate, contentResult);
                            }
                        }
                    });
                }
            });
        }
    }

    //----------------------------------------------------------------------------------------------
    //----------------------------------------------- SCAN  ------------------------------------
    //----------------------------------------------------------------------------------------------
    public void startScan() {
        // The scan result returns through the file-picked path, because this fragment is passed to
        // the detector activity.
        CameraDocumentDetectorActivity.startActivityForResult(c, this);
    }

    @Override
    public void onFilePicked(List<FileInfo> files) {
        if (files != null && files.size() > 0) {

            // Each file becomes its own content on today's page. The page date is recomputed per
            // file, so a batch that crosses midnight can span two days.
            for (FileInfo fileInfo : files) {
                long pageDate = EResource.convertToPageDate(System.currentTimeMillis());
                addNewContent(EFiles.create(null, fileInfo), pageDate, null);
            }

            // One short toast per batch, in addition to the long per-file toasts from
            // addNewContent.
            Toasts.show(Strings.get(R.string.uploading), Toasts.Duration.SHORT);
        }
    }
    //----------------------------------------------------------------------------------------------
    // STATUS BAR PROGRESS
    //----------------------------------------------------------------------------------------------
    public void setProgressBar(float percent, int error) {
        // A positive error always wins. Example: error 0 and percent 42.7 truncate to 42, which is
        // in 0..99, so the bar goes indeterminate. Error 0 and percent 100 end the bar. Percent
        // -1, or 100.5 (which truncates to 100 but is not 100), hides it.
        if (error > 0) {
            errorProgress();
        } else {
            int percentInt = (int)percent;
            if (percentInt < 0 || percentInt >= 100) {
                if (error == 0 && percent == 100) {
                    endProgress();
                } else {
                    hideProgress();
                }

                // Checked only once progress is out of range, so resyncs are considered only when
                // the queue is idle or finished and the socket is open.
                if (EMainSocket.getInstance().getWebSocket().isOpen()) {
                    onSocketConnected();
                }

            } else {
                showProgressIndeterminate();
            }
        }
    }

    /**
     * Posted through c.runOnUiThread so it can be called from any thread.
     */
    public void showProgressIndeterminate() {
        c.runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarState(BarState.inProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideProgress() {
        c.runOnUiThread(new Runnable() {
            public void run() {
                setProgressBarState(BarState.completed);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows a full bar in the completed colour for 1500 ms, then hides it. It is called directly,
     * so callers must already be on the UI thread.
     */
    public void endProgress() {
        setProgressBarState(BarState.completed);
        progressBar.setProgress(100);
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * Same timing as endProgress, but with the warning colour for a queue error.
     */
    public void errorProgress() {
        setProgressBarState(BarState.error);
        progressBar.setProgress(100);
        progressBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 1500);
    }

    /**
     * error, completed and inProgress choose the tint and the indeterminate mode in
     * setProgressBarState.
     */
    enum BarState {
        error, completed, inProgress
    }

    public void setProgressBarState(BarState state) {
        // Background track colour chosen by Colors.getVisibleColor against the theme background,
        // from an extra-light and a very dark gray.
        int color = Colors.getVisibleColor(ETheme.backgroundColor, Colors.get(R.color.edo_gray_extra_light), Colors.get(R.color.edo_gray_very_dark));

        switch (state) {
            case error:{
                progressBar.setIndeterminate(false);
                int warningTintColor = Colors.getVisibleColor(ETheme.backgroundColor, Colors.get(R.color.yellow_dark), Colors.get(R.color.yellow_very_dark));
                Views.setProgressBarTintColor(progressBar, warningTintColor, warningTintColor, color);
                break;
            }
            case inProgress:{
                // Only the inProgress state is indeterminate, tinted with the theme's divider
                // colour.
                progressBar.setIndeterminate(true);
                Views.setProgressBarTintColor(progressBar, ETheme.dividerColor, ETheme.dividerColor, color);
                break;
            }
            case completed:{
                progressBar.setIndeterminate(false);
                int completedTintColor = Colors.getVisibleColor(ETheme.backgroundColor, Colors.get(R.color.edo_green_2), Colors.get(R.color.green_dark));
                Views.setProgressBarTintColor(progressBar, completedTintColor, completedTintColor, color);
                break;
            }
        }
    }
    //----------------------------------------------------------------------------------------------

    void onSocketConnected() {
        // requireResyncData forces the stored resyncData flag to true. A full resync then takes
        // precedence over a calendar-only resync. Each flag is cleared before its sync starts, so
        // it triggers once.
        Preferences preferences = new Preferences();
        if (EMainSocket.getInstance().requireResyncData) {
            preferences.put("resyncData", true);
        }
        if (preferences.getBoolean("resyncData", false)) {
            preferences.put("resyncData", false);
            App.syncAllData(c, null);
        } else {
            if (preferences.getBoolean("resyncCalendars", false)) {
                preferences.put("resyncCalendars", false);
                App.syncAllCalendarData(c, null);
            }
        }
    }

    /**
     * Registered only between onResume and onPause. Work moves onto c's UI thread, where the bar
     * and adapter are touched.
     */
    private BroadcastReceiver loadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            c.runOnUiThread(new Runnable() {
                public void run() {
                    // Missing extras default to error 0 and percent 0, and 0 is in 0..99, so such
                    // a broadcast shows the indeterminate bar.
                    int error = intent.getIntExtra("error", 0);
                    float percent = intent.getFloatExtra("percent", 0);
                    setProgressBar(percent, error);
                    if (intent.getBooleanExtra("refreshData", false) && mAdapter != null) {
                        mAdapter.notifyDataSetChanging();
                    }
                }
            });
        }
    };
}
