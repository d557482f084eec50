package io.edo.agenda.ui.utils;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import io.edo.agenda.R;
import io.edo.agenda.app.subscriptions.SubscriptionActivity;
import io.edo.db.EContentDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogRadioButton;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Views;
import io.edo.utils.CompletionListener;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;

public class AgendaUI {

    /**
     * Prefix for preference keys. The gating methods append the feature name, so "priority" gives
     * the key "trialAlertpriority".
     */
    public static final String PREF_TRIAL_SHOWED = "trialAlert";

    /**
     * Posts to the UI thread, so it can be called from background work. Tasks go to
     * showTaskAddedToDayMessage together with their local start date. Text content and every other
     * kind get a snackbar with the page date relative to today; each case uses its own string
     * resource.
     */
    public static void showAddedToDayMessage(final BaseActivity activity, final long pageDate, final EResource content) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (content.isTask()) {
                    showTaskAddedToDayMessage(activity, pageDate, content.getLocalStartDate());
                } else if (content.isTextContent()) {
                    final String s = Strings.get(R.string.noteAddedMessage, MSDate.fromUTC(pageDate).toDaysFromNowString());
                    activity.showSnackbar(s, 0);
                } else {
                    final String s = Strings.get(R.string.addedToDate, MSDate.fromUTC(pageDate).toDaysFromNowString());
                    activity.showSnackbar(s, 0);
                }

            }
        });
    }


    /**
     * A start date still in the future takes precedence and produces a reminder toast for that
     * time. Otherwise the page date is read as UTC through MSDate.fromUTC, while startDate uses
     * the plain MSDate constructor. If startDate is null or past and pageDate is null, nothing is
     * shown. When already on the UI thread, runOnUiThread runs the Runnable at once.
     */
    public static void showTaskAddedToDayMessage(final BaseActivity activity, final Long pageDate, final Long startDate) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (startDate != null && System.currentTimeMillis() < startDate) {
                    final String s = Strings.get(R.string.reminderAddedMessage, new MSDate(startDate).toSocialString());
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                } else if (pageDate != null) {
                    final String s = Strings.get(R.string.taskAddedMessage, MSDate.fromUTC(pageDate).toDaysFromNowString());
                    Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Maps page-type strings to section titles. Any unlisted type falls through to the tasks
     * title. A null pageType throws NullPointerException, as every switch on a null String does.
     */
    public static String getSectionNameBy(final String pageType) {
        switch (pageType) {
            case "edo#taskList":
                return Strings.get(R.string.todoLists);
            case "edo#text":
                return Strings.get(R.string.notes);
            case "edo#project":
                return Strings.get(R.string.projects);
            default:
                return Strings.get(R.string.tasks);
        }
    }

    /**
     * Levels 1 to 3 get a label followed by one to three exclamation marks. Level 0 and every
     * other value, negative or above 3, read as none.
     */
    public static String getPriorityString(final int priority) {
        String prioText;
        switch (priority) {
            case 1:
                prioText = Strings.get(R.string.low) + " (!)";
                break;
            case 2:
                prioText = Strings.get(R.string.medium) + " (!!)";
                break;
            case 3:
                prioText = Strings.get(R.string.high) + " (!!!)";
                break;
            default:
                prioText = Strings.get(R.string.none);
                break;
        }
        return prioText;
    }

    /**
     * The dialog opens only once runPremiumFeature lets the feature through. The chosen level
     * reaches onResultListener only from the positive button.
     */
    public static void selectPriority(final Activity activity, final int lastPriority, final CompletionListener<Integer> onResultListener) {
        runPremiumFeature(activity, "priority", new Runnable() {
            @Override
            public void run() {

                // Rows are in reverse priority order, so row = 3 - priority for levels 1 to 3. For
                // example, lastPriority 2 preselects row 1, the medium label. Any unknown level
                // preselects the last row, none.
                int defPos = 3;
                // listed from highest (3) to none (0)
                final String[] priorities = new String[]{
                        getPriorityString(3),
                        getPriorityString(2),
                        getPriorityString(1),
                        getPriorityString(0)};

                switch (lastPriority) {
                    case 3:
                        defPos = 0;
                        break;
                    case 2:
                        defPos = 1;
                        break;
                    case 1:
                        defPos = 2;
                        break;
                    default:
                        defPos = 3;
                        break;
                }
                final EdoDialogRadioButton edoDialogListView = new EdoDialogRadioButton(activity, priorities, defPos);
                edoDialogListView.setTitle(R.string.priority);

                edoDialogListView.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edoDialogListView.dismiss();
                        int priority;
                        // Inverts the row mapping: row 0 gives 3, row 2 gives 1, and the last row
                        // or any other position gives 0.
                        switch (edoDialogListView.getCheckedPosition()) {
                            case 0:
                                priority = 3;
                                break;
                            case 1:
                                priority = 2;
                                break;
                            case 2:
                                priority = 1;
                                break;
                            default:
                                priority = 0;
                                break;
                        }
                        // A null listener is allowed; the dialog then only closes.
                        if (onResultListener != null) onResultListener.onComplete(priority);
                    }
                });

                edoDialogListView.show();
            }
        });
    }

    /**
     * Runs premiumFeatureMethod at once for a premium plan that is either outside trial or whose
     * trial alert for featureName is already stored. Otherwise it shows a dialog. The dialog's OK
     * button runs the feature only during trial, and its other button opens SubscriptionActivity.
     */
    public static void runPremiumFeature(final Activity activity, final String featureName, final Runnable premiumFeatureMethod) {
        final String trialPrefCode = PREF_TRIAL_SHOWED + featureName;

        final boolean premium = CurrentUser.hasPremiumPlan();
        final boolean trial = CurrentUser.isTrial();

        final Preferences preferences = new Preferences();
        final boolean showed = preferences.getBoolean(trialPrefCode, false);

        //if not premium, or trial alert not yet shown for this feature
        if (!premium || trial && !showed) {
            // Because && binds tighter than ||, this branch runs when there is no premium plan, or
            // when in trial with the flag unset. For example, a premium plan in trial with no flag
            // sees the dialog once. Without a premium plan the dialog appears on every call,
            // whatever the flag says.
            final EdoDialog edoDialog = new EdoDialog(activity, false);
            edoDialog.setTitle(trial ? R.string.trial : R.string.premium);
            edoDialog.setMessage(trial ? R.string.trialPremiumFeatureAlert : R.string.trialOverPremiumFeatureAlert);

            edoDialog.setPositiveButtonText(R.string.ok);
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside trial, OK only closes the dialog, so a user without a premium plan
                    // can't reach the feature from here.
                    if (trial) premiumFeatureMethod.run();
                    edoDialog.dismiss();
                }
            });

            edoDialog.setNegativeButtonText(trial ? R.string.learnMore : R.string.premium);
            edoDialog.setOnNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionActivity.start(activity);
                    edoDialog.dismiss();
                }
            });
            edoDialog.show();
            // The flag is stored as soon as the dialog is shown, not on a button press, so closing
            // the dialog any way still counts as shown.
            preferences.put(trialPrefCode, true);
        } else {
            premiumFeatureMethod.run();
        }
    }

    /**
     * Works like runPremiumFeature but lets users without a premium plan run the feature while
     * featureCount is below freeLimit, for example 2 used of a limit of 3. validDueToCount records
     * that allowance, and the dialog's OK button runs the feature only when it holds.
     */
    public static void runPremiumFeatureWithCount(final Activity activity, final String featureName, final int featureCount, final int freeLimit, final Runnable premiumFeatureMethod) {
        final String trialPrefCode = PREF_TRIAL_SHOWED + featureName;
        final boolean validDueToCount;
        final boolean premium = CurrentUser.hasPremiumPlan();
        final boolean trial = CurrentUser.isTrial();

        final Preferences preferences = new Preferences();
        final boolean showed = preferences.getBoolean(trialPrefCode, false);

        validDueToCount = premium || featureCount < freeLimit;

        //if premium user or non premium but has low values and  trial/premium are valid
        if ((premium || featureCount < freeLimit) && (!trial || showed)) {
            if (validDueToCount) premiumFeatureMethod.run();
            else checkTrialOverAndShowDialog(activity);
        } else {
            // Reached when over the free limit without a premium plan, or in trial before this
            // feature's alert is stored. For example, no premium plan with featureCount 3 and
            // freeLimit 3 gets the dialog, and OK only closes it.
            final EdoDialog edoDialog = new EdoDialog(activity, false);
            edoDialog.setTitle(trial ? R.string.trial : R.string.premium);
            edoDialog.setMessage(trial ? R.string.trialPremiumFeatureAlert : R.string.trialOverPremiumFeatureAlert);

            edoDialog.setPositiveButtonText(R.string.ok);
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validDueToCount) premiumFeatureMethod.run();
                    edoDialog.dismiss();
                }
            });

            edoDialog.setNegativeButtonText(trial ? R.string.learnMore : R.string.premium);
            edoDialog.setOnNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SubscriptionActivity.start(activity);
                    edoDialog.dismiss();
                }
            });
            edoDialog.show();
            // As in runPremiumFeature, the flag is stored when the dialog is shown.
            preferences.put(trialPrefCode, true);
        }
    }

    /**
     * Shows an expiry notice when the user has neither a premium plan nor a trial. Unlike the
     * feature alerts, the trialOverAlert flag is written only when a button is pressed, so the
     * notice returns on later calls until the user answers it.
     */
    public static void checkTrialOverAndShowDialog(final Activity activity) {
        final Preferences preferences = new Preferences();
        final String prefKey = "trialOverAlert";
        final boolean showed = preferences.getBoolean(prefKey, false);
        final boolean premium = CurrentUser.hasPremiumPlan();
        final boolean trial = CurrentUser.isTrial();

        if (!premium && !trial && !showed) {
            final EdoDialog edoDialog;
            edoDialog = new EdoDialog(activity, false);
            edoDialog.setTitle(R.string.trialExpired);
            edoDialog.setMessage(R.string.trialOverAlert);

            edoDialog.setPositiveButtonText(R.string.ok);
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edoDialog.dismiss();
                    preferences.put(prefKey, true);
                }
            });

            edoDialog.setNegativeButtonText(R.string.premium);
            edoDialog.setOnNegativeClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SubscriptionActivity.start(activity);
                    edoDialog.dismiss();
                    preferences.put(prefKey, true);
                }
            });
            // Skipped while the activity is finishing; the flag stays unset, so a later call shows
            // the notice.
            if (!activity.isFinishing()) edoDialog.show();
        }
    }

    /**
     * Looks up the string resource, then appends the same fixed suffix as the String overload.
     */
    public static String getPremiumFeatureString(final int stringNo) {
        return getPremiumFeatureString(Strings.get(stringNo));
    }

    public static String getPremiumFeatureString(final String title) {
        return title + " \uD83C\uDF1F";
    }

    /**
     * Returns a hex color string for levels 1 to 3. Level 0 and every other value get null, so
     * callers have to handle having no color.
     */
    public static String getPriorityColorString(final int priority) {
        switch (priority) {
            case 1:
                return "#f49a9a";
            case 2:
                return "#f57878";
            case 3:
                return "#f34b4b";
            default:
                return null;
        }

    }

    public static class Tasks {

        /**
         * Sets the icon for the current state and attaches a click listener to button. isDone is
         * fixed when the button is bound: each click shows the opposite icon and then writes the
         * opposite status. The button has to be rebound with the new state for a later click to
         * switch it back.
         */
        public static void setTaskButton(final int color, final ImageView imageView, final View button, final String taskId, final boolean isDone, final TaskUIListener taskUIListener) {
            imageView.setImageDrawable(isDone ? Icons.done(color, null) : Icons.todo(color, null));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Drawable icon = !isDone ? Icons.done(color, null) : Icons.todo(color, null);
                    Views.setImageWithAnimation(v.getContext(), imageView, icon, new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the icon animation. A null taskId changes only the icon
                            // and the listener, not the stored status.
                            if (taskId != null) {
                                DBManager.Transaction t = new DBManager.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        new EContentDAO().updateStatus(realm, taskId, isDone ? "todo" : "done", null);
                                    }
                                };
                                // Hands the transaction to DBManager.async instead of running it
                                // inside the click handler.
                                DBManager.async(t);
                            }
                            if (taskUIListener != null) {
                                // View.post puts the call on the UI thread's queue, so the
                                // listener runs there after the current work.
                                imageView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        taskUIListener.onTaskSwitch(!isDone);
                                    }
                                });
                            }
                        }
                    });
                }
            });
        }

        /**
         * Receives the new state after a toggle: true when the task has just become done.
         */
        public interface TaskUIListener {

            void onTaskSwitch(boolean done);
        }
    }

}
