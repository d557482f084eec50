/*
 * Realm-persisted model of a container that groups resources. Its kind string marks it as a topic,
 * chat, home or pinned board, and it holds ten ordered RealmLists of EResource plus a list of
 * EPermission. Every resource list follows one pattern: a getter returning the stored list, a
 * setter that swaps in a fresh RealmList filled by DBManager.Lists.set, a linear search by id, add
 * overloads that go through DBManager.Lists.insertOrReplace, and a remove through
 * DBManager.Lists.remove. The constructor and the static factories build instances with a new
 * ObjectId key, and EContainerDAO later selects a container by kind and calls the add methods
 * inside its update transactions.
 */
package io.edo.db;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.amulyakhare.textdrawable.TextDrawable;
import com.sydalio.android.Sydalio;
import com.google.gson.JsonElement;

import io.edo.db.support.DBManager;
import io.edo.db.support.EEntity;
import io.edo.edomobile.App;
import io.edo.edomobile.R;
import io.edo.utils.Lists;
import io.edo.utils.ObjectId;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

public class EContainer extends RealmObject implements EEntity {

    /**
     * Ten separately kept resource lists; the constructor gives each an empty RealmList, so add
     * and search calls on a new instance do not start from null.
     */
    private RealmList<EResource> notesCollections;
    private RealmList<EResource> routines;
    private RealmList<EResource> tasksCollections;
    private RealmList<EResource> taskListsCollections;
    private RealmList<EResource> notes;
    private RealmList<EPermission> permissions;
    private RealmList<EResource> projectsCollections;
    private RealmList<EResource> tasks;
    private RealmList<EResource> taskLists;
    private RealmList<EResource> projects;
    /**
     * Primary key, set in the constructor from a new ObjectId, so each new instance gets its own
     * id unless setId replaces it.
     */
    @PrimaryKey
    private String _id;
    private String name;
    private String thumbnail;

    /**
     * Compared by exact string against the KIND_ constants by isHome, isPinned and the kind
     * queries in EContainerDAO.
     */
    private String kind;

    /**
     * True only for a non-null kind found in LIST_KINDS: "edo#task" gives true, while the
     * container kind "edo#topic" gives false.
     */
    public static boolean isContainerContent(String kind) {
        return kind!=null&&LIST_KINDS.contains(kind);
    }

    //Kinds
    public static final String KIND_TOPIC = "edo#topic";
    public static final String KIND_CHAT = "edo#chat";
    public static final String KIND_HOME = "edo#home";
    public static final String KIND_PINNED = "edo#pinned";


    /**
     * Content kinds, as opposed to the container kinds above. The list is public, static and
     * mutable, so adding to it anywhere changes isContainerContent for every caller; the
     * double-brace form creates an anonymous ArrayList subclass.
     */
    public static List<String> LIST_KINDS = new ArrayList<String>() {{
        add("edo#task");
        add("edo#text");
        add("edo#taskList");
        add("edo#project");
    }};

    /**
     * Realm needs a public no-argument constructor; this one also prepares every list and assigns
     * a fresh id, so objects from the factories below can be filled at once.
     */
    public EContainer() {
        permissions = new RealmList<EPermission>();
        tasks = new RealmList<EResource>();
        notes = new RealmList<EResource>();
        taskLists = new RealmList<EResource>();
        projects = new RealmList<EResource>();
        tasksCollections = new RealmList<EResource>();
        notesCollections = new RealmList<EResource>();
        taskListsCollections = new RealmList<EResource>();
        projectsCollections = new RealmList<EResource>();
        routines = new RealmList<EResource>();
        setId(new ObjectId().toString());
    }

    /**
     * Copies the given permissions into the topic's own list, so later changes to the caller's
     * list do not reach the topic; null leaves the list empty.
     */
    public static EContainer newTopic(String name, List<EPermission> permissions) {
        EContainer topic = new EContainer();
        topic.setKind(KIND_TOPIC);
        topic.setName(name);
        if (permissions != null) {
            topic.permissions.addAll(permissions);
        }
        return topic;
    }

    /**
     * The name is read from a string resource through the App singleton, so the application
     * instance must exist before this is called.
     */
    public static EContainer newHome() {
        EContainer home = new EContainer();
        home.setKind(KIND_HOME);
        home.setName(Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), R.string.home));
        return home;
    }

    /**
     * Same steps as newHome, with the pinboard string and KIND_PINNED.
     */
    public static EContainer newPinned() {
        EContainer pinned = new EContainer();
        pinned.setKind(KIND_PINNED);
        pinned.setName(Sydalio.getStringNoDefaultValue(App.getInstance().getResources(), R.string.pinboard));
        return pinned;
    }

    /**
     * equals is called on the constant, so a null kind gives false instead of throwing.
     */
    public boolean isHome() {
        return KIND_HOME.equals(kind);
    }

    public boolean isPinned() {
        return KIND_PINNED.equals(kind);
    }

    /**
     * Round text image of the first character of the name, e.g. "Work" gives "W". The name must be
     * non-null and non-empty, since an empty name throws ArrayIndexOutOfBoundsException. The final
     * 0 is the fill colour, which as an Android colour int is fully transparent.
     */
    public Drawable getDefaultThumb() {
        return TextDrawable.builder()
                .beginConfig()
                .textColor(Color.BLACK)
                .withBorder(4)
                .endConfig()
                .buildRound(String.valueOf(getName().toCharArray()[0]), 0);
    }

    @Override
    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns the stored list itself, so changes made through it change this container's
     * permissions.
     */
    public List<EPermission> getPermissions() {
        return permissions;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public String getKind() {
        return kind;
    }

    public List<EResource> getTasks() {
        return tasks;
    }

    /**
     * Replaces rather than merges: a new RealmList is created, so afterwards the field holds only
     * what DBManager.Lists.set copies from the argument.
     */
    public void setTasks(List<EResource> tasks) {
        this.tasks = new RealmList<>();
        DBManager.Lists.set(this.tasks, tasks);
    }

    /**
     * Linear search on getId. For ids [a, b, c] and id "b" it returns 1; no match or an empty list
     * gives -1. id must be non-null whenever the list has entries, because id.equals runs first.
     */
    public int indexOfTaskBy(String id) {
        if (Lists.size(tasks)>0) {
            for (int i = 0; i < tasks.size(); i++) {
                if (id.equals(tasks.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Passes -1 as the index; what -1 means is decided inside DBManager.Lists.insertOrReplace.
     */
    public void addTask(EResource resource) {
        addTask(-1, resource);
    }

    public void addTask(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(tasks, resource, index);
    }

    /**
     * Matching of the resource to remove is left to DBManager.Lists.remove.
     */
    public void removeTask(EResource resource) {
        DBManager.Lists.remove(tasks, resource);
    }

    public List<EResource> getNotes() {
        return notes;
    }

    /**
     * Same replace-not-merge behaviour as setTasks, applied to notes.
     */
    public void setNotes(List<EResource> notes) {
        this.notes = new RealmList<EResource>();
        DBManager.Lists.set(this.notes, notes);
    }

    /**
     * Same search as indexOfTaskBy, over notes.
     */
    public int indexOfNoteBy(String id) {
        if (Lists.size(notes)>0) {
            for (int i = 0; i < notes.size(); i++) {
                if (id.equals(notes.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addNote(EResource resource) {
        addNote(-1, resource);
    }

    public void addNote(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(notes, resource, index);
    }

    public void removeNote(EResource resource) {
        DBManager.Lists.remove(notes, resource);
    }

    public List<EResource> getTaskLists() {
        return taskLists;
    }

    /**
     * Same replace-not-merge behaviour as setTasks, applied to task lists.
     */
    public void setTaskLists(List<EResource> taskLists) {
        this.taskLists = new RealmList<EResource>();
        DBManager.Lists.set(this.taskLists, taskLists);
    }

    /**
     * Same search as indexOfTaskBy, over task lists.
     */
    public int indexOfTaskListBy(String id) {
        if (Lists.size(taskLists)>0) {
            for (int i = 0; i < taskLists.size(); i++) {
                if (id.equals(taskLists.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addTaskList(EResource resource) {
        addTaskList(-1, resource);
    }

    public void addTaskList(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(taskLists, resource, index);
    }

    public void removeTaskList(EResource resource) {
        DBManager.Lists.remove(taskLists, resource);
    }

    public List<EResource> getProjects() {
        return projects;
    }

    /**
     * Same replace-not-merge behaviour, applied to projects.
     */
    public void setProjects(List<EResource> projects) {
        this.projects = new RealmList<EResource>();
        DBManager.Lists.set(this.projects, projects);
    }

    /**
     * Same search as indexOfTaskBy, over projects.
     */
    public int indexOfProjectBy(String id) {
        if (Lists.size(projects)>0) {
            for (int i = 0; i < projects.size(); i++) {
                if (id.equals(projects.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addProject(EResource resource) {
        addProject(-1, resource);
    }

    public void addProject(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(projects, resource, index);
    }

    public void removeProject(EResource resource) {
        DBManager.Lists.remove(projects, resource);
    }

    public List<EResource> getTasksCollections() {
        return tasksCollections;
    }

    /**
     * The four collection lists repeat the pattern of the content lists;
     * EContainerDAO.addCollectionToContainer picks one of them by location string.
     */
    public void setTasksCollections(List<EResource> tasksCollections) {
        this.tasksCollections = new RealmList<EResource>();
        DBManager.Lists.set(this.tasksCollections, tasksCollections);
    }

    /**
     * Same search as indexOfTaskBy, over task collections.
     */
    public int indexOfTasksCollectionBy(String id) {
        if (Lists.size(tasksCollections)>0) {
            for (int i = 0; i < tasksCollections.size(); i++) {
                if (id.equals(tasksCollections.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addTasksCollection(EResource resource) {
        addTasksCollection(-1, resource);
    }

    public void addTasksCollection(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(tasksCollections, resource, index);
    }

    public void removeTasksCollection(EResource resource) {
        DBManager.Lists.remove(tasksCollections, resource);
    }

    public List<EResource> getNotesCollections() {
        return notesCollections;
    }

    public void setNotesCollections(List<EResource> notesCollections) {
        this.notesCollections = new RealmList<EResource>();
        DBManager.Lists.set(this.notesCollections, notesCollections);
    }

    /**
     * Same search as indexOfTaskBy, over note collections.
     */
    public int indexOfNotesCollectionBy(String id) {
        if (Lists.size(notesCollections)>0) {
            for (int i = 0; i < notesCollections.size(); i++) {
                if (id.equals(notesCollections.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addNotesCollection(EResource resource) {
        addNotesCollection(-1, resource);
    }

    public void addNotesCollection(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(notesCollections, resource, index);
    }

    public void removeNotesCollection(EResource resource) {
        DBManager.Lists.remove(notesCollections, resource);
    }

    public List<EResource> getTaskListsCollections() {
        return taskListsCollections;
    }

    public void setTaskListsCollections(List<EResource> taskListsCollections) {
        this.taskListsCollections = new RealmList<EResource>();
        DBManager.Lists.set(this.taskListsCollections, taskListsCollections);
    }

    /**
     * Same search as indexOfTaskBy, over task-list collections.
     */
    public int indexOfTaskListsCollectionBy(String id) {
        if (Lists.size(taskListsCollections)>0) {
            for (int i = 0; i < taskListsCollections.size(); i++) {
                if (id.equals(taskListsCollections.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addTaskListsCollection(EResource resource) {
        addTaskListsCollection(-1, resource);
    }

    public void addTaskListsCollection(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(taskListsCollections, resource, index);
    }

    public void removeTaskListsCollection(EResource resource) {
        DBManager.Lists.remove(taskListsCollections, resource);
    }

    public List<EResource> getProjectsCollections() {
        return projectsCollections;
    }

    public void setProjectsCollections(List<EResource> projectsCollections) {
        this.projectsCollections = new RealmList<EResource>();
        DBManager.Lists.set(this.projectsCollections, projectsCollections);
    }

    /**
     * Same search as indexOfTaskBy, over project collections.
     */
    public int indexOfProjectsCollectionBy(String id) {
        if (Lists.size(projectsCollections)>0) {
            for (int i = 0; i < projectsCollections.size(); i++) {
                if (id.equals(projectsCollections.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addProjectsCollection(EResource resource) {
        addProjectsCollection(-1, resource);
    }

    public void addProjectsCollection(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(projectsCollections, resource, index);
    }

    public void removeProjectsCollection(EResource resource) {
        DBManager.Lists.remove(projectsCollections, resource);
    }

    public List<EResource> getRoutines() {
        return routines;
    }

    /**
     * Routines receive the tasks for which EContainerDAO.addContentToContainer sees isOriginal as
     * true.
     */
    public void setRoutines(List<EResource> routines) {
        this.routines = new RealmList<EResource>();
        DBManager.Lists.set(this.routines, routines);
    }

    /**
     * Same search as indexOfTaskBy, over routines.
     */
    public int indexOfRoutineBy(String id) {
        if (Lists.size(routines)>0) {
            for (int i = 0; i < routines.size(); i++) {
                if (id.equals(routines.get(i).getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void addRoutine(EResource resource) {
        addRoutine(-1, resource);
    }

    public void addRoutine(int index, EResource resource) {
        DBManager.Lists.insertOrReplace(routines, resource, index);
    }

    public void removeRoutine(EResource resource) {
        DBManager.Lists.remove(routines, resource);
    }

    /**
     * Wraps this container in a new EPosition, passing null as the second argument along with the
     * given location.
     */
    public EPosition toPosition(String location) {
        return new EPosition(this, null, location);
    }

    /**
     * True only for the four container kinds; null and the content kinds in LIST_KINDS give false.
     */
    public static boolean has(String kind) {
        if (kind!=null) {
            return KIND_TOPIC.equals(kind) || KIND_CHAT.equals(kind) || KIND_HOME.equals(kind) ||
                    KIND_PINNED.equals(kind);
        }  else {
            return false;
        }
    }

    /**
     * Both the string form and the JsonElement form are produced by DBManager from this object.
     */
    @Override
    public String toJson() {
        return DBManager.toJson(this);
    }

    @Override
    public JsonElement toJSONObject() {
        return DBManager.toJSONObject(this);
    }

    @Override
    public EEntity getEEntity() {
        return this;
    }

}
