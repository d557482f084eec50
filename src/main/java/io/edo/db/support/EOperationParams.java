/*
 * Realm-stored set of optional operation parameters: paging, timezone, dates, recurrence and
 * exclusion sets, format, and source and destination positions. Every field is a nullable
 * reference, and nothing is validated here.
 */
package io.edo.db.support;

import io.edo.db.EPosition;
import io.realm.RealmObject;

public class EOperationParams extends RealmObject {

    /**
     * One known value for the analysis field.
     */
    public static final String ANALYSIS_HANDWRITTEN = "handwritten";

    public String analysis;
    public Integer limit;
    public Integer offset;
    public String timezone;

    public String destinationId;

    public Long destinationStartDate;

    public Long date;
    public String excludedSet;
    public Long destinationPageDate;
    public String recurrenceSet;

    public String format;

    public Boolean inHome;
    public EPosition source;
    public EPosition destination;
}
