/*
 * Data access for EContainer records: it finds containers by kind in Realm, inserts resources into
 * them, and then reports each insert. Each insert method runs BaseDAO.updateValues with a kind
 * query and an UpdateTransaction. Its update callback picks the target list on the model, and its
 * onUpdateCompleted either sends an insert EActivity through executeRequestAsync or, in local
 * mode, reports HTTP 200 to the transaction. Every public method is synchronized on the DAO
 * instance, so calls on one instance do not run concurrently.
 */
package io.edo.db;

import java.net.HttpURLConnection;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.realm.Realm;
import io.realm.RealmQuery;

public class EContainerDAO extends BaseDAO<EContainer> {

    public EContainerDAO() {
        super();
    }

    /**
     * The insert methods below read an inherited local field; when it is true, they report HTTP
     * 200 to the transaction instead of sending an activity.
     */
    public EContainerDAO(boolean local) {
        super(local);
    }

    @Override
    public Class<EContainer> getModelClass() {
        return EContainer.class;
    }

    /**
     * Each of these queries narrows the base query to one container kind by exact match on the
     * kind field.
     */
    public synchronized RealmQuery<EContainer> topicsQuery(Realm realm) {
        return super.query(realm).equalTo("kind", EContainer.KIND_TOPIC);
    }

    public synchronized RealmQuery<EContainer> homeQuery(Realm realm) {
        return super.query(realm).equalTo("kind", EContainer.KIND_HOME);
    }

    public synchronized RealmQuery<EContainer> pinnedQuery(Realm realm) {
        return super.query(realm).equalTo("kind", EContainer.KIND_PINNED);
    }

    /**
     * Uses index 0, so the resource is placed at index 0 of the home list, and the activity that
     * is sent also carries index 0.
     */
    public synchronized void addContentToHome(Realm realm, final EResource resource, final BaseServerDAO.WebTransaction transaction) {
        addContentToContainer(realm, EContainer.KIND_HOME, 0, resource, transaction);
    }

    /**
     * The list is chosen by resource type: a task goes to routines when isOriginal is true and to
     * tasks otherwise, text goes to notes, and task lists and projects go to their own lists. Any
     * other type leaves the container unchanged. Example: an original task with index 2 calls
     * addRoutine(2, resource).
     */
    public synchronized void addContentToContainer(Realm realm, String containerKind, final int index, final EResource resource, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, super.query(realm).equalTo("kind", containerKind), new UpdateTransaction<EContainer>() {
            @Override
            public void update(EContainer model) {
                if (model!=null) {
                    if (resource.isTask()) {
                        // For index -1 the one-argument add is called, and it passes -1 itself, so
                        // both branches reach the same insertOrReplace call.
                        if (index == -1) {
                            if (resource.isOriginal()) {
                                model.addRoutine(resource);
                            } else {
                                model.addTask(resource);
                            }
                        } else {
                            if (resource.isOriginal()) {
                                model.addRoutine(index, resource);
                            } else {
                                model.addTask(index, resource);
                            }
                        }
                    } else if (resource.isTextContent()) {
                        if (index == -1) {
                            model.addNote(resource);
                        } else {
                            model.addNote(index, resource);
                        }
                    } else if (resource.isTaskList()) {
                        if (index == -1) {
                            model.addTaskList(resource);
                        } else {
                            model.addTaskList(index, resource);
                        }
                    } else if (resource.isProject()) {
                        if (index == -1) {
                            model.addProject(resource);
                        } else {
                            model.addProject(index, resource);
                        }
                    }
                }
            }

            @Override
            public void onUpdateCompleted(EContainer model) {
                // Does not check whether a list was changed, so an unmatched resource type still
                // produces an activity or an HTTP 200 reply. The activity has a null location, and
                // it gets an index only when index is 0 or more, so -1 is never set on it.
                if (!local) {
                    EActivity activity = EActivity.insertActivity(resource, null);
                    if (index >= 0) {
                        activity.setIndex(index);
                    }
                    executeRequestAsync(activity, transaction);
                } else if (transaction != null) {
                    transaction.onComplete(new EResponse(HttpURLConnection.HTTP_OK));
                }
            }
        });
    }

    /**
     * Same index 0 placement as addContentToHome, but into the collection list named by
     * parentLocation.
     */
    public synchronized void addCollectionToHome(Realm realm, EResource resource, String parentLocation, BaseServerDAO.WebTransaction transaction) {
        addCollectionToContainer(realm, EContainer.KIND_HOME, 0, resource, parentLocation, transaction);
    }

    public synchronized void addCollectionToContainer(Realm realm, String containerKind, final int index, final EResource resource, final String parentLocation, final BaseServerDAO.WebTransaction transaction) {
        updateValues(realm, super.query(realm).equalTo("kind", containerKind), new UpdateTransaction<EContainer>() {
            @Override
            public void update(EContainer model) {
                if (model!=null) {
                    // parentLocation is matched against four exact strings; any other value leaves
                    // the container unchanged, although onUpdateCompleted still runs its branch.
                    if ("tasks_collection".equals(parentLocation)) {
                        if (index==-1) {
                            model.addTasksCollection(resource);
                        } else {
                            model.addTasksCollection(index, resource);
                        }
                    } else if ("notes_collection".equals(parentLocation)) {
                        if (index==-1) {
                            model.addNotesCollection(resource);
                        } else {
                            model.addNotesCollection(index, resource);
                        }
                    } else if ("tasklists_collection".equals(parentLocation)) {
                        if (index==-1) {
                            model.addTaskListsCollection(resource);
                        } else {
                            model.addTaskListsCollection(index, resource);
                        }
                    } else if ("projects_collection".equals(parentLocation)) {
                        if (index==-1) {
                            model.addProjectsCollection(resource);
                        } else {
                            model.addProjectsCollection(index, resource);
                        }
                    }
                }
            }

            @Override
            public void onUpdateCompleted(EContainer model) {
                if (!local) {
                    // Unlike content inserts, the activity here carries parentLocation, so the
                    // request says which collection list was targeted.
                    EActivity activity = EActivity.insertActivity(resource, parentLocation);
                    if (index >= 0) {
                        activity.setIndex(index);
                    }
                    executeRequestAsync(activity, transaction);
                } else if (transaction != null) {
                    transaction.onComplete(new EResponse(HttpURLConnection.HTTP_OK));
                }
            }
        });
    }

    /**
     * Only sends a find activity for the kind, with null as its first argument. Nothing is read
     * from or written to Realm here, and the result goes to the transaction.
     */
    public synchronized void getContainerByKind(String kind, BaseServerDAO.WebTransaction transaction) {
        executeRequestAsync(EActivity.findActivity(null, kind), transaction);
    }
}
