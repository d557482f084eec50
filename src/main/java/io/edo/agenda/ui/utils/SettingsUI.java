/*
 * Toggles the user's "auto-move unfinished tasks" setting on the server. The flow is gated by the
 * "automation" premium check and then by the connectivity check, and a retry from the offline
 * dialog restarts the whole method, premium check included. A loading dialog covers the update,
 * which runs inside a database transaction.
 */
package io.edo.agenda.ui.utils;

import io.edo.agenda.R;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EUserDAO;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.EUIUtils;
import io.realm.Realm;

public class SettingsUI {

    public static void setAutoMoveUnfinishedTasks(final BaseActivity activity) {
        AgendaUI.runPremiumFeature(activity, "automation", new Runnable() {
            @Override
            public void run() {
                if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        setAutoMoveUnfinishedTasks(activity);
                    }
                },null)){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loading dialog is posted to the UI thread because the premium
                        // callback may not run on it.
                        activity.loading.show(R.string.loading, R.string.autoMoveUnfinishedTasks);
                    }
                });
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The new value is the negation of the preference read at this moment, so
                        // a true setting is sent as false.
                        new EUserDAO().updateAutoMoveUnfinished(realm, !CurrentUser.getPreferences().isAutoMoveUnfinished(), new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse eResponse) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The loading dialog is dismissed whatever the response,
                                        // and no result is reported to the caller.
                                        activity.loading.dismiss();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }
}
