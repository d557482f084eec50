/*
 * A search list built on the contents adapter. It starts with the findByText results for null text
 * and replaces them through setItems each time the search text changes, showing at most
 * MAX_RESULTS rows. Rows that are events, or whose parent has kind edo#page, use the day-row
 * layout and open the page editor at the parent's date when tapped. All other rows fall back to
 * the base content rows. startResultsObserver is emptied, so the list changes only when new search
 * text arrives, and edit mode is turned off.
 */
package io.edo.agenda.ui.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.edo.agenda.R;
import io.edo.agenda.app.SearchFragment;
import io.edo.agenda.app.content_editors.PageEditorActivity;
import io.edo.agenda.ui.adapters.viewholders.day.DayViewHolder;
import io.edo.agenda.ui.adapters.viewholders.editor.ContentBaseViewHolder;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.edomobile.BaseActivity;
import io.realm.Realm;

public class ContentsSearchAdapter extends ContentsAdapter {

    /**
     * Used both as the query limit and as the cap in getItemCount.
     */
    public static final int MAX_RESULTS = 20;

    BaseActivity mActivity;
    SearchFragment mSearchFragment;
    Realm db;

    /**
     * getLayoutRes, getViewHolder and getItemViewType all compare against this value to route page
     * rows.
     */
    public static final int VIEW_TYPE_PAGE = -2;

    public ContentsSearchAdapter(BaseActivity activity, SearchFragment fragment, RecyclerView mRecyclerView, Realm db) {
        // No swipe layout, page or contents are passed; only the third results argument, the
        // initial null-text search, feeds the list.
        super(activity, null, mRecyclerView, null, null, new EResourceDAO().findByText(db, null, MAX_RESULTS));
        canEnableEditMode = false;
        this.mActivity = activity;
        this.mSearchFragment = fragment;
        this.db = db;
    }

    @Override
    public int getItemCount() {
        // For example, 35 base items show as 20, and 7 show as 7.
        return(super.getItemCount() <= MAX_RESULTS ? super.getItemCount() : MAX_RESULTS);
    }

    public void onSearchTextChange(String text) {
        setItems(new EResourceDAO().findByText(db, text, MAX_RESULTS), true);
    }

    @Override
    public int getLayoutRes(int viewType) {
        if (viewType == VIEW_TYPE_PAGE)
            return R.layout.list_item_day;
        return super.getLayoutRes(viewType);
    }

    @Override
    public ContentBaseViewHolder getViewHolder(View view, int viewType) {
        if (viewType == VIEW_TYPE_PAGE)
            return new SearchPageViewHolder(mActivity, view);
        else
            return super.getViewHolder(view, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        EResource content = getItem(position);
        // Validity is checked before the kind tests, because an invalidated Realm object cannot be
        // read; invalid or null items use the base view type.
        if (content != null && content.isValid() && (content.hasParentWithKind("edo#page") || content.isEvent()))
            return VIEW_TYPE_PAGE;
        else
            return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(ContentBaseViewHolder holder, EResource content, int position) {
        if (holder instanceof SearchPageViewHolder) {
            ((SearchPageViewHolder) holder).setContent(db, content);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (content != null && content.isValid()) {
                        // If no parent is found, the tap does nothing.
                        EResource parent = PagesDaysAdapter.getParentFrom(db, content);
                        if (parent != null)
                            PageEditorActivity.start(mActivity, parent.getPageDate(), false, view);
                    }
                }
            });
        } else
            super.onBindViewHolder(holder, content, position);
    }

    /**
     * Left empty so the search results are not observed for live changes.
     */
    @Override
    public void startResultsObserver() {

    }

    /**
     * Delegates all drawing to a DayViewHolder built over the same view. The three-argument
     * setContent is empty because binding goes through setContent(db, page).
     */
    public static class SearchPageViewHolder extends ContentBaseViewHolder {
        DayViewHolder viewHolder;

        public SearchPageViewHolder(BaseActivity activity, View view) {
            super(activity, view);
            viewHolder = new DayViewHolder(view);
        }

        public void setContent(Realm db, EResource page) {
            viewHolder.setPageFromContent(db, page);
        }

        @Override
        public void setContent(EResource page, EResource contents, EResource deletedContents) {

        }
    }
}
