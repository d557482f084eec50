/*
 * Models one operation record exchanged with the server and stored in Realm: an event name, an
 * optional sub event, the target entity's id and kind, and either one JSON entity or a JSON array
 * of entities. Static factories build common requests by setting the event, sub event and payload
 * through the setters, and toJson serialises the record with that payload attached. Fields marked
 * @Ignore, the payload and the error among them, live only in memory and are not stored by Realm.
 * The client status marks a stored record as complete, in progress or queued for retry, and the
 * error code decides how EActivityDAO.processActivity handles it.
 */
package io.edo.db;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.edo.api.edo.support.EError;
import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.db.support.EOperationParams;
import io.edo.utils.JsonParser;
import io.edo.utils.Lists;
import io.edo.utils.ObjectId;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.util.List;

/**
 * Implements EEntity so activities are stored and serialised like other entities; getKind returns
 * KIND_ACTIVITY whatever the entity kind field holds.
 */
public class EActivity extends RealmObject implements EEntity {

	//EVENTS
	public final static String EVENT_INSERT = "insert";
	public final static String EVENT_UPDATE = "update";
	public final static String EVENT_DELETE = "delete";
    public final static String EVENT_ACK = "ack";
    public final static String EVENT_ALARM = "alarm";
	public final static String EVENT_GET = "get";
	public final static String EVENT_EXISTS = "exists";
	public final static String EVENT_UPLOAD = "upload";
	public final static String EVENT_DOWNLOAD = "download";
	public final static String EVENT_SYNC = "sync";
	public final static String EVENT_LIST = "list";
	public final static String EVENT_OVERRIDE = "override";
    public final static String EVENT_MOVE = "move";
    public final static String EVENT_SEEN = "seen";
    public final static String EVENT_DELIVERED = "delivered";
    public final static String EVENT_MOVE_PENDING = "move_pending";

	//RECORD SUB EVENTS
	public final static String SUB_EVENT_CONTENT = "content";
	/**
	 * isCollectionSubEvent treats the four *_collection values as one group; each other sub event
	 * has its own check or none.
	 */
	public final static String SUB_EVENT_ATTACHMENT = "attachment";
	public final static String SUB_EVENT_COMMENT = "comment";
	public final static String SUB_EVENT_TASKS_COLLECTION = "tasks_collection";
	public final static String SUB_EVENT_NOTES_COLLECTION = "notes_collection";
	public final static String SUB_EVENT_TASKLISTS_COLLECTION = "tasklists_collection";
	public final static String SUB_EVENT_PROJECTS_COLLECTION = "projects_collection";
	public final static String SUB_EVENT_ICON_CHANGE = "icon_change";
	public final static String SUB_EVENT_RENAME = "rename";
	public final static String SUB_EVENT_RECURRENT = "recurrent";
	public final static String SUB_EVENT_ROUTINE = "routine";

	/**
	 * Used as the entity kind of delivery responses and as this class's own kind.
	 */
	public final static String KIND_ACTIVITY = "edo#activity";

    /**
     * Realm field name used by the DAO query for pending records; it must match the clientStatus
     * field name or that query finds nothing useful.
     */
    public final static String FIELD_CLIENT_STATUS = "clientStatus";

    //activity has to be retried
    public final static int STATUS_ON_RETRY_QUEUE = 0;
    //activity has been parsed
    public final static int STATUS_COMPLETE = 1;
    /**
     * Neither isComplete nor hasRetryStatus is true for this value, so an in-progress record is
     * left out of the pending query.
     */
    public final static int STATUS_IN_PROGRESS = 2;

	/**
	 * The no-arg constructor fills this with a new ObjectId string, and the pending query sorts
	 * ascending by it.
	 */
	@PrimaryKey
	private String _id;
	private String sid;
	private String e;
	private String se;
	private String ek;
	private String eid;
    private String l;
    private Integer i;
    private Integer tid;
    private Integer v;
    private EOperationParams params;

    /**
     * Kept only in memory, so toJson adds it back onto the JSON of a managed object, and
     * loadEntityFrom can refill it from the stored resource.
     */
    @Ignore
	private JsonElement entity;
    @Ignore
	private JsonElement entities;

	/**
	 * Null counts as retry: hasRetryStatus and the DAO's pending query both treat null like
	 * STATUS_ON_RETRY_QUEUE.
	 */
	private Integer clientStatus;

	/**
	 * A code of 300 or more makes hasError true; a code above 500 also makes hasErrorRetry true.
	 */
	@Ignore
    public EError error;

	@Ignore
    private EOperationParams filter;
	@Ignore
	public String source;
	/**
	 * when set to true alarm activities are skipped while processing
	 */
	@Ignore
	public boolean sn = false;

	/**
	 * timestamp shown in the notification
	 */
	@Ignore
	public long cd = 0;

	//notification title
	@Ignore
    public String rn = "";

	/**
	 * When non-empty, processActivity deletes the local resource with this id before applying the
	 * entity of a successful resource activity.
	 */
	@Ignore
	public String reid = null;

	@Ignore
	public int att = 0;
	
	public EActivity(){
		_id = new ObjectId().toString();
	}

	public EActivity(String id){
		_id = id;
	}

    /**
     * For example, 404 gives hasError true and hasErrorRetry false, so processActivity deletes the
     * record by its id.
     */
    static public EActivity createActivityError(int error){
        EActivity result = new EActivity();
        result.error = new EError(error);
        return result;
    }
    /**
     * Returns JSON, not an activity: entity id is reid, kind is KIND_ACTIVITY, and the event is
     * seen when seen is true, otherwise delivered. The object is never managed, so toJson takes
     * the JsonParser path.
     */
    static public String createDeliveryResponse(String reid, boolean seen){
        EActivity result = new EActivity();
        result.setEntityId(reid);
        result.setEntityKind(KIND_ACTIVITY);
        result.setEvent(seen ? EVENT_SEEN : EVENT_DELIVERED);
        return result.toJson();
    }
    @Override
    public String getId() {
        return _id;
    }
    public void setId(String id) {
        _id = id;
    }
    public String getSenderId(){return sid;}
    public void setSenderId(String senderId){this.sid = senderId;}
	public String getEvent(){return e;}
	public void setEvent(String event){this.e = event;}
	public String getSubEvent(){return se;}
	public void setSubEvent(String subEvent){this.se = subEvent;}
	public String getEntityId(){return eid;}
	public void setEntityId(String entityId){this.eid = entityId;}

	public String getEntityKind() {
		return ek;
	}
	public void setEntityKind(String entityKind){this.ek = entityKind;}

    public void setLabelId(String labelId){this.l = labelId;}

	public Integer getVisibility() {
		return v;
	}
	public void setVisibility(Integer visibility){this.v = visibility;}

	public JsonElement getEntity(){
		return entity;
	}
	public void setEntity(JsonElement entity){
		this.entity = entity;
	}
	/**
	 * Copies the entity's id and kind onto this activity, so getEntityId and getEntityKind match
	 * the payload; a null entity throws NullPointerException here.
	 */
	public void setEntity(EEntity entity){

		this.entity = entity.toJSONObject();

		this.setEntityId(entity.getId());
		this.setEntityKind(entity.getKind());

	}

    public void setIndex(Integer index){
        this.i = index;
    }

    /**
     * Returns -1 when no index was set, which EAttachmentDAO.addAttachment treats as append.
     */
    public int getIndex() {
        return (i != null ? i : -1);
    }

    public JsonElement getEntities(){
		return entities;
	}
	public void setEntities(JsonElement entities){
        this.entities = entities;
    }
	/**
	 * A null or empty list returns early without setting entities or the kind, so processActivity
	 * later finds no entities to apply.
	 */
	public void setEntities(List<EEntity> entities, String kind){

		if(entities == null || entities.size() == 0)return;

		this.entities = DBManager.toJSONArray(entities);

		this.setEntityKind(kind);

	}

    public void setFilter(EOperationParams filter) {
        this.filter = filter;
    }
    public void setParams(EOperationParams params){this.params = params;}
    public EOperationParams getParams(){return params;}

    public Integer getTagId(){return tid;}

    public EError getError() {
		return error;
	}
	public void setError(EError error) {
		this.error = error;
	}
	/**
	 * Codes below 300 count as success; e.g. 200 gives false and 301 gives true.
	 */
	public boolean hasError(){
		if(error != null){
			return error.code >= 300;
		}else{
			return false;
		}
	}
	/**
	 * Strictly above 500: an error of exactly 500 gives false, so processActivity deletes it
	 * instead of queueing it.
	 */
	public boolean hasErrorRetry(){
		if(error != null){
			return error.code > 500;
		}else{
			return false;
		}
	}

    public void setClientStatus(Integer status){
        this.clientStatus = status;
    }
    public boolean isComplete(){
        return (clientStatus != null && clientStatus == STATUS_COMPLETE);
    }
    /**
     * True for null as well as STATUS_ON_RETRY_QUEUE, the same two cases the DAO's pending query
     * selects.
     */
    public boolean hasRetryStatus(){
        return (clientStatus == null || clientStatus == STATUS_ON_RETRY_QUEUE);
    }

    /**
     * Sets the index after the basic insert so the receiver can place the payload at that
     * position.
     */
    static public EActivity insertActivity(EEntity entity, String kind, int index){
        EActivity result = insertActivity(entity, kind);
        result.setIndex(index);
        return result;
    }
	/**
	 * The sub event takes the kind argument, while the entity kind comes from the entity itself
	 * through setEntity.
	 */
	static public EActivity insertActivity(EEntity entity, String kind){
		EActivity result = new EActivity();
		result.setEvent(EVENT_INSERT);
		result.setSubEvent(kind);
		result.setEntity(entity);
		return result;
	}
	/**
	 * An empty list leaves both entities and the entity kind unset, because setEntities returns
	 * before setting either.
	 */
	static public EActivity insertAllActivity(List<EEntity> entities, String entityKind, String subEvent){
		EActivity result = new EActivity();
		result.setEvent(EVENT_INSERT);
		result.setSubEvent(subEvent);
		result.setEntities(entities, entityKind);
		return result;
	}
	static public EActivity updateActivity(EEntity entity, String kind){
		EActivity result = new EActivity();
		result.setEvent(EVENT_UPDATE);
		result.setSubEvent(kind);
		result.setEntity(entity);
		return result;
	}
	static public EActivity overrideActivity(List<EEntity> entities, String entityKind, String subEvent){
		EActivity result = new EActivity();
		result.setEvent(EVENT_OVERRIDE);
		result.setSubEvent(subEvent);
		result.setEntities(entities, entityKind);
		return result;
	}
	/**
	 * With a null entity the id and kind stay unset, so processActivity has nothing to delete
	 * locally.
	 */
	static public EActivity deleteActivity(EEntity entity){
		EActivity result = new EActivity();
		result.setEvent(EVENT_DELETE);
		if(entity != null){
			result.setEntity(entity);
		}
		return result;
	}
	static public EActivity findActivity(String itemId, String entityKind){
		EActivity result = new EActivity();
		result.setEvent(EVENT_GET);
		result.setEntityId(itemId);
		result.setEntityKind(entityKind);
		return result;
	}
	static public EActivity existsActivity(String itemId, String entityKind){
		EActivity result = new EActivity();
		result.setEvent(EVENT_EXISTS);
		result.setEntityId(itemId);
		result.setEntityKind(entityKind);
		return result;
	}
    static public EActivity findAllActivity(String entityKind){
        EActivity result = new EActivity();
        result.setEvent(EVENT_LIST);
        result.setEntityKind(entityKind);
        return result;
    }
    static public EActivity uploadActivity(EEntity entity, String kind){
        EActivity result = new EActivity();
        result.setEvent(EVENT_UPLOAD);
        result.setSubEvent(kind);
        result.setEntity(entity);
        return result;
    }
    /**
     * setEntity overwrites the kind set just above with the resource's own kind and id.
     */
    static public EActivity feedbackActivity(String text){
        EActivity result = new EActivity();
        result.setEvent(EVENT_INSERT);
        result.setEntityKind("edo#feedback");
        EResource temp = new EResource();
        temp.setKind("edo#feedback");
        temp.setText(text);
        result.setEntity(temp);
        return result;
    }
	public boolean isInsertEvent() {
		return EVENT_INSERT.equals(e);
	}
	public boolean isUpdateEvent() {
		return EVENT_UPDATE.equals(e);
	}
	public boolean isDeleteEvent() {
		return EVENT_DELETE.equals(e);
	}
    public boolean isAckEvent() {
        return EVENT_ACK.equals(e);
    }
    public boolean isAlarmEvent() {
        return EVENT_ALARM.equals(e);
    }
	public boolean isSyncEvent(){
		return EVENT_SYNC.equals(e);
	}
	public boolean isAttachSubEvent(){
		return SUB_EVENT_ATTACHMENT.equals(se);
	}
	public boolean isContentSubEvent(){
		return SUB_EVENT_CONTENT.equals(se);
	}
	public boolean isCommentSubEvent(){
		return SUB_EVENT_COMMENT.equals(se);
	}
	public boolean isCollectionSubEvent(){
		return SUB_EVENT_TASKS_COLLECTION.equals(se) ||
				SUB_EVENT_NOTES_COLLECTION.equals(se) ||
				SUB_EVENT_TASKLISTS_COLLECTION.equals(se) ||
				SUB_EVENT_PROJECTS_COLLECTION.equals(se);
	}
	public boolean isRecurrentSubEvent() {
		return SUB_EVENT_RECURRENT.equals(se);
	}
	public boolean isRoutineSubEvent() {
		return SUB_EVENT_ROUTINE.equals(se);
	}
	public boolean isChannel(){
		return "edo#channel".equals(ek);
	}
	public boolean isEventEntity() {
		return "edo#event".equals(ek);
	}

	/**
	 * Only a valid object with an entity id looks up the stored resource; if none is found, entity
	 * keeps its current value.
	 */
	public void loadEntityFrom(Realm db) {

		if(this.isValid()){
		    if(this.eid != null){
                EResource resource = new EResourceDAO().find(db, eid);
                if(resource != null){
                    entity = resource.toJSONObject();
                }
            }
		}

	}

	@Override
	public String toJson() {

		// A managed object is converted through DBManager and gets the in-memory payload added,
		// since ignored fields are not part of that conversion; a null document or any exception
		// falls back to JsonParser serialisation.
		if(this.isManaged()) {

            JsonElement thisDoc = this.toJSONObject();

            if(thisDoc != null){

                JsonObject thisJSONDoc = thisDoc.getAsJsonObject();

                try {
                    if (entity != null) {
                        thisJSONDoc.add("entity", entity);
                    }
                    if (entities != null) {
                        thisJSONDoc.add("entities", entities);
                    }
                    return thisJSONDoc.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

		return JsonParser.getInstance().serialize(this);

	}

    @Override
    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }

	public static EActivity fromJson(String json){
		return JsonParser.getInstance().deserialize(json, EActivity.class);
	}

	/**
	 * Parses a JSON array into EActivity[] and wraps it in a list.
	 */
	public static List<EActivity> fromJsonList(String json){
        return Lists.newList(JsonParser.getInstance().deserializeList(json, EActivity[].class));
	}

	@Override
	public String getKind() {
		return KIND_ACTIVITY;
	}
	@Override
	public EEntity getEEntity() {
		return this;
	}
}
