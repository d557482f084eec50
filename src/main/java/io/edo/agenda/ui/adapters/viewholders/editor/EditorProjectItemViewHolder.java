/*
 * Binds a project resource into an editor row. The card takes the project's color, the title gets
 * a text color that contrasts with it, and the description is drawn into llContentsContainer. Menu
 * and pin buttons appear only when there is no parent resource. Delete is wired in both cases and
 * unlinks instead when the row is a reference. The footer shows pinned state, first collection
 * name and attachment count through setInfos, using the card color.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.viewholders.day.DayViewHolder;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Lists;

import java.util.ArrayList;
import java.util.List;

//Viewholder for projects
public class EditorProjectItemViewHolder extends ContentBaseViewHolder {

    public CardView cardView;
    public ImageButton ibPin;
    public TextView tvTitle;
    public LinearLayout llContentsContainer;

    public int MAX_TASKS_SHOWN = 5;

    public EditorProjectItemViewHolder(BaseActivity activity, View itemView) {
        super(activity, itemView);

        cardView = itemView.findViewById(R.id.card_view);
        ibPin = itemView.findViewById(R.id.ib_pin);
        tvTitle = itemView.findViewById(R.id.tv_title);
        llContentsContainer = itemView.findViewById(R.id.ll_contentsContainer);
    }

    @Override
    public void setContent(EResource parent, EResource resource, @Nullable EResource ref) {

        List<SmallInfosContainer.Item> infosItems = new ArrayList<>();

        // A project without its own color falls back to the theme item background. The text color
        // is whichever of the two tint colors Colors.getVisibleColor picks as visible on that
        // background.
        int bgColor = resource.getUIColor(ETheme.itemBackgroundColor);
        cardView.setCardBackgroundColor(bgColor);
        int textColor = Colors.getVisibleColor(bgColor, Colors.tintColorPrimary, Colors.tintColorSecondary);

        Sydalio.setText(tvTitle, resource.getName());
        TextViews.setDefaultBoldTypeface(tvTitle);
        // Cleared before DayViewHolder.setDescription is given the container, so a recycled holder
        // does not keep the previous project's views.
        llContentsContainer.removeAllViews();

        DayViewHolder.setDescription(0,resource,null, llContentsContainer,false);

        // Captured in a local so the delete listener removes the reference by this project id.
        String projectId = resource.getId();

        //Hide menu and pin when the project has a parent
        String collectionId = parent!=null ? parent.getId() : null;
        // Any parent with a non-null id hides menu and pin. A null parent, or a parent whose id is
        // null, shows and wires them.
        if (collectionId!=null) {
            // Each button is null-checked before use, so binding still completes for a layout
            // without it.
            if (ibMenu !=null) ibMenu.setVisibility(View.GONE);
            if (ibPin !=null) ibPin.setVisibility(View.GONE);
        }else {
            if (ibMenu !=null) {
                ibMenu.setVisibility(View.VISIBLE);
                ibMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        closeButtons();
                        // A reference row opens the reference menu; a plain row opens the project
                        // menu with no parent.
                        if (ref!=null) new ContentMenu(mActivity, null, ref).showForReference(itemView);
                        else new ContentMenu(mActivity, null, resource).showForProject(itemView, null, false, null, null);
                    }
                });
            }

            if (ibPin!=null) {
                ibPin.setVisibility(View.VISIBLE);
                boolean isPinned = resource.isPinned();
                // A pinned project shows the filled icon and an unpinned one shows the outline
                // icon. The click passes pinning to ContentMenu.pin.
                ibPin.setImageResource(isPinned ? R.mipmap.ic_option_pin_filled : R.mipmap.ic_option_pin);
                ibPin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View itemView) {
                        closeButtons();
                        new ContentMenu(mActivity, parent, resource).pin();
                    }
                });
            }
        }

        // Reference rows unlink by ref id and project id; plain rows delete the project from
        // parent.
        if (ibDelete !=null) {
            if (ref!=null){
                ibDelete.setImageDrawable(Icons.unlink(-1,20));
            }else{
                ibDelete.setImageResource(R.mipmap.ic_option_trash);
            }
            ibDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View itemView) {
                    closeButtons();
                    if (ref != null) {
                        ContentMenu.removeReference(ref.getId(), projectId, null);
                    } else {
                        new ContentMenu(mActivity, parent, resource).delete(false);
                    }
                }
            });
        }

        //Infos
        if (resource.isPinned()) infosItems.add(new SmallInfosContainer.Item(AgendaIcons.pinnedFilled()));
        // Footer order follows insertion: pin icon, then the first collection's name, then the
        // attachment count. For example, three attachments add an attach icon with "3".
        EResource collection = resource.getFirstCollection();
        if (collection!=null){
            infosItems.add(new SmallInfosContainer.Item(Icons.folderFilled(), collection.getName()));
        }
        int attachments_size = Lists.size(resource.getAttachments());
        if (attachments_size >0){
            infosItems.add(new SmallInfosContainer.Item(Icons.attach(), "" + attachments_size));
        }

        // Uses the contrast color computed from bgColor earlier.
        tvTitle.setTextColor(textColor);

        setInfos(infosItems, bgColor);
    }
}
