/*
 * Holds one journal row: a PlannerEvent extended with the item's kind, type, preview, state flags,
 * colour, description and priority, all set after construction. PlannerEventDAO.convert fills it
 * only for view type 0, copying each field from the stored content, and the is methods tell what
 * sort of item it is by comparing kind or type against fixed strings.
 */
package io.edo.agenda.db;

import androidx.annotation.NonNull;

import io.edo.ui.views.calendar.planner.helpers.PlannerEvent;
import io.edo.utils.Strings;

public class JournalContent extends PlannerEvent {

    /**
     * convert stores this value as the type whenever the content reports isNote, so isNote matches
     * those rows even when the content's own type is different.
     */
    public static final String TYPE_NOTE = "note";



    /**
     * kind and type stay null unless set, and every kind or type check then returns false, since
     * each one compares a constant against the field.
     */
    private String kind = null;
    private String type = null;
    private String previewUrl = null;
    private boolean isDone = false;
    private boolean isReference = false;
    private boolean hasAlarms = false;
    private boolean hasAttachments = false;
    /**
     * Stays 0 unless set; convert does not set it.
     */
    private int parentColor = 0;
    private String description = null;
    private boolean isRecurrent = false;
    /**
     * -1 is kept until a priority is set; convert overwrites it with the content's priority.
     */
    private int priority = -1;

    public JournalContent(String id,
                          long start,
                          Long end,
                          boolean isAllDay,
                          @NonNull String title,
                          int color,
                          boolean isFake) {
        super(id, start, end, isAllDay, title, color, isFake);
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public boolean isDone() {
        return isDone;
    }

    public void setDone(boolean done) {
        isDone = done;
    }

    public boolean isReference() {
        return isReference;
    }

    public void setIsReference(boolean isReference) {
        this.isReference = isReference;
    }

    public boolean hasAlarms() {
        return hasAlarms;
    }

    public void setHasAlarms(boolean hasAlarms) {
        this.hasAlarms = hasAlarms;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public int getParentColor() {
        return parentColor;
    }

    public void setParentColor(int parentColor) {
        this.parentColor = parentColor;
    }

    /**
     * The description checked here comes from the plain text for text content and from the
     * description for anything else, as convert copies it.
     */
    public boolean hasDescription(){
        return Strings.isNotEmpty(description);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isRecurrent() {
        return isRecurrent;
    }

    public void setIsRecurrent(boolean isRecurrent) {
        this.isRecurrent = isRecurrent;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isTask(){
        return "edo#task".equals(kind);
    }

    public boolean isText(){
        return "edo#text".equals(kind);
    }

    public boolean isNote(){
        return TYPE_NOTE.equals(type);
    }

    public boolean isTaskList(){
        return "edo#taskList".equals(kind);
    }

    /**
     * original and virtual are type values, not kinds, so a row can be a task and virtual at the
     * same time.
     */
    public boolean isOriginal(){
        return "original".equals(type);
    }

    public boolean isVirtual(){
        return "virtual".equals(type);
    }

    public boolean isProject(){
        return "edo#project".equals(kind);
    }

    public boolean isEvent(){
        return "edo#event".equals(kind);
    }

    public boolean isPage(){
        return "edo#page".equals(kind);
    }
}
