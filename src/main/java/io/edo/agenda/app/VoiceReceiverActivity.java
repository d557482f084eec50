/*
 * Receives voice actions from the system. Alarm requests are only logged. A note request becomes a
 * text content added to today's page, then the main screen opens with a success or error toast.
 * The activity returns right after setting its layout when isLogged(true) is false. It also
 * finishes once the note has been handled.
 */
package io.edo.agenda.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.AlarmClock;

import androidx.annotation.Nullable;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.eLog;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

public class VoiceReceiverActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voicereceiver);

        if (!isLogged(true)) {
            return;
        }

        Intent intent = getIntent();

        // Alarm
        if (AlarmClock.ACTION_SET_ALARM.equals(intent.getAction())) {

            if (intent.hasExtra(AlarmClock.EXTRA_HOUR)) {
                eLog.i("VOICE", "ALARM HOUR " + intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0));
            }
            if (intent.hasExtra(AlarmClock.EXTRA_MINUTES)) {
                eLog.i("VOICE", "ALARM MINUTES " + intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0));
            }
            if (intent.hasExtra(AlarmClock.EXTRA_MESSAGE)) {
                eLog.i("VOICE", "ALARM MESSAGE " + intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
            }

        }


        // Note
        if ("com.google.android.gms.actions.CREATE_NOTE".equals(intent.getAction())) {
            // The note name is optional and only used as a heading when not blank.
            String noteName = null;
            if (intent.hasExtra("com.google.android.gms.actions.extra.NAME")) {
                noteName = intent.getStringExtra("com.google.android.gms.actions.extra.NAME");
                eLog.i("VOICE", "NOTE NAME " + noteName);
            }

            // Without EXTRA_TEXT nothing is saved and the else branch shows an error.
            if (intent.hasExtra(Intent.EXTRA_TEXT)) {
                String noteText = intent.getStringExtra(Intent.EXTRA_TEXT);
                eLog.i("VOICE", "NOTE TEXT " + noteText);

                // A name is joined with a blank line: name "Shopping", text "milk" gives
                // "Shopping\n\nmilk".
                final EResource eResource = ETextContents.create(null, Strings.isNotBlank(noteName) ? noteName + "\n\n" + noteText : noteText, null, null);
                EPageDAO ePageDAO = new EPageDAO();
                // The note is added as a reference to the page for today's date.
                ePageDAO.addReferenceToPage(getDB(), eResource, EResource.convertToPageDate(System.currentTimeMillis()), new BaseServerDAO.WebTransaction() {

                    @Override
                    public void onComplete(final EResponse eResponse) {

                        // Toasts and navigation are posted to the main thread, since this callback
                        // may run on another thread.
                        ThreadQueue.main().async(new Runnable() {
                            @Override
                            public void run() {
                                // Success opens the main screen with a message naming today;
                                // failure only shows a retry error.
                                if (eResponse.isOK()) {
                                    MainActivity.start(c);
                                    Toasts.show(Toasts.Theme.SUCCESS, Strings.get(R.string.noteAddedMessage, Strings.get(R.string.today)), Toasts.Duration.LONG);
                                } else {
                                    Toasts.show(Toasts.Theme.ERROR, Strings.get(R.string.errorRetry), Toasts.Duration.LONG);
                                }
                            }
                        });
                        VoiceReceiverActivity.this.finish();
                    }
                });

            } else {
                ThreadQueue.main().async(new Runnable() {
                    @Override
                    public void run() {
                        Toasts.show(Toasts.Theme.ERROR, Strings.get(R.string.errorRetry), Toasts.Duration.LONG);
                    }
                });
                // On missing text the error toast is queued, this activity closes, and the main
                // screen opens.
                finish();
                MainActivity.start(c);
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with Sydalio lets it supply this activity's strings.
        super.attachBaseContext(Sydalio.wrap(base));
    }


}
