/*
 * Builds Realm queries over task resources and sends recurring-task requests to the server. Every
 * query starts from the inherited query narrowed to kind "edo#task", then can be narrowed further
 * to virtual tasks and to one page date. A refresh first checks connectivity, then deletes the
 * local virtual tasks, then asks the server asynchronously for recurrent tasks in a window of days
 * around a page date. Insert, update and delete of recurring tasks only build an EActivity and
 * send it with executeRequestAsync; the caller's WebTransaction receives the response.
 */
package io.edo.db;

import io.edo.api.edo.support.EResponse;
import io.edo.db.support.EOperationParams;
import io.edo.edomobile.App;
import io.edo.utils.AndroidOS;
import io.edo.utils.MSDate;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

public class ETaskDAO extends EResourceDAO {


    public ETaskDAO(){
        super();
    }

    public ETaskDAO(boolean persistChanges){
        super(persistChanges);
    }

    @Override
    public synchronized RealmQuery<EResource> query(Realm database) {
        // Each query in this class is built on this one, so every result is limited to task
        // resources.
        return super.query(database).equalTo("kind", "edo#task");
    }

    public synchronized RealmQuery<EResource> queryVirtual(Realm database) {
        return query(database).equalTo("type", "virtual");
    }

    public synchronized RealmQuery<EResource> queryVirtualByPageDate(Realm database, long date) {
        return queryVirtual(database).equalTo("date", date);
    }

    public void dropAllVirtualLocal(Realm database) {
        // Resets EEventDAO's checked-days state before every local virtual task is deleted; the
        // true flag and null callback go to the inherited delete unchanged.
        EEventDAO.resetCheckedDays(false);
        delete(database, queryVirtual(database), true, null);
    }

    public synchronized void dropAllVirtualAndRegetNeaToday(final Realm db, final WebTransaction transaction) {
        // Today is turned into a page date from the current time in milliseconds before the
        // refresh is delegated.
        Long today = EResource.convertToPageDate(System.currentTimeMillis());
        dropAllVirtualAndRegetNearPageDate(db, today, transaction);
    }

    /**
     * Local virtual tasks are dropped before the fetch starts. If the device is offline, nothing
     * is dropped and no fetch is made.
     */
    protected synchronized void dropAllVirtualAndRegetNearPageDate(final Realm db, long date, final WebTransaction transaction) {
        if(!AndroidOS.isInternetOn(App.getInstance())){
            return;
        }
        dropAllVirtualLocal(db);
        getNearPageDate(date, transaction);
    }

    public synchronized boolean getNearToday(final WebTransaction transaction) {
        Long today = EResource.convertToPageDate(System.currentTimeMillis());
        return getNearPageDate(today, transaction);
    }

    /**
     * The window is symmetric around the date; for example, with MAX_MONTHS_CACHED at 6 the offset
     * is -93 and the limit 93, and odd values are cut down by integer division (5 gives -77 and
     * 77).
     */
    public synchronized boolean getNearPageDate(final long date, final WebTransaction transaction) {
        // fetch half of the cached months before and after the given date
        return getNearPageDate(date, -(EEventDAO.MAX_MONTHS_CACHED*31/2), (EEventDAO.MAX_MONTHS_CACHED*31/2), transaction);
    }

    /**
     * Returns false without sending anything when offline; true only means the request was queued,
     * not that it finished.
     */
    public synchronized boolean getNearPageDate(final long date, final int offset, final int limit, final WebTransaction transaction) {
        EOperationParams param = new EOperationParams();
        param.date = date;
        param.offset = offset;
        param.limit = limit;
        param.timezone = MSDate.getDeviceTimezoneId();
        if(!AndroidOS.isInternetOn(App.getInstance())){
            return false;
        }
        EActivity activity = EActivity.findAllActivity("edo#task");
        activity.setSubEvent("recurrent");
        activity.setFilter(param);
        // The wrapper lets callers pass a null transaction; the response is forwarded unchanged
        // otherwise.
        executeRequestAsync(activity, new WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                if (transaction != null) {
                    transaction.onComplete(response);
                }
            }
        });
        return true;
    }

    /**
     * Filters results that are already loaded rather than opening a new database query, dropping
     * tasks whose status is "deleted".
     */
    public static RealmResults<EResource> filterByPageDate(RealmResults<EResource> tasks, long pageDate){
        return tasks
                .where()
                .notEqualTo("status", "deleted")
                .equalTo("date", pageDate)
                .findAll();
    }

    public synchronized void insertRecurring(Realm database, EResource task, WebTransaction transaction) {
        // Only a server request is sent here; nothing is written to Realm by this method.
        EActivity activity = EActivity.insertActivity(task, "recurrent");
        EOperationParams param = new EOperationParams();
        param.timezone = MSDate.getDeviceTimezoneId();
        activity.setParams(param);
        executeRequestAsync(activity, transaction);
    }

    public synchronized void updateRecurring(final Realm database, final EResource task, WebTransaction transaction) {
        EActivity activity = EActivity.updateActivity(task,"recurrent");
        EOperationParams param = new EOperationParams();
        param.timezone = MSDate.getDeviceTimezoneId();
        activity.setParams(param);
        executeRequestAsync(activity, transaction);
    }

    public synchronized void deleteRecurring(final EResource task, WebTransaction transaction) {

        String recurId = task.getRecurrenceId();

        // A task without a recurrence id returns here, and the transaction is never called.
        if(recurId == null){
            return;
        }

        EActivity activity = EActivity.deleteActivity(task);

        // the delete targets the whole recurrence, not the single task
        activity.setEntityId(recurId);
        activity.setSubEvent("recurrent");

        executeRequestAsync(activity, transaction);
    }

    /**
     * Uses the two-argument delete and, unlike dropAllVirtualLocal, leaves the EEventDAO
     * checked-days state untouched.
     */
    public void deleteVirtualByPageDate(Realm database, long pageDate) {
        delete(database, queryVirtualByPageDate(database, pageDate));
    }
}
