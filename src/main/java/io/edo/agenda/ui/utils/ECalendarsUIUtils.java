/*
 * Lets the user review external calendar services and add or remove them through a bottom sheet.
 * showCalendars checks connectivity, fetches all services asynchronously and builds the sheet from
 * those that are calendars. Tapping a calendar opens removeCalendar's confirmation, and tapping
 * the add entry is handed to the caller. Removal drops local events and calendars in a database
 * transaction, then asks for the service to be deleted and shows the result in a snackbar.
 * Callbacks post their UI work with runOnUiThread.
 */
package io.edo.agenda.ui.utils;

import android.view.MenuItem;
import android.view.View;

import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.BottomSheetMenuDialog;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import io.edo.agenda.R;
import io.edo.db.ECalendarDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EService;
import io.edo.db.EServiceDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.EUIUtils;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class ECalendarsUIUtils {

    public interface OnCalendarSelectListener {
        /**
         * Called when the add entry is tapped, with the number of calendar services listed in the
         * sheet.
         */
        void onAddNew(int count);
    }

    public void showCalendars(final BaseActivity activity, final OnCalendarSelectListener onCalendarSelectListener) {
        // When offline, the dialog's retry Runnable calls showCalendars again from the start.
        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
            @Override
            public void run() {
                showCalendars(activity, onCalendarSelectListener);
            }
        }, null))
            return;

        final BottomSheetBuilder bottomSheetBuilder= new BottomSheetBuilder(activity);

        bottomSheetBuilder.addTitleItem(Strings.get(R.string.manageExternalCalendars));
        // The add entry uses its string id as the item id, and the click handler tests for that id
        // first.
        bottomSheetBuilder.addItem(R.string.addNewCalendar, Strings.get(R.string.addNewCalendar), activity.getResources().getDrawable(R.mipmap.ic_plus_math));
        bottomSheetBuilder.addDividerItem();

        // The loading indicator stays up until the services response has built the sheet.
        activity.loading.show(R.string.loading, R.string.loading);

        new EServiceDAO().getAll(new EServiceDAO.ResultListener() {
            @Override
            public void onResponse(int code, EService[] services) {
                final List<EService> calendars =new ArrayList<>();
                // Only calendar services are kept, and each item id is the index in calendars. For
                // services [calendar A, other, calendar B] the ids are 0 and 1, and tapping 1
                // removes calendar B.
                if (services.length > 0) {
                    for (int i = 0; i < services.length; i++) {
                        EService service = services[i];
                        if (service.isCalendar()) {
                            calendars.add(service);
                            // item id is the position in calendars, used on click
                            bottomSheetBuilder.addItem(calendars.size() - 1, service.getEmailAddress(), activity.getResources().getDrawable(R.mipmap.ic_act_close));
                        }
                    }
                }

                bottomSheetBuilder.setItemClickListener(new BottomSheetItemClickListener() {
                    @Override
                    public void onBottomSheetItemClick(MenuItem item) {
                        final int id=item.getItemId();
                        if (id== R.string.addNewCalendar)
                            onCalendarSelectListener.onAddNew(calendars.size());
                        else if (Lists.size(calendars)>id)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    removeCalendar(activity, calendars.get(id));
                                }
                            });
                    }
                });

                // The response can arrive off the UI thread, so the dialog is created and shown on
                // the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BottomSheetMenuDialog bottomSheetDialog= bottomSheetBuilder.createDialog();
                        activity.loading.dismiss();
                        bottomSheetDialog.show();
                    }
                });
            }
        });


    }


    public void removeCalendar(final BaseActivity activity, final EService calendar) {
        // A null calendar returns without showing a dialog.
        if (calendar == null)
            return;
        final EdoDialog dialog= new EdoDialog(activity, false);
        dialog.setTitle(calendar.getEmailAddress());
        dialog.setMessage(Strings.get(R.string.doYouWantToRemoveThisCalendar));
        dialog.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // If offline, the retry Runnable repeats this same click, including the check.
                if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        onClick(v);
                    }
                }, null))
                    return;

                activity.loading.show(R.string.loading, R.string.loading);

                // Inside the transaction, all local events and calendars are dropped before the
                // service delete is requested, so the local data is cleared whatever the delete
                // returns.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        new EEventDAO().dropAllLocal(realm);
                        new ECalendarDAO().dropAllLocal(realm);

                        new EServiceDAO().delete(calendar, new EServiceDAO.ResultListener() {
                            @Override
                            public void onResponse(final int code, EService[] ans) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.loading.dismiss();
                                        // Only code 200 counts as success; any other code shows
                                        // the retry message.
                                        if (code == 200)
                                            activity.showSnackbar(R.string.done, 0);
                                        else
                                            activity.showSnackbar(R.string.errorRetry, 0);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
    }
}
