/*
 * Base for list screens built on RecyclerView. It finds the list, an optional swipe-refresh
 * layout, the blank-sheet views and the floating button by ids the subclass supplies, installs the
 * layout manager and the subclass's adapter, and hides or shows the button as the list scrolls.
 * When the adapter is a BaseAdapterRV, the fragment receives its list-state changes and runs its
 * results observer only between resume and pause. onRefresh and onListStateChanged are empty hooks
 * for subclasses.
 */
package io.edo.edomobile;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.adapters.WrapContentLinearLayoutManager;
import io.edo.ui.adapters.itemanimator.FadeInLeftAnimator;
import io.edo.ui.views.HidingScrollListener;
import io.edo.utils.AndroidOS;
import io.realm.Realm;

public abstract class BaseListFragment<Adapter extends RecyclerView.Adapter> extends BaseFragment
        implements BaseAdapterRV.OnListStateChangedListener, SwipeRefreshLayout.OnRefreshListener{

    protected static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * When false, scrolling leaves the floating button as it is.
     */
    public boolean hideFabWhenScroll = true;

    public RecyclerView mRecyclerView;
    public Adapter mAdapter;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public RecyclerView.LayoutManager mLayoutManager;
    public LinearLayout llBlankSheet;
    public TextView tvBlankTitle;
    public TextView tvBlankMessage;
    private FloatingActionButton mFab;
    /**
     * The delayed start queued by addObservers, kept so that a later call or onPause can cancel
     * it.
     */
    private Runnable mStartObserversRunnable;

    @Override
    public View onCreateView(View view, ViewGroup container, Bundle savedInstanceState) {

        if(getListId() > 0) {
            mRecyclerView = view.findViewById(getListId());
        }

        if(getSwipeRefreshLayoutId() > 0) {
            mSwipeRefreshLayout = view.findViewById(getSwipeRefreshLayoutId());
            if (mSwipeRefreshLayout != null) {
                // Pull-to-refresh starts disabled even though the listener is set; subclasses must
                // enable it themselves.
                mSwipeRefreshLayout.setEnabled(false);
                mSwipeRefreshLayout.setOnRefreshListener(this);
                DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
                // A pull must travel one third of the screen height to trigger; a 1920 px tall
                // screen needs 640 px.
                int offsetViewHeight = (int) (displayMetrics.heightPixels / 3f);
                mSwipeRefreshLayout.setDistanceToTriggerSync(offsetViewHeight);
            }
        }

        // reloadRecycleView attaches mLayoutManager to the list, so the manager has to be built
        // first.
        mLayoutManager = initLayoutManager(); // not after reloadRecycleView

        llBlankSheet = view.findViewById(R.id.ll_blanksheet);
        tvBlankTitle = view.findViewById(R.id.tv_blank_title);
        tvBlankMessage = view.findViewById(R.id.tv_blank_message);

        reloadRecycleView();

        // mFab stays null when the layout has no view with getFabId, and the hide and show calls
        // then do nothing.
        mFab = view.findViewById(getFabId());

        if(mRecyclerView != null) {
            mRecyclerView.addOnScrollListener(new HidingScrollListener() {
                @Override
                public void onHide() {
                    hideFab();
                }

                @Override
                public void onShow() {
                    showFAB();
                }
            });
        }

        return view;
    }

    /**
     * Holds the activity's postponed enter transition until v is about to draw; the listener
     * removes itself, so it fires once.
     */
    public void setPostponedTransitionFor(final View v){
        if(AndroidOS.hasLollipop()){
            v.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    v.getViewTreeObserver().removeOnPreDrawListener(this);

                    if (getActivity() != null) {
                        getActivity().startPostponedEnterTransition();
                    }

                    return true;
                }
            });
        }
    }

    /**
     * Builds a new adapter from getAdapter with the current Realm and installs it; calling it
     * again rebuilds the list.
     */
    public void reloadRecycleView(){
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = getAdapter(getDB());
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new FadeInLeftAnimator());
        // Only BaseAdapterRV adapters report their list state back to this fragment.
        if(mAdapter!=null && mAdapter instanceof BaseAdapterRV){
            ((BaseAdapterRV)mAdapter).setOnListStateChangedListener(this);
        }
    }

    /**
     * Posts through c to the UI thread, so it may be called from any thread. The title and message
     * are each shown only when their text is non-null.
     */
    public synchronized void showBlanksheet(final boolean enabled){
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(enabled){
                    if(llBlankSheet != null) {
                        llBlankSheet.setVisibility(View.VISIBLE);
                        tvBlankTitle.setVisibility(tvBlankTitle.getText() != null ?  View.VISIBLE : View.GONE);
                        tvBlankMessage.setVisibility(tvBlankMessage.getText() != null ?  View.VISIBLE : View.GONE);
                    }
                }else{
                    if(llBlankSheet != null) {
                        llBlankSheet.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Default layout manager; subclasses override it for a different arrangement.
     */
    public RecyclerView.LayoutManager initLayoutManager(){
        return new WrapContentLinearLayoutManager(c);
    }

    public void hideFab() {
        if(!hideFabWhenScroll) return;

        if(mFab!=null){
            mFab.hide();
        }
    }

    public void showFAB() {
        if(!hideFabWhenScroll) return;

        if(mFab!=null){
            mFab.show();
        }
    }

    public View getFabButton(){
        return mFab;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observers follow the resumed state: started here and stopped in onPause.
        addObservers();
    }

    @Override
    public void onPause() {
        super.onPause();
        removeObservers();
    }

    public void addObservers(){
        if(mAdapter instanceof BaseAdapterRV){
            // The observer starts 500 ms after resume, not immediately. A start still pending
            // from an earlier call is replaced.
            mRecyclerView.removeCallbacks(mStartObserversRunnable);
            mStartObserversRunnable = new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapterRV) mAdapter).startResultsObserver();
                }
            };
            mRecyclerView.postDelayed(mStartObserversRunnable, 500);
        }
    }

    public void removeObservers(){
        if(mAdapter instanceof  BaseAdapterRV){
            // Cancels a start still waiting out its 500 ms, so no observer begins after the
            // fragment has paused.
            mRecyclerView.removeCallbacks(mStartObserversRunnable);
            ((BaseAdapterRV) mAdapter).stopResultsObserver();
        }
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onListStateChanged(int state) {
        //Empty Hook
    }

    /**
     * Id of the floating button in the layout; it is looked up on every view creation.
     */
    public abstract int getFabId();

    public abstract Adapter getAdapter(Realm realm);

    /**
     * Id of the RecyclerView; it is looked up only when greater than 0.
     */
    public abstract int getListId();

    /**
     * Return 0 or less when the layout has no swipe-refresh view.
     */
    public abstract int getSwipeRefreshLayoutId();
}
