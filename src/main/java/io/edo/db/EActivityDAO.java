/*
 * Stores activities in Realm and applies server activities to the local database. processActivity
 * is the central path: it handles sync, recurrent and routine cases first, then on success saves
 * the activity as complete unless already persisted and routes its single entity or entity array
 * by kind to the resource, contact, container or permission DAO. Retryable errors are saved on the
 * retry queue and other errors remove the record. findAllActivitiesNotCompleted returns those
 * queued records, updateClientStatusOrAdd changes or inserts a record's status, and
 * showNotification displays a notification from an activity while the app is in the foreground.
 */
package io.edo.db;

import io.edo.db.support.CurrentUser;
import io.edo.edomobile.App;
import io.edo.ui.utils.PushNotifications;
import io.edo.utils.Foreground;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.Sort;

import java.util.List;

public class EActivityDAO extends BaseDAO<EActivity> {

    /**
     * One-shot flag: the next sync activity clears it and is skipped without other changes.
     */
    static public boolean STOP_SYNC = false;

    public EActivityDAO(){super();}
    public EActivityDAO(boolean local){super(local);}

    @Override
    public Class<EActivity> getModelClass() {
        return EActivity.class;
    }

    /**
     * Selects records whose status is null or STATUS_ON_RETRY_QUEUE, so complete and in-progress
     * records are excluded, sorted ascending by id.
     */
    public List<EActivity> findAllActivitiesNotCompleted(Realm db){

        return query(db)
                .beginGroup()
                .isNull(EActivity.FIELD_CLIENT_STATUS)
                .or()
                .equalTo(EActivity.FIELD_CLIENT_STATUS, EActivity.STATUS_ON_RETRY_QUEUE)
                .endGroup()
                .findAll()
                .sort("_id", Sort.ASCENDING);

    }

    /**
     * Static synchronized, so both overloads share the class lock and only one activity is applied
     * at a time.
     */
    static public synchronized boolean processActivity(Realm db, EActivity activity){
        return processActivity(db, activity, false);
    }

    /**
     * Returns false only when db is null; every other path returns true, even when nothing is
     * written.
     */
    static public synchronized boolean processActivity(Realm db, EActivity activity, boolean isAlreadyPersisted){

        if(db == null){
            return false;
        }

        //ignore alarms processing if snoozed
        if(activity.isAlarmEvent() && activity.sn){
            return true;
        }

        if(activity.isSyncEvent()){
            if(STOP_SYNC){
                STOP_SYNC = false;
                return true;
            }
            // A calendar sync drops local events and re-fetches calendars, then returns without
            // storing the activity.
            if("edo#calendar".equals(activity.getEntityKind())){
                //delete all the local events
                new EEventDAO().dropAllLocal(db);
                //delete and reget all the calendar
                new ECalendarDAO().dropAllAndReget(db, null);
                //block further request processing
                return true;
            }
        }

        //recurrent changes drop virtual tasks and reget them
        if( activity.isRecurrentSubEvent() &&
            !EActivity.EVENT_LIST.equals(activity.getEvent()) &&
            !EActivity.EVENT_GET.equals(activity.getEvent())){
            // Any recurrent sub event except list and get rebuilds virtual tasks instead of
            // applying the entity, and the activity is not stored.
            new ETaskDAO().dropAllVirtualAndRegetNeaToday(db, null);
            return true;
        }

        // Routine sub events are acknowledged with no local change.
        if(activity.isRoutineSubEvent()){
            return true;
        }

        //manage response code messages
        if(!activity.hasError()){
            // Callers that already stored the record pass true to avoid writing it twice;
            // otherwise it is saved as complete before its entity is applied.
            if(!isAlreadyPersisted) {
                activity.setClientStatus(EActivity.STATUS_COMPLETE);
                new EActivityDAO(true).upsert(db, activity);
            }
            if(activity.getEntity() != null){
                //resolve single entity activity
                if(EResource.has(activity.getEntityKind())){
                    if(Strings.isNotEmpty(activity.reid)){
                        new EResourceDAO(true).delete(db, activity.reid);
                    }
                    // Deleting an event removes its local occurrences using the entity id as the
                    // recurrence id; other resource kinds are deleted by id.
                    if (activity.isDeleteEvent()) {
                        if(activity.isEventEntity()){
                            new EEventDAO(true).deleteLocalByRecurrenceId(db, activity.getEntityId());
                            EEventDAO.resetCheckedDays(false);
                        }else {
                            new EResourceDAO(true).delete(db, activity.getEntityId());
                        }
                    } else if(activity.isEventEntity()){
                        // Existing occurrences of the same recurrence are removed before the new
                        // data is stored.
                        EEventDAO.resetCheckedDays(false);
                        if (activity.getEntity() != null) {
                            EResource source = EResource.fromJson(activity.getEntity());
                            if(source != null){
                                String recurrenceId = source.getRecurrenceId();
                                if(recurrenceId != null){
                                    new EEventDAO(true).deleteLocalByRecurrenceId(db, recurrenceId);
                                }
                                // A recurrent source whose id equals its recurrence id is not
                                // stored, while single events and individual occurrences are
                                // upserted.
                                if(!source.isRecurrent() || !source.getId().equals(source.getRecurrenceId())){
                                    new EResourceDAO(true).upsert(db, activity.getEntity());
                                }
                            }
                        }
                    } else if (activity.isInsertEvent()) {
                        EResource source = EResource.fromJson(activity.getEntity());
                        if(source != null) {
                            //a page has been added should remove any virtual
                            if(source.isPage() && source.getPageDate() != null){
                                new ETaskDAO(true).deleteVirtualByPageDate(db, source.getPageDate());
                            }
                            // Both values are read at index 0; the sub event then decides the
                            // target, checked in the order content, attachment, collection,
                            // container content, with a plain upsert as fallback.
                            String parent = source.getParentId(0);
                            String containerId = source.getContainerKind(0);
                            if(activity.isContentSubEvent()){
                                new EContentDAO(true).addContent(db, parent, activity.getIndex(), source, null);
                            }else if(activity.isAttachSubEvent()){
                                new EAttachmentDAO(true).addAttachment(db, parent, activity.getIndex(), source, null);
                            }else if(activity.isCollectionSubEvent() && containerId != null){
                                new EContainerDAO(true).addCollectionToContainer(db, containerId, activity.getIndex(), source, activity.getSubEvent(), null);
                            }else if(containerId != null && EContainer.isContainerContent(activity.getEntityKind())){
                                new EContainerDAO(true).addContentToContainer(db, containerId, activity.getIndex(), source, null);
                            }else{
                                new EResourceDAO(true).upsert(db, source);
                            }
                        }
                    } else {
                        new EResourceDAO(true).upsert(db, activity.getEntity());
                    }
                    // With a tag id, the tag is set on the parent id of the entity's first
                    // position.
                    if(activity.getTagId() != null){
                        EResource source = EResource.fromJson(activity.getEntity());
                        if(source != null) {
                            String id = source.getPositions().get(0).getParentId();
                            new EResourceDAO().setTagId(db, id, activity.getTagId());
                        }
                    }
                }else if(EContact.has(activity.getEntityKind())){
                    if(activity.isDeleteEvent()) {
                        new EContactDAO(true).delete(db, activity.getEntityId());
                    }else{
                        new EContactDAO(true).upsert(db, activity.getEntity());
                    }
                    //check if it is the current user and update it
                    if(activity.getEntityId() != null && activity.getEntityId().equals(CurrentUser.getId())){
                        //force reload
                        CurrentUser.reload();
                    }
                }else if(EContainer.has(activity.getEntityKind())){
                    if(activity.isDeleteEvent()) {
                        new EContainerDAO(true).delete(db, activity.getEntityId());
                    }else{
                        new EContainerDAO(true).upsert(db, activity.getEntity());
                    }
                }else if(EPermission.has(activity.getEntityKind())){
                    if(activity.isDeleteEvent()){
                        new EPermissionDAO(true).delete(db, activity.getEntityId());
                    }else{
                        new EPermissionDAO(true).upsert(db, activity.getEntity());
                    }
                }
            }else if(activity.getEntities() != null){
                //resolve multi entities activity
                if(EResource.has(activity.getEntityKind())){
                    // Deletes with an entity array change nothing for any kind; other events
                    // upsert the whole array.
                    if(!activity.isDeleteEvent()){
                        if(activity.isInsertEvent()){
                            //content and attachment inserts are not stored
                            if(!activity.isContentSubEvent() && !activity.isAttachSubEvent()){
                                new EResourceDAO(true).upsertAll(db, activity.getEntities());
                            }
                        }else {
                            new EResourceDAO(true).upsertAll(db, activity.getEntities());
                        }
                    }
                }else if(EContact.has(activity.getEntityKind())){
                    if(!activity.isDeleteEvent()){
                        new EContactDAO(true).upsertAll(db, activity.getEntities());
                    }
                }else if(EContainer.has(activity.getEntityKind())){
                    if(!activity.isDeleteEvent()){
                        new EContainerDAO(true).upsertAll(db, activity.getEntities());
                    }
                }else if(EPermission.has(activity.getEntityKind())) {
                    if(!activity.isDeleteEvent()){
                        new EPermissionDAO(true).upsertAll(db, activity.getEntities());
                    }
                }
            }
        }else if(activity.hasErrorRetry()){
            // Null already counts as retry, so only a complete or in-progress record is reset;
            // e.g. error 503 on a complete record puts it back on the retry queue.
            if(!activity.hasRetryStatus()){
                activity.setClientStatus(EActivity.STATUS_ON_RETRY_QUEUE);
            }
            new EActivityDAO(true).upsert(db, activity);
        }else{
            // Errors from 300 to 500 are final: the record is removed by id.
            new EActivityDAO(true).delete(db, activity.getId());
        }

        return true;
    }

    /**
     * update changes the stored record's status when one is found; onUpdateCompleted stores the
     * passed activity with the new status when current is null, so the status is set in either
     * case.
     */
    public synchronized void updateClientStatusOrAdd(Realm db, final EActivity activity, final int clientStatus){
        updateValues(db, activity.getId(), new BaseDAO.UpdateTransaction<EActivity>() {
            @Override
            public void update(EActivity current) {
                if(current != null) {
                    current.setClientStatus(clientStatus);
                }
            }

            @Override
            public void onUpdateCompleted(EActivity current) {
                //not stored yet: add it
                if(current == null) {
                    activity.setClientStatus(clientStatus);
                    EActivityDAO.this.upsert(db, activity);
                }
            }
        });
    }

    /**
     * The entity's first UI color is used when the payload parses to a resource with a color; cd
     * becomes the displayed time string and rn's hashCode is the first argument to show.
     */
    static public void showNotification(EActivity result){

            //show only while the app is in foreground
            if(Foreground.is()){

                Integer color = null;
                EResource resource = EResource.fromJson(result.getEntity());
                if(resource != null && resource.hasColor()) {
                    color = resource.getUIColor(0);
                }

                MSDate lastAlarmDate = new MSDate(result.cd);

                PushNotifications.show(result.rn.hashCode(),
                        "PushNotifications",
                        App.getInstance().getNotificationIconResource(),
                        lastAlarmDate.getTimeString(),
                        result.rn,
                        null,
                        color,
                        true,
                        true);
            }
    }

}
