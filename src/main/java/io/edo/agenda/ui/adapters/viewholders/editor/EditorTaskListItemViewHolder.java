/*
 * Binds a task-list resource to a card in the editor list. setContent colors the card from the
 * resource and picks a readable text color for that background. It fills the container with the
 * resource's tasks in sorted order, capped at MAX_TASKS_SHOWN, and adds a trailing "more items"
 * row when tasks are left out. It then wires the pin, menu and delete buttons according to whether
 * the item sits inside a parent and whether it is shown through a reference. Last, it collects the
 * pinned, collection and attachment indicators for setInfos.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.viewholders.day.ContentRowViewHolder;
import io.edo.agenda.ui.adapters.viewholders.day.TextRowViewHolder;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.db.ETasks;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditorTaskListItemViewHolder extends ContentBaseViewHolder {
    public CardView cardView;
    public ImageButton ibPin;
    public TextView tvTitle;
    public LinearLayout llTasksContainer;

    /**
     * Public and mutable, so callers can change the cap per holder. With 8 tasks and the default
     * 5, five rows are shown and the remaining 3 are summarised in one extra row.
     */
    public int MAX_TASKS_SHOWN = 5;

    /**
     * Only the card, pin button, title and task container are looked up here; ibMenu and ibDelete
     * are not assigned in this class, and setContent null-checks them before use.
     */
    public EditorTaskListItemViewHolder(BaseActivity activity, View itemView) {
        super(activity, itemView);
        cardView = (CardView) itemView.findViewById(R.id.card_view);
        ibPin = (ImageButton) itemView.findViewById(R.id.ib_pin);
        tvTitle = (TextView) itemView.findViewById(R.id.tv_title);
        llTasksContainer = (LinearLayout) itemView.findViewById(R.id.ll_tasksContainer);

    }

    /**
     * A parent that is null, or has a null id, means the list stands alone and gets menu and pin
     * buttons. A non-null contentReference means the item is shown through a reference, which
     * changes the menu and delete actions.
     */
    public void setContent(final EResource parent, final EResource content, final EResource contentReference) {
        List<SmallInfosContainer.Item> infosItems = new ArrayList<>();
        int color = content.getUIColor(ETheme.itemBackgroundColor);
        cardView.setCardBackgroundColor(color);

        // The same contrasting color is used for the title and the "more items" row, so both stay
        // readable on the card's background.
        int textColor = Colors.getVisibleColor(color, Colors.tintColorPrimary, Colors.tintColorSecondary);

        Sydalio.setText(tvTitle, content.getName());
        TextViews.setDefaultBoldTypeface(tvTitle);

        // Holders are rebound, so rows from the previous binding must be removed before new ones
        // are added.
        llTasksContainer.removeAllViews();

        //set content
        ArrayList<EResource> eTasks = new ArrayList<>(content.getTasks());
        int shownTasks = 0;
        int totTasks = eTasks.size();

        if(totTasks > 0) {
            int maxTasks = MAX_TASKS_SHOWN;

            // Sorting works on the copy made from getTasks, so the resource's own task order is
            // left as it was.
            Collections.sort(eTasks, new Comparator<EResource>() {
                public int compare(EResource t1, EResource t2) {
                    return ETasks.compareFull(t1, t2);
                }
            });

            // The cap is checked after each row is added, so the loop always adds at least one
            // row; with a cap of 5, it stops once shownTasks reaches 5.
            for (EResource task : eTasks) {
                // Rows use the resource's own UI color rather than the themed card background.
                ContentRowViewHolder.set(content.getUIColor(), task, llTasksContainer, false);
                shownTasks++;
                if(shownTasks >= maxTasks) {
                    break;
                }
            }

            // Example: with 8 tasks and 5 shown, missing is 3, and the row reads "... 3 " followed
            // by the localized more-items text.
            int missing = totTasks - shownTasks;
            if(missing > 0) {
                String plus = "... " + missing + " " + Strings.get(R.string.moreItems);
                TextRowViewHolder.set(llTasksContainer, plus, false, textColor);
            }
        }

        //buttons
        boolean isPartOf = parent != null && parent.getId() != null;
        // Items inside a parent hide both the menu and the pin button.
        if(isPartOf) {
            if(ibMenu != null) ibMenu.setVisibility(View.GONE);
            if(ibPin != null) ibPin.setVisibility(View.GONE);
        }
        else {
            //menu (not shown for items in collections)
            if(ibMenu != null) {
                ibMenu.setVisibility(View.VISIBLE);
                ibMenu.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A reference gets the reference menu; a direct item gets the task-list
                        // menu.
                        closeButtons();
                        if (contentReference != null)
                            new ContentMenu(mActivity, null, contentReference).showForReference(v);
                        else
                            new ContentMenu(mActivity, null, content).showForTaskList(v, null, false, null);
                    }
                });
            }

            //pin button
            if(ibPin != null) {
                ibPin.setVisibility(View.VISIBLE);
                boolean isPinned = content.isPinned();
                // The icon reflects the pinned state at bind time; after pin() runs, it changes
                // only when the holder is bound again.
                ibPin.setImageResource(isPinned ? R.mipmap.ic_option_pin_filled : R.mipmap.ic_option_pin);
                ibPin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        closeButtons();
                        new ContentMenu(mActivity, parent, content).pin();
                    }
                });
            }
        }

        //delete button
        if(ibDelete != null) {
            //unlink icon for references, trash icon otherwise
            if(contentReference != null)
                ibDelete.setImageDrawable(Icons.unlink(-1, 20));
            else
                ibDelete.setImageResource(R.mipmap.ic_option_trash);

            // For a reference, the click unlinks the reference from this content; otherwise it
            // deletes the resource.
            ibDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeButtons();
                    if(contentReference != null)
                        ContentMenu.removeReference(contentReference.getId(), content.getId(), null);
                    else
                        new ContentMenu(mActivity, parent, content).delete(false);
                }
            });
        }

        //infos
        //pinned items
        if(content.isPinned())
            infosItems.add(new SmallInfosContainer.Item(AgendaIcons.pinnedFilled()));

        //collections items
        EResource firstCollection = content.getFirstCollection();
        // Only the first collection is shown, labelled with its name.
        if(firstCollection != null)
            infosItems.add(new SmallInfosContainer.Item(Icons.folderFilled(), firstCollection.getName()));

        //attachments items
        int totAttachments = Lists.size(content.getAttachments());
        // Example: with 3 attachments, the indicator shows an attach icon with the label "3".
        if(totAttachments > 0)
            infosItems.add(new SmallInfosContainer.Item(Icons.attach(), totAttachments + ""));

        tvTitle.setTextColor(textColor);
        // The indicators are passed together with the card color, presumably so they can be styled
        // against the same background.
        setInfos(infosItems, color);
    }
}
