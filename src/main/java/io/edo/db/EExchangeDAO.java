/*
 * Sends a resource by email as a server activity. Inside an asynchronous database transaction it
 * builds an exchange resource for the recipient and text, records an insert activity for it, asks
 * for pdf format and passes the activity to executeRequestAsync together with the caller's
 * callback.
 */
package io.edo.db;

import io.edo.api.edo.support.BaseServerDAO;
import io.edo.db.support.DBManager;
import io.edo.db.support.EOperationParams;
import io.realm.Realm;

public class EExchangeDAO extends BaseDAO<EResource> {

    @Override
    public Class<EResource> getModelClass() {
        return EResource.class;
    }

    public void sendByEmail(final String to, final String mailText, final EResource content, final BaseServerDAO.WebTransaction transaction) {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                EResource entity = EExchanges.createEmail(to, mailText, content);
                EActivity activity = EActivity.insertActivity(entity, null);
                EOperationParams params = new EOperationParams();
                // The pdf format travels as an operation parameter of the activity, not as a field
                // of the exchange entity.
                params.format = "pdf";
                activity.setParams(params);
                executeRequestAsync(activity, transaction);
            }
        });

    }
}
