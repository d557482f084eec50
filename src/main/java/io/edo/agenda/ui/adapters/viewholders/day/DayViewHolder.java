/*
 * Renders one agenda day row. setDate fills the month, day-number and weekday labels and may show
 * a month or week separator above the row. The static setDescription rebuilds the row's container
 * from scratch with the page's latest file, the day's events and tasks, and a capped list of the
 * page's reminders, references, links and text. setPage combines both for a calendar page and
 * highlights the selected row in two-pane mode, while setPageFromContent does the same for one
 * content item by locating its parent page. Each row is appended by a sibling holder's static set
 * helper, so the order of those calls is the visual order.
 */
package io.edo.agenda.ui.adapters.viewholders.day;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.PagesDaysAdapter;
import io.edo.agenda.ui.utils.UnsplashSourceUtils;
import io.edo.db.EEvents;
import io.edo.db.EResource;
import io.edo.db.ETasks;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.TextViews;
import io.edo.utils.Dimensions;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DayViewHolder extends RecyclerView.ViewHolder {

    public LinearLayout llContainer;
    public TextView tvDayName, tvMonthName, tvDay, tvDate;
    public View separator;
    public FrameLayout llBigSpearator, flImageBg;

    /**
     * Colours used by setDate and setPage; the constructor sets platform defaults first and then
     * replaces each with a resource or ETheme value.
     */
    int todayColor;
    int standardTextColor;
    int standardTextLightColor;
    int standardLineColor;
    int selectedBackgroundColor;
    public TextView tvMonthsSeparator;
    public TextView tvWeekSeparator;
    public TextView tvWeekNumber;
    public ImageView ivImageSeparator;

    /**
     * While false, today is marked only by todayColor; when true, today's labels are hidden and an
     * image separator with the full date is shown instead.
     */
    boolean USE_TODAY_IMAGE = false;

    /**
     * Row cap for page contents that are recent or shown in a card; see setDescription.
     */
    public static final int MAX_CONTENTS = 3;

    public DayViewHolder(View view) {
        super(view);

        todayColor = Color.RED;
        standardTextColor = Color.BLACK;
        standardTextLightColor = Color.DKGRAY;
        standardLineColor = Color.GRAY;
        selectedBackgroundColor = Color.LTGRAY;

        llContainer = view.findViewById(R.id.layout_container);
        tvDayName = view.findViewById(R.id.tv_day_name);
        TextViews.setDefaultBoldTypeface(tvDayName);
        tvMonthName = view.findViewById(R.id.tv_month_name);
        TextViews.setDefaultBoldTypeface(tvMonthName);
        tvDay = view.findViewById(R.id.tv_day);
        TextViews.setDefaultBoldTypeface(tvDay);
        separator = view.findViewById(R.id.separator);

        todayColor = view.getResources().getColor(R.color.edo_red_2);
        standardTextColor = ETheme.tintColor;
        standardTextLightColor = ETheme.valueColor;
        standardLineColor = ETheme.dividerColor;
        selectedBackgroundColor = itemView.getContext().getResources().getColor(R.color.edo_gray_very_light);

        // The divider colour is applied once here because setDate never changes it.
        separator.setBackgroundColor(standardLineColor);

        llBigSpearator = view.findViewById(R.id.ll_big_separator);
        flImageBg = view.findViewById(R.id.fl_image_separator);
        tvDate = view.findViewById(R.id.tv_date);
        ivImageSeparator = view.findViewById(R.id.iv_image_separator);
        tvMonthsSeparator = view.findViewById(R.id.tv_months_separator);
        tvWeekSeparator = view.findViewById(R.id.tv_week_separator);
        tvWeekNumber = view.findViewById(R.id.tv_week_num);

    }

    /**
     * Binds a calendar page: date labels with separators allowed, then the full description built
     * from the page and the day's events.
     */
    public void setPage(long millis, EResource pageResource, List<EResource> events, boolean isSelected) {
        setDate(millis, true);
        setDescription(millis, pageResource, events, llContainer, false);
        // Highlighting happens only when the hosting context is a BaseActivity in two-pane mode;
        // otherwise the background is left as the layout set it.
        if (itemView.getContext() instanceof BaseActivity && ((BaseActivity) itemView.getContext()).mTwoPane) {
            if (!isSelected) {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // If this card is selected, highlight it.
                itemView.setBackgroundColor(selectedBackgroundColor);
            }
        }
    }

    /**
     * Binds a single content item rather than a whole page, with separators disabled; content that
     * is no longer valid leaves the previous binding untouched.
     */
    public void setPageFromContent(Realm realm, final EResource content) {
        EResource pageResource = null;
        if (content.isValid()) {
            llContainer.removeAllViews();

            // An event supplies its own local start date; convertToPageDate turns that into the
            // page date that setDescription passes on for working out the event's time labels.
            if (content.isEvent()) {
                setDate(content.getLocalStartDate(), false);
                setDescription(EResource.convertToPageDate(content.getLocalStartDate()), null, Arrays.asList(content), llContainer, false);
            } else {
                // Non-event content needs its parent page for the date and colour; when the parent
                // or its page date is missing, the container stays cleared and the date labels
                // keep their earlier values.
                pageResource = PagesDaysAdapter.getParentFrom(realm, content);
                if (pageResource != null && pageResource.getPageDate() != null) {
                    setDate(MSDate.convertUTCDateToLocalDate(pageResource.getPageDate()), false);
                    // Exactly one row is added, chosen by kind: plain text, file thumbnail, or a
                    // generic content row tinted with the page colour.
                    if (content.isTextContent()) {
                        TextRowViewHolder.set(llContainer, content.getPlainText(), false, TextRowViewHolder.getTextColorByParent(pageResource));
                    } else if (content.isFile()) {
                        ImageRowViewHolder.set(pageResource, content, llContainer, false);
                    } else {
                        ContentRowViewHolder.set(pageResource.getUIColor(), content, llContainer, false);
                    }
                }
            }
        }
    }

    /**
     * Fills the date labels for millis and, when canHaveSeparators is set, decides which separator
     * header to show above the row.
     */
    public void setDate(long millis, boolean canHaveSeparators) {
        MSDate date = new MSDate(millis);

        Sydalio.setText(tvMonthName, Strings.capitalizingFirstLetter(date.toString("MMM")));
        Sydalio.setText(tvDay, date.getDayOfMonthWithZero());
        Sydalio.setText(tvDayName, Strings.capitalizingFirstLetter(date.toString("EEEE")));

        // Today's labels switch to todayColor, and all other days get the standard colour back,
        // which is needed because a recycled holder may still carry today's colour.
        if (date.isToday()) {
            if (USE_TODAY_IMAGE) {
                tvMonthName.setVisibility(View.GONE);
                tvDay.setVisibility(View.GONE);
                tvDayName.setVisibility(View.GONE);
            }
            tvMonthName.setTextColor(todayColor);
            tvDay.setTextColor(todayColor);
            tvDayName.setTextColor(todayColor);
        } else {
            if (USE_TODAY_IMAGE) {
                tvMonthName.setVisibility(View.VISIBLE);
                tvDay.setVisibility(View.VISIBLE);
                tvDayName.setVisibility(View.VISIBLE);
            }
            tvDay.setTextColor(standardTextColor);
            tvMonthName.setTextColor(standardTextColor);
            tvDayName.setTextColor(standardTextColor);
        }

        // Records whether any branch made the big separator visible; the tail hides it otherwise,
        // which also clears a separator left from an earlier binding.
        boolean shown = false;
        if (canHaveSeparators) {
            tvMonthsSeparator.setTextColor(standardTextColor);
            tvWeekSeparator.setTextColor(standardTextColor);
            tvWeekNumber.setTextColor(standardTextColor);
            // Priority is today's image first, then the first day of a month, then the first day
            // of a week.
            if (date.isToday() && USE_TODAY_IMAGE) {
                shown = true;
                llBigSpearator.setVisibility(View.VISIBLE);
                flImageBg.setVisibility(View.VISIBLE);
                Sydalio.setText(tvMonthsSeparator, null);
                Sydalio.setText(tvWeekSeparator, null);
                Sydalio.setText(tvWeekNumber, null);
                Sydalio.setText(tvDate, date.toString("EEEE") + " " + date.toString());
                UnsplashSourceUtils.getInstance().loadWeatherImage(ivImageSeparator, "Landscape Sun");
            } else if (date.get(Calendar.DAY_OF_MONTH) == 1) {
                shown = true;
                llBigSpearator.setVisibility(View.VISIBLE);
                flImageBg.setVisibility(View.GONE);
                Sydalio.setText(tvMonthsSeparator, Strings.capitalizingFirstLetter(date.toString("MMM")) + " " + date.get(Calendar.YEAR));
                Sydalio.setText(tvWeekSeparator, null);
                Sydalio.setText(tvWeekNumber, null);
            } else {
                Sydalio.setText(tvMonthsSeparator, null);
                flImageBg.setVisibility(View.GONE);
                if (date.isFirstDayOfWeek()) {
                    shown = true;
                    llBigSpearator.setVisibility(View.VISIBLE);
                    // The week's last day is six days after its first. A week from the 29th to the
                    // 4th of the next month reads "29 <first month> - 4 <second month>"; if both
                    // months match, the first month name is dropped, as in "5 - 11 <month>".
                    MSDate endDate = new MSDate(millis).add(Calendar.DAY_OF_YEAR, 6);
                    String beginMonthDate = " " + date.toString("MMM");
                    if (date.toString("MMM").equals(endDate.toString("MMM"))) {
                        beginMonthDate = "";
                    }
                    String endFullDate = date.get(Calendar.DAY_OF_MONTH) + beginMonthDate + " - " + endDate.get(Calendar.DAY_OF_MONTH) + " " + endDate.toString("MMM");
                    Sydalio.setText(tvWeekSeparator, endFullDate);
                    // The week number comes from Calendar.WEEK_OF_YEAR, so it follows MSDate's
                    // calendar rules.
                    Sydalio.setText(tvWeekNumber, Strings.get(R.string.week) + " " + date.get(Calendar.WEEK_OF_YEAR));
                } else {
                    Sydalio.setText(tvWeekSeparator, null);
                    Sydalio.setText(tvWeekNumber, null);
                }
            }
        }
        if (!shown) {
            llBigSpearator.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds llContainer in a fixed order: last file thumbnail, events, tasks, then the page's
     * own contents up to a row cap. Either pageResource or events may be null, in which case that
     * part is skipped.
     */
    public static void setDescription(final long millis, final EResource pageResource, final List<EResource> events, LinearLayout llContainer, boolean inCard) {
        llContainer.removeAllViews();

        if (pageResource != null) {
            RealmResults<EResource> files = pageResource.getFiles();
            // Only the newest file is shown, as one thumbnail followed by a 20dp spacer.
            if (Lists.size(files) > 0) {
                ImageRowViewHolder.set(pageResource, files.get(files.size() - 1), llContainer, inCard);  //show the last file of the day

                View space = new View(llContainer.getContext());
                space.setMinimumWidth(1);
                space.setMinimumHeight((int) Dimensions.convertDpToPixelSize(20f));
                llContainer.addView(space);
            }
        }

        if (events != null && events.size() > 0) {

            // Sorts the caller's list in place, so the caller sees the new order.
            sortEvents(events);
            //then tasks
            ArrayList<EResource> tasks = new ArrayList();
            // Non-task entries are added at once in sorted order; tasks are collected so that all
            // of them appear after the 15dp spacer.
            for (EResource event : events) {
                if (event.isTask()) {
                    tasks.add(event);
                } else {
                    EventRowViewHolder.set(millis, event, llContainer, false, inCard);
                }
            }

            View space = new View(llContainer.getContext());
            space.setMinimumWidth(1);
            space.setMinimumHeight((int) Dimensions.convertDpToPixelSize(15f));
            llContainer.addView(space);

            for (EResource task : tasks) {
                // Tasks take the page colour, or null when no page is given.
                ContentRowViewHolder.set(pageResource != null ? pageResource.getUIColor() : null, task, llContainer, false);
            }
        }

        if (pageResource != null) {
            int filesCount = pageResource.getFilesCount();
            int totalCount = pageResource.getContents().size();
            // Files are left out of count because they are represented above by a single
            // thumbnail.
            int count = totalCount - filesCount;

            // The page's own tasks and its task references are merged so that they sort and render
            // as one group.
            ArrayList<EResource> reminders = new ArrayList<EResource>(pageResource.getTasks());

            List<EResource> resRefs = pageResource.getTaskReferences();
            ArrayList<EResource> taskRefs = new ArrayList<EResource>(resRefs);
            if (taskRefs.size() > 0) reminders.addAll(taskRefs);
            ArrayList<EResource> noteReferences = new ArrayList<EResource>(pageResource.getNoTaskReferences());
            ArrayList<EResource> links = new ArrayList<EResource>(pageResource.getLinks());
            ArrayList<EResource> texts = new ArrayList<EResource>(pageResource.getTexts());

            if (count > 0) {
                int MAX_PAGE_ROWS;

                // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which fits in an int; a missing page date
                // also counts as old.
                boolean isMoreThanOneWeekAgo = pageResource.getPageDate() == null || pageResource.getPageDate() < System.currentTimeMillis() - 7 * 24 * 3600 * 1000;

                // Old pages outside a card list up to 30 rows; all other cases stop at
                // MAX_CONTENTS (3).
                if (isMoreThanOneWeekAgo && !inCard) {
                    MAX_PAGE_ROWS = 30;
                } else {
                    MAX_PAGE_ROWS = MAX_CONTENTS;
                }

                // i counts rows across all four groups, and done keeps later groups from adding
                // more once the cap is reached.
                int i = 0;
                boolean done = false;

                if (reminders.size() > 0) {
                    sortReminders(reminders);
                    for (EResource reminder : reminders) {
                        // A reference renders through its first content; if that content is null
                        // no row is added, but the entry still counts toward i.
                        if (reminder.isReference()) {
                            setReferenceUI((BaseActivity) llContainer.getContext(), pageResource, reminder, llContainer);
                        } else {
                            ContentRowViewHolder.set(pageResource.getUIColor(), reminder, llContainer, false);
                        }
                        i++;
                        if (i >= MAX_PAGE_ROWS) {
                            done = true;
                            break;
                        }
                    }
                }

                if (noteReferences.size() > 0 && !done) {
                    for (EResource tn : noteReferences) {
                        setReferenceUI((BaseActivity) llContainer.getContext(), pageResource, tn, llContainer);

                        i++;
                        if (i >= MAX_PAGE_ROWS) {
                            done = true;
                            break;
                        }
                    }
                }
                if (links.size() > 0 && !done) {
                    for (EResource l : links) {
                        ContentRowViewHolder.set(pageResource.getUIColor(), l, llContainer, false);

                        i++;
                        if (i >= MAX_PAGE_ROWS) {
                            done = true;
                            break;
                        }
                    }
                }
                // All non-blank texts are joined line by line into one text row, yet every text,
                // blank or not, counts toward the cap.
                if (texts.size() > 0 && !done) {
                    String allVoiceText = "";
                    for (EResource t : texts) {
                        String text = t.getPlainText();
                        if (Strings.isNotBlank(text)) {
                            allVoiceText = Strings.addLine(allVoiceText, text);
                        }
                        i++;
                        if (i >= MAX_PAGE_ROWS) {
                            done = true;
                            break;
                        }
                    }

                    int color = TextRowViewHolder.getTextColorByParent(pageResource);
                    TextRowViewHolder.set(llContainer, allVoiceText, inCard, color);
                } else {
                    // Reached when there are no texts or the cap was hit earlier. With count 5, a
                    // cap of 3, two reminders and three links, one link is shown, i is 3 and "...
                    // 2" plus the moreItems string is added.
                    int remaining = count - i;
                    if (remaining > 0) {
                        int color = TextRowViewHolder.getTextColorByParent(pageResource);
                        TextRowViewHolder.set(llContainer, "... " + remaining + " " + Strings.get(R.string.moreItems), inCard, color);
                    }
                }
            }
        }
    }

    /**
     * Sorts in place; a reference is compared through its first content, so references and plain
     * tasks share one ordering.
     */
    public static void sortReminders(List<EResource> reminders) {
        Collections.sort(reminders, new Comparator<EResource>() {
            public int compare(final EResource first, final EResource second) {
                EResource task1 = first.isReference() ? first.getFirstContent() : first;
                EResource task2 = second.isReference() ? second.getFirstContent() : second;
                return ETasks.compareReminders(task1, task2);
            }
        });
    }

    /**
     * Sorts in place with the plain task comparison, without looking through references.
     */
    public static void sortTasks(List<EResource> reminders) {
        Collections.sort(reminders, new Comparator<EResource>() {
            public int compare(final EResource first, final EResource second) {
                return ETasks.compareSimpleTask(first, second);
            }
        });
    }

    /**
     * Sorts in place with a comparison that also accounts for tasks mixed in among events.
     */
    public static void sortEvents(List<EResource> events) {
        Collections.sort(events, new Comparator<EResource>() {
            public int compare(final EResource first, final EResource second) {
                return EEvents.compareWithTasks(first, second);
            }
        });
    }

    /**
     * Adds one row for the reference's first content, passing true as the last argument, and uses
     * the page colour or null.
     */
    public static void setReferenceUI(BaseActivity activity, EResource pageResource, EResource reference, LinearLayout llContainer) {
        EResource contentRef = reference.getFirstContent();
        if (contentRef != null) {
            ContentRowViewHolder.set(pageResource != null ? pageResource.getUIColor() : null, contentRef, llContainer, true);
        }
    }

}
