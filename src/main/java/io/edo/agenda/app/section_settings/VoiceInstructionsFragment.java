/*
 * Shows voice-command instructions as a title plus a fixed list of example phrases in a
 * RecyclerView managed by BaseListFragment. getAdapter builds the list from two string resources
 * and wraps it in InstructionsAdapter, which inflates row_text for each item and sets its text.
 * onCreateView lets the base class build the view first, then themes the collapsing header, sets
 * the toolbar and title, and turns off nested scrolling on the list. onResume reloads the list
 * each time the screen returns.
 */
package io.edo.agenda.app.section_settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.edomobile.BaseListFragment;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class VoiceInstructionsFragment extends BaseListFragment<VoiceInstructionsFragment.InstructionsAdapter> {

    @BindView(R.id.tv_instructions_title)
    TextView tvInstructionsTitle;
    @BindView(R.id.toolbar_layout)
    CollapsingToolbarLayout llHeader;

    public static VoiceInstructionsFragment newInstance() {
        return new VoiceInstructionsFragment();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_voice_instructions;
    }

    @Override
    public int getFabId() {
        return -1;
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
    public View onCreateView(View rootView, ViewGroup container, Bundle savedInstanceState) {
        // The base class runs first; the root it returns is what gets themed and handed back.
        rootView = super.onCreateView(rootView, container, savedInstanceState);

        loadUITheme(rootView);

        setToolbar(Strings.get(R.string.googleAssistant));

        Sydalio.setText(tvInstructionsTitle, R.string.googleAssistantVoiceInstructionsTitle);

        // The list no longer takes part in nested scrolling, so scrolling is left to the enclosing
        // layout.
        mRecyclerView.setNestedScrollingEnabled(false);

        return rootView;
    }

    public void setToolbar(String title) {
        if (c != null && c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) c;
            mainActivity.setTitle(title);

            mainActivity.leftBarButton.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the right bar's space in the toolbar while it shows
            // nothing.
            mainActivity.rightBarButton.setVisibility(View.INVISIBLE);
            mainActivity.rightBarButton.removeAllViews();
        }
    }

    @Override
    public InstructionsAdapter getAdapter(Realm realm) {
        // Items appear in the order they are added, so the first example shows on top.
        List<String> list = new ArrayList<>();

        String rString = Strings.get(R.string.voiceActionExample1);
        list.add(rString);

        rString = Strings.get(R.string.voiceActionExample1_1);
        list.add(rString);

        // The adapter is built over the RecyclerView set up by the base class and holds these two
        // strings.
        InstructionsAdapter adapter = new InstructionsAdapter(mRecyclerView, list);

        return adapter;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is rebuilt on every resume.
        reloadRecycleView();
    }

    @Override
    public void loadUITheme(View rootView) {
        super.loadUITheme(rootView);

        // The scrim color shows when the header is collapsed; the background color covers the
        // header and its subviews.
        llHeader.setContentScrimColor(ETheme.itemBackgroundColorAccent);
        Views.setBackgroundColorToViewAndAllSubviews(llHeader, ETheme.backgroundColor);
        // Each direct child of the header also gets the background color.
        for (int i = 0; i < llHeader.getChildCount(); i ++) {
            llHeader.getChildAt(i).setBackgroundColor(ETheme.backgroundColor);
        }

        ETheme.setThemeColors(tvInstructionsTitle);
    }

    /**
     * Adapter over already-resolved strings; each row is a single italic text view colored with
     * the theme value color.
     */
    class InstructionsAdapter extends BaseAdapterRV<String, InstructionsAdapter.InstructionViewHolder> {

        class InstructionViewHolder extends RecyclerView.ViewHolder {

            TextView textView;

            public InstructionViewHolder(View v) {
                super(v);

                // The row layout must contain a TextView with id tv_text, or the color call below
                // throws.
                textView = (TextView) v.findViewById(R.id.tv_text);
                textView.setTextColor(Colors.get(R.color.tintColorPrimaryLight));
                TextViews.setDefaultItalicTypeface(textView);

                textView.setTextColor(ETheme.valueColor);
            }

            public void setText(String text) {
                textView.setText(text);
            }
        }


        public InstructionsAdapter(RecyclerView recyclerView, List<String> items) {
            super(recyclerView, items);
        }

        @Override
        public InstructionViewHolder getViewHolder(View v, int viewType) {
            return new InstructionViewHolder(v);
        }

        @Override
        public int getLayoutRes(int viewType) {
            return R.layout.row_text;
        }

        @Override
        public void onBindViewHolder(InstructionViewHolder holder, String item, int position) {
            // Binding only sets the text, because color and typeface were fixed once when the
            // holder was created.
            holder.setText(item);
        }
    }
}
