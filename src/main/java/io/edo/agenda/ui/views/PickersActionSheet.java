/*
 * Shows an action sheet with a three-column grid of create and attach options, and reports the
 * chosen option's id to a caller-supplied listener. The constructor builds the option list once,
 * and only the project, task and event entries can be left out through the ignored list. A tap
 * records the id in lastSelection and dismisses the sheet. onCollapsed then forwards the id to the
 * listener given to show, so the callback arrives after the sheet has closed.
 */
package io.edo.agenda.ui.views;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.adapters.WrapContentGridLayoutManager;
import io.edo.ui.adapters.viewholders.ProgressViewHolderBase;
import io.edo.ui.utils.CustomActionSheet;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Colors;
import io.edo.utils.Images;
import io.edo.utils.Strings;

import java.util.ArrayList;
import java.util.List;

public class PickersActionSheet extends CustomActionSheet {

    PickersActionSheetClickListener mListener;
    RecyclerView mRecyclerView;
    String mTitle;
    /**
     * Id tapped during the current showing, held until onCollapsed delivers it; null means the
     * sheet closed without a choice.
     */
    Integer lastSelection;

    ArrayList<EPicker> pickers = new ArrayList<>();


    /**
     * ignored holds string resource ids, and null is treated as empty. Entries are added in
     * display order, so each skipped id shifts the later items in the grid.
     */
    public PickersActionSheet(BaseActivity activity, String title, List<Integer> ignored) {
        super(activity);
        this.mTitle = title;

        if (ignored == null) ignored = new ArrayList<>();
        if (!ignored.contains(R.string.newProject)) {
            pickers.add(new EPicker(R.string.newProject, Strings.get(R.string.newProject), ETheme.tintColor, AgendaIcons.projectThin(Color.WHITE, 20), Colors.get(R.color.projectButtonBackground)));
        }
        pickers.add(new EPicker(R.string.newNote, Strings.get(R.string.newNote), ETheme.tintColor, AgendaIcons.noteThin(Color.WHITE, 20), Colors.get(R.color.noteButtonBackground)));
        if (!ignored.contains(R.string.newTask)) {
            pickers.add(new EPicker(R.string.newTask, Strings.get(R.string.newTask), ETheme.tintColor, Images.getDrawable(R.mipmap.ic_menu_task_w), Colors.get(R.color.taskButtonBackground)));
        }
        pickers.add(new EPicker(R.string.newTodoList, Strings.get(R.string.newTodoList), ETheme.tintColor, Images.getDrawable(R.mipmap.ic_menu_tasklist_w), Colors.get(R.color.todoListButtonBackground)));
        if (!ignored.contains(R.string.newEvent)) {
            pickers.add(new EPicker(R.string.newEvent, Strings.get(R.string.newEvent), ETheme.tintColor, AgendaIcons.eventThin(Color.WHITE, 20), Colors.get(R.color.eventButtonBackground)));
        }
        pickers.add(new EPicker(R.string.link, Strings.get(R.string.link), ETheme.tintColor, AgendaIcons.linkThin(Color.WHITE, 20), Colors.get(R.color.linkButtonBackground)));
        // The id stays R.string.gallery while the label joins the camera and gallery strings, so
        // callers must match on the id rather than the text.
        pickers.add(new EPicker(R.string.gallery, Strings.get(R.string.camera) + "/" + Strings.get(R.string.gallery), ETheme.tintColor, AgendaIcons.galleryThin(Color.WHITE, 20), Colors.get(R.color.galleryButtonBackground)));
        pickers.add(new EPicker(R.string.pdf, Strings.get(R.string.pdf), ETheme.tintColor, AgendaIcons.pdfThin(Color.WHITE, 20), Colors.get(R.color.pdfButtonBackground)));
        pickers.add(new EPicker(R.string.cameraScan, Strings.get(R.string.cameraScan), ETheme.tintColor, AgendaIcons.scanThin(Color.WHITE, 20), Colors.get(R.color.scanButtonBackground)));
    }

    @Override
    public void onViewCreated(View view) {
        view.setBackgroundColor(ETheme.widgetBackgroundColor);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        Sydalio.setText(tvTitle, mTitle);
        tvTitle.setTextColor(ETheme.tintColor);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        WrapContentGridLayoutManager layoutManager = new WrapContentGridLayoutManager(c, 3);
        mRecyclerView.setLayoutManager(layoutManager);
        // This inner listener is separate from mListener: it only records the id and dismisses,
        // leaving delivery to onCollapsed.
        GridRecyclerViewAdapter adapter = new GridRecyclerViewAdapter(mRecyclerView, pickers, new PickersActionSheetClickListener() {

            @Override
            public void onPickerClick(int pickerId) {
                lastSelection = pickerId;
                dismiss();
            }
        });

        mRecyclerView.setAdapter(adapter);
    }


    @Override
    public void onCollapsed() {
        super.onCollapsed();
        // Clearing lastSelection afterwards stops a later collapse without a tap from repeating
        // the previous choice.
        if (mListener != null && lastSelection != null) mListener.onPickerClick(lastSelection);
        lastSelection = null;
    }

    /**
     * The listener is replaced on every call, so the most recent show decides who receives the
     * choice.
     */
    public void show(PickersActionSheetClickListener listener) {
        mListener = listener;
        super.show();
    }


    @Override
    public int getLayoutRes() {
        return R.layout.layout_pickers_grid;
    }

    /**
     * id is the string resource id that serves as the picker's identity and is what the listener
     * receives. textColor and pickerColor are colour ints for the label and the button tint.
     */
    public class EPicker {
        int id;
        String title;
        int textColor;
        Drawable icon;
        int pickerColor;

        public EPicker(int aId, String aTitle, int aTextColor, Drawable aIcon, int aPickerColor) {
            id = aId;
            title = aTitle;
            textColor = aTextColor;
            icon = aIcon;
            pickerColor = aPickerColor;
        }
    }

    public class GridRecyclerViewAdapter extends BaseAdapterRV<EPicker, GridRecyclerViewAdapter.PickerGridVH> {
        PickersActionSheetClickListener mListener;

        public GridRecyclerViewAdapter(RecyclerView rv, ArrayList<EPicker> objects, PickersActionSheetClickListener listener) {
            super(rv, objects);
            this.mListener = listener;
        }

        @Override
        public int getLayoutRes(int viewType) {
            return R.layout.grid_item_picker;
        }

        @Override
        public PickerGridVH getViewHolder(View view, int viewType) {
            return new PickerGridVH(view);
        }

        /**
         * The click handler reports the id of the picker bound here. When there is no listener,
         * items get no click handler at all.
         */
        @Override
        public void onBindViewHolder(final PickerGridVH vh, final EPicker picker, int position) {
            vh.setContent(picker);

            if (mListener != null) {
                vh.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onPickerClick(picker.id);
                        }
                    }
                });
            }
        }

        public class PickerGridVH extends ProgressViewHolderBase {
            public FloatingActionButton fab;
            public TextView tvTitle;

            EPicker picker;

            public PickerGridVH(View v) {
                super(v);
                fab = (FloatingActionButton) v.findViewById(R.id.fab_icon);
                tvTitle = (TextView) v.findViewById(R.id.tv_title);
            }

            /**
             * Keeps the bound picker, then sets the label, its colour and the icon, and tints the
             * floating button background with pickerColor.
             */
            public void setContent(EPicker p) {
                this.picker = p;
                Sydalio.setText(tvTitle, picker.title);
                tvTitle.setTextColor(picker.textColor);
                fab.setImageDrawable(picker.icon);
                fab.setBackgroundTintList(ColorStateList.valueOf(picker.pickerColor));
            }

            @Override
            public View getSwipeableContainerView() {
                return null;
            }
        }
    }


    public interface PickersActionSheetClickListener {

        void onPickerClick(int pickerId);
    }
}
