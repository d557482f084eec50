/*
 * Builds a new task-list resource of kind "edo#taskList" with both timestamps set to now; an
 * optional default task is added as content and given a position pointing back at the list.
 */
package io.edo.db;

public class ETaskLists {


    public static EResource create(EPosition position, String title, EResource defaultTask) {

        EResource taskList = new EResource();
        taskList.setName(title);
        taskList.setKind("edo#taskList");

        if(defaultTask != null) {
            defaultTask.addPosition(taskList.toPosition("content"));
            taskList.addContent(defaultTask);
        }

        taskList.addPosition(position);
        taskList.setcDate(System.currentTimeMillis());
        taskList.setmDate(System.currentTimeMillis());

        return taskList;
    }
}
