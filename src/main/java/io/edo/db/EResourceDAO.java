/*
 * Stores EResource entities in a Realm database through BaseDAO. Unless the DAO was built as
 * local, it also mirrors each change to the server by building an EActivity and passing it, with
 * the caller's WebTransaction, to executeRequestAsync. Most update methods hand an
 * UpdateTransaction to updateValues: its update step changes fields, and onUpdateCompleted then
 * builds an update or move activity from the changed resource. In most of these, the
 * parentLocation field becomes the activity's location when the resource has a parent, so a caller
 * sets it through the fluent setter before calling them. Query helpers search by text, recurrence
 * id, references and reminder trigger dates, and findParent pairs a resource with its parent.
 */
package io.edo.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;
import io.edo.db.support.EOperationParams;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class EResourceDAO extends BaseDAO<EResource> {
    public EResourceDAO() {}
    /**
     * Passes the flag to BaseDAO. When it is true, add, update and the completion callbacks below
     * only change the Realm copy and send no activity to the server.
     */
    public EResourceDAO(boolean local) {
        super(local);
    }

    /**
     * Location sent with update and move activities for resources that have a parent. It stays
     * null until setParentLocation is called, and every later call on this DAO instance shares it.
     */
    String parentLocation = null;

    public String getParentLocation() {
        return parentLocation;
    }

    /**
     * Returns this so the location can be set and the next call chained in one expression.
     */
    public EResourceDAO setParentLocation(String parentLocation) {
        this.parentLocation = parentLocation;
        return this;
    }

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    /**
     * For a file resource, reads the stored copy with the same id before BaseDAO.upsert overwrites
     * it, so its saved local uri carries over to the incoming entity. Other kinds, and files with
     * no stored copy or an empty uri, go straight to the normal upsert.
     */
    @Override
    public synchronized void upsert(Realm realm, EResource entity, BaseServerDAO.WebTransaction transaction) {
        final EResource eResource = (EResource) entity;
        // keep the local file uri of an already stored copy
        if (eResource.isFile()) {
            EResource e = find(realm, eResource.getId());
            if (e != null && Strings.isNotEmpty(e.getLocalUri())) {
                // The copy is made inside a Realm write transaction, which Realm requires for
                // changes to an object it manages.
                realm.beginTransaction();
                eResource.setLocalUri(e.getLocalUri());
                realm.commitTransaction();
            }
        }
        super.upsert(realm, entity, transaction);
    }

    /**
     * Works through a new local DAO, so the tag changes only in Realm and no activity reaches the
     * server, whatever this DAO's own local flag is. The update step ignores a null entity, and
     * the completion step does nothing.
     */
    public void setTagId(Realm realm, String id, final Integer tagId) {
        new EResourceDAO(true).updateValues(realm, id, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource entity) {
                if (entity != null) entity.setTag(tagId);
            }

            @Override
            public void onUpdateCompleted(EResource entity) {
            }
        });
    }

    /**
     * Saves with the plain upsert, then builds an insert activity with no location. The activity
     * is built even for a local DAO, but it is only sent when the DAO is not local.
     */
    public synchronized void add(Realm realm, EResource event, BaseServerDAO.WebTransaction transaction) {
        upsert(realm, event);
        EActivity a = EActivity.insertActivity(event, null);
        if (!local) executeRequestAsync(a, transaction);
    }

    /**
     * Saves the whole entity first, then sends an update activity. Its location is parentLocation
     * only when getParentId(0) is non-null, so a top-level resource sends a null location.
     */
    public synchronized void update(Realm realm, EResource event, BaseServerDAO.WebTransaction transaction) {
        upsert(realm, event, true, null);
        if (!local) {
            String l = event.getParentId(0) != null ? parentLocation : null;
            EActivity a = EActivity.updateActivity(event, l);
            executeRequestAsync(a, transaction);
        }
    }

    /**
     * Changes only the flags that are non-null: pinned true with archived null pins the resource
     * and leaves its archived state as it was. After the write, one update activity is sent,
     * carrying parentLocation only if the resource has a first parent.
     */
    public synchronized void updateStatus(Realm realm, String itemId, final Boolean pinned, final Boolean archived, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource e) {
                if (e != null) {
                    if (pinned != null) e.setPinned(pinned);
                    if (archived != null) e.setArchived(archived);
                }
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    String l = e.getParentId(0) != null ? parentLocation : null;
                    EActivity a = EActivity.updateActivity(e, l);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }

    /**
     * Same flow as the flag variant, except that it overwrites the status string, including with
     * null.
     */
    public synchronized void updateStatus(Realm realm, String itemId, final String status, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource e) {
                if (e != null) e.setStatus(status);
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    String l = e.getParentId(0) != null ? parentLocation : null;
                    EActivity a = EActivity.updateActivity(e, l);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }


    /**
     * Sets priority and colour in the same write. A null colour is stored as the empty string, so
     * this method never leaves the colour null.
     */
    public synchronized void updatePriority(Realm realm, String itemId, final int priority, final String color, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource item) {
                if (item != null) {
                    item.setPriority(priority);
                    item.setHexColor(color != null ? color : "");
                }
            }

            @Override
            public void onUpdateCompleted(EResource e) {

                if (e != null && !local) {
                    String l = null;
                    if (e.getParentId(0) != null) l = parentLocation;
                    EActivity a = EActivity.updateActivity(e, l);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }

    /**
     * Replaces the text, null included, and then sends an update activity with parentLocation for
     * a resource that has a first parent.
     */
    public synchronized void updateText(Realm realm, String itemId, final String text, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource e) {
                if (e != null) e.setText(text);
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    String l = e.getParentId(0) != null ? parentLocation : null;
                    EActivity a = EActivity.updateActivity(e, l);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }

    /**
     * Same flow as updateText, but it writes the name; the parameter called text holds the new
     * name.
     */
    public synchronized void updateName(Realm realm, String itemId, final String text, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource e) {
                if (e != null) e.setName(text);
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    String l = e.getParentId(0) != null ? parentLocation : null;
                    EActivity a = EActivity.updateActivity(e, l);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }

    /**
     * Clearing means a reminder of 0 and an empty colour. For a resource with no parent, the start
     * date 0 passes the non-negative check, so the move request carries a start date of 0.
     */
    public synchronized void clearReminder(Realm realm, String resourceId, BaseServerDAO.WebTransaction transaction) {
        updateReminder(realm, resourceId, 0, "", transaction);
    }

    /**
     * Writes the reminder time as the start date and stores the colour, with null stored as empty.
     * Unlike most updates here, the completion step looks at the first position's parent id
     * instead of getParentId(0) to choose the request.
     */
    public synchronized void updateReminder(Realm realm, String resourceId, final long reminder, final String color, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, resourceId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource item) {
                if (item != null) {
                    item.setStartDate(reminder);
                    item.setHexColor(color != null ? color : "");
                }
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null) {
                    // get(0) only runs when Lists.size reports at least one position. A positioned
                    // resource with a parent gets an update activity; any other resource gets a
                    // move request.
                    if (Lists.size(e.getPositions()) > 0 && e.getPositions().get(0).getParentId() != null) {
                        if (!local) {
                            EActivity a = EActivity.updateActivity(e, parentLocation);
                            executeRequestAsync(a, transaction);
                        }
                    } else if (!local) {
                        // With index -1 the activity has no index, and with a null destination id
                        // it has no destination id. The page date comes from
                        // EResource.convertToPageDate of the reminder and, like the reminder used
                        // as start date, goes in only if it is not negative.
                        executeAsyncMoveRequest(e, -1, null, EResource.convertToPageDate(reminder), reminder, transaction);
                    }
                }
            }
        });
    }

    /**
     * Passing null makes updateColor store the empty string.
     */
    public synchronized void clearColor(Realm realm, String resourceId, BaseServerDAO.WebTransaction transaction) {
        updateColor(realm, resourceId, null, transaction);
    }


    /**
     * Stores the colour, with null stored as empty, and then sends an update activity. Its
     * location is parentLocation only when the first position has a parent id, and null otherwise.
     */
    public synchronized void updateColor(Realm realm, String itemId, final String hexColor, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource e) {
                if (e != null) e.setHexColor(hexColor != null ? hexColor : "");
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    if (Lists.size(e.getPositions()) > 0 && e.getPositions().get(0).getParentId() != null) {
                        EActivity a = EActivity.updateActivity(e, parentLocation);
                        executeRequestAsync(a, transaction);
                    } else {
                        EActivity a = EActivity.updateActivity(e, null);
                        executeRequestAsync(a, transaction);
                    }
                }
            }
        });
    }

    /**
     * Points the resource at the given collection. Unlike the other updates, it sends the activity
     * with a null location even when the resource has a parent.
     */
    public synchronized void moveContentToCollection(Realm realm, String itemId, final EResource collection, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, itemId, new UpdateTransaction<EResource>() {
            @Override
            public void update(EResource item) {
                if (item != null) item.setCollection(collection);
            }

            @Override
            public void onUpdateCompleted(EResource e) {
                if (e != null && !local) {
                    EActivity a = EActivity.updateActivity(e, null);
                    executeRequestAsync(a, transaction);
                }
            }
        });
    }

    /**
     * pageDate comes from destination, and startDate comes from resource. resource must not be
     * null. Either value stays -1 when unknown, and -1 is left out of the request.
     */
    public synchronized void executeAsyncMoveRequest(EResource destination, EResource resource, int index, BaseServerDAO.WebTransaction transaction) {

        // With a null destination, or a destination without a page date, the page date stays -1
        // and is dropped by the overload that builds the request.
        long pageDate = -1;
        long startDate = -1;

        if (destination != null) {
            if (destination.getPageDate() != null) pageDate = destination.getPageDate();
        }

        if (resource.getLocalStartDate() != null) startDate = resource.getLocalStartDate();

        // For a reference, the start date of its first content replaces the resource's own. If
        // that content has no local start date, -1 is used.
        if (resource.isReference()) {
            EResource lr = resource.getFirstContent();
            // With no first content, the reference keeps its own local start date, or -1 if it has
            // none.
            if (lr != null) {
                startDate = lr.getLocalStartDate() != null ? lr.getLocalStartDate() : -1;
            }
        }

        // No destination id is sent, so the move is described only by the dates and by the index,
        // which goes in when it is 0 or more.
        executeAsyncMoveRequest(resource, index, null, pageDate, startDate, transaction);
    }

    /**
     * Looks the resource up by id first. An unknown id gives null, and the overload below then
     * sends nothing.
     */
    public synchronized void executeAsyncMoveRequest(Realm realm, String resourceId, int index, String destinationId, long par_destinationPageDate, final long startDate, BaseServerDAO.WebTransaction transaction) {
        EResource e = find(realm, resourceId);
        executeAsyncMoveRequest(e, index, destinationId, par_destinationPageDate, startDate, transaction);
    }

    /**
     * Moves by destination id alone: both dates are -1, so neither is put in the request.
     */
    public synchronized void executeAsyncMoveRequest(Realm realm, String resourceId, int index, String destinationId, BaseServerDAO.WebTransaction transaction) {
        executeAsyncMoveRequest(realm, resourceId, index, destinationId, -1, -1, transaction);
    }

    /**
     * Every other move overload ends here. Optional parts are set only when present: the index
     * when it is 0 or more, the destination id when non-null, and each date when it is 0 or more.
     * For example, index -1, a null id, page date 5 and start date -1 give params with only
     * destinationPageDate 5. A null item sends nothing.
     */
    public synchronized void executeAsyncMoveRequest(EResource item, int index, String destinationId, long destinationPageDate, long startDate, BaseServerDAO.WebTransaction transaction) {

        if (item != null) {
            EActivity a = new EActivity();
            a.setEvent("move");
            a.setEntity(item);
            if (index >= 0) a.setIndex(index);
            // The location is parentLocation only when the item has a first parent id, and null
            // otherwise.
            a.setSubEvent(item.getParentId(0) != null ? parentLocation : null);

            EOperationParams p = new EOperationParams();
            if (destinationId != null) {
                p.destinationId = destinationId;
            }

            if (destinationPageDate >= 0) {
                p.destinationPageDate = destinationPageDate;
            }

            if (startDate >= 0) {
                p.destinationStartDate = startDate;
            }

            a.setParams(p);

            executeRequestAsync(a, transaction);
        }
    }


    /**
     * When text is given, matches it case-insensitively in text, name or desc; with null text,
     * every resource of the listed kinds matches. Results are limited to seven kinds, sorted by
     * mDate with the newest first, and capped at limit rows.
     */
    public synchronized RealmResults<EResource> findByText(Realm realm, String text, long limit) {
        RealmQuery<EResource> query = query(realm);
        if (text != null) {
            query = query.beginGroup()
                    .contains("text", text, Case.INSENSITIVE)
                    .or().contains("name", text, Case.INSENSITIVE)
                    .or().contains("desc", text, Case.INSENSITIVE)
                    .endGroup();
        }
        // Realm joins this kind group to the text group with AND, because only an explicit or()
        // makes an OR.
        query = query.beginGroup()
                .equalTo("kind", "edo#task")
                .or().equalTo("kind", "edo#text")
                .or().equalTo("kind", "edo#file")
                .or().equalTo("kind", "edo#taskList")
                .or().equalTo("kind", "edo#project")
                .or().equalTo("kind", "edo#event")
                .or().equalTo("kind", "edo#link")
                .endGroup()
                .sort("mDate", Sort.DESCENDING)
                .limit(limit);

        return query.findAll();
    }

    /**
     * Returns every resource that shares the recurrence id.
     */
    public synchronized RealmResults<EResource> findByRecurrenceId(Realm realm, String recurrenceId) {
        return query(realm).equalTo("recurrenceId", recurrenceId).findAll();
    }

    /**
     * Uses the first parent slot, index 0, with addLocal true.
     */
    public synchronized ParentChild findParent(Realm realm, String childId) {
        return findParent(realm, childId, 0);
    }

    public synchronized ParentChild findParent(Realm realm, String childId, int index) {
        return findParent(realm, childId, index, true);
    }

    /**
     * Returns null when no stored resource has childId, whereas the overload that takes the child
     * itself always returns a ParentChild.
     */
    public synchronized ParentChild findParent(Realm realm, String childId, int index, boolean addLocal) {
        EResource child = find(realm, childId);
        if (child != null) return findParent(realm, child, index, addLocal);

        return null;
    }

    public synchronized ParentChild findParent(Realm realm, EResource child) {
        return findParent(realm, child, 0);
    }

    public synchronized ParentChild findParent(Realm realm, EResource child, int index) {
        return findParent(realm, child, index, true);
    }

    /**
     * The child must not be null, since getParentId is called on it. The result always holds the
     * child; parent stays null when there is no parent id at that index or no stored resource with
     * that id.
     */
    public synchronized ParentChild findParent(Realm realm, EResource child, int index, boolean addLocal) {
        ParentChild p = new ParentChild();
        p.child = child;

        String pId = child.getParentId(index);
        if (pId != null) p.parent = find(realm, pId);

        return p;
    }

    /**
     * A resource counts as a reference to eventId when one of the resources in its contents list
     * has that _id; Realm follows the link in the dotted field path.
     */
    public synchronized RealmResults<EResource> findAllReferences(Realm realm, String eventId) {
        return query(realm).equalTo("contents._id", eventId).findAll();
    }

    /**
     * Pairs each reference with its first parent. References with no parent id, or whose parent is
     * not stored, are left out, so the list can be shorter than the references. When there are
     * none, it is empty, not null.
     */
    public synchronized List<ParentChild> findAllParentsOfReferencesOf(Realm realm, String eventId) {
        List<ParentChild> parents = new ArrayList<ParentChild>();
        RealmResults<EResource> events = findAllReferences(realm, eventId);

        if (Lists.size(events) > 0) {
            for (EResource e : events) {
                String pId = e.getParentId(0);
                if (pId != null) {
                    ParentChild p = new ParentChild();
                    p.parent = find(realm, pId);
                    p.child = e;
                    if (p.parent != null) parents.add(p);
                }
            }
        }

        return parents;
    }

    /**
     * Holder returned by the findParent overloads and by findAllParentsOfReferencesOf; from
     * findParent, parent may be null.
     */
    public static class ParentChild {
        public EResource parent;
        public EResource child;
    }

    /**
     * Called once per request, with a null resource when no activity in the response held an
     * entity that parsed.
     */
    public interface ResourceResultListener {
        void onResult(EResponse response, EResource resource);
    }

    /**
     * Asks the server for the resource by id and kind and passes the first entity that parses to
     * the listener; nothing is written to Realm here. Activities with no entity, or whose entity
     * makes fromJson return null, are skipped.
     */
    public void getAsyncWithoutSave(EResource resource, final ResourceResultListener resultListener) {
        ERequest.asyncExecute(
                EActivity.findActivity(resource.getId(), resource.getKind()),
                new ERequest.ResponseListener() {
                    @Override
                    public void onResponse(EResponse response) {
                        EResource res = null;
                        if (response.activitiesCount() > 0) {
                            for (EActivity a : response.activities) {
                                if (a.getEntity() != null) {
                                    res = EResource.fromJson(a.getEntity());
                                    if (res != null) break;
                                }
                            }
                        }

                        resultListener.onResult(response, res);
                    }
                });
    }

    /**
     * Find all elements that have reminders that trigger in the given date range
     *
     * @param realm  the realm instance
     * @param minMSE the minimum required date
     * @param maxMSE the maximum required date
     * @return all elements with reminders that trigger in the given date range
     */
    public RealmResults<EResource> findAllReminders(Realm realm, long minMSE, long maxMSE) {
        // Both bounds are exclusive, so an alarm triggering exactly at minMSE or maxMSE does not
        // match. A resource matches through its own alarms or through alarms of any resource in
        // its contents list.
        return query(realm)
                .findAll()
                .where()
                .beginGroup()
                .lessThan("alarms.triggerDate", maxMSE)
                .and()
                .greaterThan("alarms.triggerDate", minMSE)
                .endGroup()
                .or()
                .beginGroup()
                .lessThan("contents.alarms.triggerDate", maxMSE)
                .and()
                .greaterThan("contents.alarms.triggerDate", minMSE)
                .endGroup()
                .findAll();

    }
}
