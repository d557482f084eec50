/*
 * Lets the user type feedback and send it to the server as a feedback activity, with Android
 * level, device and app details appended as HTML line breaks. A tap on send checks connectivity,
 * shows a loading dialog and reports success or failure in a toast. A long press instead mails a
 * database backup when the text contains eabkp in any letter case, or else tries to send a
 * recovery file. When hosted by MainActivity, the fragment also sets the toolbar title and clears
 * the bar buttons.
 */
package io.edo.agenda.app.section_settings;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.MainActivity;
import io.edo.agenda.utils.AgendaRecoveryUtils;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EActivity;
import io.edo.edomobile.BaseFragment;
import io.edo.ui.utils.ERecoveryUtils;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.utils.Strings;

public class FeedbackFragment extends BaseFragment {

  @BindView(R.id.ll_container) LinearLayout llContainer;
  @BindView(R.id.et_text) EditText etText;
  @BindView(R.id.bt_send) Button btSend;

  public static FeedbackFragment newInstance() {
    return new FeedbackFragment();
  }

  @Override
  public View onCreateView(View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

    // Theme colours are applied before the listeners are wired, and the same view passed in is
    // returned.
    loadUITheme(view);

    setToolbar(Strings.get(R.string.feedback));

    btSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        send(v);
      }
    });

    btSend.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        String text = etText.getText().toString();
        // Only the lowercase form of the marker is stripped from the text passed to the backup
        // mail.
        if (Strings.isNotBlank(text) && text.toLowerCase().contains("eabkp".toLowerCase())) {
          ERecoveryUtils.backupDBAndSendViaMail(c, text.replace("eabkp", ""));
          return true;
        } else {
          // The long press counts as handled only when a backup was sent or sendRecoveryFile
          // reports success; otherwise it returns false.
          if (AgendaRecoveryUtils.sendRecoveryFile(c)) {
            return true;
          }
        }
        return false;
      }
    });

    return view;
  }

  @Override
  public int getLayoutRes() {
    return R.layout.fragment_feedback;
  }

  public void setToolbar(String title) {
    // Toolbar changes apply only inside MainActivity; the left button is hidden, and the right one
    // is made invisible and emptied.
    if (c != null && c instanceof MainActivity) {
      MainActivity mainActivity = (MainActivity) this.c;

      mainActivity.setTitle(title);
      mainActivity.leftBarButton.setVisibility(View.GONE);
      mainActivity.rightBarButton.setVisibility(View.INVISIBLE);
      mainActivity.rightBarButton.removeAllViews();
    }
  }

  public void send(final View v) {
    String message = etText.getText().toString();
    // Blank or whitespace-only messages are ignored with no feedback to the user.
    if (Strings.isNotBlank(message)) {

      // When offline, the dialog's retry runnable calls send again, which re-reads the text field
      // and repeats the connectivity check.
      boolean isInternetOff = EUIUtils.isInternetOffDialog(getBaseActivity(), new Runnable() {
        @Override
        public void run() {
          send(v);
        }
      }, null);
      if (isInternetOff) return;

      getLoadingDialog().show(R.string.loading, R.string.feedback);
      // The body is the user's text, three line breaks, then one line each for the Android SDK
      // level and release, manufacturer and model, and the app name with a fixed version string.
      ERequest.asyncExecute(EActivity.feedbackActivity(message + "<br><br><br>" +
              "Android: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")<br>" +
              "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br>" +
              "App: " + Strings.get(R.string.app_name) + " 0.90531 (52)"
              ),
          new ERequest.ResponseListener() {
            // Every response dismisses the loading dialog. Success is shown and the text cleared
            // only when the server took the feedback; otherwise the text stays for another try.
            @Override
            public void onResponse(final EResponse response) {
              // The response is handled on the UI thread because it dismisses the dialog and edits
              // the text field.
              c.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  getLoadingDialog().dismiss();
                  if (response.isOK()) {
                    Toasts.show(Toasts.Theme.SUCCESS, Strings.get(R.string.feedbackSent), Toasts.Duration.LONG);
                    Sydalio.setText(etText, null);
                  } else {
                    Toasts.show(Toasts.Theme.ERROR, Strings.get(R.string.errorRetry), Toasts.Duration.LONG);
                  }
                }
              });

            }
          });
    }
  }

  @Override
  public void loadUITheme(View view) {
    super.loadUITheme(view);
    // Also themes the feedback text field, which the base class theming does not cover.
    ETheme.setThemeColors(etText);
  }

}
