/*
 * Reads and updates ESocketMessage rows through BaseDAO, treating the pending messages for each
 * socket URL as a queue. findFirstPendingMessage and pendingCount select the same rows (matching
 * URL, status pending), the first returning the one whose _id sorts first and the second only the
 * count. updateStatus changes a single message's status, which moves it into or out of that
 * pending set.
 */
package io.edo.db.support;

import io.edo.db.BaseDAO;
import io.realm.Realm;
import io.realm.RealmResults;

public class ESocketMessageDAO extends BaseDAO<ESocketMessage> {

    public ESocketMessageDAO() {
        super(true);
    }

    @Override
    public Class<ESocketMessage> getModelClass() {
        return ESocketMessage.class;
    }

    /**
     * Returns null when db is null or no pending message exists for socketURL. Order is by _id as
     * text, so an id "10" comes before "9".
     */
    public ESocketMessage findFirstPendingMessage(Realm db, String socketURL){
        if (db != null) {
            RealmResults<ESocketMessage> results =
                    query(db).equalTo(ESocketMessage.FIELD_SOCKET_URL, socketURL).
                    equalTo(ESocketMessage.FIELD_STATUS, ESocketMessage.STATUS_PENDING).findAll().sort("_id");

            if(results!=null && results.size()>0){
                return results.get(0);
            }
        }

        return null;
    }

    /**
     * Writes status onto the message with messageId through BaseDAO.updateValues; the completion
     * callback does nothing.
     */
    public void updateStatus(Realm db, String messageId, final int status){
        updateValues(db, messageId, new UpdateTransaction<ESocketMessage>() {
            @Override
            public void update(ESocketMessage model) {
                model.status = status;
            }

            @Override
            public void onUpdateCompleted(ESocketMessage model) {
            }
        });
    }

    /**
     * Counts the same set that findFirstPendingMessage draws from, without loading the rows.
     */
    public long pendingCount(Realm db, String socketURL){
        return query(db).equalTo(ESocketMessage.FIELD_SOCKET_URL, socketURL).
                equalTo(ESocketMessage.FIELD_STATUS, ESocketMessage.STATUS_PENDING).
                count();
    }
}
