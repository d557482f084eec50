/*
 * Binds a task or other text item into an editor row. It colors the card and a side strip, sets up
 * the check button, and shows the text with clickable links and strikethrough. It then collects
 * footer infos for dates, reference parent, attachments, recurrence and description. Taps and long
 * taps on the text are forwarded to the whole row unless they hit a link. The switch, menu and
 * delete buttons are rewired on each bind, and each of their clicks first calls closeButtons.
 * Binding a resource that is no longer valid returns early and leaves the previous binding in
 * place.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class EditorTaskItemViewHolder extends ContentBaseViewHolder {

    public View colorView;
    public CardView cardView;
    public ImageView ivCheck;
    public TextView tvText;
    /**
     * Looked up from ib_menu here; setContent uses this field for the menu button.
     */
    public ImageButton ibMenu;

    public EditorTaskItemViewHolder(final BaseActivity activity, View itemView) {
        super(activity, itemView);

        cardView = itemView.findViewById(R.id.card_view);
        colorView = itemView.findViewById(R.id.colorView);
        ivCheck = itemView.findViewById(R.id.iv_check);
        tvText = itemView.findViewById(R.id.tv_desc);

        ibMenu = itemView.findViewById(R.id.ib_menu);

        // Perform click on item unless a link is clicked
        tvText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Views.performActionAvoidingLinkClick(tvText, new Runnable() {
                    @Override
                    public void run() {
                        itemView.performClick();
                    }
                });
            }
        });
        // Perform long click on item unless a link is clicked
        tvText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Whether the long click counts as consumed is whatever
                // performActionAvoidingLinkClick returns.
                return Views.performActionAvoidingLinkClick(tvText, new Runnable() {
                    @Override
                    public void run() {
                        itemView.performLongClick();
                    }
                });
            }
        });
    }

    @Override
    public void setContent(EResource parent, EResource task, @Nullable EResource ref) {

        // Check tasks deletion
        if (!task.isValid()) return;

        // Two lists are kept so the recurrence and description markers in otherInfosItems end up
        // after the date, link and attachment items in the footer.
        List<SmallInfosContainer.Item> infosItems = new ArrayList<>();
        List<SmallInfosContainer.Item> otherInfosItems = new ArrayList<>();

        boolean isReference = ref != null;
        // Color
        int color = task.getUIColor(ETheme.itemBackgroundColor);

        // A non-task item keeps the item background on the card and shows its color only as a
        // darker strip. A task with its own color gets that color on the card and a darker strip.
        // A task without one gets the plain background on both, so the strip blends in. The final
        // value of color drives the text and footer colors.
        if (!task.isTask()){
            colorView.setBackgroundColor(Colors.darker(color));
            color = ETheme.itemBackgroundColor;
            cardView.setCardBackgroundColor(color);
        }else if (color!= ETheme.itemBackgroundColor){
            cardView.setCardBackgroundColor(color);
            colorView.setBackgroundColor(Colors.darker(color));
        }else{
            color = ETheme.itemBackgroundColor;
            cardView.setCardBackgroundColor(color);
            colorView.setBackgroundColor(color);
        }

        //Text color
        int textColor = Colors.getVisibleColor(color, Colors.tintColorPrimary, Colors.tintColorSecondary);

        //Check button
        AgendaUI.Tasks.setTaskButton(textColor, ivCheck, ivCheck, task.getId(), task.isDone(), null);

        // Text
        Sydalio.setText(tvText, task.getPlainText());

        // Text links
        tvText.setMovementMethod(LinkMovementMethod.getInstance());

        // Strikethrough if done
        TextViews.setStrikethrough(tvText, task.isDone());

        // Infos
        // Recurrence
        if (task.isRecurrent()) otherInfosItems.add(new SmallInfosContainer.Item(AgendaIcons.recurrence()));

        // Dates and times
        String day = isReference || task.hasParentWithKind("edo#page") || task.isVirtual() ? null : (task.hasDate() ? MSDate.fromUTC(task.getPageDate()).toString() : null);
        // day is null for references, items under a page and virtual items; otherwise it is the
        // page date when the task has a date. With a start date, the time item reads day, start
        // time and end time. For example, day D, start 10:00 and end 11:00 give "D 10:00 - 11:00",
        // with a bell icon if the task has alarms. Without a start date but with a day, only a
        // calendar item showing the day is added.
        if (task.getLocalStartDate()!=null){
            String end = "";
            if (task.getLocalEndDate()!=null) end = " - "+ new MSDate(task.getLocalEndDate()).getTimeString();
            MSDate date = new MSDate(task.getLocalStartDate());
            String time = day!=null ? day + " "+date.getTimeString() + end : date.getTimeString() + end;
            infosItems.add(new SmallInfosContainer.Item(task.hasAlarms() ? AgendaIcons.bell() : AgendaIcons.time(), time));
        } else if (day!=null){
            infosItems.add(new SmallInfosContainer.Item(AgendaIcons.calendar(), day));
        }

        //Description
        if (Strings.isNotEmpty(task.getDescription())) otherInfosItems.add(new SmallInfosContainer.Item(Icons.quote(), null));
        //Parent
        if (isReference && parent!=null) infosItems.add(new SmallInfosContainer.Item(Icons.link(), parent.getName()));
        //Attachments
        int attachments_size = Lists.size(task.getAttachments());
        // The count is shown as text, for example "2" for two attachments; zero adds nothing.
        if (attachments_size >0) infosItems.add(new SmallInfosContainer.Item(Icons.attach(), "" + attachments_size));


        // Buttons visibility and listeners
        if (parent!=null && parent.isValid() && (parent.isPage() || parent.isProject())) {
            // Switch is offered only under a valid page or project parent, and is hidden for
            // recurring tasks. Every other case hides it.
            ibSwitch.setVisibility(task.isRecurrent() ? View.GONE : View.VISIBLE);
            ibSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    closeButtons();
                    new ContentMenu(mActivity, parent, task).switchTo();
                }
            });
        }else ibSwitch.setVisibility(View.GONE);

        // Virtual items get no menu. refId is null for non-reference rows when passed to
        // showForTask.
        if (!task.isVirtual()){
            ibMenu.setVisibility(View.VISIBLE);
            ibMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    closeButtons();
                    String refId = ref!=null ? ref.getId() : null;
                    new ContentMenu(mActivity, parent, task).showForTask(itemView, refId, false);
                }
            });
        }else{
            ibMenu.setVisibility(View.GONE);
        }

        // Reference rows unlink ref from the task, and plain rows delete the task from parent.
        if (ref!=null){
            ibDelete.setImageDrawable(Icons.unlink(-1,20));
        }else{
            ibDelete.setImageResource(R.mipmap.ic_option_trash);
        }
        ibDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View itemView) {
                closeButtons();
                if (ref!=null){
                    ContentMenu.removeReference(ref.getId(), task.getId(), null);
                }else{
                    new ContentMenu(mActivity, parent, task).delete(false);
                }
            }
        });

        //Text color
        Views.setTintColor(tvText, textColor);

        // Infos
        infosItems.addAll(otherInfosItems);
        // Passes the final card color so the info items contrast with it.
        setInfos(infosItems, color);
    }
}
