/*
 * Shows and edits one day's page: a list of contents from a page adapter, a chat-box footer for
 * adding text, files, scans, notes and tasks, a toolbar with a page menu, and an end-side drawer
 * with a timetable for the same date. The page date comes from the arguments and defaults to
 * today. loadViews looks up the stored page for that date, rebuilds the footer and adapter, and
 * shows or hides the blank sheet. New content goes through addNewContent, which appends to a valid
 * stored page or calls createNewPage when there is none; page creation then reloads the views.
 * onCreateView must call setupTimeline before loadViews, because loadViews sets the timeline date.
 */
package io.edo.agenda.app.content_editors;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.app.main.planner.TimeTableViewManager;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.adapters.ContentsAdapter;
import io.edo.agenda.ui.adapters.PageEditorAdapter;
import io.edo.agenda.ui.utils.PageMenu;
import io.edo.agenda.ui.views.BarDateView;
import io.edo.agenda.ui.views.ChatBoxView;
import io.edo.agenda.ui.views.PickersActionSheet;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContainerDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.BaseListFragment;
import io.edo.edomobile.camerascanner.CameraDocumentDetectorActivity;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.ui.views.calendar.timeline.TimeTableDayView;
import io.edo.ui.views.calendar.timeline.TimeTableWeekHeaderView;
import io.edo.utils.AndroidOS;
import io.edo.utils.FileInfo;
import io.edo.utils.Images;
import io.edo.utils.KeyboardListener;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class PageEditorFragment extends BaseListFragment<PageEditorAdapter> implements KeyboardListener, BaseActivity.FilePickedListener, ContentsAdapter.EditModeStateListener {

    public static final String ARG_PAGE_DATE = "pageDate";
    public static final String ARG_OPEN_KEYBOARD = "openKeyboard";

    /**
     * UTC-based page date as produced by EResource.convertToPageDate; 0 means unset, and loadViews
     * replaces it with today's page date.
     */
    long mPageDate = 0;
    /**
     * Stored page for mPageDate, or null while none exists; reloadPage and onDeletePage reset it
     * so that loadViews looks it up again.
     */
    EResource mCurrentPage = null;

    /**
     * Released in onDestroy through removeObjectListener.
     */
    DBChangesManager contentChangesListener = new DBChangesManager();

    @BindView(R.id.layout_content)
    View llContent;

    @BindView(R.id.ll_container)
    LinearLayout containerLayout;

    @Nullable @BindView(R.id.diary_editor_toolbar) Toolbar mToolBar;
    @BindView(R.id.tv_edit) TextView btDone;
    @BindView(R.id.ib_menu) ImageButton ibMenu;

    @Nullable
    @BindView(R.id.ll_barDate)
    LinearLayout llBarDate;
    BarDateView barDateView;
    
    private boolean resume = false;
    ChatBoxView chatBoxView;

    /**
     * Updated only by the KeyboardListener callbacks registered in onCreateView.
     */
    boolean isKeyboardVisible = false;

    /**
     * The open-keyboard flag is stored only when a date is given. With a null date both arguments
     * are absent, so onCreate keeps mPageDate at 0 (today) and the keyboard stays closed.
     */
    public static PageEditorFragment newInstance(@Nullable Long pageDate, boolean openKeyboard) {
        PageEditorFragment fragment = new PageEditorFragment();
        Bundle args = new Bundle();

        if (pageDate != null) {
            args.putLong(ARG_PAGE_DATE, pageDate);
            args.putBoolean(ARG_OPEN_KEYBOARD, openKeyboard);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the current field value, 0, when no date argument was set.
        this.mPageDate = getArguments().getLong(ARG_PAGE_DATE, mPageDate);
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = super.onCreateView(rootView, container, savedInstanceState);

        if (tvDay != null)
            setPostponedTransitionFor(tvDay);

        loadUITheme(rootView);

        llContent.setBackgroundColor(ETheme.backgroundColor);
        containerLayout.setBackgroundColor(ETheme.backgroundColor);

        // Registers this fragment for the keyboard open and close callbacks below.
        KeyboardUtils.setListener(rootView, this);
        loadToolbar();
        loadBlankSheet();
        setupTimeline(rootView);
        loadViews();

        // Read after loadViews, because chatBoxView is created in setupFooter, which loadViews
        // calls.
        boolean openKeyboard = getArguments().getBoolean(ARG_OPEN_KEYBOARD, false);
        if (openKeyboard) {
            KeyboardUtils.openKeyboard(chatBoxView.etChat);
        }

        mSwipeRefreshLayout.setEnabled(true);

        return rootView;
    }

    /**
     * Rebuilds the footer, resolves the page and the adapter, then decides on the blank sheet.
     * Runs again after page creation, deletion, reload and menu actions.
     */
    public synchronized void loadViews() {
        {
            // Creates a new ChatBoxView on every call, bound to the mPageDate value held at that
            // moment.
            setupFooter();

            if (mPageDate == 0)
                mPageDate = EResource.convertToPageDate(System.currentTimeMillis());

            // The timetable is given the local-time equivalent of the UTC page date.
            setTimelineDate(MSDate.convertUTCDateToLocalDate(mPageDate));

            // findFirst yields null when no page is stored for this date, which selects the
            // date-based adapter below.
            mCurrentPage = new EPageDAO().findPage(getDB(), mPageDate).findFirst();

            reloadRecycleView();

            // Read after reloadRecycleView so that it counts the new adapter's events.
            boolean hasEvents = eventsCount() > 0;

            // With a stored page, its own date replaces mPageDate. Without one, contents that the
            // date-based adapter already shows cause a page to be created, but only when the
            // device is online.
            if (mCurrentPage != null) {
                mPageDate = mCurrentPage.getPageDate();
            } else if (contentsCount() > 0){
                // Add observers only if this is no new page
                addObservers();

                // Create only if there are items to add!
                if (AndroidOS.isInternetOn(c)) {
                    createNewPage(null);
                }
            }

            // The blank sheet appears only when there are neither events nor contents; for
            // example, 0 contents and 1 event hides it.
            if (!hasEvents && contentsCount() == 0) {
                showBlanksheet(true);
            } else {
                showBlanksheet(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resume) {
            resume = true;
            return;
        }
    }

    @Override
    public void onKeyboardOpen(int keyboardHeight) {
        this.isKeyboardVisible = true;
    }

    @Override
    public void onKeyboardClose() {
        this.isKeyboardVisible = false;
    }

    /**
     * Back first closes an open timetable drawer, then lets the chat box consume it, and only then
     * falls through to the base behavior; true means the press was consumed.
     */
    @Override
    public boolean onBackPressed() {
        if (closeTimeTable()) {
            return true;
        }

        if (chatBoxView.onBackPressed()) {
            return true;
        }

        return super.onBackPressed();
    }

    /**
     * In single-pane mode the toolbar gets a tinted back arrow that forwards to the activity's
     * back handling. The Done button leaves edit mode and the menu button opens the page menu.
     */
    public void loadToolbar() {

        if (mToolBar != null)
            mToolBar.setBackgroundColor(ETheme.backgroundColor);
        if (!mTwoPane) {
            Drawable icon = Images.getDrawable(R.mipmap.ic_arrow_left);
            Images.setTint(icon, ETheme.barItemTintColor);
            mToolBar.setNavigationIcon(icon);

            mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.onBackPressed();
                }
            });
        }

        TextViews.setDefaultBoldTypeface(this.btDone);
        // 0 is a fully transparent color, so only the tinted text shows.
        this.btDone.setBackgroundColor(0);
        Views.setTintColor(this.btDone, ETheme.accentColor);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightButtonAction();
            }
        });

        Views.setTintColor(ibMenu, ETheme.barItemTintColor);

        if (AndroidOS.hasLollipop()) {
            ibMenu.setElevation(0);
        }
        ibMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButtonAction(v);
            }
        });

        // loadToolbar runs before loadViews assigns a default, so a 0 date falls back to today's
        // page date here as well.
        MSDate date = MSDate.fromUTC(mPageDate != 0 ? mPageDate : EResource.convertToPageDate(System.currentTimeMillis()));

        barDateView = new BarDateView(llBarDate);
        barDateView.setDate(date.toMillis(), false, true);
    }

    private void rightButtonAction() {
        mAdapter.setEditMode(false);
    }

    public void loadBlankSheet() {
        this.llBlankSheet.setBackgroundColor(ETheme.backgroundColor);
        this.tvBlankMessage.setTextColor(ETheme.valueColor);
        this.tvBlankTitle.setTextColor(ETheme.valueColor);
        Sydalio.setText(tvBlankMessage, R.string.pageEditorBlank2);
    }

    /**
     * With a stored page the adapter is bound to that page; without one it is bound to the date,
     * so contents can be listed before a page exists.
     */
    @Override
    public PageEditorAdapter getAdapter(Realm db) {
        if (mCurrentPage != null)
            return new PageEditorAdapter(c, mSwipeRefreshLayout, mRecyclerView, mCurrentPage);
        else
            return new PageEditorAdapter(getBaseActivity(), mSwipeRefreshLayout, mRecyclerView, mPageDate);
    }

    @Override
    public int getListId() {
        return R.id.my_recycler_view;
    }

    /**
     * Stops the old adapter's results observer before it is replaced. The new adapter reports list
     * size and edit-mode changes back to this fragment.
     */
    @Override
    public void reloadRecycleView() {
        if (mAdapter != null)
            mAdapter.stopResultsObserver();

        mAdapter = getAdapter(getDB());
        mAdapter.loadAdapterToRecyclerView(mLayoutManager);
        mAdapter.setOnListStateChangedListener(this);
        mAdapter.setEditModeStateListener(this);
    }

    /**
     * Toggles the blank sheet only when the wanted state differs from its current visibility; for
     * example, size 0 with 2 events keeps it hidden.
     */
    @Override
    public void onListStateChanged(int size) {
        boolean show = size == 0 && eventsCount() == 0;

        if (show && llBlankSheet.getVisibility() != View.VISIBLE) {
            showBlanksheet(show);
        } else if (!show && llBlankSheet.getVisibility() == View.VISIBLE){
            showBlanksheet(show);
        }
    }

    /**
     * Returns 0 until an adapter exists.
     */
    public int eventsCount() {
        return mAdapter != null ? mAdapter.eventsCount() : 0;
    }

    public int contentsCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    /**
     * Entering edit mode shows the Done button and closes the keyboard; leaving it hides the
     * button.
     */
    @Override
    public void onEditStateChanged(boolean editMode) {
        if (editMode) {
            btDone.setVisibility(View.VISIBLE);
            KeyboardUtils.closeKeyboard(c);
        } else {
            btDone.setVisibility(View.GONE);
        }
    }

    @Override
    public int getSwipeRefreshLayoutId() {
        return R.id.swipeRefreshLayout;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_page_editor;
    }

    /**
     * NO_ID tells the base list fragment that this layout has no floating action button.
     */
    @Override
    public int getFabId() {
        return View.NO_ID;
    }


    @Override
    public void onRefresh() {
        super.onRefresh();

        syncAllData();
    }

    /**
     * When the offline dialog check returns true, the spinner stops at once and the dialog gets a
     * retry that calls this method again. Otherwise the container of kind edo#home is fetched
     * inside a DBManager.sync transaction, and the spinner stops when the web call completes.
     */
    public void syncAllData() {

        if (EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                syncAllData();
            }
        }, null)) {

            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        DBManager.sync(new DBManager.Transaction() {
            @Override
            public void execute(Realm db) {
                new EContainerDAO().getContainerByKind("edo#home", new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse response) {
                        // The spinner is a view, so the completion callback switches to the UI
                        // thread before touching it.
                        c.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });

            }
        });

    }

    /**
     * Asks EPageDAO to create the page for mPageDate, with content as an optional first item. Two
     * runnables are posted: one right away that reloads the views and removes observers, and one
     * after the DAO completes that refreshes the database, reloads the views and adds observers
     * again.
     */
    public void createNewPage(final EResource content) {

        new EPageDAO().createNewPage(getDB(), content, mPageDate, new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {

                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDB();
                        loadViews();

                        addObservers();
                    }
                });
            }
        });


        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                loadViews();
                removeObservers();
            }
        });

    }

    /**
     * With a valid stored page, the content is added in a DBManager.async transaction and the
     * adapter is set to scroll to the bottom; the app is told the database changed when the DAO
     * completes. Otherwise a new page is created with this content as its first item.
     */
    public void addNewContent(final EResource content) {

        if (this.mCurrentPage != null && this.mCurrentPage.isValid()) {
            mAdapter.scrollBottom = true;
            // The page date is read on this thread, so the transaction receives only the plain
            // long value and not the Realm object.
            final long mPageDate = this.mCurrentPage.getPageDate();

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {

                    new EPageDAO().addContentToPage(db, content, mPageDate, new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            // All done
                            ((App)io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                        }
                    });
                }
            });

        } else {
            createNewPage(content);
        }
    }

    /**
     * Releases the adapter and the content-changes listener when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mAdapter != null) {
            this.mAdapter.onDestroyView();
        }

        contentChangesListener.removeObjectListener();
    }

    // Menu
    public void menuButtonAction(View v) {

        // The menu needs a valid stored page, so without one nothing opens.
        if (mCurrentPage == null || !mCurrentPage.isValid())
            return;

        PageMenu menu = new PageMenu(getBaseActivity(), v);

        // Sync and the show/hide completed-tasks toggle both reload the page; delete goes to
        // onDeletePage.
        PageMenu.OnCompletionListener onCompletionListener = new PageMenu.OnCompletionListener() {
            @Override
            public void onCompletionListener(PageMenu.Actions actions) {
                switch (actions){
                    case sync:
                        reloadPage();
                        break;
                    case delete:
                        onDeletePage();
                        break;
                    case showCompletedTasks:
                    case hideCompletedTasks:
                        reloadPage();
                        break;
                    default:
                        break;
                }
            }
        };

        menu.setOnCompletionListener(onCompletionListener);

        List<CustomPopupMenu.Item> customItems = new ArrayList<>();

        // The timetable item is always present; the items below appear only when the page has
        // tasks.
        customItems.add(new CustomPopupMenu.Item(R.string.timetable, new Runnable() {
            @Override
            public void run() {
                switchTimetable();
            }
        }));

        // Check tasks options
        if (mCurrentPage != null && Lists.size(mCurrentPage.getTasks()) > 0) {

            // Move items
            customItems.add(new CustomPopupMenu.Item(R.string.moveItems, new Runnable() {
                @Override
                public void run() {
                    setEditMode(true);
                }
            }));

            // Hide completed tasks option
            if (Lists.size(mCurrentPage.getTasksDone()) > 0) {
                // The hideCompleted preference is read once, when the menu opens. It chooses the
                // label, and the opposite value is passed to PageMenu when the item is tapped.
                final Preferences preferences = new Preferences();
                final boolean completedTasksHidden = preferences.getBoolean("hideCompleted", false);

                int textRes = !completedTasksHidden ? R.string.hideCompletedTasks : R.string.showCompletedTasks;

                customItems.add(new CustomPopupMenu.Item(textRes, new Runnable() {
                    @Override
                    public void run() {
                        // Switch completed tasks visibility
                        PageMenu.hideCompletedTasks(c, !completedTasksHidden, onCompletionListener);
                    }
                }));
            }

        }

        menu.show(mCurrentPage, customItems);
    }

    public void setEditMode(boolean editMode) {
        this.mAdapter.setEditMode(editMode);
    }

    /**
     * Runs on the UI thread. It clears the page, then finishes a hosting PageEditorActivity or
     * otherwise reloads, so that the date-based view shows.
     */
    public void onDeletePage() {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PageEditorFragment.this.mCurrentPage = null;
                if (c instanceof PageEditorActivity)
                    ((PageEditorActivity) c).finish();
                else
                    loadViews();
            }
        });
    }

    /**
     * Clearing the cached page makes loadViews query the database for it again.
     */
    public void reloadPage() {
        this.mCurrentPage = null;
        loadViews();
    }
    // Menu

    public void setupFooter() {
        // Setup footer layout for adding new contents

        chatBoxView = new ChatBoxView(c, llContent, mPageDate, true, true, false);
        // Routes every chat-box action. Text and picked contents go through addNewContent; the
        // task editor gets the page id when a page exists and mPageDate otherwise.
        chatBoxView.setChatBoxEventListener(new ChatBoxView.ChatBoxEventListener() {
            @Override
            public void onTextBeginEditing() {
                if (mCurrentPage != null) {

                    // After 500 ms, scrolls to the last item so that the newest content is in
                    // view; this happens only when a page exists.
                    mRecyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mLayoutManager != null && mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                                int size = mRecyclerView.getAdapter().getItemCount();
                                mLayoutManager.scrollToPosition(size - 1);
                            }
                        }
                    }, 500);
                }
            }

            @Override
            public boolean pickersWillAppear(PickersActionSheet pickersActionSheet) {
                // Without a page, an offline device shows the dialog and returns false. Online, a
                // page is created and the picker sheet is hidden before true is returned.
                if (mCurrentPage == null) {
                    if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, null)) {
                        return false;
                    }

                    createNewPage(null);
                    pickersActionSheet.hide();
                }

                return true;
            }

            @Override
            public void pickFile() {
                getBaseActivity().pickFiles(BaseActivity.FileType.PDF, PageEditorFragment.this);
            }

            @Override
            public void pickImage() {
                getBaseActivity().pickImageFromCameraOrDevice(PageEditorFragment.this);
            }

            @Override
            public void scan() {
                startScan();
            }

            @Override
            public void newProject() {
                ProjectEditorActivity.start(c, null, mPageDate, null);
            }

            @Override
            public void newNote() {
                createNote();
            }

            @Override
            public void newTask() {
                if (mCurrentPage != null) {
                    TaskEditorActivity.start(c, mCurrentPage.getId(), null, null, null);
                } else {
                    TaskEditorActivity.start(c, null, null, mPageDate, null);
                }
            }

            @Override
            public void newTodoList() {
                createTodoList();
            }

            @Override
            public void newText(String text) {
                newTextContent(text);
            }

            @Override
            public void newContent(Long type, EResource content) {
                addNewContent(content);
            }
        });
    }

    public void createNote() {
        TextEditorActivity.start(c, null, null, mPageDate, null, null);
    }

    public void createTodoList() {
        TaskListEditorActivity.start(c, null, mPageDate, null, null);
    }

    public void startScan() {
        CameraDocumentDetectorActivity.startActivityForResult(c, this);
    }

    /**
     * With a valid page, the text gets a position from the page's "content" position and the list
     * scrolls to the bottom. Otherwise the text has no position, and addNewContent creates the
     * page.
     */
    public void newTextContent(String text) {
        if (this.mCurrentPage != null && this.mCurrentPage.isValid()) {
            mAdapter.scrollBottom = true;
            addNewContent(ETextContents.create(mCurrentPage.toPosition("content"), text, null, null));
        } else {
            addNewContent(ETextContents.create(null, text, null, null));
        }
    }

    /**
     * Each picked file becomes its own content and is added through addNewContent. The uploading
     * toast shows only when at least one file arrives.
     */
    @Override
    synchronized public void onFilePicked(List<FileInfo> files) {
        if (files != null && files.size() > 0) {

            for (FileInfo file: files) {
                this.addNewContent(EFiles.create(null, file));
            }

            Toasts.show(Strings.get(R.string.uploading), Toasts.Duration.SHORT);
        }
    }

    // *** TIMELINE

    private TimeTableDayView mWeekView;
    private TimeTableWeekHeaderView mWeekHeaderView;
    private TimeTableViewManager timeTableViewManager;
    private TextView tvDate;
    private DrawerLayout timetableDrawer;

    /**
     * Optional view; when present, onCreateView uses it for the postponed transition.
     */
    @Nullable @BindView(R.id.tv_day) TextView tvDay;

    /**
     * Builds the timetable manager on the drawer's views with horizontal swipe off, and ties its
     * observers to the drawer: opening closes the keyboard, reloads and starts the observers, and
     * closing stops them.
     */
    protected void setupTimeline(View rootView) {
        mWeekView = rootView.findViewById(R.id.weekdayview);
        mWeekHeaderView = rootView.findViewById(R.id.weekheaderview);
        tvDate = rootView.findViewById(R.id.tv_date);
        timetableDrawer = rootView.findViewById(R.id.drawer_layout);
        timeTableViewManager = new TimeTableViewManager(c, mWeekView, mWeekHeaderView, tvDate);
        timeTableViewManager.setHorizontalSwipeEnabled(false);

        timetableDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                KeyboardUtils.closeKeyboard(c);
                reloadTimeline();
                startTimelineResultsListeners();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                stopTimelineResultsListeners();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    public void reloadTimeline() {
        timeTableViewManager.reloadUI();
    }

    public void startTimelineResultsListeners() {
        if (timeTableViewManager != null) {
            timeTableViewManager.startResultsObserver();
        }
    }

    public void stopTimelineResultsListeners() {
        if (timeTableViewManager != null) {
            timeTableViewManager.stopResultsObserver();
        }
    }

    /**
     * Needs setupTimeline to have run first, since it uses the manager created there.
     */
    public void setTimelineDate(long time) {
        timeTableViewManager.setCurrentDate(time);
    }

    /**
     * Toggles the timetable drawer on the end side; does nothing if the layout has no drawer.
     */
    public void switchTimetable() {
        if (timetableDrawer != null) {
            if (timetableDrawer.isDrawerOpen(Gravity.END)) {
                timetableDrawer.closeDrawer(Gravity.END);
            } else {
                timetableDrawer.openDrawer(Gravity.END);
            }
        }
    }

    /**
     * Returns true only when it actually closed an open drawer, which lets onBackPressed consume
     * the press.
     */
    public boolean closeTimeTable() {
        if (timetableDrawer != null && timetableDrawer.isDrawerOpen(Gravity.END)) {
            timetableDrawer.closeDrawer(Gravity.END);
            return true;
        }

        return false;
    }
}
