/*
 * Builds a popup menu of actions for one agenda page and implements each action as a static method
 * that can also be called on its own. Each menu item wraps a Runnable that calls one of those
 * methods with the activity and the field mOnCompletionListener. That field is read when the item
 * is tapped, so a listener set after show still receives the result. Network actions first pass
 * through EUIUtils.isInternetOffDialog, which can re-run the same call. Longer work shows the
 * activity's shared loading dialog and dismisses it on the UI thread before reporting an Actions
 * value.
 */
package io.edo.agenda.ui.utils;

import android.view.View;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.db.EPageDAO;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.DatePickerDialog;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoProgressDialog;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.EResourceUtils;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class PageMenu {
    /**
     * Preference key that, once true, hides the "add to notifications" entry for today's page.
     */
    public static final String PREF_ADD_TODAY_TO_NOTIFICATION = "addTodayToNotifications";
    BaseActivity activity;
    View mAnchorView;
    /**
     * Holds the popup from the latest show call; it is replaced on every call.
     */
    CustomPopupMenu customPopupMenu;
    /**
     * Receives which action finished so the caller can refresh the page view.
     */
    public interface OnCompletionListener{
        void onCompletionListener(Actions action);
    }
    OnCompletionListener mOnCompletionListener;
    public void setOnCompletionListener(OnCompletionListener onCompletionListener) {
        this.mOnCompletionListener = onCompletionListener;
    }

    /**
     * Shows only the built-in entries, with no caller-supplied items in front.
     */
    public void show(EResource page){
        show(page, null);
    }

    /**
     * Values reported to OnCompletionListener; sync reports delete when the local pages had to be
     * rebuilt.
     */
    public enum Actions{
        delete,sync, movePending, move, share, hideCompletedTasks, showCompletedTasks
    }
    public PageMenu(BaseActivity activity, View mAnchorView){
        this.activity = activity;
        this.mAnchorView = mAnchorView;
    }

    /**
     * Caller items come first, followed by the built-in entries in this order: auto-move toggle,
     * move unfinished tasks (only if any remain), sync, add to notifications (only for today and
     * only once), share and delete.
     */
    public void show(EResource page, List<CustomPopupMenu.Item> menu){
        List<CustomPopupMenu.Item> items = new ArrayList<>();
        if(menu != null){
            items.addAll(menu);
        }
        // The label is chosen from the current preference, so the same entry reads as "stop" when
        // auto-move is already on.
        items.add(new CustomPopupMenu.Item(CurrentUser.getPreferences().isAutoMoveUnfinished() ? R.string.stopAutoMoveUnfinishedTasks : R.string.autoMoveUnfinishedTasks, new Runnable(){

            @Override
            public void run() {
                SettingsUI.setAutoMoveUnfinishedTasks(activity);
            }
        } ));
        // This entry is offered only when the page has at least one undone task; with zero undone
        // tasks there is nothing to move.
        if(Lists.size(page.getTasksUndone()) > 0){
            items.add(new CustomPopupMenu.Item(R.string.moveUnfinishedTasksToOtherDay, new Runnable() {
                @Override
                public void run() {
                    movePending(activity, page, mOnCompletionListener);
                }
            }));
        }

        items.add(new CustomPopupMenu.Item(R.string.sync, new Runnable() {
            @Override
            public void run() {
                sync(activity,page.getPageDate(), mOnCompletionListener);
            }
        }));
        // The date is converted from UTC before the today check; the entry is dropped once the
        // preference flag is set.
        if(MSDate.fromUTC(page.getPageDate()).isToday() &&
                !new Preferences().getBoolean(PREF_ADD_TODAY_TO_NOTIFICATION,false)) {
            items.add(new CustomPopupMenu.Item(R.string.addToNotifications, new Runnable(){

                @Override
                public void run() {
                    addTodayToNotifications(activity, mOnCompletionListener);
                }
            }));
        }
        items.add(new CustomPopupMenu.Item(R.string.share, new Runnable() {
            @Override
            public void run() {
                shareTPA(activity, page, mOnCompletionListener);
            }
        }));
        items.add(new CustomPopupMenu.Item(R.string.delete, new Runnable() {
            @Override
            public void run() {
                delete(activity, page, mOnCompletionListener);
            }
        }));
        customPopupMenu = new CustomPopupMenu();
        customPopupMenu.show(activity,mAnchorView,items );
    }

    /**
     * Fetches the page for pageDate from the server and notifies the listener when the work is
     * done.
     */
    public static void sync(final BaseActivity activity, final long pageDate, OnCompletionListener onCompletionListener) {
        // When offline, the dialog may call sync again with the same arguments, and this call
        // stops here.
        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
            @Override
            public void run() {
                sync(activity, pageDate,onCompletionListener);
            }
        },null)){
            return;
        }
        // The activity's shared loading dialog is captured so that the nested callbacks dismiss
        // the same instance.
        final EdoProgressDialog loading = activity.loading;
        loading.show(R.string.loading,R.string.sync);
        new EPageDAO().getByDate(pageDate, new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(final EResponse eResponse) {
                // On failure the listener receives delete rather than sync, because every local
                // page was dropped and fetched again.
                if (!eResponse.isOK()){
                    // the page could not be fetched: drop the local pages and fetch them again
                    DBManager.async(new DBManager.Transaction() {
                        @Override
                        public void execute(final Realm realm) {
                            new EPageDAO().dropAllAndReget(realm, new BaseServerDAO.WebTransaction() {
                                @Override
                                public void onComplete(EResponse eResponse) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loading.dismiss();
                                            if (onCompletionListener!=null){
                                                onCompletionListener.onCompletionListener(Actions.delete);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    });

                }else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loading.dismiss();
                            if (onCompletionListener!=null){
                                onCompletionListener.onCompletionListener(Actions.sync);
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * Asks for confirmation, then deletes the page in a database transaction and reports delete.
     */
    public static void delete(final BaseActivity activity, final EResource page, final OnCompletionListener onCompletionListener){
        // A null or invalid page makes this return silently without showing a dialog.
        if (page==null) return;
        if (!page.isValid()) return;
        // The id and date are copied into locals before the dialog, so the later transaction works
        // from plain values instead of the page object.
        final String pageId = page.getId();
        final long pageDate = page.getPageDate();
        final EdoDialog edoDialog = new EdoDialog(activity, false);
        final String pageTitle = MSDate.fromUTC(pageDate).toString();
        edoDialog.setTitle(pageTitle);
        edoDialog.setMessage(R.string.doYouReallyWantToDeleteThisPage);
        edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edoDialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.loading.show(pageTitle,Strings.get(R.string.loading));
                    }
                });
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(final Realm realm) {
                        // The loading dialog is dismissed and the listener called only after this
                        // delete returns inside the transaction.
                        new EPageDAO().delete(realm,pageId, pageDate);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.loading.dismiss();
                                if (onCompletionListener!=null){
                                    onCompletionListener.onCompletionListener(Actions.delete);
                                }
                            }
                        });
                    }
                });

            }
        });
        edoDialog.show();
    }

    /**
     * Lets the user pick a day and asks the server to move this page's unfinished tasks to it.
     */
    public static void movePending(final BaseActivity activity, final EResource page, final OnCompletionListener onCompletionListener) {
        // The picker opens on the page's own date.
        final DatePickerDialog datePickerDialog = new DatePickerDialog(activity, page.getPageDate());
        datePickerDialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePicked(final long millis) {
                // When offline, a retry re-runs onDatePicked with the same millis, so the user
                // does not have to pick the date again.
                if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        onDatePicked(millis);
                    }
                },null)){
                    return;
                }
                final EdoProgressDialog loading = activity.loading;
                // Example: if the picked millis fall on today, the loading text reads "move to
                // today"; otherwise it reads "move to other day".
                loading.show(R.string.loading,MSDate.isToday(millis) ? R.string.moveUnfinishedTasksToToday : R.string.moveUnfinishedTasksToOtherDay);
                final String pageId = page.getId();
                new EPageDAO().movePending(pageId, millis, new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse eResponse) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loading.dismiss();
                                // The loading dialog is always dismissed, but the listener hears
                                // movePending only if the server replied OK.
                                if (eResponse.isOK() && onCompletionListener!=null){
                                    onCompletionListener.onCompletionListener(Actions.movePending);
                                }
                            }
                        });
                    }
                });

            }
        });
        datePickerDialog.show();
    }

    /**
     * Only checks connectivity and then reports move; the caller is left to carry out the move.
     */
    public static void move(final BaseActivity activity, final EResource page,final OnCompletionListener onCompletionListener) {
        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
            @Override
            public void run() {
                move(activity, page, onCompletionListener);
            }
        },null)){
            return;
        }
        if (onCompletionListener!=null){
            onCompletionListener.onCompletionListener(Actions.move);
        }

    }

    /**
     * Shares the page as a one-element list and routes the PDF export through the premium check
     * for "exportPDF".
     */
    public static void shareTPA(final BaseActivity activity, final EResource page,final  OnCompletionListener onCompletionListener) {
        EResourceUtils.shareTPA(activity, Lists.newList(page), new EResourceUtils.ExportPDFClickListener() {
            @Override
            public void onClick(final Runnable action) {
                AgendaUI.runPremiumFeature(activity, "exportPDF", new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                    }
                });
            }
        });
        // The listener is notified as soon as the share UI has been started, without waiting for
        // it to finish.
        if (onCompletionListener!=null){
            onCompletionListener.onCompletionListener(Actions.share);
        }
    }

    /**
     * Stores the choice under "hideCompleted" and reports hide or show to match isHide.
     */
    public static void hideCompletedTasks(BaseActivity activity,boolean isHide,OnCompletionListener onCompletionListener){
        new Preferences().put("hideCompleted", isHide);
        if (onCompletionListener!=null){
            onCompletionListener.onCompletionListener(isHide ? Actions.hideCompletedTasks : Actions.showCompletedTasks);
        }
    }

    public static void addTodayToNotifications(BaseActivity activity, OnCompletionListener onCompletionListener){
        // Setting this flag removes the menu entry on later shows; the widgets are refreshed so
        // that they pick up the change.
        new Preferences().put(PREF_ADD_TODAY_TO_NOTIFICATION,true);
        App.updateWidgets();
    }
}
