/*
 * Realm record for one outgoing socket message, keyed by _id, holding the payload, its target
 * socket URL and a status. Both constructors start the status at pending, and fromJSON builds a
 * record from a JSON string through the shared JsonParser.
 */
package io.edo.db.support;

import io.edo.utils.JsonParser;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Table SoceketMessage
 */
public class ESocketMessage extends RealmObject {

    /**
     * Query field names; each must match the name of its field below, or queries by it fail.
     */
    public static final String FIELD_SOCKET_URL = "socketURL";
    public static final String FIELD_STATUS = "status";

    public static final int STATUS_PENDING = 0;
    public static final int STATUS_SENT = 1;

    @PrimaryKey
    public String _id; //unique identifier of the send operation
    public String msg; //data message
    public String socketURL;

    public Integer status;

    /**
     * Realm needs a public no-argument constructor; this one also marks the message pending.
     */
    public ESocketMessage(){
        status = STATUS_PENDING;
    }

    public ESocketMessage(String id, String msg, String socketURL){
        status = STATUS_PENDING;
        this._id = id;
        this.msg = msg;
        this.socketURL = socketURL;
    }

    public static ESocketMessage fromJSON(String jsonString){
        return JsonParser.getInstance().deserialize(jsonString, ESocketMessage.class);
    }
}
