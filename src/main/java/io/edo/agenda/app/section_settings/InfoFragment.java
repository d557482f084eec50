/*
 * Shows an info screen whose privacy, terms and toolbar credits buttons all open pages in one
 * embedded WebView through openURLToWebView. That method uses lastUrlString as its only state, so
 * tapping the page already shown hides the view, and tapping a different one loads it in place.
 * The WebView settings are applied once in onCreateView, before any button can be tapped. Each
 * load installs a client that dismisses the activity's loading indicator when the page finishes.
 * Back returns to the settings screen through MainActivity.
 */
package io.edo.agenda.app.section_settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.edomobile.BaseFragment;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.Strings;

public class InfoFragment extends BaseFragment {

    @BindView(R.id.ll_container)
    LinearLayout llContainer;
    @BindView(R.id.tv_info)
    TextView tvInfo;
    @BindView(R.id.bt_privacy)
    Button btPrivacy;
    @BindView(R.id.bt_terms)
    Button btTerms;
    @BindView(R.id.wv)
    WebView webView;

    /**
     * URL of the page currently shown, or null while the web view is hidden; openURLToWebView
     * compares against it to decide between loading and hiding.
     */
    String lastUrlString = null;


    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_info;
    }

    @Override
    public View onCreateView(View rootView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The toolbar is set up here, so the credits button exists only while the host is a
        // MainActivity.
        setToolbar(Strings.get(R.string.info));

        btPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                privacyPolicy(v);
            }
        });

        btTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terms(v);
            }
        });

        // WEB

        webView.setPadding(0, 0, 0, 0);
        // A 1 percent initial scale together with overview mode and a wide viewport makes pages
        // open zoomed out to fit the view width.
        webView.setInitialScale(1);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Pinch zoom is on, but the on-screen zoom buttons are hidden.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        webView.setWebChromeClient(new WebChromeClient());

        // This default client keeps link navigation inside the WebView; openURLToWebView replaces
        // it with a loading-aware client on every load.
        webView.setWebViewClient(new WebViewClient());

        return rootView;
    }

    public void setToolbar(String title) {
        // With no host, or a host that is not a MainActivity, the toolbar is left untouched and no
        // credits button is added.
        if (c != null && c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) c;
            mainActivity.setTitle(title);

            mainActivity.leftBarButton.setVisibility(View.GONE);

            mainActivity.rightBarButton.setVisibility(View.VISIBLE);
            // The right bar is cleared first so buttons from an earlier screen or a repeated call
            // do not pile up.
            mainActivity.rightBarButton.removeAllViews();

            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            // The button is inflated without attaching it, and is added explicitly once its
            // listener is set.
            final View menuButton = inflater.inflate(R.layout.menu_button, mainActivity.rightBarButton, false);

            Button bt = (Button) menuButton.findViewById(R.id.button);

            bt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The credits page goes through the same toggle, so a second tap on this
                    // button hides it again.
                    openURLToWebView("https://calendar-app.example/legal/credits-mobile");
                }
            });
            mainActivity.rightBarButton.addView(menuButton);
        }
    }

    public void privacyPolicy(View view) {
        openURLToWebView("https://calendar-app.example/legal/privacy");
    }

    public void terms(View view) {
        openURLToWebView("https://calendar-app.example/legal/terms");
    }

    // Opening the same URL again closes the web view
    public void openURLToWebView(final String urlString) {
        // urlString must be non-null because equals is called on it. For example: tap privacy and
        // lastUrlString becomes the privacy URL and the page shows; tap privacy again and it
        // becomes null and the view hides; tap terms instead and the terms page loads straight
        // over privacy.
        if (urlString.equals(lastUrlString)) {
            lastUrlString = null;
        } else {
            // When the offline check returns true, the method returns with lastUrlString unchanged
            // and passes along a Runnable that repeats this call with the same URL.
            if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                @Override
                public void run() {
                    openURLToWebView(urlString);
                }
            }, null)) {
                return;
            } else {
                lastUrlString = urlString;
            }
        }


        if (lastUrlString != null) {
            // The loading indicator is shown before loading starts; the client below dismisses it
            // in onPageFinished.
            c.loading.show(R.string.loading, R.string.loading);
            webView.setVisibility(View.VISIBLE);
            // A fresh client replaces the previous one on each load, so only the latest load's
            // finish dismisses the indicator.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The dismissal is posted to the activity's UI thread before the indicator is
                    // touched.
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            c.loading.dismiss();
                        }
                    });
                }
            });
            webView.loadUrl(lastUrlString);
        } else {
            // The indicator is dismissed on hide too, in case a page was still loading when the
            // toggle closed it.
            c.loading.dismiss();
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (c instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) c;
            // Back is consumed (returns true) and the host switches to the settings item; other
            // hosts fall back to the base behaviour.
            mainActivity.onListItemClickListener(R.string.action_settings);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void loadUITheme(View rootView) {
        super.loadUITheme(rootView);

        // Beyond the base theming, only the info text gets theme colors.
        ETheme.setThemeColors(tvInfo);
    }
}
