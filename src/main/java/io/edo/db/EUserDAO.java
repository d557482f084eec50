/*
 * Reads and changes the contact marked as the current user in Realm. A temporary current user can
 * be stored as a placeholder, and saveCurrentUser deletes every temporary user before storing the
 * real one. Each preference setter follows one pattern: updateValues runs on the current-user
 * query, update creates the EPreference object if it is missing and sets one field, then
 * onUpdateCompleted sends an update activity to the server unless the inherited local flag is set,
 * and always reloads CurrentUser. getUser fetches the contact from the server and reloads
 * CurrentUser before calling back.
 */
package io.edo.db;

import io.edo.api.edo.support.EResponse;
import io.edo.db.support.CurrentUser;
import io.edo.utils.MSDate;
import io.realm.Realm;
import io.realm.RealmQuery;

public class EUserDAO extends EContactDAO {


    public EUserDAO(){
        super();
    }

    public EUserDAO(boolean persistChanges){
        super(persistChanges);
    }


    /**
     * Matches every contact flagged isCurrentUser; callers that need one user take the first
     * match.
     */
    public synchronized RealmQuery<EContact> currentUserQuery(Realm database){
        return super.query(database)
                .equalTo("isCurrentUser", true);
    }


    public synchronized EContact findCurrentUser(final Realm db) {
        RealmQuery<EContact> query = currentUserQuery(db);
        // findFirst returns null when no contact is flagged, so callers must handle a missing
        // user.
        EContact user = query.findFirst();
        return user;
    }

    public static synchronized void saveTempUser(Realm db){
        // The method is static, so it creates its own persisting DAO instead of using an instance.
        EContactDAO dao = new EContactDAO(true);

        EContact tmpUser = new EContact();
        tmpUser.setcDate(System.currentTimeMillis());
        tmpUser.setmDate(System.currentTimeMillis());
        tmpUser.setIsEdoUser(true);
        tmpUser.setCurrentUser(true);
        tmpUser.setIsTempUser(true);

        dao.upsert(db, tmpUser);
    }

    public static synchronized void saveCurrentUser(Realm db, EContact user){
        EContactDAO dao = new EContactDAO(true);

        // Every temporary user is deleted and the cached current user is removed before the real
        // user is upserted.
        dao.delete(db, dao.query(db).equalTo("isTempUser", true));
        CurrentUser.remove();

        dao.upsert(db, user);
    }


    public synchronized void setExternalCalendarSync(final Realm db, final boolean syncCalendar){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        // createObject makes a managed EPreference in the same Realm; Realm allows
                        // this only inside a write transaction, so update must run in one.
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    contact.getPreferences().setExternalCalendarSyncActivated(syncCalendar);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        // The whole contact is sent as an update with no sub-event and no
                        // callback, so the caller gets no server response from this setter.
                        executeRequestAsync(EActivity.updateActivity(contact, null), null);
                    }
                }
                // Runs even when the contact is null or the change is local, so the cached user is
                // refreshed after every attempt.
                CurrentUser.reload();
            }
        });

    }

    public synchronized void setTimezone(final Realm db, final String timezone){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    // Stores the timezone string as given; no check is made on its format here.
                    contact.getPreferences().setTZ(timezone);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        executeRequestAsync(EActivity.updateActivity(contact, null), null);
                    }
                }
                CurrentUser.reload();
            }
        });

    }


    public synchronized void updateDateFormat(final Realm db, final String dateFormat){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    contact.getPreferences().setDF(dateFormat);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        executeRequestAsync(EActivity.updateActivity(contact, null), null);
                    }
                }
                CurrentUser.reload();
            }
        });

    }

    public synchronized void updateTimeFormat(final Realm db, final String timeFormat){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    // Like the other setters, a missing preferences object is created first so
                    // this field is never set on null.
                    contact.getPreferences().setTF(timeFormat);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        executeRequestAsync(EActivity.updateActivity(contact, null), null);
                    }
                }
                CurrentUser.reload();
            }
        });

    }

    public synchronized void updateWeekStartsOnMonday(final Realm db, final boolean weekStartsOnMonday){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    contact.getPreferences().setWeekStartsOnMonday(weekStartsOnMonday);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        executeRequestAsync(EActivity.updateActivity(contact, null), null);
                    }
                }
                CurrentUser.reload();
            }
        });

    }


    public synchronized void updateAutoMoveUnfinished(final Realm db, final boolean isAutoMoveUnfinished, final WebTransaction transaction){
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    // the device timezone is sent along with the auto-move setting
                    contact.getPreferences().setTZ(MSDate.getDeviceTimezoneId());

                    contact.getPreferences().setAutoMoveUnfinished(isAutoMoveUnfinished);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        // Only this setter and setCustomColor pass the caller's transaction on;
                        // when the contact is null or the change is local, that transaction is
                        // never called.
                        executeRequestAsync(EActivity.updateActivity(contact, null), transaction);
                    }
                }
                CurrentUser.reload();
            }
        });

    }

    public synchronized void setCustomColor(final Realm db, final int index, final String color, final WebTransaction transaction) {
        updateValues(db, currentUserQuery(db), new UpdateTransaction<EContact>() {
            @Override
            public void update(EContact contact) {
                if(contact != null){
                    if(contact.getPreferences() == null){
                        contact.setPreferences(db.createObject(EPreference.class));
                    }
                    // The index picks which user color slot is replaced; its range is checked, if
                    // at all, by EPreference.
                    contact.getPreferences().setUserColor(index, color);
                }
            }

            @Override
            public void onUpdateCompleted(EContact contact) {
                if(contact != null) {
                    if (!local) {
                        executeRequestAsync(EActivity.updateActivity(contact, null), transaction);
                    }
                }
                CurrentUser.reload();
            }
        });
    }

    public synchronized void getUser(final WebTransaction transaction) {
        executeRequestAsync(EActivity.findActivity(null, "edo#contact"), new WebTransaction() {
            @Override
            public void onComplete(EResponse response) {
                // CurrentUser is reloaded before the caller's transaction runs, so the callback
                // reads the refreshed user.
                CurrentUser.reload();

                if(transaction != null) {
                    transaction.onComplete(response);
                }
            }
        });
    }
}
