/*
 * Creates task resources and defines a chained ordering for sorting them. compareFull defers to
 * compareReminders, which defers to compareSimpleTask, and each level breaks ties only when the
 * level before returns 0. The order puts unfinished tasks first, then higher priority, then
 * earlier local start date, then earlier page date, with missing dates sorted last.
 */
package io.edo.db;

import java.util.List;

public class ETasks {
    /**
     * Status values accepted by create and stored as the task's status text.
     */
    public static final String STATUS_TODO      = "todo";
    public static final String STATUS_DONE      = "done";
    public static final String STATUS_ARCHIVED  = "archived";

    /**
     * Creates a new task resource.
     * @param position
     * @param text
     * @param status
     * @param attachments
     * @param comments
     * @return
     */
    public static EResource create(EPosition position, String text, String status, List<EResource> attachments, List<EResource> comments) {
        EResource task = new EResource();
        task.setKind("edo#task");
        task.setText(text);
        task.setStatus(status);
        task.setAttachments(attachments);
        task.setComments(comments);

        task.addPosition(position);
        task.setcDate(System.currentTimeMillis());
        task.setmDate(System.currentTimeMillis());

        return task;
    }

    /**
     * For two unfinished tasks of equal priority and the same start date, page dates 100 and 200
     * give -1, so the task on page 100 comes first.
     */
    public static int compareFull(EResource task1, EResource task2) {

        int reminderCompare = compareReminders(task1, task2);

        if(reminderCompare != 0){
            return reminderCompare;
        }

        // A missing page date becomes Long.MAX_VALUE, so such tasks sort after all dated ones and
        // two undated tasks compare as equal.
        long date1 = (task1.getPageDate() != null) ? task1.getPageDate() : Long.MAX_VALUE;
        long date2 = (task2.getPageDate() != null) ? task2.getPageDate() : Long.MAX_VALUE;

        if (date1 < date2) {
            return -1;
        } else if (date1 == date2) {
            return 0;
        }
        return 1;
    }

    public static int compareReminders(EResource task1, EResource task2) {

        int simpleTaskCompare = compareSimpleTask(task1, task2);

        if(simpleTaskCompare != 0){
            return simpleTaskCompare;
        }

        // Missing local start dates map to Long.MAX_VALUE in the same way, placing tasks without a
        // start date last.
        long date1 = (task1.getLocalStartDate() != null) ? task1.getLocalStartDate() : Long.MAX_VALUE;
        long date2 = (task2.getLocalStartDate() != null) ? task2.getLocalStartDate() : Long.MAX_VALUE;

        if (date1 < date2) {
            return -1;
        } else if (date1 == date2) {
            return 0;
        }
        return 1;
    }

    public static int compareSimpleTask(EResource task1, EResource task2) {
        // Boolean.compare orders false before true, so tasks that are not done sort ahead of done
        // ones.
        int doneCompare = Boolean.compare(task1.isDone(), task2.isDone());

        if (doneCompare != 0) {
            return doneCompare;
        }

        // higher priority first
        int priorityCompare = Integer.compare(task1.getPriority(), task2.getPriority());
        if (priorityCompare != 0) {
            // Negating reverses the natural order: priorities 3 and 1 give Integer.compare of 1,
            // turned into -1, so the priority-3 task comes first.
            return -1 * priorityCompare;
        }

        return 0;
    }
}
