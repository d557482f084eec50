// Stand-in for Realm (io.realm): accessor interface of the EResource model, as the class declares it.
package io.realm;

/**
 * Pairs a realmGet$ getter with a realmSet$ setter for each resource field; as a bare interface it
 * holds no values and checks nothing, so each call does whatever the implementing class does.
 */
public interface io_edo_db_EResourceRealmProxyInterface {

    String realmGet$_id();

    String realmGet$accountId();

    String realmGet$accountName();

    Long realmGet$advance();

    /**
     * This stub gives every list field the raw RealmList type with no element type, unlike the
     * interface Realm generates, which names one, so elements read back here are unchecked and
     * need a cast.
     */
    RealmList realmGet$alarms();

    Boolean realmGet$allDay();

    String realmGet$analysis();

    Boolean realmGet$archived();

    RealmList realmGet$attachments();

    RealmList realmGet$attendees();

    Long realmGet$cDate();

    String realmGet$calendarName();

    String realmGet$cloudId();

    RealmList realmGet$collections();

    String realmGet$color();

    RealmList realmGet$comments();

    RealmList realmGet$contents();

    String realmGet$creatorId();

    Long realmGet$date();

    String realmGet$desc();

    String realmGet$downloadUrl();

    Long realmGet$endDate();

    String realmGet$ext();

    String realmGet$foregroundColor();

    Integer realmGet$imgHeight();

    Integer realmGet$imgWidth();

    String realmGet$kind();

    String realmGet$localUri();

    String realmGet$location();

    Long realmGet$mDate();

    String realmGet$mimeType();

    String realmGet$name();

    Integer realmGet$occurrences();

    Boolean realmGet$outsource();

    String realmGet$path();

    Boolean realmGet$pinned();

    RealmList realmGet$positions();

    Integer realmGet$priority();

    String realmGet$recipient();

    String realmGet$recurrence();

    String realmGet$recurrenceId();

    String realmGet$role();

    Long realmGet$size();

    Long realmGet$startDate();

    String realmGet$status();

    Integer realmGet$tagId();

    String realmGet$text();

    String realmGet$thumbnail();

    String realmGet$timezone();

    Long realmGet$triggerDate();

    String realmGet$type();

    String realmGet$uploadUrl();

    String realmGet$webLink();

    void realmSet$_id(String _id);

    void realmSet$accountId(String accountId);

    void realmSet$accountName(String accountName);

    void realmSet$advance(Long advance);

    void realmSet$alarms(RealmList alarms);

    void realmSet$allDay(Boolean allDay);

    void realmSet$analysis(String analysis);

    void realmSet$archived(Boolean archived);

    void realmSet$attachments(RealmList attachments);

    void realmSet$attendees(RealmList attendees);

    void realmSet$cDate(Long cDate);

    void realmSet$calendarName(String calendarName);

    void realmSet$cloudId(String cloudId);

    void realmSet$collections(RealmList collections);

    void realmSet$color(String color);

    void realmSet$comments(RealmList comments);

    void realmSet$contents(RealmList contents);

    void realmSet$creatorId(String creatorId);

    void realmSet$date(Long date);

    void realmSet$desc(String desc);

    void realmSet$downloadUrl(String downloadUrl);

    void realmSet$endDate(Long endDate);

    void realmSet$ext(String ext);

    void realmSet$foregroundColor(String foregroundColor);

    void realmSet$imgHeight(Integer imgHeight);

    void realmSet$imgWidth(Integer imgWidth);

    void realmSet$kind(String kind);

    void realmSet$localUri(String localUri);

    void realmSet$location(String location);

    void realmSet$mDate(Long mDate);

    void realmSet$mimeType(String mimeType);

    void realmSet$name(String name);

    void realmSet$occurrences(Integer occurrences);

    void realmSet$outsource(Boolean outsource);

    void realmSet$path(String path);

    void realmSet$pinned(Boolean pinned);

    void realmSet$positions(RealmList positions);

    void realmSet$priority(Integer priority);

    void realmSet$recipient(String recipient);

    void realmSet$recurrence(String recurrence);

    void realmSet$recurrenceId(String recurrenceId);

    void realmSet$role(String role);

    void realmSet$size(Long size);

    void realmSet$startDate(Long startDate);

    void realmSet$status(String status);

    void realmSet$tagId(Integer tagId);

    void realmSet$text(String text);

    void realmSet$thumbnail(String thumbnail);

    void realmSet$timezone(String timezone);

    void realmSet$triggerDate(Long triggerDate);

    void realmSet$type(String type);

    void realmSet$uploadUrl(String uploadUrl);

    void realmSet$webLink(String webLink);
}
