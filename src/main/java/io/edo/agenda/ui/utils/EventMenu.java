/*
 * Offers a delete action for one event and takes it through a chain of checks and dialogs. The
 * chain checks the connection, whether the calendar is writable, a premium gate for calendars that
 * are not the app's own, and then asks for confirmation or for "this only" versus "all
 * occurrences". The constructor copies the event's id, start, recurrence id, title, first parent
 * and JSON. The deletion runs in DBManager.async with a WebTransaction, and onOperationEnd turns
 * its result into the completion listener or a retry dialog. Work started from Realm transactions
 * reaches the UI through runOnUiThread.
 */
package io.edo.agenda.ui.utils;

import android.view.View;

import com.google.gson.JsonElement;

import io.edo.agenda.R;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogRadioButton;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class EventMenu {

    public enum Actions{delete}

    public interface OnCompletedListener {
        void onCompleted(Actions action, String id);
    }

    BaseActivity activity;
    String contentId;
    /**
     * When set, names the single occurrence: executeDeleteEvent deletes it in place of contentId.
     * The completion callback still reports contentId first.
     */
    String instanceId = null;
    String recurrenceId = null;
    String eventTitle = null;
    String calendarId = null;
    Long startDate;
    /**
     * JSON form of the event, needed for deleting all occurrences. It stays null without an event,
     * and executeDeleteEvent then returns at once.
     */
    JsonElement originalEventEntity;
    OnCompletedListener mOnCompletedListener;


    /*
   PopUp Menu
    */
    CustomPopupMenu customPopupMenu;

    /**
     * A null event leaves contentId null, so delete() does nothing for this menu.
     */
    public EventMenu(BaseActivity activity, EResource event, final String instanceId){

        this.activity = activity;

        if(event != null){
            this.contentId = event.getId();
            this.startDate = event.getLocalStartDate();
            this.recurrenceId = event.getRecurrenceId();
            this.eventTitle = event.getTitle();
            // The event's first parent is treated as its calendar.
            this.calendarId = event.getParentId(0);
            this.originalEventEntity = event.toJSONObject();
        }

        this.instanceId = instanceId;
    }


    /**
     * The popup holds one item, which runs delete().
     */
    public void show(View view)  {

        List<CustomPopupMenu.Item> actions = new ArrayList<>();
        actions.add(new CustomPopupMenu.Item(R.string.delete, new Runnable() {

            @Override
            public void run() {
                delete();
            }
        }));

        customPopupMenu = new CustomPopupMenu();
        customPopupMenu.show(activity, view, actions);
    }


    /**
     * Does nothing without a contentId. If the calendar id is null or its lookup gives null, the
     * flow also stops silently.
     */
    public void delete() {
        if(contentId != null){
            // When offline, this returns true and delete stops here. delete itself is passed as
            // the action to run again.
            if(EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    delete();
                }
            }, null)){
                return;
            }

            // Only plain values copied into finals leave the transaction. The dialogs that use
            // them run on the UI thread.
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if(calendarId != null){
                        EResource calendar = new ECalendarDAO().find(realm, calendarId);
                        if(calendar != null){
                            // Null titles and account names become "", so the message never shows
                            // null.
                            final String calendarTitle = calendar.getTitle() != null ? calendar.getTitle() : "";
                            final String calendarAccount = calendar.getAccountName() != null ? calendar.getAccountName() : "";

                            final boolean isWritableCalendar = calendar.isWritableCalendar();

                            final boolean isDefaultCalendar = calendar.isEdoCalendar();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Writable and the app's own calendar goes straight to
                                    // confirmation. Writable but other calendars pass the
                                    // "writableEvent" premium gate first. Non-writable calendars
                                    // get only an info dialog naming the calendar and account.
                                    if(isWritableCalendar) {

                                        if(isDefaultCalendar){
                                            deleteEventDialog();
                                        }else {
                                            AgendaUI.runPremiumFeature(activity, "writableEvent", new Runnable() {
                                                @Override
                                                public void run() {
                                                    deleteEventDialog();
                                                }
                                            });
                                        }

                                    }else {

                                        final EdoDialog edoDialog = new EdoDialog(activity, false);
                                        edoDialog.setTitle(calendarTitle);
                                        edoDialog.setMessage(Strings.get(R.string.nonWritableEvent, calendarTitle, calendarAccount));
                                        edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                edoDialog.dismiss();
                                            }
                                        });
                                        edoDialog.show();

                                    }

                                }
                            });

                        }
                    }
                }
            });
        }
    }

    /**
     * A single event gets a yes/no dialog that shows the title between doubled single quotes. A
     * recurring one gets two radio options with "delete this only" preselected.
     */
    private void deleteEventDialog() {
        if(recurrenceId == null){
            final EdoDialog edoDialog = new EdoDialog(activity, false);
            edoDialog.setMessage(Strings.get(R.string.doYouWantToRemoveName, "''"+((eventTitle != null) ? eventTitle : "")+"''"));
            edoDialog.setPositiveButtonText(R.string.delete);
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    executeDeleteEvent(false);
                }
            });
            edoDialog.show();

        }else {

            final EdoDialogRadioButton edoDialog = new EdoDialogRadioButton(activity, new int[]{R.string.deleteThisOnly, R.string.deleteAllOccurrences}, 0);
            edoDialog.setTitle(R.string.delete);
            edoDialog.setPositiveButtonText(R.string.delete);
            edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete all occurrences when option 0 ("this only") is not checked.
                    executeDeleteEvent(!edoDialog.isChecked(0));
                }
            });
            edoDialog.setNegativeButtonText(R.string.cancel);
            edoDialog.show();
        }
    }

    private void executeDeleteEvent(final boolean allOccurrences){

        // Without the event JSON no request is made and the loading indicator is never shown.
        if(originalEventEntity == null) return;

        // response.isOK() decides the outcome. A failure offers a retry that reruns delete() from
        // the connectivity check, and "no retry" has no action. A success reports to the listener
        // on the UI thread.
        final BaseServerDAO.WebTransaction webTransaction = new BaseServerDAO.WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                onOperationEnd(new Runnable() {
                    @Override
                    public void run() {
                        delete();
                    }
                }, null, new Runnable() {
                    @Override
                    public void run() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mOnCompletedListener != null)
                                    mOnCompletedListener.onCompleted(Actions.delete, (contentId != null)?contentId:instanceId);
                            }
                        });
                    }
                }, response.isOK());
            }
        };

        // Shown before the async work and dismissed in onOperationEnd.
        activity.loading.show(R.string.loading, R.string.delete);
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(allOccurrences){
                    if(originalEventEntity != null && recurrenceId != null){
                        new EEventDAO().deleteAllOccurrences(realm, recurrenceId, originalEventEntity, webTransaction);
                    }
                }else {
                    if(contentId != null)
                        new EEventDAO().delete(realm, ((instanceId != null)?instanceId:contentId), webTransaction);
                }
            }
        });
    }


    /**
     * On the UI thread it always dismisses the loading indicator first. Then it runs success, or
     * shows a retry dialog that runs retry or noRetry; any of these Runnables may be null.
     */
    public void onOperationEnd(final Runnable retry, final Runnable noRetry, final Runnable success, final boolean isSuccess){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loading.dismiss();

                if(isSuccess){
                    if(success != null)
                        success.run();
                }else {
                    EUIUtils.dialogRetry(activity, new Runnable() {
                        @Override
                        public void run() {
                            if(retry != null)
                                retry.run();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            if(noRetry != null)
                                noRetry.run();
                        }
                    });
                }
            }
        });
    }


    /**
     * Must be set before a delete finishes; with none set, success reports nothing.
     */
    public void setCompletedListener(OnCompletedListener onCompletedListener){
        this.mOnCompletedListener = onCompletedListener;
    }

}
