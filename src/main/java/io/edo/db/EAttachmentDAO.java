/*
 * Resource DAO for attachments: the constructor sets the parent location to the attachment sub
 * event. addAttachment inserts an attachment into a stored parent resource, then starts an upload
 * for a pending file, or for other attachments sends an insert activity when not local.
 */
package io.edo.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.edomobile.TransferService;
import io.edo.utils.Lists;
import io.realm.Realm;

public class EAttachmentDAO extends EResourceDAO {

    public EAttachmentDAO(){
        this(false);
    }

    /**
     * A local instance completes the transaction with a 200 response instead of sending a request.
     */
    public EAttachmentDAO(boolean local){

        super(local);
        setParentLocation(EActivity.SUB_EVENT_ATTACHMENT);

    }

    public synchronized void addAttachment(Realm db, String parent, final EResource attach, final BaseServerDAO.WebTransaction transaction){
        addAttachment(db, parent, -1, attach, transaction);
    }

    /**
     * An index of -1 appends, any other index inserts there; an attachment with no positions first
     * gets one built from the parent with the attachment location.
     */
    public synchronized void addAttachment(Realm db, String parent, final int index, final EResource attach, final BaseServerDAO.WebTransaction transaction){
        updateValues(db, parent, new BaseDAO.UpdateTransaction<EResource>() {
            @Override
            public void update(EResource current) {
                if(current != null){
                    //update position
                    if(Lists.size(attach.getPositions()) <= 0){
                        attach.setPositions(Lists.newList(current.toPosition(parentLocation)));
                    }
                    if(index == -1){
                        current.addAttachment(attach);
                    }else{
                        current.addAttachment(index, attach);
                    }
                }
            }

            @Override
            public void onUpdateCompleted(EResource current) {
                if(attach == null){
                    return;
                }
                if(attach.isFile()){
                    if(attach.isPendingUpload()){
                        TransferService.startUpload();
                    }
                }else {
                    if(!local) {
                        // The sub event is the attachment parent location, and the index is sent
                        // only when one was given.
                        EActivity activity = EActivity.insertActivity(attach, parentLocation);
                        if(index != -1){
                            activity.setIndex(index);
                        }
                        executeRequestAsync(activity, transaction);
                    }else if(transaction != null){
                        transaction.onComplete(new EResponse(200));
                    }
                }
            }
        });
    }

}
