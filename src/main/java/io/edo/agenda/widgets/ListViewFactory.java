/*
 * Supplies the rows of a home-screen collection widget through Android's RemoteViewsFactory
 * contract: the constructor and onDataSetChanged first apply the widget theme, then rebuild one
 * flat row list, and getCount and getViewAt read that list back by position. Depending on the kind
 * extra, the list holds either fourteen days of journal entries, each framed by a day header and a
 * separator, or up to twenty parent resources from the home container, each framed by a title row
 * and a footer row with its children between. Marker subclasses of JournalContent tag the framing
 * rows, so createViewAt can choose a layout by row type and hand it to a matching set method. Each
 * set method also writes the row's tap action into a Bundle, which becomes that row's fill-in
 * intent.
 */
package io.edo.agenda.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import io.edo.agenda.R;
import io.edo.agenda.db.JournalContent;
import io.edo.agenda.db.PlannerEventDAO;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.utils.Colors;
import io.edo.utils.Images;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.RemoteViewsUtils;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ListViewFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Intent extra key holding the widget kind; when the extra is missing, the constructor falls
     * back to the journal kind "edo#page".
     */
    public static final String WIDGET_KIND = "kind";
    /**
     * Intent extra key holding the theme number; only WIDGET_THEME_VALUE_MINIMAL selects the
     * minimal styling, and every other value gets the default colors.
     */
    public static final String WIDGET_THEME_KEY = "theme";
    public static final int WIDGET_THEME_VALUE_DEFAULT = 0;
    public static final int WIDGET_THEME_VALUE_MINIMAL = 1;

    /**
     * Caps how many parent resources loadLines(List) turns into blocks; with 25 sorted parents,
     * only the first 20 appear.
     */
    public static final int PARENTS_MAX_COUNT = 20;
    /**
     * Caps how many children of one parent are examined, file children included, so a file beyond
     * the first ten is neither listed nor counted in the footer.
     */
    public static final int CONTENTS_MAX_COUNT = 10;
    /**
     * Set by loadWidgetTheme from this widget's theme.
     */
    public int todayColor = Color.RED;


    /**
     * Flat row list rebuilt by both loadLines methods and indexed by position in getCount and
     * createViewAt; header, entry and footer rows sit in display order.
     */
    private List<PlannerEvent> lines = new ArrayList<>();
    private Context mContext = null;

    /**
     * Selects the data source in loadData: "edo#page" for the journal, or "edo#taskList",
     * "edo#project" and "edo#text" for lists taken from the home container.
     */
    String kind = "edo#page";

    PlannerEventDAO dao = new PlannerEventDAO(0, 20);

    private int appWidgetId;

    /**
     * Theme number read from the intent; loadWidgetTheme derives the four color fields below from
     * it.
     */
    public int theme = WIDGET_THEME_VALUE_DEFAULT;
    /**
     * These initial values only last until the constructor calls loadWidgetTheme, which overwrites
     * all of them.
     */
    public int backgroundColor = Color.WHITE;
    public int itemBackgroundColor = Color.LTGRAY;
    public int itemBackgroundColorAccent = Color.GRAY;

    public ListViewFactory(Context context, Intent intent) {
        this.mContext = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        this.kind = intent.getStringExtra(WIDGET_KIND);
        if (kind == null) {
            kind = "edo#page";
        }
        this.theme = intent.getIntExtra(WIDGET_THEME_KEY, WIDGET_THEME_VALUE_DEFAULT);
        // The theme must be loaded before the data, because loadLines(List) passes
        // itemBackgroundColor as the fallback when it reads each parent's color.
        loadWidgetTheme();
        loadData();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Same order as in the constructor: the colors are set first, so parent colors computed
        // during loading match the current theme.
        loadWidgetTheme();
        loadData();
    }

    /**
     * Any kind other than "edo#page" reads the home container inside a DBManager.sync transaction.
     * If that transaction hands over a null Realm, nothing runs and the previous rows stay as they
     * were.
     */
    public void loadData() {
        if ("edo#page".equals(kind)) {
            loadLines();

        } else {
            DBManager.sync(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (realm != null) {
                        // Starts empty, so a missing home container or an unrecognised kind still
                        // reaches loadLines, which then clears the rows and adds nothing.
                        List<EResource> resources = new ArrayList<>();
                        if("edo#taskList".equals(kind)) {
                            EContainer home = new EContainerDAO().homeQuery(realm).findFirst();
                            if(home != null) {
                                resources = sortContainerList(home.getTaskLists());
                            }
                        } else if("edo#project".equals(kind)) {
                            EContainer home = new EContainerDAO().homeQuery(realm).findFirst();
                            if(home != null) {
                                resources = sortContainerList(home.getProjects());
                            }
                        } else if("edo#text".equals(kind)) {
                            EContainer home = new EContainerDAO().homeQuery(realm).findFirst();
                            if(home != null) {
                                resources = sortContainerList(home.getNotes());
                            }
                        }
                        loadLines(resources);
                    }
                }
            });
        }
    }

    /**
     * Wraps the container's RealmList as query results and orders them by "mDate", newest first.
     * The cast relies on the argument being a RealmList, which the home container getters in
     * loadData supply.
     */
    public List<EResource> sortContainerList(List<EResource> list) {
        final int sortValue = ContentListMenu.getSortValue(kind);
        if(sortValue == 1) {
            return DBManager.toRealmResults((RealmList<EResource>) list).sort("mDate", Sort.DESCENDING);

        } else {
            return DBManager.toRealmResults((RealmList<EResource>) list).sort("mDate", Sort.DESCENDING);
        }
    }

    /**
     * Builds two weeks of day sections starting today; file items are only counted as attachments.
     */
    public void loadLines() {
        // Cleared first because this runs again on every data change and would otherwise append a
        // second copy of the days.
        lines.clear();
        // Days are counted from the start of today, so the first header is always today.
        long today = new MSDate().getStartOfDay().toMillis();
        dao.resetAndReloadNear(today, false);
        // Fourteen days, each adding a header, its non-file entries and a footer, so the list
        // holds at least 28 rows. For example, a day with two events and one file yields a header
        // with attachCount 1, two event rows and a footer, which is four rows.
        int maxCount = 14;
        for (int i = 0; i < maxCount; i++) {
            int attachCount = 0;
            // Days are stepped in the device calendar so each day starts at local midnight.
            Calendar stepCalendar = Calendar.getInstance();
            stepCalendar.setTimeInMillis(today);
            stepCalendar.add(Calendar.DAY_OF_MONTH, i);
            long dayInMillis = stepCalendar.getTimeInMillis();
            // The header goes into the list before its entries, and its attachCount is filled in
            // only after those entries have been scanned.
            JournalTitle title = new JournalTitle(dayInMillis);
            lines.add(title);

            Calendar dayCalendar = Calendar.getInstance();
            dayCalendar.setTimeInMillis(dayInMillis);


            List<PlannerEvent> plannerEvents = dao.getEventsForDate(dayCalendar, false);
            if (Lists.size(plannerEvents) > 0) {
                // Orders a day's entries: events before non-events, then tasks before other items,
                // then unfinished before done, then higher priority first, then earlier start.
                // Boolean.compare ranks false below true, so negating it puts true first for
                // events and tasks, while the un-negated done comparison keeps unfinished items
                // first. For example, an open task with priority 0 sorts above a done task with
                // priority 2, because done is compared before priority.
                Collections.sort(plannerEvents, new Comparator<PlannerEvent>() {
                    @Override
                    public int compare(PlannerEvent lhs, PlannerEvent rhs) {
                        if (lhs instanceof JournalContent && rhs instanceof JournalContent) {
                            JournalContent lContent = (JournalContent) lhs;
                            JournalContent rContent = (JournalContent) rhs;
                            int i2 = Boolean.compare(lContent.isEvent(), rContent.isEvent());
                            if (i2 != 0) {
                                return -i2;
                            }
                            i2 = Boolean.compare(lContent.isTask(), rContent.isTask());
                            if (i2 != 0) {
                                return -i2;
                            }
                            i2 = Boolean.compare(lContent.isDone(), rContent.isDone());
                            if (i2 != 0) {
                                return i2;
                            }
                            i2 = Integer.compare(lContent.getPriority(), rContent.getPriority());
                            if (i2 != 0) {
                                return -i2;
                            }
                            if (lContent.getStartDateInSeconds() < rContent.getStartDateInSeconds()) {
                                return -1;
                            } else if (lContent.getStartDateInSeconds() == rContent.getStartDateInSeconds()) {
                                return 0;
                            } else {
                                return 1;
                            }

                        } else {
                            // A pair that is not made of two JournalContent entries is ordered by
                            // start time alone.
                            if (lhs.getStartDateInSeconds() < rhs.getStartDateInSeconds()) {
                                return -1;
                            } else if (lhs.getStartDateInSeconds() == rhs.getStartDateInSeconds()) {
                                return 0;
                            } else {
                                return 1;
                            }

                        }

                    }
                });
                // File entries get no row of their own; they only raise the attachment count shown
                // in the day's header.
                for (PlannerEvent event : plannerEvents) {
                    if ("edo#file".equals(((JournalContent) event).getKind())) {
                        attachCount++;
                    } else {
                        lines.add(event);
                    }
                }
            }
            title.attachCount = attachCount;
            // The footer closes the day, and setPageFooter gives it the same open-page action as
            // the header.
            lines.add(new JournalFooter(dayInMillis));
        }

    }

    /**
     * Builds one block per parent: a ParentTitle, its non-file children, then a ParentFooter. A
     * null or empty list leaves the rows empty.
     */
    public void loadLines(List<EResource> contentList) {
        lines.clear();

        int parentSize = Lists.size(contentList);
        int parentMaxCount = PARENTS_MAX_COUNT;
        if (parentSize > 0) {
            if (parentSize >= parentMaxCount) {
                parentSize = parentMaxCount;
            }

            for (int i = 0; i < parentSize; i++) {
                EResource parentResource = contentList.get(i);
                // The parent's color, with itemBackgroundColor as fallback, is also stamped on
                // every child row, so setContent and setText can tint the children to match their
                // block.
                int parentColor = parentResource.getUIColor(itemBackgroundColor);
                ParentTitle titleView = new ParentTitle(parentResource.getId(), parentResource.getTitle(), parentColor, parentResource.getKind(), parentResource.getType());
                // Only text-content parents carry a description, which setParentTitle shows under
                // the title.
                if (parentResource.isTextContent()) {
                    titleView.setDescription(parentResource.getPlainText());
                }

                lines.add(titleView);


                int parentAttachCount = 0;
                int parentContentSize = 0;
                List<EResource> parentResourceChildren = parentResource.getContents();
                parentContentSize = Lists.size(parentResourceChildren);

                int childMaxCount = CONTENTS_MAX_COUNT;
                if (parentContentSize > 0) {

                    if (parentContentSize >= childMaxCount) {
                        parentContentSize = childMaxCount;
                    }
                    for (int j = 0; j < parentContentSize; j++) {
                        // Each child is converted to a JournalContent so it can be rendered by the
                        // same row code as journal entries.
                        JournalContent planterEvent = (JournalContent) PlannerEventDAO.convert(parentResourceChildren.get(j), 0L, 0);
                        planterEvent.setParentColor(parentColor);


                        // As in the journal, file children are counted instead of listed.
                        if ("edo#file".equals(planterEvent.getKind())) {
                            parentAttachCount++;
                        } else {
                            lines.add(planterEvent);
                        }
                    }
                }

                ParentFooter parentFooterView = new ParentFooter(parentResource.getId(), parentColor);
                parentFooterView.isFavorite = parentResource.isPinned();
                // The footer count adds the file children found among the first ten to the
                // parent's own attachment list; for example, 3 file children and 2 attachments
                // show 5.
                parentFooterView.attachCount = parentAttachCount + Lists.size(parentResource.getAttachments());
                EResource firstCollection = parentResource.getFirstCollection();
                // A parent with no collection leaves collectionName null, which hides the
                // collection label in setParentFooter.
                parentFooterView.collectionName = firstCollection != null ? firstCollection.getName() : null;
                lines.add(parentFooterView);
            }
        }

    }

    /**
     * Day header row; it carries the day and the number of that day's file entries. Extending
     * JournalContent lets it sit in the same list as the entries it introduces.
     */
    public static class JournalTitle extends JournalContent {
        public int attachCount;
        public JournalTitle(long timeInMilis) {
            super("", timeInMilis, timeInMilis, true, "", ETheme.tintColor, true);
        }

        /**
         * setPageTitle and setPageFooter read the day through this method and treat it as
         * milliseconds, because loadLines passes the day's millisecond value into the constructor.
         */
        public long getDayMillis() {
            return getStartDateInSeconds();
        }
    }

    /**
     * Day separator row that closes each journal day; tapping it opens the same day as the header
     * above.
     */
    public static class JournalFooter extends JournalContent {
        public JournalFooter(long timeInMilis) {
            super("", timeInMilis, timeInMilis, true, "", ETheme.tintColor, true);
        }

        public long getDayMillis() {
            return getStartDateInSeconds();
        }
    }

    /**
     * Title row of a parent block; it copies the parent's id, title, color, kind and type so
     * setParentTitle can style the row and open the parent on tap.
     */
    public static class ParentTitle extends JournalContent {
        public ParentTitle(String id, String title, int color, String kind, String type) {
            super(id, -1, -1L, true, title, color, true);
            setKind(kind);
            setType(type);
        }
    }

    /**
     * Footer row of a parent block. loadLines(List) fills the public fields after construction,
     * and setParentFooter shows them as the pin icon, the attachment count and the collection
     * name.
     */
    public static class ParentFooter extends JournalContent {
        public int attachCount;
        public String collectionName;
        public boolean isFavorite;
        public ParentFooter(String id, int color) {
            super(id, -1, -1L, true, "", color, true);
        }
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        return createViewAt(position);
    }

    /**
     * A position outside the list gets an empty layout instead of an exception. Otherwise the
     * row's class picks one of seven layouts, together with the view id that receives the click.
     */
    public RemoteViews createViewAt(int position) {
        if (lines != null && lines.size() > position) {
            RemoteViews view;
            int containerId = 0;
            PlannerEvent data = lines.get(position);

            Bundle extras = new Bundle();
            // The marker classes all extend JournalContent, so they are tested before the final
            // branch, which casts to JournalContent and routes by the event and text flags.
            if (data instanceof JournalTitle) {
                view = new RemoteViews(mContext.getPackageName(), R.layout.widget_journal_title_row);
                containerId = R.id.ll_journal_row;
                setPageTitle((JournalTitle) data, view, extras);

            } else if (data instanceof JournalFooter) {
                view = new RemoteViews(mContext.getPackageName(), R.layout.widget_journal_separator_row);
                containerId = R.id.ll_journal_separator_row;
                setPageFooter((JournalFooter) data, view, extras);

            } else if (data instanceof ParentTitle) {
                view = new RemoteViews(mContext.getPackageName(), R.layout.widget_content_parent_title_row);
                containerId = R.id.ll_widget_editor_title_row;

                setParentTitle((ParentTitle) data, view, extras);

            } else if (data instanceof ParentFooter) {
                view = new RemoteViews(mContext.getPackageName(), R.layout.widget_content_parent_footer_row);
                containerId = R.id.ll_widget_editor_footer_row;
                setParentFooter((ParentFooter) data, view, extras);

            } else {
                JournalContent content = (JournalContent) data;
                if (content.isEvent()) {
                    view = new RemoteViews(mContext.getPackageName(), R.layout.widget_event_row);
                    containerId = R.id.ll_event_row;
                    setEvent(data, view, extras);
                } else if (content.isText() && !content.isNote()) {
                    view = new RemoteViews(mContext.getPackageName(), R.layout.widget_text_row);
                    containerId = R.id.tv_text;
                    setText(content, view, extras);
                } else {
                    view = new RemoteViews(mContext.getPackageName(), R.layout.widget_content_row);
                    containerId = R.id.ll_widget_content_row;
                    setContent(content, view, extras);
                }
            }

            // The Bundle filled by the set method becomes the fill-in intent on the row's
            // container view, so tapping the row delivers these extras to JournalWidgetProvider
            // with the list-item action.
            final Intent intent = new Intent(mContext, JournalWidgetProvider.class);
            intent.setAction("io.edo.agenda.widget.JournalWidgetProvider.LIST_ITEM_ACTION");
            intent.putExtras(extras);
            view.setOnClickFillInIntent(containerId, intent);
            return view;
        } else {
            return new RemoteViews(mContext.getPackageName(), R.layout.empty_layout);
        }
    }

    /**
     * Today's header uses this widget's theme color for today; other days use a theme-dependent
     * contrast color.
     */
    public void setPageTitle(JournalTitle title, RemoteViews view, Bundle extras) {
        MSDate d = new MSDate(title.getDayMillis());
        view.setTextViewText(R.id.tv_month_name, " " + Strings.capitalizingFirstLetter(d.toString("MMM")));
        view.setTextViewText(R.id.tv_day, " " + d.getDayOfMonthWithZero());
        int mainColor = backgroundColor;
        int contrastColor;
        // Today's labels always use todayColor below, so contrastColor only affects the other
        // days.
        if(isMinimalTheme()) {
            if (d.isToday()) {
                contrastColor = Color.WHITE;
            } else {
                contrastColor = Colors.get(R.color.white_80_transparent);
            }
        } else {
            contrastColor = Colors.getVisibleColor(mainColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
        }

        view.setTextViewText(R.id.tv_day_name, Strings.capitalizingFirstLetter(d.toString("EEEE")));
        if (d.isToday()) {
            view.setTextColor(R.id.tv_month_name, todayColor);
            view.setTextColor(R.id.tv_day, todayColor);
            view.setTextColor(R.id.tv_day_name, todayColor);
        } else {
            view.setTextColor(R.id.tv_day, contrastColor);
            view.setTextColor(R.id.tv_month_name, contrastColor);
            view.setTextColor(R.id.tv_day_name, contrastColor);
        }


        // The count badge appears only when the day had at least one file entry.
        if (title.attachCount > 0) {
            view.setTextViewText(R.id.tv_attach_count, " " + title.attachCount);
            view.setViewVisibility(R.id.tv_attach_count, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.tv_attach_count, View.GONE);
        }

        // Tapping the header asks the provider to open that day's page, with the day first
        // converted by EResource.convertToPageDate.
        extras.putBoolean("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_PAGE", true);
        extras.putLong("SELECTED_DAY_MILLIS", EResource.convertToPageDate(title.getDayMillis()));
    }

    public void setPageFooter(JournalFooter footer, RemoteViews view, Bundle extras) {
        // The minimal theme uses the divider color at 30% alpha, and the default theme uses the
        // theme's divider color.
        int color = isMinimalTheme()? Colors.adjustAlpha(Colors.get(R.color.dividerColor),0.3f) : ETheme.dividerColor;
        RemoteViewsUtils.setBackgroundColor(view, R.id.separator, color);

        extras.putBoolean("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_PAGE", true);
        extras.putLong("SELECTED_DAY_MILLIS", EResource.convertToPageDate(footer.getDayMillis()));
    }

    public void setEvent(PlannerEvent data, RemoteViews view, Bundle extras) {
        RemoteViewsUtils.setBackgroundColor(view, R.id.colorView, data.getColor());
        if (!data.isAllDay()) {
            // Event start and end are held in seconds, hence the multiplication by 1000 before
            // each MSDate is built.
            MSDate dateStart = new MSDate(data.getStartDateInSeconds() * 1000);
            view.setViewVisibility(R.id.tv_time, View.VISIBLE);
            MSDate dateEnd = new MSDate(data.getEndDateInSeconds() * 1000);
            view.setTextViewText(R.id.tv_time, dateStart.getTimeString());
            // When start and end render to the same time string, for example for a zero-length
            // event, the end label is hidden instead of showing a range.
            if (!dateStart.getTimeString().equals(dateEnd.getTimeString())) {
                view.setTextViewText(R.id.tv_time_end, " - " + dateEnd.getTimeString());
                view.setViewVisibility(R.id.tv_time_end, View.VISIBLE);
            } else {
                view.setViewVisibility(R.id.tv_time_end, View.GONE);
            }
        } else {
            // All-day events show a fixed label and no end time.
            view.setTextViewText(R.id.tv_time, "All Day");
            view.setViewVisibility(R.id.tv_time, View.VISIBLE);
            view.setViewVisibility(R.id.tv_time_end, View.GONE);
        }
        view.setTextViewText(R.id.tv_desc, data.getTitle());

        int mainColor = backgroundColor;
        int contrastColor;
        // In the minimal theme, today's events are fully white and other days are slightly
        // transparent; otherwise the text color is chosen for visibility against the widget
        // background.
        if(isMinimalTheme()) {
            if (data.isToday()) {
                contrastColor = Color.WHITE;
            } else {
                contrastColor = Colors.get(R.color.white_70_transparent);
            }
        } else {
            contrastColor = Colors.getVisibleColor(mainColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
        }

        view.setTextColor(R.id.tv_time, contrastColor);
        view.setTextColor(R.id.tv_time_end, contrastColor);
        view.setTextColor(R.id.tv_desc, contrastColor);
        extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID", data.getId());
    }

    /**
     * Generic row for tasks, notes, links and container items. Every optional view is hidden
     * first, so each branch below only has to show what applies to its item.
     */
    public void setContent(JournalContent content, RemoteViews view, Bundle extras) {
        int bgColor = 0;
        if(isMinimalTheme()) {
            bgColor = 0;
        } else {

            bgColor = content.getParentColor();
        }
        RemoteViewsUtils.setBackgroundColor(view, R.id.ll_widget_content_row, bgColor);

        view.setViewVisibility(R.id.iv_bigImage, View.GONE);
        view.setViewVisibility(R.id.ll_infos, View.GONE);
        view.setViewVisibility(R.id.iv_smallImage, View.GONE);
        view.setViewVisibility(R.id.iv_small2Image, View.GONE);
        view.setViewVisibility(R.id.iv_small3Image, View.GONE);
        view.setViewVisibility(R.id.tv_time, View.GONE);

        int colorView = content.getColor();
        // Both the minimal theme and a parent color of -1 mean there is no parent tint.
        int parentContentColor = (isMinimalTheme() || content.getParentColor() == -1) ? Color.TRANSPARENT: content.getParentColor();
        // A content color of 0, or one equal to the theme's item background, counts as uncolored
        // and inherits the parent tint, which then makes both color strips transparent below.
        if (colorView == 0 || colorView == ETheme.itemBackgroundColor) {
            colorView = parentContentColor;
        }

        if (colorView == parentContentColor) {
            RemoteViewsUtils.setBackgroundColor(view, R.id.colorView, Color.TRANSPARENT);
            RemoteViewsUtils.setBackgroundColor(view, R.id.ll_background, Color.TRANSPARENT);
        } else {
            // A distinctly colored item gets a darker strip of its own color.
            RemoteViewsUtils.setBackgroundColor(view, R.id.colorView, Colors.darker(colorView));
            if (content.isTask() && !isMinimalTheme()) {
                // Reassigning parentContentColor here matters, because the badge and text colors
                // below are computed from it, so they contrast with the task's color instead of
                // the parent's.
                RemoteViewsUtils.setBackgroundColor(view, R.id.ll_background, colorView);
                // the task's own color becomes the row background
                parentContentColor = colorView;
            } else {
                RemoteViewsUtils.setBackgroundColor(view, R.id.ll_background, Color.TRANSPARENT);
            }
        }

        int contrastColor;
        // In the default theme, the badge background and tint are derived from the final row
        // color; the minimal branch replaces all three with white-based colors.
        int contrastColor2 = SmallInfosContainer.getBackgroundColorFrom(parentContentColor);
        int badgeColor = SmallInfosContainer.getTintColorFromBackgroundColor(contrastColor2);

        if(isMinimalTheme()) {
            contrastColor = !content.isToday() ? Colors.get(R.color.white_70_transparent) : Color.WHITE;
            contrastColor2 = Colors.get(R.color.white_10_transparent);
            badgeColor = contrastColor;
        } else {
            contrastColor = Colors.getVisibleColor(parentContentColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
        }

        RemoteViewsUtils.setBackgroundColor(view, R.id.ll_infos, contrastColor2);
        boolean done = content.isDone();
        // Fake and done items show no time. Other items show their start time and, if they have
        // alarms, a bell badge.
        if (!content.isFake()) {
            if (!done) {
                long msStart = content.getStartDateInSeconds() * 1000;

                MSDate dateStart = new MSDate(msStart);
                view.setViewVisibility(R.id.ll_infos, View.VISIBLE);
                view.setViewVisibility(R.id.tv_time, View.VISIBLE);
                view.setTextViewText(R.id.tv_time, dateStart.getTimeString());
                if (content.hasAlarms()) {
                    view.setViewVisibility(R.id.ll_infos, View.VISIBLE);
                    view.setViewVisibility(R.id.iv_small3Image, View.VISIBLE);
                    view.setImageViewBitmap(R.id.iv_small3Image, Images.getBitmap(AgendaIcons.bell(badgeColor, 10)));
                }
            }
        }
        // The alarm, attachment and description badges share iv_small3Image, so an attachment or
        // quote icon replaces the bell. The quote appears only when there are no attachments, and
        // never for notes.
        if (content.hasAttachments()) {
            view.setViewVisibility(R.id.ll_infos, View.VISIBLE);
            view.setViewVisibility(R.id.iv_small3Image, View.VISIBLE);
            view.setImageViewBitmap(R.id.iv_small3Image, Images.getBitmap(Icons.attach(badgeColor, 10)));
        } else {
            if (content.hasDescription() && !content.isNote()) {
                view.setViewVisibility(R.id.ll_infos, View.VISIBLE);
                view.setViewVisibility(R.id.iv_small3Image, View.VISIBLE);
                view.setImageViewBitmap(R.id.iv_small3Image, Images.getBitmap(Icons.quote(badgeColor, 10)));
            }
        }
        // Tasks get a done or empty checkbox and, when recurrent, a recurrence badge. "edo#text"
        // items only get their title here and receive the note icon in the kind check below.
        if ("edo#task".equals(content.getKind()) || "edo#text".equals(content.getKind())) {
            if ("edo#task".equals(content.getKind())) {
                view.setViewVisibility(R.id.iv_bigImage, View.VISIBLE);
                view.setImageViewBitmap(R.id.iv_bigImage, Images.getBitmap(done ? Icons.done(contrastColor, null) : Icons.todoEmpty(contrastColor, null)));

                if(content.isRecurrent()) {
                    view.setViewVisibility(R.id.ll_infos, View.VISIBLE);
                    view.setViewVisibility(R.id.iv_smallImage, View.VISIBLE);
                    view.setImageViewBitmap(R.id.iv_smallImage, Images.getBitmap(AgendaIcons.recurrence(badgeColor, 10)));
                }
            }
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);
            view.setTextViewText(R.id.tv_desc, content.getTitle());

        } else if ("edo#link".equals(content.getKind())) {
            view.setViewVisibility(R.id.iv_bigImage, View.VISIBLE);
            view.setImageViewBitmap(R.id.iv_bigImage, Images.getBitmap(Icons.link(contrastColor, null)));
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);
            view.setTextViewText(R.id.tv_desc, content.getTitle());
        }

        // Container kinds get a matching icon and their title; this check runs after the one
        // above, so a text item ends with the note icon.
        if("edo#taskList".equals(content.getKind())) {
            view.setViewVisibility(R.id.iv_bigImage, View.VISIBLE);
            view.setImageViewBitmap(R.id.iv_bigImage, Images.getBitmap(Icons.taskList(contrastColor, null)));
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);
            view.setTextViewText(R.id.tv_desc, content.getTitle());
        } else if("edo#text".equals(content.getKind())) {
            view.setViewVisibility(R.id.iv_bigImage, View.VISIBLE);
            view.setImageViewBitmap(R.id.iv_bigImage, Images.getBitmap(Icons.note(contrastColor, null)));
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);
            view.setTextViewText(R.id.tv_desc, content.getTitle());
        } else  if("edo#project".equals(content.getKind())) {
            view.setViewVisibility(R.id.iv_bigImage, View.VISIBLE);
            view.setImageViewBitmap(R.id.iv_bigImage, Images.getColoredBitmap(R.mipmap.ic_menu_projects, contrastColor));
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);
            view.setTextViewText(R.id.tv_desc, content.getTitle());
        }

        // Time and title share the contrast color chosen above for the theme and row background.
        view.setTextColor(R.id.tv_time, contrastColor);
        view.setTextColor(R.id.tv_desc, contrastColor);

        if (content.isTask()) {
            extras.putBoolean("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_SWITCH_TASK", true);
            extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_ID", content.getId());
            extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_TASK_STATUS", content.isDone() ? "done" : "todo");
        } else {
            extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID", content.getId());
        }

    }

    /**
     * Plain text row; it shows the description when there is one, otherwise the title, in a single
     * text view.
     */
    public void setText(JournalContent content, RemoteViews view, Bundle extras) {
        int bgColor = 0;
        if(isMinimalTheme()) {
            bgColor = 0;
        } else {

            bgColor = content.getParentColor();
        }
        RemoteViewsUtils.setBackgroundColor(view, R.id.tv_text, bgColor);

        String text = content.hasDescription() ? content.getDescription() : content.getTitle();
        int parentColor = content.getParentColor();

        int foregroundColor = 0;
        // Same rule as the other rows: white-based text in the minimal theme, otherwise a color
        // visible against the parent color.
        if(isMinimalTheme()) {
            foregroundColor = !content.isToday() ? Colors.get(R.color.white_70_transparent) : Color.WHITE;
        } else {
            foregroundColor = Colors.getVisibleColor(parentColor, Colors.tintColorPrimary, Colors.tintColorSecondary);
        }
        view.setViewVisibility(R.id.tv_text, View.VISIBLE);

        view.setTextViewText(R.id.tv_text, text);
        view.setTextColor(R.id.tv_text, foregroundColor);

        extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID", content.getId());
    }

    /**
     * In the minimal theme the row is transparent, while the side strip always shows the darker
     * parent color. The description is shown only when the parent is text.
     */
    public void setParentTitle(ParentTitle data, RemoteViews view, Bundle extras) {

        RemoteViewsUtils.setBackgroundColor(view, R.id.ll_widget_editor_title_row, isMinimalTheme()?Color.TRANSPARENT : data.getColor());
        RemoteViewsUtils.setBackgroundColor(view, R.id.colorView, Colors.darker(data.getColor()));

        int contrastColor;
        if(isMinimalTheme()) {
            contrastColor = Color.WHITE;
        } else {
            contrastColor = Colors.getVisibleColor(data.getColor(), Colors.tintColorPrimary, Colors.tintColorSecondary);
        }

        if (data.isText()) {
            view.setTextColor(R.id.tv_desc, contrastColor);
            view.setTextViewText(R.id.tv_desc, data.getDescription());
            view.setViewVisibility(R.id.tv_desc, View.VISIBLE);

        } else {
            view.setViewVisibility(R.id.tv_desc, View.GONE);
        }
        view.setTextColor(R.id.tv_title, contrastColor);
        view.setTextViewText(R.id.tv_title, data.getTitle());
        extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID", data.getId());

    }

    public void setParentFooter(ParentFooter data, RemoteViews view, Bundle extras) {

        // In the default theme the footer is filled with the parent color, closing the colored
        // block that the title row opened.
        RemoteViewsUtils.setBackgroundColor(view, R.id.ll_widget_editor_footer_row, isMinimalTheme()? Color.TRANSPARENT : data.getColor());

        int bgColor = isMinimalTheme() ? Colors.adjustAlpha(Colors.get(R.color.dividerColor),0.3f) : ETheme.dividerColor;
        RemoteViewsUtils.setBackgroundColor(view, R.id.separator, bgColor);
        // The separator line is shown only in the minimal theme, where the footer has no
        // background of its own.
        int separatorVisibility = isMinimalTheme() ? View.VISIBLE : View.GONE;
        view.setViewVisibility(R.id.separator, separatorVisibility);


        int contrastColor = 0;
        if(isMinimalTheme()) {
            contrastColor = Color.WHITE;
        } else {
            contrastColor = Colors.getVisibleColor(data.getColor(), Colors.tintColorPrimary, Colors.tintColorSecondary);
        }

        // The pin icon is visible only for pinned parents.
        view.setViewVisibility(R.id.iv_pinned, data.isFavorite?View.VISIBLE:View.GONE);

        view.setImageViewBitmap(R.id.iv_pinned, Images.getColoredBitmap(R.mipmap.ic_option_pin_filled, contrastColor));
        if (data.attachCount > 0) {
            view.setTextViewText(R.id.tv_attach_count, " " + data.attachCount);
            view.setTextColor(R.id.tv_attach_count, contrastColor);
            view.setViewVisibility(R.id.tv_attach_count, View.VISIBLE);
            // A light contrast color picks the white icon variant and a dark one picks the regular
            // icon, so the icon matches the text beside it.
            view.setTextViewCompoundDrawables(R.id.tv_attach_count, Colors.isLight(contrastColor) ? R.mipmap.ic_attach_w : R.mipmap.ic_attach, 0, 0, 0);
        } else {
            view.setViewVisibility(R.id.tv_attach_count, View.GONE);
        }
        if (data.collectionName != null) {
            view.setViewVisibility(R.id.tv_collection_name, View.VISIBLE);
            view.setTextViewText(R.id.tv_collection_name, data.collectionName);
            view.setTextColor(R.id.tv_collection_name, contrastColor);
            view.setTextViewCompoundDrawables(R.id.tv_collection_name, Colors.isLight(contrastColor) ? R.mipmap.ic_act_collection_w : R.mipmap.ic_act_collection, 0, 0, 0);
        } else {
            view.setViewVisibility(R.id.tv_collection_name, View.GONE);
        }
        extras.putString("io.edo.agenda.widget.JournalWidgetProvider.EXTRA_GO_TO_RESOURCE_ID", data.getId());
    }


    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Tells the host how many distinct row layouts this factory can return.
        return 7;
    }

    @Override
    public long getItemId(int position) {
        // A row's position serves as its id.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void loadWidgetTheme() {
        // Theme 1, the minimal theme, makes every background transparent and today's labels white.
        // Any other value takes the app theme colors and the edo_red_2 color for today.
        if(1 == theme) {
            backgroundColor = Color.TRANSPARENT;
            itemBackgroundColor = Color.TRANSPARENT;
            itemBackgroundColorAccent = Color.TRANSPARENT;
            todayColor = Color.WHITE;
        } else {
            backgroundColor = ETheme.backgroundColor;
            itemBackgroundColor = ETheme.itemBackgroundColor;
            itemBackgroundColorAccent = ETheme.itemBackgroundColorAccent;
            todayColor = Colors.get(R.color.edo_red_2);
        }
    }

    /**
     * Every theme-dependent branch in the set methods goes through this check.
     */
    private boolean isMinimalTheme() {
        return theme == WIDGET_THEME_VALUE_MINIMAL;
    }
}
