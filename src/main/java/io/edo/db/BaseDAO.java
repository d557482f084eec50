/*
 * Generic Realm data access for one model class, named by getModelClass, that also mirrors changes
 * to a server through the BaseServerDAO methods. Every write goes through write, which joins a
 * transaction already open on the Realm or opens its own, so these methods can be called inside an
 * outer transaction. Object upserts and deletes forward the entities to the server unless the DAO
 * or the call is local. JSON imports and updateValues only change Realm, and all lookups build on
 * query with FIELD_ID as the key field.
 */
package io.edo.db;

import com.google.gson.JsonElement;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.db.support.EEntity;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BaseDAO
 **/
public abstract class BaseDAO<DBResource extends RealmObject> extends BaseServerDAO {

    /**
     * Name of the key field matched by find, query(db, id) and delete by id.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_KIND = "kind";

    /**
     * When false, the default, object upserts and deletes are also sent to the server. The
     * constructor sets it per DAO, and some overloads take their own flag instead.
     */
    boolean local = false;

    // ---
    // DAO Transactions
    // ---    
    public interface UpdateTransaction<DBResource> {
        /**
         * Runs inside the write transaction and receives null when the object is missing or no
         * longer valid.
         */
        void update(DBResource o);

        /**
         * Runs after write returns; with the id overload it can receive null or an object that
         * update deleted.
         */
        void onUpdateCompleted(DBResource o);
    }

    public BaseDAO() {

    }

    public BaseDAO(boolean local) {
        this.local = local;
    }


    // ---
    // REALM
    // ---
    public synchronized void write(final Realm db, final Realm.Transaction transaction) {
        // Realm cannot begin a transaction on a Realm that already has one open, so an open one is
        // joined and the transaction runs inline. Otherwise executeTransaction commits it, or
        // cancels it if it throws.
        if (db.isInTransaction()) {
            transaction.execute(db);
        } else {
            db.executeTransaction(transaction);
        }
    }


    // ---
    // UPSERT
    // ---
    public synchronized void upsert(final Realm db, final DBResource resource) {
        upsert(db, resource, local, null);
    }

    public synchronized void upsert(final Realm db, final DBResource resource, final WebTransaction webTransaction) {
        upsert(db, resource, local, webTransaction);
    }

    /**
     * The local argument overrides the DAO's own flag; when sending to the server the resource
     * must also be an EEntity, or the cast throws.
     */
    public synchronized void upsert(final Realm db, final DBResource resource, boolean local, final WebTransaction webTransaction) {
        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.copyToRealmOrUpdate(resource);
            }
        });

        // The server call follows the local write, and runs inside the caller's transaction when
        // write joined one.
        if (!local) {
            upsertToServer((EEntity) resource, webTransaction);
        }
    }

    public synchronized void upsertAll(final Realm db, final List<DBResource> resources) {
        upsertAll(db, resources, null);
    }

    public synchronized void upsertAll(final Realm db, final List<DBResource> resources, final WebTransaction webTransaction) {
        // Entities are collected during the transaction and sent in one batch afterwards. A null
        // or empty list still reaches upsertAllToServer, as an empty list, when not local.
        final List<EEntity> entities = new ArrayList<>();

        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if (resources != null && resources.size() > 0) {
                    for (DBResource resource : resources) {
                        db.copyToRealmOrUpdate(resource);
                        entities.add((EEntity) resource);
                    }
                }
            }
        });

        if (!local) {
            upsertAllToServer(entities, webTransaction);
        }
    }

    /**
     * JSON overloads only write to Realm and never call the server, whatever local says.
     */
    public synchronized void upsert(final Realm db, final String json) {
        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.createOrUpdateObjectFromJson(getModelClass(), json);
            }
        });
    }

    public synchronized void upsertAll(final Realm db, final String json) {
        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.createOrUpdateAllFromJson(getModelClass(), json);
            }
        });
    }

    public synchronized void upsert(final Realm db, final JSONObject json) {
        if (json == null) {
            return;
        }

        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.createOrUpdateObjectFromJson(getModelClass(), json);
            }
        });
    }

    public synchronized void upsertAll(final Realm db, final JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }

        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.createOrUpdateAllFromJson(getModelClass(), jsonArray);
            }
        });
    }

    public synchronized void upsert(final Realm db, final JsonElement json) {
        if (json == null) {
            return;
        }

        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The Gson element is turned into JSON text first, since Realm's JSON import takes
                // strings or org.json objects.
                db.createOrUpdateObjectFromJson(getModelClass(), json.toString());
            }
        });
    }

    public synchronized void upsertAll(final Realm db, final JsonElement jsonArray) {
        if (jsonArray == null) {
            return;
        }

        write(db, new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                db.createOrUpdateAllFromJson(getModelClass(), jsonArray.toString());
            }
        });
    }


    // ---
    // UPDATE
    // ---
    public synchronized void updateValues(final Realm realm, final String id, final UpdateTransaction<DBResource> transaction) {
        // The object is looked up before the transaction, and onUpdateCompleted gets that same
        // reference after write returns, even when it is null.
        final DBResource resource = find(realm, id);

        write(realm, new Realm.Transaction() {
            @Override
            public void execute(Realm db1) {
                transaction.update(resource != null && resource.isValid() ? resource : null);
            }
        });

        transaction.onUpdateCompleted(resource);
    }

    public synchronized void updateValues(final Realm realm, final RealmQuery<DBResource> q, final UpdateTransaction<DBResource> transaction) {
        // Results are fetched before the write. Each is passed to update, or null if no longer
        // valid, and then each gets onUpdateCompleted in the same order.
        final List<DBResource> resources = q.findAll();
        write(realm, new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                for (DBResource resource : resources) {
                    transaction.update(resource.isValid() ? resource : null);
                }
            }
        });

        for (DBResource resource : resources) {
            transaction.onUpdateCompleted(resource);
        }
    }


    // ---
    // DELETE
    // ---
    public synchronized void delete(final Realm realm, String id) {
        delete(realm, id, null);
    }

    public synchronized void delete(final Realm realm, String id, final WebTransaction webTransaction) {
        delete(realm, this.local, id, webTransaction);
    }

    public synchronized void delete(final Realm realm, final boolean local, final String id, final WebTransaction webTransaction) {
        // An unknown id matches nothing, so the delete does nothing locally or on the server.
        final RealmQuery<DBResource> q = query(realm).equalTo(FIELD_ID, id);
        delete(realm, q, local, webTransaction);
    }

    public synchronized void delete(final Realm realm, RealmQuery<DBResource> q) {
        delete(realm, q, this.local, null);
    }

    public synchronized void delete(final Realm realm, final RealmQuery<DBResource> q, final boolean local, final WebTransaction webTransaction) {
        write(realm, new Realm.Transaction() {
            @Override
            public void execute(Realm db) {
                RealmResults<DBResource> results = q.findAll();
                if (results != null && results.size() > 0) {
                    // Each object reaches deleteFromServer before deleteFromRealm, while its
                    // fields can still be read.
                    for (DBResource o : results) {
                        if (!local) {
                            deleteFromServer((EEntity) o, webTransaction);
                        }
                        o.deleteFromRealm();
                    }
                }
            }
        });
    }

    public synchronized void dropAllLocal(Realm realm) {
        // local is forced to true so clearing the table sends no server deletes.
        delete(realm, query(realm), true, null);
    }

    public synchronized void dropAllAndReget(Realm realm, String owner, WebTransaction webTransaction) {
        // Clears the local table first, then asks the server for every entity of owner through
        // getAll.
        dropAllLocal(realm);
        getAll(owner, webTransaction);
    }


    // ---
    // QUERY
    // ---
    public synchronized boolean exists(final Realm db, final String id) {
        // A null id returns false without querying.
        if (id == null) {
            return false;
        }

        DBResource resource = find(db, id);
        return resource != null;
    }

    public synchronized DBResource find(final Realm db, final String id) {
        // findFirst yields null when nothing matches, which exists relies on.
        DBResource object = (DBResource) query(db, id).findFirst();
        return object;
    }

    public synchronized DBResource findFirst(final Realm db) {
        DBResource object = (DBResource) query(db).findFirst();
        return object;
    }

    public synchronized RealmQuery<DBResource> query(final Realm db, final String id) {
        return query(db).equalTo(FIELD_ID, id);
    }

    public synchronized RealmQuery<DBResource> query(final Realm db) {
        return db.where(getModelClass());
    }


    // ---
    // ABSTRACT
    // ---
    public abstract Class<DBResource> getModelClass();

}
