/*
 * Shows a static screen about the web app: a logo and a text on a container, recolored to the
 * current theme. onCreateView sets the toolbar title, hides both toolbar buttons and then applies
 * the theme.
 */
package io.edo.agenda.app.section_settings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.edomobile.BaseFragment;
import io.edo.ui.utils.ETheme;
import io.edo.utils.Strings;

public class WebAppInfoFragment extends BaseFragment {

    @BindView(R.id.ll_container)
    LinearLayout llContainer;
    @BindView(R.id.iv_logo)
    ImageView ivLogo;
    @BindView(R.id.tv_text)
    TextView textView;


    public static WebAppInfoFragment newInstance() {
        return new WebAppInfoFragment();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_webapp_info;
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setToolbar(Strings.get(R.string.webAppInfo));

        loadUITheme(rootView);

        return rootView;
    }

    public void setToolbar(String title) {
        if (c != null && c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) c;
            mainActivity.setTitle(title);

            mainActivity.leftBarButton.setVisibility(View.GONE);

            // INVISIBLE keeps the right bar's space; its contents from the previous screen are
            // removed.
            mainActivity.rightBarButton.setVisibility(View.INVISIBLE);
            mainActivity.rightBarButton.removeAllViews();
        }
    }

    @Override
    public void loadUITheme(View rootView) {
        super.loadUITheme(rootView);

        // The logo follows the theme: a light theme picks logo_agenda_text_big_light, any other
        // theme picks logo_agenda_text.
        ivLogo.setImageResource(ETheme.isLight() ? R.mipmap.logo_agenda_text_big_light : R.mipmap.logo_agenda_text);

        llContainer.setBackgroundColor(ETheme.backgroundColor);

        textView.setTextColor(ETheme.tintColor);
    }

}
