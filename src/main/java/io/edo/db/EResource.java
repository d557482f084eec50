/*
 * Stores one resource record of any kind (page, file, task, event, comment, link, reference and
 * more) as a flat Realm object with many optional columns and nested lists of child records. Every
 * getter and setter goes through the realmGet$/realmSet$ accessor pairs at the end, and the kind,
 * status, type and date checks all read those same values. Positions place a resource under its
 * parents, while the contents, attachments, comments, alarms and collections lists hold child
 * records, which the add and set methods edit through DBManager.Lists helpers. Query helpers
 * narrow the contents list with Realm queries by kind, status and start date. JSON conversion goes
 * through DBManager and JsonParser, and equality is decided by the id alone.
 */
package io.edo.db;

import android.graphics.Color;

import androidx.annotation.ColorInt;

import com.google.gson.JsonElement;

import io.edo.api.edo.support.ERequest;
import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.utils.JsonParser;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.ObjectId;
import io.edo.utils.Strings;
import io.realm.Case;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.io_edo_db_EResourceRealmProxyInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

/**
 * Realm entity of an Edo resource, identified by a unique id, a kind and its positions.
 * Nested lists (contents, attachments, comments, alarms, collections) hold other resources.
 */
public class EResource extends RealmObject implements EEntity, io_edo_db_EResourceRealmProxyInterface {

    ///
    // Constant values field
    ///

    public static final String FIELD_ARCHIVED = "archived";
    /**
     * Column names used in the Realm queries below; each must match the persisted field name
     * exactly, which is why FIELD_DESCRIPTION is "desc", FIELD_EXT is "ext" and FIELD_CDATE is
     * "cDate" rather than longer names.
     */
    public static final String FIELD_PINNED = "pinned";
    public static final String FIELD_ENDDATE = "endDate";
    public static final String FIELD_DESCRIPTION = "desc";
    public static final String FIELD_STARTDATE = "startDate";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_TEXT = "text";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_KIND = "kind";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_POSITIONS = "positions";
    public static final String FIELD_ALARMS = "alarms";
    public static final String FIELD_COLLECTIONS = "collections";
    public static final String FIELD_TRIGGERDATE = "triggerDate";
    public static final String FIELD_ROLE = "role";
    public static final String FIELD_CDATE = "cDate";
    public static final String FIELD_MDATE = "mDate";
    public static final String FIELD_MIMETYPE = "mimeType";
    public static final String FIELD_CONTENTS = "contents";
    public static final String FIELD_RECURRENCEID = "recurrenceId";
    public static final String FIELD_EXT = "ext";

    ///
    // Status values
    ///

    public static final String STATUS_PARTIAL = "partial";
    /**
     * Status strings compared against the status column: STATUS_PARTIAL feeds isPartial and so
     * isUploaded, STATUS_LOCAL feeds isDeviceResource, and STATUS_DELETED feeds isDeleted; the
     * "done" status used by the task queries is written as a literal, not a constant here.
     */
    public static final String STATUS_LOCAL = "local";
    public static final String STATUS_DRAFT = "draft";
    public static final String STATUS_DELETED = "deleted";
    public static final String STATUS_TRASHED = "trashed";

    ///
    // Types
    ///

    public static final String TYPE_ORIGINAL = "original";
    /**
     * Values of the type column, tested by isOriginal, isVirtual and isTitle with equals, so a
     * null type matches none of them.
     */
    public static final String TYPE_VIRTUAL = "virtual";
    public static final String TYPE_TITLE = "title";

    ///
    // Resource kinds
    ///

    public static final String KIND_PAGE = "edo#page";
    /**
     * Kind strings matched with equals against the kind column. The static has() accepts only some
     * of them (file, comment, text, task, task list, project, link, calendar, event, collection,
     * post, reference, page) plus "edo#activity", so exchange, channel, alarm, status and feedback
     * kinds return false there.
     */
    public static final String KIND_FILE = "edo#file";
    public static final String KIND_COMMENT = "edo#comment";
    public static final String KIND_TEXT = "edo#text";
    public static final String KIND_TASK = "edo#task";
    public static final String KIND_PROJECT = "edo#project";
    public static final String KIND_CALENDAR = "edo#calendar";
    public static final String KIND_COLLECTION = "edo#collection";
    public static final String KIND_LINK = "edo#link";
    public static final String KIND_EXCHANGE = "edo#exchange";
    public static final String KIND_EVENT = "edo#event";
    public static final String KIND_CHANNEL = "edo#channel";
    public static final String KIND_ALARM = "edo#alarm";
    public static final String KIND_POST = "edo#post";
    public static final String KIND_REFERENCE = "edo#ref";
    public static final String KIND_STATUS = "edo#status";
    public static final String KIND_TASKLIST = "edo#taskList";
    public static final String KIND_FEEDBACK = "edo#feedback";

    ///
    // Export URL template and its parameters
    ///

    public static final String EXPORT_URL_PARAM_RESOURCE_ID_KEY = "{resourceId}";  // Template URL KEY
    /**
     * Placeholders that getExportURL swaps inside EXPORT_URL; the format values below are the
     * strings meant for the alt argument.
     */
    public static final String EXPORT_URL_PARAM_FORMAT_KEY = "{format}";

    public static final String EXPORT_URL_PARAM_FORMAT_VALUE_PDF = "pdf";
    public static final String EXPORT_URL_PARAM_FORMAT_VALUE_TXT = "txt";
    public static final String EXPORT_URL_PARAM_FORMAT_VALUE_HTML = "html";

    public static final String EXPORT_URL_PARAM_TOKEN_KEY = "{token}";

    /**
     * Path appended to ERequest.URL(); with id "abc" and alt "pdf" the template becomes
     * "/api/v2/export/abc?alt=pdf".
     */
    public static final String EXPORT_URL = "/api/v2/export/{resourceId}?alt={format}";

    ///
    // Persisted fields
    ///

    @PrimaryKey
    private String _id = null;

    /**
     * Kind decides which of the isX checks and kind-filtered queries a record belongs to; most
     * other columns are only meaningful for some kinds.
     */
    private String kind;
    private String type;
    private String name;
    private String text;

    /**
     * Page date in millis; zero is treated the same as null by getPageDate and hasDate, and
     * dateIsToday compares it with convertToPageDate output.
     */
    private Long date;

    /**
     * Read and written through getCreatedBy and setCreatedBy, not a getter named after the field.
     */
    private String creatorId;
    private String accountId;
    private String accountName;

    /**
     * Creation and modification times; their getters return the boxed value, so null reaches
     * callers unchanged.
     */
    private Long cDate;
    private Long mDate;

    ///
    // Optional start and end date
    ///

    private Long startDate;
    /**
     * Paired with startDate; a zero or null value counts as "no end" in endsAfter, isMultiDay and
     * getLocalEndDate.
     */
    private Long endDate;

    ///
    // Parents of the resource
    ///

    private RealmList<EPosition> positions;
    /**
     * Child records attached to this one; getFiles falls back to this list only when contents hold
     * no files.
     */
    private RealmList<EResource> attachments;

    /**
     * Public and persisted, but this class touches it only through realmGet$analysis and
     * realmSet$analysis.
     */
    public String analysis;
    private String recipient;
    /**
     * Starts as null rather than an empty list, so readers go through Lists.size and the add
     * methods create the list on first use.
     */
    private RealmList<EResource> collections;


    ///
    // Image related fields
    ///

    private String thumbnail;
    /**
     * Image dimensions; the getters turn null into 0 so callers never unbox a null.
     */
    private Integer imgHeight;
    private Integer imgWidth;

    /**
     * Null is reported as 0 by getPriority.
     */
    private Integer priority;
    /**
     * Null counts as false in isOutsource, which makes isEdoCalendar true for records with no
     * value stored.
     */
    private Boolean outsource;

    private Boolean archived;
    private Boolean pinned;
    private Boolean allDay;

    /**
     * Byte count as set by setSize; getSize returns 0 when unset.
     */
    private Long size;

    private String location;
    private String calendarName;

    /**
     * Event attendees; setAttendees always swaps in a new list before copying entries.
     */
    private RealmList<EResourceContact> attendees;
    private String webLink;

    ///
    // File related fields
    ///

    private String localUri;
    /**
     * Set through setPath, whose parameter is named localPath.
     */
    private String path;
    private String cloudId;
    /**
     * Whether this and localUri are present decides isUploaded, isDownloaded and isPendingUpload.
     */
    private String downloadUrl;
    private String uploadUrl;
    private String mimeType;
    private String ext;
    private String recurrence;
    /**
     * A non-null, non-empty value is what isRecurrent checks; the recurrence rule string itself is
     * kept separately above.
     */
    private String recurrenceId;
    /**
     * Only reachable through realmGet$occurrences and realmSet$occurrences in this class.
     */
    private Integer occurrences;
    private String timezone;

    /**
     * Holds the STATUS_ values and also "done", which the task queries compare against.
     */
    private String status;

    ///
    // Goals management related
    ///

    private Integer tagId;
    /**
     * Null until addAlarm or a setAlarms call creates the list; hasAlarms tolerates null through
     * Lists.size.
     */
    private RealmList<EResource> alarms;
    /**
     * Lead time in millis before the start date; setAlarmsByTimeAdvances stores it and derives
     * triggerDate as startDate minus advance.
     */
    private Long advance;
    private Long triggerDate;

    /**
     * Child records of any kind; getTexts, getLinks, getTasks and the other query helpers all
     * start from this list.
     */
    private RealmList<EResource> contents;

    ///
    // Other fields
    ///

    private RealmList<EResource> comments;
    /**
     * Backed by the desc column and exposed as getDescription; getTitle falls back to it.
     */
    private String desc;

    /**
     * Hex colour string; blank or the literal "undefined" means no colour to hasColor.
     */
    private String color;
    /**
     * Only reachable through its realmGet$ and realmSet$ accessors here.
     */
    private String foregroundColor;

    /**
     * Calendar permission string read by isReadOnlyCalendar, canUpdateCalendarPermission and
     * isWritableCalendar.
     */
    private String role;

    ///
    // Not persisted
    ///

    @Ignore
    public int queueSize = 0;

    @Ignore
    public Boolean isNew;

    @Ignore
    public Long openTime;

    @Ignore
    public Long firstHBTime;

    @Ignore
    public Long activityProcessTime;

    /**
     * Builds an unmanaged record with the given id, kind and positions; positions are copied into
     * a fresh RealmList by setPositions(List).
     */
    public static EResource base(String id, String kind, List<EPosition> positions){

        EResource resource = new EResource(id);

        resource.setKind(kind);
        resource.setPositions(positions);

        return resource;
    }

    /**
     * Every non-alarm, non-collection list starts empty so add methods and queries can use it
     * right away, while alarms and collections start null and are created lazily.
     */
    public EResource() {

        // When the instance is a Realm proxy subclass its object context is injected before any
        // realmSet$ call, so those calls are routed through the proxy.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$_id(new ObjectId().toString());
        realmSet$positions(new RealmList<>());
        realmSet$attachments(new RealmList<>());
        realmSet$comments(new RealmList<>());
        realmSet$contents(new RealmList<>());
        realmSet$alarms(null);
        realmSet$collections(null);
        realmSet$attendees(new RealmList<>());
        // A fresh ObjectId string becomes the primary key, so each new instance has its own key
        // before it is saved; this last assignment is the one that stays.
        realmSet$_id(new ObjectId().toString());
    }

    /**
     * Same setup as the no-argument constructor, but the caller's id replaces the generated one at
     * the end, and a null id leaves the primary key null.
     */
    public EResource(String id) {

        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$_id(new ObjectId().toString());
        realmSet$positions(new RealmList<>());
        realmSet$attachments(new RealmList<>());
        realmSet$comments(new RealmList<>());
        realmSet$contents(new RealmList<>());
        realmSet$alarms(null);
        realmSet$collections(null);
        realmSet$attendees(new RealmList<>());
        realmSet$_id(id);
    }

    ///
    /// Common methods
    ///

    public void setName(String name) {
        realmSet$name(name);
    }
    public void setType(String type) {
        realmSet$type(type);
    }
    public String getName() {
        return realmGet$name();
    }
    /**
     * Prefers name plus extension, e.g. name "My doc/v2" with ext "pdf" gives "My_doc_v2.pdf";
     * without both, the title cut by Strings.substring(title, 0, 15) is used, and with no title
     * the id.
     */
    public String getFileName() {

        if (Strings.isNotEmpty(getName()) && Strings.isNotEmpty(getExtension())) {
            // Spaces, backslashes and slashes all become underscores so the result can be used as
            // a single path segment.
            return (getName() + "." + getExtension()).replace(" ", "_").replace("\\", "_").replace("/","_");
        }
        else {

            String title = getTitle();
            if (title != null) {
                return Strings.substring(title, 0, 15).replace(" ", "_").replace("\\", "_").replace("/","_");
            }
            else {
                return getId();
            }
        }
    }

    /**
     * Adds a random number from 0 to 9999 to reduce name clashes; name "My doc", ext "pdf" and
     * draw 42 give "My_doc_42.pdf", and two calls can still return the same name.
     */
    public String getUniqueFileName() {

        int rand = new Random().nextInt(10000);

        if (Strings.isNotEmpty(getName()) && Strings.isNotEmpty(getExtension())) {
            // Only spaces are replaced in this branch, while the fallback below goes through
            // getFileName and its full replacement.
            return (getName() + "_" + rand + "." + getExtension()).replace(" ", "_");
        }
        else {
            return getFileName() + rand;
        }
    }

    public RealmList<EResource> getContents() {
        return realmGet$contents();
    }

    /**
     * Linear scan of contents by id, returning the first matching index or -1 when the list is
     * empty, null or has no match; id must be non-null when contents are present.
     */
    public int indexOfContentBy(String id) {

        if (Lists.size(getContents()) > 0) {

            for (int i=0; i < getContents().size(); i++) {

                EResource resource = getContents().get(i);
                if (id.equals(resource.getId())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void addContent(EResource resource) {
        // Index -1 is the same default handed to DBManager.Lists.insertOrReplace by every other
        // single-argument add method in this class.
        addContent(-1, resource);
    }

    public void addContent(int ind, EResource resource) {
        DBManager.Lists.insertOrReplace(getContents(), resource, ind);
    }

    public EResource getFirstContent() {
        return (EResource)DBManager.Lists.getFirst(getContents());
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this record.
     */
    public void setContents(RealmList<EResource> contents) {
        realmSet$contents(contents);
    }

    /**
     * A new RealmList is installed first and filled by DBManager.Lists.set, so the previously held
     * list object is not changed by this call.
     */
    public void setContents(List<EResource> contents) {
        realmSet$contents(new RealmList<>());
        DBManager.Lists.set(getContents(), contents);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setExtension(String ext) {
        realmSet$ext(ext);
    }
    public String getExtension() {
        return realmGet$ext();
    }

    public String getLocalUri() {
        return realmGet$localUri();
    }
    public void setLocalUri(String localUri) {
        realmSet$localUri(localUri);
    }

    public boolean isFile() {
        return KIND_FILE.equals(getKind());
    }

    public String getCloudId() {
        return realmGet$cloudId();
    }
    public void setCloudId(String cloudId) {
        realmSet$cloudId(cloudId);
    }

    public String getThumbnail() {
        return realmGet$thumbnail();
    }
    public void setThumbnail(String thumbnail) {
        realmSet$thumbnail(thumbnail);
    }

    public String getPath() {
        return realmGet$path();
    }
    public void setPath(String localPath) {
        realmSet$path(localPath);
    }

    public int getImgWidth() {
        return realmGet$imgWidth() != null ? realmGet$imgWidth() : 0;
    }
    public void setImgWidth(int imgWidth) {
        realmSet$imgWidth(imgWidth);
    }
    /**
     * Boxed return type, yet the value is never null because an unset height becomes 0.
     */
    public Integer getImgHeight() {
        return realmGet$imgHeight() != null ? realmGet$imgHeight() : 0;
    }
    public void setImgHeight(Integer imgHeight) {
        realmSet$imgHeight(imgHeight);
    }
    public long getSize() {
        return realmGet$size() != null ? realmGet$size() : 0;
    }
    public void setSize(long size) {
        realmSet$size(size);
    }

    public String getDownloadUrl() {
        return realmGet$downloadUrl();
    }
    public void setDownloadUrl(String downloadUrl) {
        realmSet$downloadUrl(downloadUrl);
    }

    public String getUploadUrl() {
        return realmGet$uploadUrl();
    }
    public void setUploadUrl(String uploadUrl) {
        realmSet$uploadUrl(uploadUrl);
    }

    public void setMimeType(String mimeType) {
        realmSet$mimeType(mimeType);
    }
    public String getMimeType() {
        return realmGet$mimeType();
    }

    /**
     * Treats localUri as a filesystem path and checks that the file is still on disk; an empty or
     * null localUri gives false without touching the disk.
     */
    public boolean isStored() {

        if (Strings.isNotEmpty(getLocalUri())) {

            File file = new File(getLocalUri());
            return file.exists();
        }

        return false;
    }

    /**
     * A download URL alone is not enough: status "partial" still counts as not uploaded.
     */
    public boolean isUploaded() {
        return Strings.isNotEmpty(getDownloadUrl()) && !isPartial();
    }

    /**
     * Truth table of the three file checks: local and remote both set means downloaded; local only
     * means pending upload; remote only means neither downloaded nor pending.
     */
    public boolean isDownloaded() {
        return Strings.isNotEmpty(getLocalUri()) && Strings.isNotEmpty(getDownloadUrl());
    }

    public boolean isPendingUpload() {
        return Strings.isNotEmpty(getLocalUri()) && Strings.isEmpty(getDownloadUrl());
    }

    public boolean isPartial() {
        return STATUS_PARTIAL.equals(getStatus());
    }

    /**
     * Returns file-kind records from contents if any exist; only when there are none does it look
     * in attachments, so the two lists are never merged, and null comes back when neither holds a
     * file.
     */
    public RealmResults<EResource> getFiles(){

        if (Lists.size(getContents()) > 0) {

            RealmQuery<EResource> query = getContents().where()
                    .equalTo(EResource.FIELD_KIND, EResource.KIND_FILE);

            // Counting first keeps an empty result from being returned, so callers see null rather
            // than empty results.
            if (query.count() > 0) {
                return query.findAll();
            }
        }

        if (Lists.size(getAttachments()) > 0) {

            RealmQuery<EResource> query = getAttachments().where()
                    .equalTo(EResource.FIELD_KIND, EResource.KIND_FILE);

            if (query.count() > 0) {
                return query.findAll();
            }
        }

        return null;
    }

    /**
     * Turns getFiles' null into 0, giving a plain count.
     */
    public int getFilesCount() {
        RealmResults<EResource> files = getFiles();
        if (Lists.size(files) > 0) {
            return files.size();
        }

        return 0;
    }

    /**
     * Filters the files from getFiles by mime type containing "image" or an extension containing
     * jpg, jpeg or png, all case-insensitive, so ext "PNG" matches; null when there are no files,
     * but possibly empty results when files exist without images.
     */
    public RealmResults<EResource> getImages(){

        RealmResults<EResource> files = getFiles();

        if (Lists.size(files) > 0) {

            RealmQuery<EResource> query = files.where()
                    .contains(EResource.FIELD_MIMETYPE, "image", Case.INSENSITIVE)
                    .or()
                    .contains(EResource.FIELD_EXT, "jpg", Case.INSENSITIVE)
                    .or().contains(EResource.FIELD_EXT, "jpeg", Case.INSENSITIVE)
                    .or().contains(EResource.FIELD_EXT, "png", Case.INSENSITIVE);

            return query.findAll();
        }

        return null;
    }

    public boolean isComment() {
        return KIND_COMMENT.equals(getKind());
    }

    public boolean isTextContent() {
        return KIND_TEXT.equals(getKind());
    }

    /**
     * A text record is a note when its first position's container kind is "edo#home", and a
     * snippet otherwise, so a text with no positions is a snippet.
     */
    public boolean isSnippet() {
        return isTextContent() && !isNote();
    }

    public boolean isNote() {
        return isTextContent() && "edo#home".equals(getContainerKind(0));
    }

    public boolean isTitle() {
        return TYPE_TITLE.equals(getType());
    }

    public boolean isLink() {
        return KIND_LINK.equals(getKind());
    }

    /**
     * True when no content has non-blank plain text, including when contents are empty or null;
     * contents with null text count as blank.
     */
    public boolean isBlank() {

        if (Lists.size(getContents()) > 0) {

            for (EResource content: getContents()) {

                if (Strings.isNotBlank(content.getPlainText())) {
                    return false;
                }
            }

            return true;
        }
        else {
            return Lists.size(getContents()) == 0;
        }
    }

    public RealmResults<EResource> getTexts() {
        return getContents().where().equalTo(FIELD_KIND, KIND_TEXT).findAll();
    }

    public RealmResults<EResource> getLinks(){
        return getContents().where().equalTo(FIELD_KIND, KIND_LINK).findAll();
    }

    public RealmResults<EResource> getReferences(){
        return getContents().where().equalTo(FIELD_KIND, KIND_REFERENCE).findAll();
    }

    /**
     * The "contents.kind" path matches a reference when any record in its contents has that kind,
     * so a reference holding a task and something else can appear in both this result and
     * getNoTaskReferences.
     */
    public RealmResults<EResource> getTaskReferences() {
        return getReferences().where()
                .isNotNull(FIELD_CONTENTS + ".kind")
                .equalTo(FIELD_CONTENTS + ".kind", KIND_TASK).findAll();
    }

    public RealmResults<EResource> getNoTaskReferences() {
        return getReferences().where()
                .isNotNull(FIELD_CONTENTS + ".kind")
                .notEqualTo(FIELD_CONTENTS + ".kind", KIND_TASK).findAll();
    }

    public boolean isTask() {
        return KIND_TASK.equals(getKind());
    }

    public boolean isTaskList() {
        return KIND_TASKLIST.equals(getKind());
    }

    ///
    // A resource without a first parent
    ///
    public boolean isFloating() {
        return getParentId(0) == null;
    }

    public boolean isDone() {
        return "done".equals(getStatus());
    }

    public boolean isOriginal(){
        return TYPE_ORIGINAL.equals(getType());
    }
    public boolean isVirtual(){
        return TYPE_VIRTUAL.equals(getType());
    }

    /**
     * Only a positive start counts; getLocalStartDate by contrast rejects just null and zero, so a
     * negative start passes there but not here.
     */
    public boolean hasStartDate() {
        return realmGet$startDate() != null && realmGet$startDate() > 0;
    }

    public RealmResults<EResource> getTasks(){
        return getContents().where().equalTo(FIELD_KIND, KIND_TASK).findAll();
    }

    public RealmResults<EResource> getTasksDone() {
        return getTasks().where().equalTo(EResource.FIELD_STATUS, "done").findAll();
    }

    public RealmResults<EResource> getTasksUndone() {
        return getTasks().where().notEqualTo(EResource.FIELD_STATUS, "done").findAll();
    }

    /**
     * Tasks with no usable start date, whether the column is null or zero.
     */
    public RealmResults<EResource> getTasksWithoutReminders(){
        return getTasks().where().isNull(FIELD_STARTDATE).or().equalTo(FIELD_STARTDATE, 0).findAll();
    }

    /**
     * The group makes the status condition apply to both start-date alternatives; without it a
     * done task with a zero start date would match the bare second alternative.
     */
    public RealmResults<EResource> getTasksUndoneWithoutReminders() {
        return getTasks().where()
                .notEqualTo(EResource.FIELD_STATUS, "done").beginGroup()
                .isNull(FIELD_STARTDATE).or().equalTo(FIELD_STARTDATE, 0)
                .endGroup()
                .findAll();
    }

    /**
     * Tasks whose start date is set and positive, which is what this class treats as a reminder.
     */
    public RealmResults<EResource> getReminders(){
        return getTasks().where().isNotNull(FIELD_STARTDATE).greaterThan(FIELD_STARTDATE, 0).findAll();
    }

    /**
     * Half-open window on the start date: with start 1000 and end 2000, a reminder at 1000 is
     * included and one at 2000 is not.
     */
    public RealmResults<EResource> getRemindersFilteredBy(long start, long end) {
        return getReminders().where().beginGroup().lessThan(FIELD_STARTDATE, end)
                .and().greaterThanOrEqualTo(FIELD_STARTDATE, start).endGroup().findAll();
    }

    /**
     * Same filter as getReminders with done tasks removed, built from getTasks in one query.
     */
    public RealmResults<EResource> getRemindersUndone() {
        return getTasks().where().isNotNull(FIELD_STARTDATE).greaterThan(FIELD_STARTDATE, 0).notEqualTo(EResource.FIELD_STATUS, "done").findAll();
    }


    ///
    // Recurrence and priority
    ///
    public boolean isRecurrent() {
        // Decided by recurrenceId only; a record with a recurrence rule but no recurrenceId is not
        // recurrent.
        return getRecurrenceId() != null && !getRecurrenceId().equals("");
    }

    public void setRecurrenceId(String recurrenceId) {
        realmSet$recurrenceId(recurrenceId);
    }

    public String getRecurrenceId() {
        return realmGet$recurrenceId();
    }

    public String getRecurrence() {
        return realmGet$recurrence();
    }

    public void setRecurrence(String recurrence) {
        realmSet$recurrence(recurrence);
    }

    public int getPriority() {
        return realmGet$priority() != null ? realmGet$priority() : 0;
    }

    public void setPriority(Integer priority) {
        realmSet$priority(priority);
    }

    public String getDescription() {
        return realmGet$desc();
    }

    public void setDescription(String description) {
        realmSet$desc(description);
    }


    ///
    // References
    ///
    public boolean isReference() {
        return KIND_REFERENCE.equals(getKind());
    }

    /**
     * The reference checks below require exactly one content record and then test that record's
     * kind; zero or several contents give false.
     */
    public boolean isNoteReference() {
        if (isReference() && Lists.size(getContents()) == 1) {
            return getContents().get(0).isTextContent();
        }
        return false;
    }

    public boolean isTaskListReference() {
        if (isReference() && Lists.size(getContents()) == 1) {
            return getContents().get(0).isTaskList();
        }
        return false;
    }

    public boolean isTaskReference() {
        if (isReference() && Lists.size(getContents()) == 1) {
            return getContents().get(0).isTask();
        }
        return false;
    }

    public boolean isProjectReference() {
        if (isReference() && Lists.size(getContents()) == 1) {
            return getContents().get(0).isProject();
        }
        return false;
    }

    public boolean isPost() {
        return KIND_POST.equals(getKind());
    }

    public boolean isProject() {
        return KIND_PROJECT.equals(getKind());
    }


    ///
    // Calendar methods
    ///

    public String getRole(){
        return realmGet$role();
    }
    /**
     * Roles "read" and "auth_to_write" are read-only, only "auth_to_write" may request a
     * permission update, and null or "write" is writable; any other role, such as "owner", is
     * neither read-only nor writable.
     */
    public boolean isReadOnlyCalendar() {
        return "read".equals(realmGet$role()) || "auth_to_write".equals(realmGet$role());
    }
    public boolean canUpdateCalendarPermission() {
        return "auth_to_write".equals(realmGet$role());
    }
    public boolean isWritableCalendar() {
        return realmGet$role() == null || "write".equals(realmGet$role());
    }
    public void setRole(String role){
        realmSet$role(role);
    }
    public boolean isEdoCalendar() {
        return !isOutsource();
    }

    /**
     * Takes the part of the id before the first hyphen as a number, so "1234-abc" gives 1234; ids
     * without a hyphen give null, and a non-numeric leading part makes Long.valueOf throw
     * NumberFormatException.
     */
    public Long getDeviceEventId() {

        if (getId().contains("-")) {
            return Long.valueOf(getId().split("-")[0]);
        }
        return null;
    }

    public boolean isDeleted() {
        return STATUS_DELETED.equals(getStatus());
    }

    public boolean isOutsource() {
        return realmGet$outsource() != null && realmGet$outsource();
    }

    public void setOutsource(Boolean outsource) {
        realmSet$outsource(outsource);
    }

    public boolean isEvent() {
        return KIND_EVENT.equals(getKind());
    }

    public boolean isPage() {
        return KIND_PAGE.equals(getKind());
    }

    public boolean isAllDay() {
        return realmGet$allDay() != null && realmGet$allDay();
    }

    /**
     * Both dates must be set and non-zero; then the day of year is compared in the device's
     * default time zone, so a start at 23:00 and an end at 01:00 the next day count as multi-day.
     */
    public boolean isMultiDay() {

        if (realmGet$startDate() != null && realmGet$startDate() != 0 && realmGet$endDate() != null && realmGet$endDate() != 0) {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(getStartDate());

            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(getEndDate());

            return cal.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR);
        }
        else {
            return false;
        }
    }

    ///
    // Check if it starts before the day starts
    ///
    public boolean startsBeforeDay(long day) {
        // Compares against the start of the day that contains the given time, as MSDate computes
        // it.
        return startsBefore(new MSDate(day).getStartOfDay().toMillis());
    }

    ///
    // Check if it starts before millis
    ///
    public boolean startsBefore(long millis) {
        // An unset or zero start never counts as starting before anything.
        if (realmGet$startDate() != null && realmGet$startDate() != 0) {
            return realmGet$startDate() < millis;
        }
        else {
            return false;
        }
    }

    ///
    // Check if it ends after the day ends
    ///
    public boolean endsAfterDay(long day) {
        // Compares against the end of the day that contains the given time, as MSDate computes it.
        return endsAfter(new MSDate(day).getEndOfDay().toMillis());
    }

    ///
    // Check if it ends after millis
    ///
    public boolean endsAfter(long millis) {
        // An unset or zero end never counts as ending after anything.
        if (realmGet$endDate() != null && realmGet$endDate() != 0) {
            return realmGet$endDate() > millis;
        }
        else {
            return false;
        }
    }

    /**
     * With both dates it is an open overlap test: range 100 to 200 and event 150 to 250 gives 150
     * < 200 and 100 < 250, so true; with no end the start must lie strictly inside, so a start
     * equal to startDay is excluded.
     */
    public boolean appearsIn(long startDay, long endDay) {

        Long start = getLocalStartDate();

        if (start != null) {

            Long end = getLocalEndDate();

            if (end != null) {
                return start < endDay && startDay < end;
            }
            else {
                return start < endDay && start > startDay;
            }
        }
        else {
            return false;
        }
    }

    ///
    // End calendar methods
    ///

    public void setAllDay(boolean allDay) {
        realmSet$allDay(allDay);
    }

    public String getWebLink() {
        return realmGet$webLink();
    }

    public void setWebLink(String webLink) {
        realmSet$webLink(webLink);
    }

    public String getTimezone() {
        return realmGet$timezone();
    }

    public void setTimezone(String timezone) {
        realmSet$timezone(timezone);
    }

    @Override
    public String getId() {
        return realmGet$_id();
    }

    public void setId(String _id) {
        realmSet$_id(_id);
    }

    @Override
    public String getKind() {
        return realmGet$kind();
    }

    /**
     * Static check of whether a kind string is one of the kinds listed below; null gives false.
     */
    public static boolean has(String kind) {

        if (kind == null) {
            return false;
        }

        return KIND_FILE.equals(kind) || KIND_COMMENT.equals(kind) ||
                KIND_TEXT.equals(kind) || KIND_TASK.equals(kind) ||
                KIND_TASKLIST.equals(kind) || KIND_PROJECT.equals(kind) ||
                KIND_LINK.equals(kind) || KIND_CALENDAR.equals(kind) ||
                KIND_EVENT.equals(kind) ||
                KIND_COLLECTION.equals(kind) ||
                "edo#activity".equals(kind) ||
                KIND_POST.equals(kind) ||
                KIND_REFERENCE.equals(kind) ||
                KIND_PAGE.equals(kind);
    }

    public void setKind(String kind) {
        realmSet$kind(kind);
    }

    public Long getcDate() {
        return realmGet$cDate();
    }

    public void setcDate(long date) {
        realmSet$cDate(date);
    }

    public Long getmDate() {
        return realmGet$mDate();
    }

    public void setmDate(long date) {
        realmSet$mDate(date);
    }

    private Long getDate() {
        return realmGet$date();
    }

    /**
     * Same value as the stored date, except that zero is reported as null.
     */
    public Long getPageDate() {

        Long date = getDate();

        if (date != null && date != 0) {
            return date;
        }
        else {
            return null;
        }
    }

    /**
     * Boxed result, though it is never null.
     */
    public Boolean hasDate() {
        return realmGet$date() != null && realmGet$date() != 0;
    }

    public void setStartDate(Long startDate) {
        realmSet$startDate(startDate);
    }

    /**
     * Instance accessor kept private; the public static getStartDate below has a different
     * parameter list.
     */
    private Long getStartDate() {
        return realmGet$startDate();
    }

    ///
    // Start date, or null when unset or zero
    ///
    public Long getLocalStartDate() {

        // Zero is reported as null, so callers such as appearsIn and setAlarmsByTimeAdvances treat
        // it as no start.
        Long startDate = getStartDate();

        if (startDate != null && startDate != 0) {
            return startDate;
        }
        else {
            return null;
        }
    }

    public void setEndDate(long endDate) {
        realmSet$endDate(endDate);
    }

    private Long getEndDate() {
        return realmGet$endDate();
    }

    ///
    // End date, or null when unset or zero
    ///
    public Long getLocalEndDate() {

        Long endDate = getEndDate();

        if (endDate != null && endDate != 0) {
            return endDate;
        }
        else {
            return null;
        }
    }

    /**
     * Compares the stored date with today's page date as a Long; a null or differently computed
     * date never matches, so page dates should come from convertToPageDate.
     */
    public boolean dateIsToday() {
        return convertToPageDate(System.currentTimeMillis()).equals(getDate());
    }

    public void setDate(long date) {
        realmSet$date(date);
    }

    ///
    // Truncates the given time to midnight
    ///
    public static Long convertToPageDate(long millis){

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // Clears the time of day while the calendar still uses the device zone, so the date kept
        // is the local date of the given instant.
        cal.set(Calendar.HOUR_OF_DAY, 0);cal.set(Calendar.MINUTE, 0);cal.set(Calendar.SECOND, 0);cal.set(Calendar.MILLISECOND, 0);
        // The zone changes only after the fields are cleared, and getTimeInMillis recomputes the
        // instant from those fields in UTC, so the result is UTC midnight of the local date;
        // swapping these steps would change the value.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        return cal.getTimeInMillis();
    }

    /**
     * Reads the midnight value as UTC through MSDate.fromUTC, matching convertToPageDate's output,
     * then applies the hour and minute.
     */
    public static Long getStartDate(long midnightDate, int hour, int minute) {
        return MSDate.fromUTC(midnightDate).withTime(hour, minute).toMillis();
    }

    public void setHexColor(String color) {
        realmSet$color(color);
    }

    public String getHexColor() {
        return realmGet$color();
    }

    /**
     * Blank values and the literal "undefined" both count as having no colour.
     */
    public boolean hasColor() {
        return Strings.isNotBlank(getHexColor()) && !getHexColor().equals("undefined");
    }

    @ColorInt
    public Integer getUIColor() {
        return getUIColor(null);
    }

    /**
     * Color.parseColor throws for strings it can't parse, so "#FF0000" gives red while "xyz"
     * returns defaultColor; the no-argument version can therefore return null, and callers must
     * check before unboxing.
     */
    @ColorInt
    public Integer getUIColor(@ColorInt Integer defaultColor) {

        if (hasColor()) {
            try {
                return Color.parseColor(getHexColor());
            }
            catch (Exception e) {
                return defaultColor;
            }
        }
        else {
            return defaultColor;
        }
    }

    /**
     * @return resource creator ID
     */
    public String getCreatedBy() {
        return realmGet$creatorId();
    }

    /**
     * @param createdBy the resource creator ID
     */
    public void setCreatedBy(String createdBy) {
        realmSet$creatorId(createdBy);
    }

    public String getStatus() {
        return realmGet$status();
    }

    /**
     * A record with status "local" is treated as coming from the device.
     */
    public boolean isDeviceResource() {
        return STATUS_LOCAL.equals(getStatus());
    }

    public void setStatus(String status) {
        realmSet$status(status);
    }


    ///
    // Positions Management
    ///
    public RealmList<EPosition> getPositions() {
        return realmGet$positions();
    }

    ///
    // Detached copies of the positions
    ///
    public List<EPosition> getPositionsCopy() {
        // Returns a new list, empty when there are no positions, with each entry passed through
        // EPosition.copy.
        List<EPosition> positions = new ArrayList<>();

        if (realmGet$positions().size() > 0) {

            for (EPosition position: getPositions()) {
                positions.add(position.copy());
            }
        }

        return positions;
    }

    public void addPosition(EPosition position) {
        addPosition(-1, position);
    }

    public void addPosition(int ind, EPosition position) {
        DBManager.Lists.insertOrReplace(getPositions(), position, ind);
    }

    public EPosition getFirstPosition() {
        return (EPosition)DBManager.Lists.getFirst(getPositions());
    }

    /**
     * Set the resource hierarchy on the memory.
     *
     * @param positions are a copy of the parents of the resource
     */
    public void setPositions(RealmList<EPosition> positions) {
        // Keeps the caller's RealmList as is, unlike the List overload below, which builds a fresh
        // one.
        realmSet$positions(positions);
    }

    /**
     * Set the resource hierarchy on the memory.
     *
     * @param positions are a copy of the parents of the resource
     */
    public void setPositions(List<EPosition> positions) {
        // Installs a fresh RealmList before DBManager.Lists.set fills it, so the list passed in is
        // never stored itself.
        realmSet$positions(new RealmList<>());
        DBManager.Lists.set(getPositions(), positions);
    }

    /**
     * Builds a position that refers to this resource.
     *
     * @param containerKind passed on to the new position
     * @return a new EPosition for this resource
     */
    public EPosition toPosition(String containerKind) {

        EPosition position = new EPosition(null, this, containerKind);
        return position;
    }

    /**
     * Check if the first position has the given parent kind.
     *
     * @param parentKind the kind to compare
     * @return true if the first position's parentKind matches
     */
    public boolean hasParentWithKind(String parentKind) {

        // Only the first position is examined; parentKind must be non-null because equals is
        // called on it.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > 0) {
            return parentKind.equals(getPositions().get(0).getParentKind());
        }
        else {
            return false;
        }
    }

    /**
     * Check if the position is valid and return the ParentId.
     *
     * @param index is the index of the position.
     * @return parentId of the position
     */
    public String getParentId(int index) {

        // isValid is false for a managed list whose realm is closed or whose owner was deleted,
        // and then null is returned instead of reading; an index at or beyond the size also gives
        // null.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > index) {
            return getPositions().get(index).getParentId();
        }
        else {
            return null;
        }
    }

    /**
     * Check if the position is valid and return the ParentKind.
     *
     * @param index is the index of the position.
     * @return parentKind of the position
     */
    public String getParentKind(int index) {

        // Same guards as getParentId, reading the parent kind of the chosen position.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > index) {
            return getPositions().get(index).getParentKind();
        }
        else {
            return null;
        }
    }

    /**
     * Check if the position is valid and return the ParentLocation.
     *
     * @param index is the index of the position.
     * @return parentLocation of the position
     */
    public String getParentLocation(int index) {

        // Same guards as getParentId, reading the parent location of the chosen position.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > index) {
            return getPositions().get(index).getParentLocation();
        }
        else {
            return null;
        }
    }

    /**
     * Check if the position is valid and return the ContainerId.
     *
     * @param index is the index of the position.
     * @return containerId of the position
     */
    public String getContainerId(int index) {

        // Same guards as getParentId, reading the container id of the chosen position.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > index) {
            return getPositions().get(index).getContainerId();
        }
        else {
            return null;
        }
    }

    /**
     * Check if the position is valid and return the ContainerKind.
     *
     * @param index is the index of the position.
     * @return containerKind of the position
     */
    public String getContainerKind(int index) {

        // Same guards as getParentId; isNote relies on this with index 0.
        if (realmGet$positions().isValid() && Lists.size(getPositions()) > index) {
            return getPositions().get(index).getContainerKind();
        }
        else {
            return null;
        }
    }


    ///
    // Attachments management
    ///
    public RealmList<EResource> getAttachments() {
        return realmGet$attachments();
    }

    /**
     * Returns a new list built with EFiles.copy for each attachment, empty when there are none.
     */
    public List<EResource> getAttachmentsCopy() {
        List<EResource> attachments = new ArrayList<>();

        if (getAttachments().size() > 0) {

            for (EResource attachment: getAttachments()) {
                attachments.add(EFiles.copy(attachment));
            }
        }

        return attachments;
    }

    public boolean hasAttachments() {
        // Null-safe through Lists.size, unlike getAttachmentsCopy, which reads size directly.
        return Lists.size(getAttachments()) > 0;
    }

    public void addAttachment(EResource attachment) {
        addAttachment(-1, attachment);
    }

    public void addAttachment(int ind, EResource attachment) {
        DBManager.Lists.insertOrReplace(getAttachments(), attachment, ind);
    }

    public EResource getFirstAttachment() {
        return (EResource)DBManager.Lists.getFirst(getAttachments());
    }

    public void setAttachments(RealmList<EResource> attachments) {
        realmSet$attachments(attachments);
    }

    public void setAttachments(List<EResource> attachments) {
        realmSet$attachments(new RealmList<>());
        DBManager.Lists.set(getAttachments(), attachments);
    }

    ///
    // Comments management
    ///
    public RealmList<EResource> getComments() {
        return realmGet$comments();
    }
    public void addComment(EResource comment) { addComment(-1, comment); }
    public void addComment(int ind, EResource comment) { DBManager.Lists.insertOrReplace(getComments(), comment, ind); }
    public EResource getFirstComment() { return (EResource)DBManager.Lists.getFirst(getComments()); }
    public void setComments(RealmList<EResource> comments) { realmSet$comments(comments); }
    /**
     * Same replace-with-fresh-list pattern as setContents and setAttachments.
     */
    public void setComments(List<EResource> comments) {
        realmSet$comments(new RealmList<>());
        DBManager.Lists.set(getComments(), comments);
    }


    ///
    // Goal (Alarms) Management Methods
    ///

    public boolean hasAlarms() {
        // Alarms may be null, so the size check goes through Lists.size.
        return Lists.size(getAlarms()) > 0;
    }


    public RealmList<EResource> getAlarms() {
        return realmGet$alarms();
    }
    public void addAlarm(EResource alarm) { addAlarm(-1, alarm); }
    /**
     * Creates the alarms list on first use because the constructors leave it null.
     */
    public void addAlarm(int ind, EResource alarm) {
        if (realmGet$alarms() == null) {
            realmSet$alarms(new RealmList<>());
        }
        DBManager.Lists.insertOrReplace(getAlarms(), alarm, ind);
    }
    public EResource getFirstAlarm(){ return (EResource)DBManager.Lists.getFirst(getAlarms()); }
    public void setAlarms(RealmList<EResource> alarms) { realmSet$alarms(alarms);}
    public void setAlarms(List<EResource> alarms) {
        realmSet$alarms(new RealmList<>());
        DBManager.Lists.set(getAlarms(), alarms);
    }

    /**
     * Builds one new alarm record per advance; with a start of 36,000,000 ms and an advance of
     * 900,000 ms the trigger date is 35,100,000 ms, fifteen minutes earlier.
     */
    public void setAlarmsByTimeAdvances(List<Long> advances) {

        if (Lists.size(advances) > 0) {

            List<EResource> alarms = new ArrayList<>();

            for (Long advance: advances) {

                EResource alarm = new EResource();
                alarm.setAdvance(advance);

                // Without a usable start date the trigger date stays null; setStartDate does not
                // touch alarms, so the start date should be set before this call.
                Long startDate = getLocalStartDate();
                if (startDate != null) {
                    alarm.setTriggerDate(startDate - advance);
                }

                alarms.add(alarm);
            }

            setAlarms(alarms);
        }
        else {
            // A null or empty advance list clears the alarms by installing an empty list.
            setAlarms(new ArrayList<EResource>());
        }
    }

    /**
     * Linear scan of alarms by id returning the first index or -1; id must be non-null when alarms
     * exist.
     */
    public int indexOfAlarmBy(String id) {

        if (Lists.size(getAlarms()) > 0) {

            for (int i=0; i < getAlarms().size(); i++) {

                EResource alarm = getAlarms().get(i);
                if (id.equals(alarm.getId())) {
                    return i;
                }
            }
        }

        return -1;
    }

    public void setAdvance(Long advance) {
        realmSet$advance(advance);
    }

    public Long getAdvance() {
        return realmGet$advance();
    }

    public void setTriggerDate(Long fireTime) {
        realmSet$triggerDate(fireTime);
    }

    public Long getTriggerDate() {
        return realmGet$triggerDate();
    }



    ///
    // Collections Management Methods
    ///

    public boolean hasCollections() {
        return Lists.size(realmGet$collections()) > 0;
    }

    public void addCollection(EResource collection) {
        addCollection(-1, collection);
    }

    /**
     * Creates the collections list on first use because the constructors leave it null.
     */
    public void addCollection(int ind, EResource collection) {
        if (realmGet$collections() == null) {
            realmSet$collections(new RealmList<>());
        }
        DBManager.Lists.insertOrReplace(realmGet$collections(), collection, ind);
    }

    public EResource getFirstCollection(){
        return (EResource)DBManager.Lists.getFirst(realmGet$collections());
    }

    public void setCollections(RealmList<EResource> collections) {
        realmSet$collections(collections);
    }

    public void setCollections(List<EResource> collections) {
        realmSet$collections(new RealmList<>());
        DBManager.Lists.set(realmGet$collections(), collections);
    }

    /**
     * Replaces all collections with this single one; a null argument leaves an empty list rather
     * than null.
     */
    public void setCollection(EResource collection) {
        realmSet$collections(new RealmList<>());
        if (collection != null) {
            realmGet$collections().add(collection);
        }
    }

    public int indexOfCollectionBy(String id) {

        if (Lists.size(realmGet$collections()) > 0) {

            for (int i=0; i < realmGet$collections().size(); i++) {

                EResource collection = (EResource) realmGet$collections().get(i);
                if (id.equals(collection.getId())) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Returns a new list built with ECollections.copy for each collection, empty when the list is
     * null or empty.
     */
    public List<EResource> getCollectionsCopy() {
        List<EResource> collections = new ArrayList<>();

        if (Lists.size(realmGet$collections()) > 0) {

            for (EResource collection: (RealmList<EResource>) realmGet$collections()) {
                collections.add(ECollections.copy(collection));
            }
        }

        return collections;
    }

    public String getText() {
        return realmGet$text();
    }

    ///
    // Flattens paragraphs into <br> separated lines
    ///
    public String getHtmlCleaned() {

        // Flattens paragraphs into lines: "<p>a<br></p><p>b</p>" first becomes "<p>a</p><p>b</p>",
        // then "a</p>b</p>", and finally "a<br>b<br>"; empty or null text gives "".
        String text = Strings.isNotEmpty(realmGet$text()) ? realmGet$text() : "";

        text = text.replace("<br></p><p>", "</p><p>").replace("<p>", "").replace("</p>", "<br>");
        return text;
    }

    public String getPlainText() {

        if (Strings.isNotEmpty(getText())) {
            // The regex strips trailing whitespace, including trailing newlines, left after the
            // HTML conversion; empty or null text gives null.
            return Strings.html2String(getText()).replaceAll("\\s+$", "");
        }

        return null;
    }

    public String toShareString() {

        // Links with a web link share the link itself, ignoring their text.
        if (isLink() && getWebLink() != null) {
            return getWebLink();
        }

        String text = getPlainText();

        if (Strings.isNotBlank(text)) {

            if (isTask()) {

                if (hasStartDate()) {
                    // Tasks get a ballot-box prefix, followed by the start time when a positive
                    // start date exists.
                    text = "☐ " + new MSDate(getStartDate()).getTimeString() + " " + text;
                }
                else {
                    text = "☐ " + text;
                }
            }

            return text;
        }
        else {
            return "";
        }
    }

    ///
    // Title from the first line of the text, or from its first HTML element when shorter
    ///
    public String getTitleFromText() {

        // Starts from the first line of the plain text, then compares it with the HTML before the
        // first closing tag; if the plain first line is "Hello world" and that markup converts to
        // "Hello", the shorter "Hello" wins.
        String title = getPlainText();

        if (title != null) {

            // Keep only the first line
            if (title.contains("\n")) {
                title = title.split("\n")[0];
            }

            if (realmGet$text() != null && realmGet$text().contains("</")) {

                String anchorHtml = realmGet$text().split("</")[0];
                if (anchorHtml != null) {

                    anchorHtml = Strings.html2String(anchorHtml);

                    if (anchorHtml.length() < title.length()) {
                        title = anchorHtml;
                    }
                }
            }
        }

        return title;
    }

    /**
     * Tries name, then text-derived title, then a file type label, description, web link and
     * finally the UTC page date; null only when all are missing.
     */
    public  String getTitle() {

        if (Strings.isNotEmpty(realmGet$name())) {
            return realmGet$name();
        }
        else {

            // A null here means the text was empty, and only then do the fallbacks below run.
            String title = getTitleFromText();
            if (title != null) {
                return title;
            }
        }

        if (isFile()) {
            return EFiles.getTypeForTextView(this);
        }
        else if (realmGet$desc() != null) {
            return realmGet$desc();
        }
        else if (realmGet$webLink() != null) {
            return realmGet$webLink();
        }
        else {
            if (realmGet$date() != null) {
                return MSDate.fromUTC(realmGet$date()).toString();
            }
            else {
                return null;
            }
        }
    }


    public void setText(String text) {
        realmSet$text(text);
    }

    public void setTag(Integer tag) {
        realmSet$tagId(tag);
    }

    public Integer getTag() {
        return realmGet$tagId();
    }

    public void setArchived(boolean isArchived) {
        realmSet$archived(isArchived);
    }

    public boolean isArchived() {
        // A null archived or pinned value reads as false.
        return realmGet$archived() != null && realmGet$archived();
    }

    public void setPinned(boolean isPinned) {
        realmSet$pinned(isPinned);
    }

    public boolean isPinned() {
        return realmGet$pinned() != null && realmGet$pinned();
    }

    public void setAccountName(String name){
        realmSet$accountName(name);
    }

    public String getAccountName(){
        return realmGet$accountName();
    }

    public void setLocation(String location) {
        realmSet$location(location);
    }

    public String getLocation() {
        return realmGet$location();
    }

    public RealmList<EResourceContact> getAttendees() {
        return realmGet$attendees();
    }

    /**
     * Installs a fresh list and copies the given attendees in; the argument must not be null since
     * addAll is called on it.
     */
    public void setAttendees(List<EResourceContact> attendees) {
        realmSet$attendees(new RealmList<>());
        getAttendees().addAll(attendees);
    }

    /**
     * Puts the id and alt into the template, e.g. id "abc" and alt "txt" give ERequest.URL()
     * followed by "/api/v2/export/abc?alt=txt".
     */
    public String getExportURL(String alt) {
        return ERequest.URL() + EResource.EXPORT_URL.replace(EResource.EXPORT_URL_PARAM_RESOURCE_ID_KEY, getId()).replace(EResource.EXPORT_URL_PARAM_FORMAT_KEY, alt);
    }

    public void setRecipient(String recipient) {
        realmSet$recipient(recipient);
    }

    public String getRecipient() {
        return realmGet$recipient();
    }

    ///
    // Resources are equal when their ids are equal
    ///

    @Override
    public boolean equals(Object obj) {
        // Identity is the id alone, so a managed proxy and an unmanaged copy with the same id are
        // equal, and two records with null ids are equal too.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof EResource))
            return false;
        EResource other = (EResource) obj;
        if (getId() != null) {
            return getId().equals(other.getId());
        }
        else if (other.getId() != null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return getId() != null ? getId().hashCode() : 0;
    }

    ///
    // JSON exchange methods
    ///


    public String toJson() {
        // Serialisation goes through DBManager, and fromJson reverses it through the shared
        // JsonParser instance.
        return DBManager.toJson(this);
    }

    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }

    public static EResource fromJson(JsonElement obj) {
        return JsonParser.getInstance().deserialize(obj, EResource.class);
    }

    public static EResource fromJson(String jsonString) {
        return JsonParser.getInstance().deserialize(jsonString, EResource.class);
    }

    ///
    // Entity methods
    ///

    public EEntity getEEntity() {
        return this;
    }

    @Override
    public String realmGet$_id() {
        // Every getter above reads through these accessors instead of the fields, so a managed
        // Realm proxy, which overrides them, serves values from the database, while an unmanaged
        // instance just returns the fields.
        return _id;
    }

    @Override
    public String realmGet$accountId() {
        return accountId;
    }

    @Override
    public String realmGet$accountName() {
        return accountName;
    }

    @Override
    public Long realmGet$advance() {
        return advance;
    }

    @Override
    public RealmList realmGet$alarms() {
        // Can return null, because the constructors store null for alarms.
        return alarms;
    }

    @Override
    public Boolean realmGet$allDay() {
        return allDay;
    }

    @Override
    public String realmGet$analysis() {
        return analysis;
    }

    @Override
    public Boolean realmGet$archived() {
        return archived;
    }

    @Override
    public RealmList realmGet$attachments() {
        return attachments;
    }

    @Override
    public RealmList realmGet$attendees() {
        return attendees;
    }

    @Override
    public Long realmGet$cDate() {
        return cDate;
    }

    @Override
    public String realmGet$calendarName() {
        return calendarName;
    }

    @Override
    public String realmGet$cloudId() {
        return cloudId;
    }

    @Override
    public RealmList realmGet$collections() {
        // Can return null as well; collection helpers guard with Lists.size or create the list
        // first.
        return collections;
    }

    @Override
    public String realmGet$color() {
        return color;
    }

    @Override
    public RealmList realmGet$comments() {
        return comments;
    }

    @Override
    public RealmList realmGet$contents() {
        return contents;
    }

    @Override
    public String realmGet$creatorId() {
        return creatorId;
    }

    @Override
    public Long realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$desc() {
        return desc;
    }

    @Override
    public String realmGet$downloadUrl() {
        return downloadUrl;
    }

    @Override
    public Long realmGet$endDate() {
        return endDate;
    }

    @Override
    public String realmGet$ext() {
        return ext;
    }

    @Override
    public String realmGet$foregroundColor() {
        return foregroundColor;
    }

    @Override
    public Integer realmGet$imgHeight() {
        return imgHeight;
    }

    @Override
    public Integer realmGet$imgWidth() {
        return imgWidth;
    }

    @Override
    public String realmGet$kind() {
        return kind;
    }

    @Override
    public String realmGet$localUri() {
        return localUri;
    }

    @Override
    public String realmGet$location() {
        return location;
    }

    @Override
    public Long realmGet$mDate() {
        return mDate;
    }

    @Override
    public String realmGet$mimeType() {
        return mimeType;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public Integer realmGet$occurrences() {
        return occurrences;
    }

    @Override
    public Boolean realmGet$outsource() {
        return outsource;
    }

    @Override
    public String realmGet$path() {
        return path;
    }

    @Override
    public Boolean realmGet$pinned() {
        return pinned;
    }

    @Override
    public RealmList realmGet$positions() {
        return positions;
    }

    @Override
    public Integer realmGet$priority() {
        return priority;
    }

    @Override
    public String realmGet$recipient() {
        return recipient;
    }

    @Override
    public String realmGet$recurrence() {
        return recurrence;
    }

    @Override
    public String realmGet$recurrenceId() {
        return recurrenceId;
    }

    @Override
    public String realmGet$role() {
        return role;
    }

    @Override
    public Long realmGet$size() {
        return size;
    }

    @Override
    public Long realmGet$startDate() {
        // Raw stored value with no zero handling; the public date helpers add that.
        return startDate;
    }

    @Override
    public String realmGet$status() {
        return status;
    }

    @Override
    public Integer realmGet$tagId() {
        return tagId;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$thumbnail() {
        return thumbnail;
    }

    @Override
    public String realmGet$timezone() {
        return timezone;
    }

    @Override
    public Long realmGet$triggerDate() {
        return triggerDate;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public String realmGet$uploadUrl() {
        return uploadUrl;
    }

    @Override
    public String realmGet$webLink() {
        return webLink;
    }

    @Override
    public void realmSet$_id(String _id) {
        // Sets the primary key; both constructors call it twice, and the second call decides the
        // key.
        this._id = _id;
    }

    @Override
    public void realmSet$accountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public void realmSet$accountName(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public void realmSet$advance(Long advance) {
        this.advance = advance;
    }

    @Override
    public void realmSet$alarms(RealmList alarms) {
        // Accepts null, which is the state the constructors leave alarms in.
        this.alarms = alarms;
    }

    @Override
    public void realmSet$allDay(Boolean allDay) {
        this.allDay = allDay;
    }

    @Override
    public void realmSet$analysis(String analysis) {
        this.analysis = analysis;
    }

    @Override
    public void realmSet$archived(Boolean archived) {
        this.archived = archived;
    }

    @Override
    public void realmSet$attachments(RealmList attachments) {
        this.attachments = attachments;
    }

    @Override
    public void realmSet$attendees(RealmList attendees) {
        this.attendees = attendees;
    }

    @Override
    public void realmSet$cDate(Long cDate) {
        this.cDate = cDate;
    }

    @Override
    public void realmSet$calendarName(String calendarName) {
        this.calendarName = calendarName;
    }

    @Override
    public void realmSet$cloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    @Override
    public void realmSet$collections(RealmList collections) {
        // Accepts null, the initial state of collections.
        this.collections = collections;
    }

    @Override
    public void realmSet$color(String color) {
        this.color = color;
    }

    @Override
    public void realmSet$comments(RealmList comments) {
        this.comments = comments;
    }

    @Override
    public void realmSet$contents(RealmList contents) {
        this.contents = contents;
    }

    @Override
    public void realmSet$creatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    @Override
    public void realmSet$date(Long date) {
        this.date = date;
    }

    @Override
    public void realmSet$desc(String desc) {
        this.desc = desc;
    }

    @Override
    public void realmSet$downloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void realmSet$endDate(Long endDate) {
        this.endDate = endDate;
    }

    @Override
    public void realmSet$ext(String ext) {
        this.ext = ext;
    }

    @Override
    public void realmSet$foregroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    @Override
    public void realmSet$imgHeight(Integer imgHeight) {
        this.imgHeight = imgHeight;
    }

    @Override
    public void realmSet$imgWidth(Integer imgWidth) {
        this.imgWidth = imgWidth;
    }

    @Override
    public void realmSet$kind(String kind) {
        this.kind = kind;
    }

    @Override
    public void realmSet$localUri(String localUri) {
        this.localUri = localUri;
    }

    @Override
    public void realmSet$location(String location) {
        this.location = location;
    }

    @Override
    public void realmSet$mDate(Long mDate) {
        this.mDate = mDate;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$occurrences(Integer occurrences) {
        this.occurrences = occurrences;
    }

    @Override
    public void realmSet$outsource(Boolean outsource) {
        this.outsource = outsource;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    @Override
    public void realmSet$pinned(Boolean pinned) {
        this.pinned = pinned;
    }

    @Override
    public void realmSet$positions(RealmList positions) {
        // setPositions(RealmList) stores the caller's list through here without copying.
        this.positions = positions;
    }

    @Override
    public void realmSet$priority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public void realmSet$recipient(String recipient) {
        this.recipient = recipient;
    }

    @Override
    public void realmSet$recurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    @Override
    public void realmSet$recurrenceId(String recurrenceId) {
        this.recurrenceId = recurrenceId;
    }

    @Override
    public void realmSet$role(String role) {
        this.role = role;
    }

    @Override
    public void realmSet$size(Long size) {
        this.size = size;
    }

    @Override
    public void realmSet$startDate(Long startDate) {
        // Alarm trigger dates are not recalculated when the start date changes.
        this.startDate = startDate;
    }

    @Override
    public void realmSet$status(String status) {
        this.status = status;
    }

    @Override
    public void realmSet$tagId(Integer tagId) {
        this.tagId = tagId;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public void realmSet$thumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public void realmSet$timezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public void realmSet$triggerDate(Long triggerDate) {
        this.triggerDate = triggerDate;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$uploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    @Override
    public void realmSet$webLink(String webLink) {
        // Last of the plain field writers; like the rest it performs no validation.
        this.webLink = webLink;
    }
}
