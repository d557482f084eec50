/*
 * Base class for fragments. It caches the hosting BaseActivity, reads the two-pane flag from the
 * arguments, inflates the subclass's layout and binds its views with ButterKnife before passing
 * control to the subclass's onCreateView overload, and sends the hardware back key to
 * onBackPressed. Database access goes through the host activity when there is one and falls back
 * to DBManager. Visibility hints become onFragmentVisible and onFragmentHidden calls.
 */
package io.edo.edomobile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import io.edo.db.support.DBManager;
import io.edo.ui.dialogs.EdoProgressDialog;
import io.edo.ui.utils.ETheme;
import io.realm.Realm;

public abstract class BaseFragment extends Fragment {

    public BaseActivity c;
    /**
     * Read from ARG_TWO_PANE in onCreate; stays false when the fragment has no arguments.
     */
    public boolean mTwoPane = false;

    public static final String ARG_TWO_PANE = "twoPane";

    /**
     * Null when the fragment is not attached or its host is not a BaseActivity.
     */
    public BaseActivity getBaseActivity() {
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity());
        }

        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Cached before super.onCreate. It stays null when the host is not a BaseActivity, and
        // refreshDB then does nothing.
        c = getBaseActivity();

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mTwoPane = getArguments().getBoolean(ARG_TWO_PANE, false);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(getLayoutRes(), container, false);
        // Binding comes before the subclass callback, so its bound views are ready when that
        // callback runs.
        ButterKnife.bind(this, view);

        return onCreateView(view, container, savedInstanceState);
    }

    public abstract View onCreateView(View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public abstract int getLayoutRes();

    /**
     * Uses the activity's Realm when a host was cached, otherwise DBManager.getDBInstance().
     */
    public Realm getDB(){
        if(c!=null){
            return c.getDB();
        }
        return DBManager.getDBInstance();
    }

    public void refreshDB(){
        if(c!=null){
            c.refreshDB();
        }
    }

    /**
     * Subclasses return true to consume the back key; false lets the activity handle it.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() == null) {
            return;
        }

        try {

            // The root view must be focusable and focused to receive key events; without this the
            // listener below never sees back.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release is handled, so one press calls onBackPressed once
                    // instead of on both down and up.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return onBackPressed();
                        }
                    }

                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onFragmentVisible();
        }else{
            onFragmentHidden();
        }
    }

    public void onFragmentVisible(){}

    public void onFragmentHidden(){}

    public boolean isFragmentVisible(){
        return getUserVisibleHint();
    }

    /**
     * Prefers the host activity's shared loading dialog; with no BaseActivity host, a new dialog
     * is built on the cached c.
     */
    public EdoProgressDialog getLoadingDialog() {
        BaseActivity activity = getBaseActivity();
        if (activity == null) {
            return new EdoProgressDialog(this.c, R.string.loading, R.string.loading);
        }

        return activity.loading;
    }

    public void loadUITheme(View root){
        root.setBackgroundColor(ETheme.backgroundColor);
    }

    /**
     * True when any of these shows that the fragment or its view is gone; callers check it before
     * touching views from delayed work.
     */
    public boolean isDestroyed() {
        return isRemoving() || getActivity() == null
                || isDetached() || ! isAdded()
                || getView() == null;
    }
}
