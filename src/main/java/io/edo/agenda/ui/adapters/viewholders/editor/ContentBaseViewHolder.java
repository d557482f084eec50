/*
 * Shared base for editor content rows. The constructor looks up the container, footer, drag
 * handle, behind-views frame, button strip and the menu, switch and delete buttons from the item
 * layout, and each subclass fills them in setContent. containerLayout is the view that swipes.
 * Subclasses call closeButtons before acting on a button click. setInfos rebuilds the footer on
 * every call.
 */
package io.edo.agenda.ui.adapters.viewholders.editor;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import io.edo.agenda.R;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.adapters.viewholders.ProgressViewHolderBase;
import io.edo.ui.utils.ETheme;
import io.edo.ui.views.SmallInfosContainer;
import io.edo.utils.Colors;
import io.edo.utils.Lists;

import java.util.List;

/**
 * Base class for viewholders of contents in an editor.
 */
public abstract class ContentBaseViewHolder extends ProgressViewHolderBase{

    public BaseActivity mActivity;
    public View containerLayout;
    public LinearLayout llFooter;
    /**
     * Looked up by id in the constructor; findViewById gives null when the inflated layout has no
     * view with that id.
     */
    public ImageButton ibDrag, ibMenu, ibSwitch, ibDelete;
    public FrameLayout flBehindViews;
    public LinearLayout llButtonsContainer;


    public ContentBaseViewHolder(BaseActivity activity, View itemView) {
        super(itemView);

        this.mActivity = activity;
        containerLayout = itemView.findViewById(R.id.ll_container);
        llFooter = itemView.findViewById(R.id.ll_footer);
        ibDrag = itemView.findViewById(R.id.ib_drag);
        flBehindViews = itemView.findViewById(R.id.behind_views);
        llButtonsContainer = itemView.findViewById(R.id.ll_buttonsContainer);
        ibMenu = itemView.findViewById(R.id.ib_menu);
        ibSwitch = itemView.findViewById(R.id.ib_switch);
        ibDelete = itemView.findViewById(R.id.ib_delete);

        // The button strip is light gray in the light theme and a low-contrast dark color
        // otherwise; this step is skipped when the layout has no such container.
        if (llButtonsContainer!=null) llButtonsContainer.setBackgroundColor(
                Colors.get(ETheme.isLight()? R.color.edo_gray_light : R.color.minimalContrastColorDark));
    }

    /**
     * Binds one row. parent is the owning resource and item is the content shown. A non-null ref
     * marks the row as a reference, which subclasses use to turn delete into unlinking.
     */
    public abstract void setContent(EResource parent, EResource item, @Nullable EResource ref);

    /**
     * closeButtons only resets this flag to false and changes no views.
     */
    public boolean isSwiped = false;
    public void closeButtons(){
        isSwiped = false;
    }

    @Override
    public View getSwipeableContainerView() {
        return containerLayout;
    }

    public void setDrag(boolean visible){
        ibDrag.setVisibility(visible ? View.VISIBLE : View.GONE );
    }

    public void setInfos(List<SmallInfosContainer.Item> items, @ColorInt int backgroundColor){
        // Cleared first so that rebinding a recycled row does not stack old info views on top of
        // new ones.
        llFooter.removeAllViews();
        if (Lists.size(items)>0) {
            SmallInfosContainer infosContainer = new SmallInfosContainer(itemView.getContext());
            infosContainer.removeAllViews();
            // Item colors are derived from the row's background color so the infos stay visible on
            // it; with no items the footer is hidden instead.
            infosContainer.setItemsColorsFrom(backgroundColor);
            infosContainer.addItems(items, true);
            llFooter.addView(infosContainer.getView());
            llFooter.setVisibility(View.VISIBLE);
        }else{
            llFooter.setVisibility(View.GONE);
        }
    }
}
