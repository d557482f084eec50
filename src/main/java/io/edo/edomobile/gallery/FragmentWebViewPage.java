/*
 * Gallery page that keeps the inherited thumbnail and either shows an "open with" panel, when the
 * file is stored locally, or streams an uploaded file through the Google Docs viewer into a web
 * view. Stored files are loaded straight from onCreateView; other files load only after the page
 * has stayed visible through a two-second countdown, after which loadFile chooses openLocal or
 * stream. fileLoaded keeps one view from loading twice, and files pending upload get no countdown
 * at all.
 */
package io.edo.edomobile.gallery;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.edo.api.edo.support.EResponse;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.edomobile.R;
import io.edo.ui.utils.FileMenu;
import io.edo.utils.AndroidOS;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FragmentWebViewPage extends FragmentImagePage {

    public static FragmentWebViewPage newInstance(String fileId) {

        FragmentWebViewPage f = new FragmentWebViewPage();

        Bundle args = new Bundle();
        args.putString(EXTRA_SELECTED_FILE_ID, fileId);
        f.setArguments(args);

        return f;
    }

    @BindView(R.id.progressBar)
    ProgressBar progressBar;

    @BindView(R.id.ll_openWith)
    LinearLayout llOpenWith;

    @BindView(R.id.tv_openWith)
    TextView tvOpenWith;

    @BindView(R.id.fab_openWith)
    FloatingActionButton fabOpenWith;

    @BindView(R.id.wv)
    WebView webView;

    CountDownTimer mCountDownTimer;

    /**
     * count holds the ticks since the countdown began; with finishAfter 2000 ms and interval 50
     * ms, 40 ticks are expected.
     */
    int count = 0;
    long finishAfter = 2000;
    long interval = 50;
    boolean fileLoaded = false;

    @Override
    public View onCreateView(final View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Reset before anything else, since a newly created view needs loading again.
        this.fileLoaded = false;
        final View finalView = super.onCreateView(view, container, savedInstanceState);

        // The text and the button share one listener that opens the file menu's open-with choice
        // for this file.
        View.OnClickListener openWithListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FileMenu(c).openWith(file);
            }
        };
        tvOpenWith.setOnClickListener(openWithListener);
        fabOpenWith.setOnClickListener(openWithListener);

        // Stored files skip the countdown and load at once.
        if (file != null && file.isStored()) {
            loadFile();
            return finalView;
        }

        return finalView;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_webview_page;
    }

    @Override
    public void onFragmentVisible() {
        super.onFragmentVisible();

        // Nothing to do once loaded; stored files were already handled in onCreateView, and files
        // pending upload are not loaded.
        if (fileLoaded) return;

        if (file != null && (file.isPendingUpload() || file.isStored()))
            return;

        count = 0;
        mCountDownTimer = new CountDownTimer(finishAfter, interval) {
            @Override
            public void onTick(long millisUntilFinished) {

                count++;
                // Progress is count * 100 divided by the 40 expected ticks with integer division:
                // count 1 gives 2, count 20 gives 50, count 40 gives 100.
                progressBar.setProgress((int) (count * 100 / (finishAfter / interval)));
                // Cancelling when the user has moved off the page also prevents onFinish from
                // running.
                if (!isFragmentVisible()) cancel();

            }

            @Override
            public void onFinish() {

                // Switches to an indeterminate bar while the remote preview is fetched.
                progressBar.setIndeterminate(true);
                if (isFragmentVisible()) {
                    loadFile();
                }

            }
        };

        mCountDownTimer.start();
    }

    void loadFile() {

        // Set before posting, so a later visibility event does not start another countdown.
        fileLoaded = true;
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!openLocal())
                    stream();
            }
        });
    }


    /**
     * Sets the web view to load pages zoomed out to fit the width, with JavaScript and pinch zoom
     * but no on-screen zoom buttons. Only uploaded files go further: the resource is fetched again
     * without saving, and its web link is shown through the Google Docs viewer.
     */
    void stream() {

        webView.setPadding(0, 0, 0, 0);
        webView.setInitialScale(1);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());

        if (file != null) {
            if (file.isUploaded()) {
                // get down from cloud
                new EResourceDAO().getAsyncWithoutSave(file, new EResourceDAO.ResourceResultListener() {
                    @Override
                    public void onResult(EResponse status, final EResource newRes) {
                        if (newRes != null) {
                            c.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // With no web link or no connection nothing more happens, so
                                    // the thumbnail and the indeterminate bar remain.
                                    String webLink = newRes.getWebLink();
                                    if (webLink != null && AndroidOS.isInternetOn(c)) {
                                        // Then it is viewable in Google Docs.
                                        try {
                                            // Encoding keeps the link's own query characters
                                            // inside the viewer's url parameter; an "&" in the
                                            // link becomes "%26", for example.
                                            String url = "https://docs.google.com/viewer?url=" + URLEncoder.encode(webLink, "UTF-8");
                                            webView.setWebViewClient(new WebViewClient() {
                                                @Override
                                                public void onPageFinished(WebView view, String url) {
                                                    super.onPageFinished(view, url);

                                                    c.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            webView.setVisibility(View.VISIBLE);
                                                            imageView.setVisibility(View.GONE);
                                                            progressBar.setVisibility(View.GONE);
                                                        }
                                                    });

                                                }

                                            });
                                            // Kept invisible until onPageFinished above, which
                                            // then shows it and hides the thumbnail and progress
                                            // bar.
                                            webView.setVisibility(View.INVISIBLE);
                                            webView.loadUrl(url);

                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }


    /**
     * Returns true for stored files, hiding the progress bar and offering the open-with panel
     * instead of loading anything into the web view.
     */
    boolean openLocal() {

        if (file != null && file.isStored()) {
            progressBar.setVisibility(View.GONE);
            llOpenWith.setVisibility(View.VISIBLE);
            return true;
        }

        return false;
    }
}
