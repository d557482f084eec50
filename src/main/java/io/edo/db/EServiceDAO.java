/*
 * Lists and deletes service records on the server with no local storage. Each result reaches the
 * caller's ResultListener together with the response code.
 */
package io.edo.db;

import io.edo.api.edo.support.ERequest;
import io.edo.api.edo.support.EResponse;

public class EServiceDAO {

    public void getAll(final ResultListener resultListener) {

        ERequest.asyncExecute(EActivity.findAllActivity(EService.KIND_SERVICE), new ERequest.ResponseListener() {
            @Override
            public void onResponse(EResponse response) {
                // Starts as an empty array, so the listener gets an empty array, not null, when
                // the response fails or holds no entities. Only the first activity's entities are
                // read.
                EService[] result = new EService[0];
                if (response.isOK() && response.activitiesCount() > 0) {
                    if (response.activities.get(0).getEntities() != null) {
                        result = EService.listfromJson(response.activities.get(0).getEntities());
                    }
                }

                resultListener.onResponse(response.code, result);
            }
        });
    }

    public void delete(final EService service, final ResultListener resultListener) {
        ERequest.asyncExecute(EActivity.deleteActivity(service), new ERequest.ResponseListener() {
            @Override
            public void onResponse(EResponse response) {
                // A delete reports only the code; the array passed on is always null.
                resultListener.onResponse(response.code, null);
            }
        });
    }

    public interface ResultListener {
        void onResponse(int code, EService[] eServices);
    }
}
