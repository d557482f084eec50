/*
 * Adds one footer row beneath the regular contents list that lists a second set of Realm results.
 * After the base adapter sets up its wrapped adapter, loadAdapterToRecyclerView wraps that adapter
 * in a FooterAdapter and installs the wrapper on the RecyclerView. The RecyclerView creates the
 * footer's view holder lazily, so counts and observer calls pass through null checks until it
 * exists. Whenever the footer results change, the holder rebuilds its rows and then reports the
 * new item count back to this adapter on the UI thread. startResultsObserver and
 * stopResultsObserver forward to the footer adapter, so they need loadAdapterToRecyclerView to
 * have run first.
 */
package io.edo.agenda.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.ui.adapters.viewholders.day.ContentRowViewHolder;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Lists;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class ContentsAdapterPlus extends ContentsAdapter {

    /**
     * Stays null until loadAdapterToRecyclerView runs.
     */
    FooterAdapter mFooterAdapter;
    /**
     * Kept here only so the footer adapter can hand these results to the holder it creates.
     */
    RealmResults<EResource> mFooterContents;

    /**
     * Both constructors mirror a base constructor and additionally store the footer results.
     */
    public ContentsAdapterPlus(BaseActivity activity, SwipeRefreshLayout mSwipeLayout, RecyclerView mRecyclerView, EResource page, RealmResults<EResource> contents, RealmResults<EResource> deletedContents, RealmResults<EResource> footerContents) {
        super(activity, mSwipeLayout, mRecyclerView, page, contents, deletedContents);
        mFooterContents = footerContents;
    }

    public ContentsAdapterPlus(BaseActivity activity, SwipeRefreshLayout mSwipeLayout, RecyclerView mRecyclerView, RealmResults<EResource> pages, RealmResults<EResource> contents, RealmResults<EResource> footerContents) {
        super(activity, mSwipeLayout, mRecyclerView, pages, contents);
        mFooterContents = footerContents;
    }

    @Override
    public void notifyDataSetChanging() {
        super.notifyDataSetChanging();
    }

    @Override
    public void loadAdapterToRecyclerView(RecyclerView.LayoutManager layoutManager) {
        super.loadAdapterToRecyclerView(layoutManager);

        // This must come after the super call, because mWrappedAdapter is the adapter the base
        // method has just prepared; the footer wrapper then replaces it as the RecyclerView's
        // adapter.
        mFooterAdapter = new FooterAdapter(this, mWrappedAdapter);
        mRecyclerView.setAdapter(mFooterAdapter);
    }

    public int footerContentsCount() {
        // Returns 0 both before the footer adapter exists and before the RecyclerView has created
        // its footer holder.
        if (mFooterAdapter != null)
            return mFooterAdapter.contentsCount();
        return 0;
    }

    @Override
    public void startResultsObserver() {
        super.startResultsObserver();
        // There is no null check here, so this needs loadAdapterToRecyclerView to have been called
        // first; until the footer holder exists the forwarded call does nothing.
        mFooterAdapter.addResultsObserver();
    }

    @Override
    public void stopResultsObserver() {
        super.stopResultsObserver();
        mFooterAdapter.removeResultsObserver();
    }

    /**
     * Wrapper with no header rows and exactly one footer row. Both type parameters are
     * FooterViewHolder, and header creation returns null because the header count is always 0.
     */
    public static class FooterAdapter extends AbstractHeaderFooterWrapperAdapter<FooterViewHolder, FooterViewHolder> {
        ContentsAdapterPlus mAdapter;

        /**
         * Holds the most recently created footer holder, which contentsCount and the observer
         * methods act on.
         */
        FooterViewHolder footerViewHolder;

        public FooterAdapter(ContentsAdapterPlus adapter, RecyclerView.Adapter wrapped) {
            super();
            this.setAdapter(wrapped);
            mAdapter = adapter;
        }

        @Override
        public FooterViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        public FooterViewHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
            // On each change of the footer results, this callback hops to the UI thread and passes
            // this wrapper's getItemCount() to the outer adapter's onListStateChanged.
            footerViewHolder = new FooterViewHolder(mAdapter.mActivity, null, mAdapter.mFooterContents, new Runnable() {
                @Override
                public void run() {
                    mAdapter.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.onListStateChanged(getItemCount());
                        }
                    });
                }
            });
            // The listener is attached as soon as the holder exists; because reloadFooter starts
            // false, this first call does not reload the UI, which the holder's constructor has
            // just built.
            footerViewHolder.addResultsObserver();
            return footerViewHolder;
        }

        @Override
        public int getHeaderItemCount() {
            return 0;
        }

        @Override
        public int getFooterItemCount() {
            // Always one footer row, even with no footer results; in that case the holder hides
            // its own layouts instead of removing the row.
            return 1;
        }

        @Override
        public void onBindHeaderItemViewHolder(FooterViewHolder holder, int position) {

        }

        @Override
        public void onBindFooterItemViewHolder(FooterViewHolder holder, int position) {
        }

        public int contentsCount() {
            if (footerViewHolder != null)
                return footerViewHolder.contentsCount();
            return 0;
        }

        public void addResultsObserver() {
            if (footerViewHolder != null)
                footerViewHolder.addResultsObserver();
        }

        public void removeResultsObserver() {
            if (footerViewHolder != null)
                footerViewHolder.removeResultsObserver();
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        BaseActivity activity;
        RealmResults<EResource> mContents;
        LinearLayout footer;
        LinearLayout containerView;

        /**
         * Stays false until the first addResultsObserver call. Later calls, such as after a stop
         * and restart, rebuild the UI to catch changes made while no listener was attached.
         */
        boolean reloadFooter = false;
        RealmChangeListener realmChangeListener;

        public FooterViewHolder(BaseActivity a, View view, RealmResults<EResource> footerContents, Runnable onFooterUpdated) {
            // FooterAdapter always passes a null view, so the editor_footer layout is inflated
            // here from the application context.
            super(view != null ? view : LayoutInflater.from(App.getInstance()).inflate(R.layout.editor_footer, null, false));
            activity = a;
            mContents = footerContents;

            containerView = itemView.findViewById(R.id.ll_container);
            footer = itemView.findViewById(R.id.ll_footer);

            itemView.findViewById(R.id.separator).setBackgroundColor(ETheme.dividerColor);
            // Rebuilds the rows first and only then runs the callback, so the count reported to
            // the outer adapter matches the rebuilt footer.
            realmChangeListener = new RealmChangeListener<RealmResults<EResource>>() {
                @Override
                public void onChange(RealmResults<EResource> eResources) {
                    loadFooterUI();
                    if (onFooterUpdated != null)
                        onFooterUpdated.run();
                }
            };

            loadFooterUI();
        }

        public void loadFooterUI() {
            // The work is posted to the activity's UI thread so it can be called from change
            // callbacks. Existing rows are cleared first so a rebuild does not add duplicates.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    containerView.removeAllViews();
                    // For example, three results add three rows and show both layouts; zero
                    // results set both the footer and its container to GONE.
                    if (Lists.size(mContents) > 0) {
                        footer.setVisibility(View.VISIBLE);
                        containerView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < mContents.size(); i++) {
                            // One call per result, each given containerView as the parent for its
                            // row.
                            ContentRowViewHolder.set(null, mContents.get(i), containerView, false);
                        }
                    } else {
                        footer.setVisibility(View.GONE);
                        containerView.setVisibility(View.GONE);
                    }
                }
            });
        }

        public void addResultsObserver() {
            if (reloadFooter) {
                loadFooterUI();
            } else
                reloadFooter = true;
            // Results that are no longer valid get no listener, so the footer simply stops
            // updating.
            if (mContents != null && mContents.isValid())
                mContents.addChangeListener(realmChangeListener);
        }

        public void removeResultsObserver() {
            // This clears every change listener on this results object, including any that code
            // outside this holder registered on it.
            if (mContents != null)
                mContents.removeAllChangeListeners();
        }

        public int contentsCount() {
            return Lists.size(mContents);
        }
    }
}
