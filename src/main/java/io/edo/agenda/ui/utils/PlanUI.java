/*
 * Shows a dialog where the user enters a plan activation code and sends that code to the server.
 * The send runs inside a task queued on ThreadQueue.global(), and every UI change afterward is
 * posted back with runOnUiThread. The returned HTTP-style code chooses the outcome. On 200 the
 * user is reloaded, then a toast appears and the listener fires. On 403 or 409 a matching snackbar
 * appears and the listener fires. Any other code offers a retry that reopens this dialog; if the
 * user declines, the listener fires. In every branch that reaches the listener, it gets the code
 * the server returned.
 */
package io.edo.agenda.ui.utils;

import android.view.View;

import io.edo.agenda.R;
import io.edo.api.edo.EAuthManager;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EUserDAO;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialogEditText;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.utils.ExternalApps;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

public class PlanUI {
    BaseActivity activity;
    public PlanUI(BaseActivity activity){
        this.activity = activity;
    }

    /**
     * Receives the server status code once activation has finished or the user has given up.
     */
    public interface PlanCompletionListener{
        void onCompleted(int code);
    }

    public void showPlanDialog(final String title, final String message, final PlanCompletionListener listener){

        final EdoDialogEditText edoDialogEditText = new EdoDialogEditText(activity,null);
        edoDialogEditText.setTitle(title);
        edoDialogEditText.setMessage(message);
        // The negative button is reused as a "learn more" link that opens an external web page
        // instead of cancelling.
        edoDialogEditText.setNegativeButtonText(R.string.learnMore);
        edoDialogEditText.setOnNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExternalApps.openURL(activity, "https://shop.example?utm_source=app&utm_medium=android&utm_campaign=paper");
            }
        });
        edoDialogEditText.setEditTextHint( Strings.get(R.string.activationCode));
        edoDialogEditText.setPositiveButtonText(R.string.ok);
        edoDialogEditText.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final String actCode = edoDialogEditText.getEditTextText();
                // An empty code sends nothing, so the click has no effect.
                if (Strings.isNotEmpty(actCode)){
                    if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                        @Override
                        public void run() {
                            // The retry calls onClick again, which reads the text field afresh in
                            // case the user has edited it.
                            onClick(view);
                        }
                    },null)){
                        return;
                    }

                    activity.loading.show(R.string.loading,R.string.activationCode);
                    ThreadQueue.global().async(new Runnable() {
                        @Override
                        public void run() {
                            // sendPlanCode returns the status code directly, so it is called
                            // inside the queued task rather than in the click handler.
                            final int code = EAuthManager.sendPlanCode(actCode);
                            if (code == 200){
                                // The user is fetched again after a 200, and the toast and
                                // listener run whatever that fetch returns.
                                new EUserDAO().getUser(new BaseServerDAO.WebTransaction() {
                                    @Override
                                    public void onComplete(EResponse eResponse) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.loading.dismiss();
                                                Toasts.show(Strings.get(R.string.activationCompleted), Toasts.Duration.LONG);
                                                if (listener!=null){
                                                    listener.onCompleted(code);
                                                }
                                            }
                                        });

                                    }
                                });
                            }else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loading.dismiss();
                                        if (code == 403){
                                            activity.showSnackbar(R.string.planCodeError,0);
                                            if (listener!=null){
                                                listener.onCompleted(code);
                                            }
                                        }
                                        else   if (code == 409){
                                            activity.showSnackbar(R.string.planCodeAlreadyUsed,0);
                                            if (listener!=null){
                                                listener.onCompleted(code);
                                            }
                                        }
                                        else {
                                            // Retry reopens a new plan dialog with the same title,
                                            // message and listener; cancel reports the failing
                                            // code.
                                            EUIUtils.dialogRetry(activity, new Runnable() {
                                                @Override
                                                public void run() {
                                                    showPlanDialog(title,message,listener);
                                                }
                                            }, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener!=null){
                                                        listener.onCompleted(code);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });


                            }

                        }
                    });
                }
            }
        });
        edoDialogEditText.show();
    }
}
