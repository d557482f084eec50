/*
 * Search screen: a list fragment whose text field feeds a ContentsSearchAdapter. Typing is
 * debounced, and after the pause the adapter gets the latest text on the UI thread. The keyboard
 * opens when the view is created and closes when the field loses focus. The adapter reloads its
 * database results on resume and is told when the view is destroyed, and setToolbar adjusts the
 * main activity's bar only when that is the host.
 */
package io.edo.agenda.app;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.ContentsSearchAdapter;
import io.edo.edomobile.BaseListFragment;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.ui.utils.eLog;
import io.edo.utils.Debouncer;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Strings;
import io.realm.Realm;

/**
 * Search screen
 */
public class SearchFragment extends BaseListFragment<ContentsSearchAdapter> {
    /**
     * Collapses bursts of keystrokes so the adapter searches only after typing pauses.
     */
    Debouncer searchDebouncer;

    @BindView(R.id.iv_search)
    ImageView ivSearch;

    @BindView(R.id.et_search)
    EditText etSearch;

    @BindView(R.id.ll_textInput)
    LinearLayout llTextInput;


    public SearchFragment() {
        super();
        // 500 ms pause: typing "abc" quickly gives one search for "abc" rather than three.
        searchDebouncer = new Debouncer(500);
    }

    public static SearchFragment newInstance() {

        return new SearchFragment();
    }


    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(rootView, container, savedInstanceState);
        loadUITheme(rootView);
        setToolbar(Strings.get(R.string.search));

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Blank input starts no search, so clearing the field leaves the last results in
                // place.
                if (Strings.isNotBlank(s)) {
                    searchDebouncer.call(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter update is moved to the UI thread whatever thread the
                            // debouncer runs on.
                            c.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.onSearchTextChange(s.toString());
                                }
                            });

                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard, matching the open call below.
                if (!hasFocus) {
                    KeyboardUtils.closeKeyboard(c);
                }
            }
        });

        KeyboardUtils.openKeyboard(etSearch);

        return rootView;

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.onDestroyView();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null) {
            // Results are reloaded on each resume, so content changed on other screens shows up on
            // return.
            mAdapter.reloadDBResults(true);
        }
    }

    /**
     * Set toolbar
     *
     * @param title
     */
    public void setToolbar(String title) {
        // Only a MainActivity host has its bar changed; any other host is left untouched.
        if (c != null && c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) c;

            mainActivity.setTitle(title);
            mainActivity.leftBarButton.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the button's space in the bar layout.
            mainActivity.rightBarButton.setVisibility(View.INVISIBLE); //Keep space
            mainActivity.rightBarButton.removeAllViews();

        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_search;
    }

    @Override
    public int getListId() {
        return R.id.my_recycler_view;
    }

    @Override
    public int getSwipeRefreshLayoutId() {
        return -1;
    }

    @Override
    public ContentsSearchAdapter getAdapter(Realm db) {
        // Times adapter construction and logs the elapsed milliseconds under the "SEARCH" tag.
        long start = System.currentTimeMillis();

        ContentsSearchAdapter x = new ContentsSearchAdapter(getBaseActivity(), this, mRecyclerView, db);

        eLog.i("SEARCH", "END TIME: " + (System.currentTimeMillis() - start));

        return x;
    }


    @Override
    public int getFabId() {
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



    @Override
    public void loadUITheme(View rootView) {
        // The base theme is applied first, then the search field's background and tints.
        super.loadUITheme(rootView);

        llTextInput.setBackgroundResource(ETheme.textInputRoundBackgroundResource);
        Views.setTintColor(ivSearch, ETheme.placeholderColor);
        Views.setTintColor(etSearch, ETheme.tintColor);
        etSearch.setHintTextColor(ETheme.placeholderColor);
        // A transparent field lets the rounded background of llTextInput show through.
        etSearch.setBackgroundColor(Color.TRANSPARENT);

    }
}
