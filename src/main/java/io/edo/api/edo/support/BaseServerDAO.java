/*
 * Base class for objects that send entity changes and lookups to the server as request activities.
 * Each public operation builds an activity and passes it to executeRequestAsync. That runs
 * executeRequest inside a DBManager.async transaction. executeRequest records the activity locally
 * unless it is a retry, sends it through ERequest.asyncExecute, and on reply applies the returned
 * activities in a DBManager.sync transaction before calling the optional WebTransaction. All
 * methods synchronize on the instance.
 */
package io.edo.api.edo.support;

import io.edo.db.EActivity;
import io.edo.db.EActivityDAO;
import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.utils.Lists;
import io.realm.Realm;

import java.util.List;

abstract public class BaseServerDAO {

    public interface WebTransaction {
        public abstract void onComplete(EResponse response);
    }

    public synchronized void upsertToServer(EEntity entity, WebTransaction transaction) {
        executeRequestAsync(EActivity.insertActivity(entity, null), transaction);
    }

    /**
     * A null or empty list sends nothing and the callback is never called. The entity kind for the
     * whole batch is taken from the first entity.
     */
    public synchronized void upsertAllToServer(List<EEntity> entities, WebTransaction transaction) {
        if(Lists.size(entities) > 0) {
            executeRequestAsync(EActivity.insertAllActivity(entities, entities.get(0).getKind(), null), transaction);
        }
    }

    public synchronized void updateValuesToServer() {
    }

    public synchronized void deleteFromServer(EEntity entity, WebTransaction transaction) {
        executeRequestAsync(EActivity.deleteActivity(entity), transaction);
    }

    public synchronized void get(String entityKind, String entityId, WebTransaction transaction) {
        executeRequestAsync(EActivity.findActivity(entityKind, entityId), transaction);
    }

    public synchronized void getAll(String entityKind, WebTransaction transaction) {
        executeRequestAsync(EActivity.findAllActivity(entityKind), transaction);
    }

    public synchronized void executeRequestAsync(final EActivity requestActivity, final WebTransaction transaction) {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                executeRequest(realm, requestActivity, transaction);
            }
        });
    }

    public synchronized void executeRequest(Realm realm, EActivity requestActivity, final WebTransaction transaction) {

        // Activities already marked for retry skip the local write; every other activity is
        // recorded or updated with client status 0 before it is sent.
        if(!requestActivity.hasRetryStatus()) {
            new EActivityDAO(true).updateClientStatusOrAdd(realm, requestActivity, 0);
        }

        ERequest.asyncExecute(requestActivity, new ERequest.ResponseListener() {
            @Override
            public void onResponse(final EResponse response) {
                // The reply arrives on ERequest's worker thread, so it is applied in a synchronous
                // database transaction, and the callback runs inside that same transaction.
                DBManager.sync(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        EResponse ret = processResponse(realm, response);
                        if(transaction != null) {
                            transaction.onComplete(ret);
                        }
                    }
                });

            }
        });
    }

    /**
     * Applies each returned activity to the local database and returns the same response object.
     */
    public synchronized EResponse processResponse(Realm realm, EResponse response) {


        if(response.activitiesCount() > 0) {
            for (EActivity activity : response.activities) {
                EActivityDAO.processActivity(realm, activity);
            }
        }

        return response;
    }
}
