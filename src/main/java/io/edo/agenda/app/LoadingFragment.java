/*
 * Fragment that shows only the layout_loading screen; newInstance gives it no arguments.
 */
package io.edo.agenda.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import io.edo.agenda.R;
import io.edo.edomobile.BaseFragment;

public class LoadingFragment extends BaseFragment {

    public static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.layout_loading;
    }

    @Override
    public View onCreateView(View mainView, @Nullable ViewGroup rootViewGroup, @Nullable Bundle savedInstanceState) {
        return mainView;
    }
}
