/*
 * Static helpers that put modal EdoDialog prompts in front of the user from any thread. The dialog
 * methods build or show their dialogs through Activity.runOnUiThread and return without waiting,
 * so callers learn the user's choice only through the Runnable callbacks they pass in. Button
 * handlers post the dismissal first and the chosen callback after it, both onto the UI thread
 * queue, so the callback runs after the dismiss request. The connectivity prompt calls itself
 * again after a failed retry, and the email prompt calls itself again after refreshing the user
 * from the server. The class has no fields, so nothing is kept between calls.
 */
package io.edo.ui.utils;

import android.app.Activity;
import android.view.View;

import io.edo.api.edo.EAuthManager;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.R;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.utils.AndroidOS;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

public class EUIUtils {

    //<editor-fold desc="PUBLIC METHODS">

    public static boolean isInternetOffDialog(final Activity activity, final Runnable positiveAction, final Runnable negativeAction) {
        // Returns false and shows nothing when AndroidOS reports a connection. Otherwise it posts
        // the dialog and returns true before the user answers, so a true result means the caller
        // should stop and rely on positiveAction or negativeAction instead. Either callback may be
        // null, and then that button only dismisses the dialog.
        if (AndroidOS.isInternetOn(activity)) {
            return false;
        }
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final EdoDialog dialog = new EdoDialog(activity, false);
                    dialog.setCancelable(false);
                    dialog.setTitle(R.string.noInternetConnection);
                    dialog.setMessage(R.string.unableToCompleteTheOperationCheckInternetRetry);
                    dialog.setPositiveButtonText(R.string.retry);
                    dialog.setOnPositiveClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dismissal is queued on the UI thread ahead of positiveAction,
                            // which is posted only after it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                            // Connectivity is checked again at click time. If it is still off, the
                            // recursive call posts a fresh dialog with the same callbacks and its
                            // return value is ignored, so the user can keep retrying until a
                            // connection appears or until choosing the negative button.
                            if (AndroidOS.isInternetOn(activity)) {
                                if (positiveAction != null) {
                                    activity.runOnUiThread(positiveAction);
                                }
                            } else {
                                EUIUtils.isInternetOffDialog(activity, positiveAction, negativeAction);
                            }
                        }
                    });
                    // The negative listener dismisses the dialog and posts negativeAction when one
                    // is given, without checking connectivity.
                    dialog.setOnNegativeClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            });
                            if (negativeAction != null) {
                                activity.runOnUiThread(negativeAction);
                            }
                        }
                    });
                    dialog.show();
                }
            });
            return true;
        }
    }

    /**
     * Shows a message whose only button dismisses it. The dialog is built and shown on the UI
     * thread.
     */
    public static void oneButtonDialog (final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EdoDialog dialog = new EdoDialog(activity, true);
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Shows the same one-button message as the String overload, but from resource ids. Here the
     * dialog is created on the calling thread, and only show() is posted to the UI thread.
     */
    public static void oneButtonDialog (final Activity activity, int titleRID, int messageRID) {
        final EdoDialog dialog = new EdoDialog(activity, true);
        dialog.setTitle(titleRID);
        dialog.setMessage(messageRID);
        dialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * A retry-or-cancel prompt: Retry runs positiveAction and Cancel runs negativeAction, each
     * after a posted dismiss. Nulls are allowed, and then the button only dismisses. Unlike
     * isInternetOffDialog, no connectivity check is made before showing or on retry, so
     * positiveAction must repeat the failed work itself.
     */
    public static void dialogRetry(final Activity activity, final Runnable positiveAction, final Runnable negativeAction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EdoDialog dialog = new EdoDialog(activity, false);
                dialog.setCancelable(false);
                dialog.setTitle(R.string.errorRetry);
                dialog.setMessage(R.string.unableToCompleteTheOperationCheckInternetRetry);
                dialog.setPositiveButtonText(R.string.retry);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        if (positiveAction != null) {
                            activity.runOnUiThread(positiveAction);
                        }
                    }
                });
                dialog.setNegativeButtonText(R.string.cancel);
                dialog.setOnNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        if (negativeAction != null) {
                            activity.runOnUiThread(negativeAction);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Asks whether to save changes, with no title. The Save button posts save and the No button
     * posts cancel, each after a posted dismiss. Either Runnable may be null, and the method
     * returns before the user answers.
     */
    public static void saveChangesRetry(final Activity activity, final Runnable save, final Runnable cancel) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EdoDialog dialog = new EdoDialog(activity, false);
                dialog.setCancelable(false);
                dialog.setTitle(null);
                dialog.setMessage(R.string.saveChangesQuestion);
                dialog.setPositiveButtonText(R.string.save);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        if (save != null) {
                            activity.runOnUiThread(save);
                        }
                    }
                });
                dialog.setNegativeButtonText(R.string.no);
                dialog.setOnNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                        if (cancel != null) {
                            activity.runOnUiThread(cancel);
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    public static void playNotificationSound() {

    }

    /**
     * Does nothing when CurrentUser reports a verified address. With refresh true, it first
     * fetches the user through EUserDAO, then calls itself on the UI thread with refresh false.
     * The verified flag is therefore read again after the fetch, the request is made at most once
     * per chain, and the response itself is not inspected. The synchronized lock covers only this
     * check and scheduling, not the dialog shown later.
     */
    public static synchronized void emailVerifiedDialog(final Activity activity, boolean refresh) {
        if (!CurrentUser.isEmailVerified()) {
            if (refresh) {
                // Refresh user data
                new EUserDAO().getUser(new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse response) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                emailVerifiedDialog(activity, false);
                            }
                        });
                    }
                });
            }
            else {
                final String emailAddress = CurrentUser.getEmailAddress();
                // With no stored address there is nothing to put in the message, so no dialog is
                // shown.
                if (emailAddress != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final EdoDialog dialog = new EdoDialog(activity, false);
                            dialog.setTitle(R.string.confirmEmailAddress);
                            dialog.setMessage(Strings.get(R.string.confirmEmailAddressText, emailAddress));
                            dialog.setPositiveButtonText(R.string.ok);
                            dialog.setOnPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.cancel();
                                }
                            });
                            dialog.setNegativeButtonText(R.string.resendConfirmation);
                            dialog.setOnNegativeClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Resending runs on the global ThreadQueue, off the UI thread.
                                    // The dialog is cancelled at once, without waiting for the
                                    // request or reporting its outcome.
                                    ThreadQueue.global().async(new Runnable() {
                                        @Override
                                        public void run() {
                                            EAuthManager.resendConfirmationEmail();
                                        }
                                    });
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the same fixed phrase on every call, whatever the day.
     */
    public static String getTodayPhrase() {
        return "''Il mondo cambia con il tuo esempio non con la tua opinione ''";
    }

    //</editor-fold>

}
