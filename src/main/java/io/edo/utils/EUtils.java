/*
 * When the device is online, replays stored activity records that have not completed, then starts
 * uploads through TransferService. It also loads the timezone list from an internal JSON file.
 * Each record is checked first: invalid ones are skipped, and those with no event, kind
 * "edo#event", an empty entity id, or a missing entity on a non-delete record are deleted instead
 * of sent. The method is synchronized on the class, so retries run one at a time, and any
 * exception is only printed.
 */
package io.edo.utils;

import io.edo.db.EActivity;
import io.edo.db.EActivityDAO;
import io.edo.edomobile.App;
import io.edo.edomobile.TransferService;
import io.edo.ui.utils.eLog;
import io.realm.Realm;

import java.util.List;

public class EUtils {

    public static synchronized void retryFailedOperations(Realm realm) {

        try {

            if(!AndroidOS.isInternetOn(App.getInstance()))
                return;

            EActivityDAO eActivityDAO = new EActivityDAO(true);
            List<EActivity> list = eActivityDAO.findAllActivitiesNotCompleted(realm);

            eLog.w("RETRY", "Retry to send: " + (list != null ? list.size() : 0));

            if(list.size() > 0) {

                for (EActivity res : list) {

                    // Skips Realm objects that are no longer valid, such as records already
                    // deleted.
                    if (!res.isValid())
                        continue;

                    // Cancella requests senza evento collegato
                    if (res.getEvent() == null) {
                        eActivityDAO.delete(realm, res.getId());
                        continue;
                    }

                    if("edo#event".equals(res.getEntityKind())){
                        eActivityDAO.delete(realm, res.getId());
                        continue;
                    }

                    // Cancella Requests senza riferimento all'oggetto
                    if(res.getEntityId() != null) {
                        if("".equals(res.getEntityId())){
                            eActivityDAO.delete(realm, res.getId());
                            continue;
                        }

                        if (!res.isDeleteEvent()){
                            // Attaches the entity from the realm once, so the null check that
                            // follows reflects stored data.
                            if (res.getEntity() == null) // Attach entity to eActivity
                                res.loadEntityFrom(realm);

                            if (res.getEntity() == null) { // ... if entity already doesn't exists, delete eActivity
                                eActivityDAO.delete(realm, res.getId());
                                continue;
                            }
                        }
                    }

                    // Manda la request
                    eActivityDAO.executeRequest(realm, res, null);

                }

            }

            TransferService.startUpload();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public static class ETimeZone{
        public String value;
        public String text;
        public String abbr;
        public Float offset;
        public String isdst;
        public String[] utc;
    }

    public static ETimeZone[] loadTimezones(){
        // The JSON is deserialized into an array of ETimeZone, one element per entry in the file.
        String json = FileUtils.readJsonInternal("timezones");
        return JsonParser.getInstance().deserializeList(json, ETimeZone[].class);
    }

}
