/*
 * Builds popup menus for a single piece of content (task, note, task list, project, reference or
 * anything else) and carries out the action picked from them. initMenu copies ids, kinds, dates,
 * color and the archived and pinned flags from a page resource and a content resource into fields.
 * Each show method then assembles CustomPopupMenu.Item entries whose Runnables call the action
 * methods of this same instance. Most actions run their database work through DBManager, then hop
 * back to the UI thread to report an Actions value and the content id to the single
 * OnCompletedListener. Construct the menu, or call initMenu, before showing it, and set the
 * listener first if callbacks are wanted. The static helpers open, refreshEvents and
 * removeReference need no instance.
 */
package io.edo.agenda.ui.utils;

import android.content.Context;
import android.view.View;

import androidx.annotation.ColorInt;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.EventInfoActivity;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.app.content_editors.TaskEditorActivity;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.agenda.app.content_editors.TextEditorActivity;
import io.edo.agenda.db.EPageDAO;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContentDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.ETaskDAO;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.ColorPickerDialog;
import io.edo.ui.dialogs.DatePickerDialog;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogRadioButton;
import io.edo.ui.pickers.ColorPicker;
import io.edo.ui.pickers.ColorPickerMenu;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.EFileUtils;
import io.edo.ui.utils.EResourceUtils;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Toasts;
import io.edo.utils.Colors;
import io.edo.utils.CompletionListener;
import io.edo.utils.ExternalApps;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance describes one content item at a time; every action reads the fields filled by
 * initMenu, so re-running initMenu re-targets all later actions.
 */
public class ContentMenu {
    //region Variables
    ECollectionUIUtils collectionsUtils;
    /**
     * The project and collection picker helpers are stored here when moveToProject, linkToProject
     * or moveToCollection run, and each of those calls replaces the previous helper with a new
     * one.
     */
    EProjectsUtils projectUIUtils;
    // Activity
    BaseActivity activity;
    // Popup menu
    CustomPopupMenu customPopupMenu;
    // Listener
    OnCompletedListener mOnCompletedListener;
    // Resource
    String contentId;
    /**
     * Filled only when initMenu receives a valid page. It is the parent handed to the task editor
     * and to switchTo, and in showForTask its nullness picks between the floating-tasks entry and
     * the collection entry.
     */
    String parentId;

    /**
     * Compared against "edo#task" and "edo#text" in switchTo and selectDate, and passed to the
     * collection helper factory in moveToCollection.
     */
    String kind;
    /**
     * Kind of the content's first parent (index 0). In show, a value of "edo#page" switches the
     * move label to the other-day wording.
     */
    String parentKind;
    /**
     * Starting color given to ColorPickerMenu. colorSelected overwrites it, including with null
     * when the color is cleared, so the next menu built on this instance opens with that value.
     */
    @ColorInt Integer mSelectedColor;
    Long startDate;
    /**
     * Page date of the parent. selectDate passes it through convertUTCDateToLocalDate, so it is
     * treated as a UTC value; when it is null the picker opens on the current time.
     */
    Long parentDate;
    /**
     * When this is non-null, delete asks whether to remove one occurrence or the whole series
     * instead of following the plain confirm or no-confirm paths.
     */
    String recurrenceId;
    // Is already archived
    boolean archived = false;
    // Is already pinned
    boolean pinned = false;

    /**
     * Both resources may be null or invalid; the matching fields then keep their defaults (null,
     * or false for the flags).
     */
    public ContentMenu(BaseActivity activity, EResource page, EResource content) {
        initMenu(activity, page, content);
    }

    /**
     * Public so that showForReference can re-point an existing menu at the referenced content. A
     * field is written only when its source resource is non-null and valid, so a call with a null
     * page leaves the earlier parentId and parentDate in place, and a null content leaves every
     * content field unchanged.
     */
    public void initMenu(BaseActivity activity, EResource page, EResource content) {
        this.activity = activity;

        // isValid guards against a deleted or closed Realm object, whose getters would throw when
        // read.
        if (page != null && page.isValid()) {
            this.parentId = page.getId();
            this.parentDate = page.getPageDate();
        }

        if (content != null && content.isValid()) {
            this.contentId = content.getId();
            this.archived = content.isArchived();
            this.pinned = content.isPinned();
            this.kind = content.getKind();
            this.parentKind = content.getParentKind(0);

            this.startDate = content.getLocalStartDate();

            mSelectedColor = content.getUIColor();
            this.recurrenceId = content.getRecurrenceId();
        }
    }

    /**
     * Default menu for all contents
     * @param source View
     */
    public void show(View source, boolean readOnly) {
        // Entries are added in a fixed order: move-to-day, move-to-project, then the shared
        // general entries, which get a null checklist id. readOnly reaches only the general
        // entries, so the two move entries are always present.
        List<CustomPopupMenu.Item> items = new ArrayList<>();


        // For example, a parentKind of "edo#page" yields the moveToOtherDay label; any other
        // value, null included, yields moveToADay.
        int moveToADayText = "edo#page".equals(parentKind) ? R.string.moveToOtherDay : R.string.moveToADay;
        items.add(new CustomPopupMenu.Item(moveToADayText, new Runnable() {
            @Override
            public void run() {
                moveToDay();
            }
        }));

        items.add(new CustomPopupMenu.Item(R.string.moveToProject, new Runnable() {
            @Override
            public void run() {
                moveToProject();
            }
        }));

        items.addAll(ContentMenuItemsManager.getGeneralItems(this, null, readOnly));

        // A new plain popup is built on each call and kept in the field, which always holds the
        // menu shown most recently.
        customPopupMenu = new CustomPopupMenu();

        // The soft keyboard is hidden before the popup is shown.
        KeyboardUtils.closeKeyboard(activity);

        customPopupMenu.show(activity, source, items);
    }

    /**
     * Menu for tasks
     * @param source View
     */
    public void showForTask(View source, String idForChecklist, boolean readOnly) {
        // Everything except the general entries depends on the stored content, so the menu is
        // built only when contentId resolves to a valid resource; otherwise the method returns
        // without showing anything.
        List<CustomPopupMenu.Item> items = new ArrayList<>();

        EResource content = null;

        if (contentId != null) {
            EResourceDAO dao = new EResourceDAO();

            // The task is reloaded from the activity's database on each call, so recurrence,
            // floating state and parents reflect what is stored now rather than what initMenu saw.
            content = dao.find(activity.getDB(), contentId);
        }

        if (content != null && content.isValid()) {
            // The parent checks are evaluated once here and then decide which move and link
            // entries appear below.
            boolean isFloating = content.isFloating();
            boolean hasParentPage = content.hasParentWithKind("edo#page");
            boolean hasParentTaskList = content.hasParentWithKind("edo#taskList");
            boolean hasParentProject = content.hasParentWithKind("edo#project");

            // A read-only menu drops the editor entry and the priority entry.
            if (!readOnly) {
                items.add(new CustomPopupMenu.Item(R.string.editRemindersRecurring, new Runnable() {
                    @Override
                    public void run() {
                        TaskEditorActivity.start(activity, parentId, contentId, null, null);
                    }
                }));

                // Priority
                if (hasParentPage) {
                    // Captured at build time so that changePriority opens the picker preselected
                    // on the task's current priority.
                    final int priority = content.getPriority();
                    // The label reads as "Priority: <name>" and is passed through
                    // getPremiumFeatureString. It is offered only for tasks that sit under a page.
                    String priorityString = AgendaUI.getPremiumFeatureString(Strings.get(R.string.priority) + ": " + AgendaUI.getPriorityString(content.getPriority()));

                    items.add(new CustomPopupMenu.Item(priorityString, new Runnable() {
                        @Override
                        public void run() {
                            changePriority(priority);
                        }
                    }));
                }
            }

            // A recurrent task gets none of the move, link or archive entries; only the general
            // entries and the color picker remain.
            if (!content.isRecurrent()) {
                // A task that has a parent page can be sent to floating tasks; one without a
                // parent id is offered a collection instead.
                if (parentId != null) {
                    items.add(new CustomPopupMenu.Item(R.string.moveToFloatingTasks, new Runnable() {
                        @Override
                        public void run() {
                            moveToFloatingTasks();
                        }
                    }));
                } else {
                    items.add(new CustomPopupMenu.Item(R.string.moveToCollection, new Runnable() {
                        @Override
                        public void run() {
                            moveToCollection();
                        }
                    }));
                }

                items.add(new CustomPopupMenu.Item(R.string.moveToProject, new Runnable() {
                    @Override
                    public void run() {
                        moveToProject();
                    }
                }));

                if (!readOnly) {
                    // Tasks inside a task list or project are linked to a day, so they stay in
                    // their container. Any other task is moved to a day, and, when it is floating,
                    // can be archived.
                    if (hasParentTaskList || hasParentProject) {
                        items.add(new CustomPopupMenu.Item(AgendaUI.getPremiumFeatureString(R.string.linkToADay), new Runnable() {
                            @Override
                            public void run() {
                                referenceToADay();
                            }
                        }));
                    } else {
                        items.add(new CustomPopupMenu.Item(hasParentPage ? R.string.moveToOtherDay : R.string.moveToADay, new Runnable() {
                            @Override
                            public void run() {
                                moveToDay();
                            }
                        }));

                        if (isFloating) {
                            // The label follows the local archived flag, which archive() flips
                            // before its database write, so a menu built after archiving shows the
                            // opposite label.
                            items.add(new CustomPopupMenu.Item(!archived ? R.string.archive : R.string.unarchive, new Runnable() {
                                @Override
                                public void run() {
                                    archive();
                                }
                            }));
                        }
                    }
                }
            }

            // The shared entries are appended after the task-specific ones and receive the
            // checklist id that the caller supplied.
            items.addAll(ContentMenuItemsManager.getGeneralItems(this, idForChecklist, readOnly));

            // Color picker
            if (!readOnly) {
                // Editable menus use a ColorPickerMenu seeded with the current color; picking its
                // color item opens the full color dialog through colorAction.
                customPopupMenu = new ColorPickerMenu(activity);
                ((ColorPickerMenu) customPopupMenu).setDefaultColor(mSelectedColor).setColorMenuItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        colorAction(v);
                    }
                });
            } else {
                customPopupMenu = new CustomPopupMenu();
            }

            customPopupMenu.show(activity, source, items);
        }
    }

    /**
     * Menu for notes
     * @param source View
     */
    public void showForNote(View source, String idForChecklist, boolean readOnly) {
        // Section entries come first, then the shared entries; notes have no move or link entries
        // of their own.
        List<CustomPopupMenu.Item> items = new ArrayList<>();

        // Seccion
        items.addAll(ContentMenuItemsManager.getSectionItems(this, readOnly));

        // General menu
        items.addAll(ContentMenuItemsManager.getGeneralItems(this, idForChecklist, readOnly));

        if (!readOnly) {
            customPopupMenu = new ColorPickerMenu(activity);
            ((ColorPickerMenu) customPopupMenu).setDefaultColor(mSelectedColor).setColorMenuItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorAction(v);
                }
            });
        } else {
            customPopupMenu = new CustomPopupMenu();
        }

        KeyboardUtils.closeKeyboard(activity);

        customPopupMenu.show(activity, source, items);
    }

    /**
     * Menu for task list
     * @param source View
     * @param filterSelectionListener ContentListMenu.OnCompletionListener
     */
    public void showForTaskList(View source, String idForChecklist, boolean readOnly, final ContentListMenu.OnCompletionListener filterSelectionListener) {
        // Task lists reuse the section and general entries and, in read-only mode, add bulk list
        // entries at the top of the menu.
        List<CustomPopupMenu.Item> items = new ArrayList<>();

        // The move and filter entries appear only when the menu is read-only and a listener was
        // supplied; showForReference passes null, so referenced lists never show them.
        if (readOnly && filterSelectionListener != null) {
            items.add(new CustomPopupMenu.Item(R.string.moveItems, new Runnable() {
                @Override
                public void run() {
                    // The move action goes through executeAndCheckInternetConnection, and the
                    // chosen result reaches filterSelectionListener.
                    ContentListMenu.executeAndCheckInternetConnection(activity, ContentListMenu.Action.MOVE, filterSelectionListener);
                }
            }));

            items.add(new CustomPopupMenu.Item(R.string.filterTheList, new Runnable() {
                @Override
                public void run() {
                    // The filter dialog is opened for the "edo#task" kind, so the filter applies
                    // to the list's tasks.
                    ContentListMenu.filterDialog(activity, "edo#task", filterSelectionListener);
                }
            }));
        }

        // Section
        items.addAll(ContentMenuItemsManager.getSectionItems(this, readOnly));
        // Common
        items.addAll(ContentMenuItemsManager.getGeneralItems(this, idForChecklist, readOnly));

        if (!readOnly) {
            customPopupMenu = new ColorPickerMenu(activity);
            ((ColorPickerMenu) customPopupMenu).setDefaultColor(mSelectedColor).setColorMenuItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorAction(v);
                }
            });
        } else {
            customPopupMenu = new CustomPopupMenu();
        }

        KeyboardUtils.closeKeyboard(activity);

        customPopupMenu.show(activity, source, items);
    }

    /**
     * Menu for project
     * @param source View
     * @param filterSelectionListener ContentListMenu.OnCompletionListener
     */
    public void showForProject(View source, String idForChecklist, boolean readOnly, List<CustomPopupMenu.Item> items, final ContentListMenu.OnCompletionListener filterSelectionListener) {
        // Caller-supplied items are copied into a new list and placed first, so the caller's list
        // is never changed; null is accepted and adds nothing.
        List<CustomPopupMenu.Item> menuItems = new ArrayList<>();

        if (items != null) {
            menuItems.addAll(items);
        }

        // Projects get only the bulk move entry in read-only mode, with no filter entry as task
        // lists have.
        if (readOnly && filterSelectionListener != null) {
            menuItems.add(new CustomPopupMenu.Item(R.string.moveItems, new Runnable() {
                @Override
                public void run() {
                    ContentListMenu.executeAndCheckInternetConnection(activity, ContentListMenu.Action.MOVE, filterSelectionListener);
                }
            }));
        }

        // Section
        menuItems.addAll(ContentMenuItemsManager.getSectionItems(this, readOnly));
        // Common
        menuItems.addAll(ContentMenuItemsManager.getGeneralItems(this, idForChecklist, readOnly));

        if (!readOnly) {
            customPopupMenu = new ColorPickerMenu(activity);
            ((ColorPickerMenu) customPopupMenu).setDefaultColor(mSelectedColor).setColorMenuItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    colorAction(v);
                }
            });
        } else {
            customPopupMenu = new CustomPopupMenu();
        }

        KeyboardUtils.closeKeyboard(activity);

        customPopupMenu.show(activity, source, menuItems);
    }

    /**
     * Menu for references, built from the referenced content
     * @param source View
     */
    public void showForReference(View source) {
        // The stored contentId is the reference's own id here. Both the reference and its first
        // content must exist, or no menu appears.
        if (contentId != null) {
            EResourceDAO dao = new EResourceDAO();
            EResource reference = dao.find(activity.getDB(), contentId);

            if (reference != null) {
                EResource content = reference.getFirstContent();

                if (content != null) {
                    // Parent of the referenced content
                    EResourceDAO.ParentChild parentChild = new EResourceDAO().findParent(activity.getDB(), content);
                    // After this call contentId, kind, color and the flags all describe the
                    // referenced content, so every later action on this instance targets that
                    // content rather than the reference.
                    initMenu(activity, parentChild.parent, content);

                    // The referenced content's type picks the menu. The reference id travels on as
                    // the checklist id and readOnly is always false. Checks run task, note, task
                    // list and project, with the default menu last.
                    if (content.isTask()) {
                        showForTask(source, reference.getId(), false);
                    } else if (content.isNote()) {
                        showForNote(source, reference.getId(), false);

                    } else if (content.isTaskList()) {
                        showForTaskList(source, reference.getId(), false, null);

                    } else if (content.isProject()) {
                        showForProject(source, reference.getId(), false, null, null);

                    } else {
                        show(source, false);

                    }
                }
            }
        }
    }

    /**
     * Delete content
     *
     * @param confirm boolean
     */
    public void delete(final boolean confirm) {
        // Three paths exist: a recurrent task gets a choice dialog, confirm=true shows a named
        // confirmation, and otherwise the content is deleted at once. A null contentId does
        // nothing.
        if (contentId != null) {
            if (recurrenceId != null) { //Ask to delete recurrent task
                // Option 0 is deleteThisOnly and option 1 is deleteAllOccurrences; the trailing 0
                // makes the single-occurrence option the default.
                final EdoDialogRadioButton dialog = new EdoDialogRadioButton(activity, new int[]{R.string.deleteThisOnly, R.string.deleteAllOccurrences}, 0);
                dialog.setTitle(R.string.delete);

                dialog.setPositiveButtonText(R.string.delete);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the device is offline the helper shows its dialog and returns
                        // true, which abandons this click; the Runnable it receives re-enters this
                        // same onClick with the same view.
                        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                onClick(v);
                            }
                        }, null)) return;

                        // Checked index 0 means only this occurrence is removed; any other choice
                        // deletes the whole series through ETaskDAO.
                        if (dialog.isChecked(0)) {
                            // Only occurrence
                            activity.loading.show(R.string.loading, R.string.loading);
                            
                            // The database work runs in an async transaction; the loading dialog
                            // shown just before it is dismissed only in the last UI callback.
                            DBManager.async(new DBManager.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    EResourceDAO dao = new EResourceDAO();

                                    // This delete takes a WebTransaction, and only its completion
                                    // starts the event refresh, so cached events are re-fetched
                                    // after the delete has been answered.
                                    dao.delete(realm, contentId, new BaseServerDAO.WebTransaction() {
                                        @Override
                                        public void onComplete(EResponse response) {
                                            // The refresh is anchored on today's page date,
                                            // produced by convertToPageDate from the current time,
                                            // not on the date of the deleted occurrence.
                                            refreshEvents(EResource.convertToPageDate(System.currentTimeMillis()), new BaseServerDAO.WebTransaction() {
                                                @Override
                                                public void onComplete(EResponse response) {
                                                    // The web callbacks may run off the main thread, so
                                                    // the loading dialog and the listener are reached
                                                    // through runOnUiThread.
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            activity.loading.dismiss();

                                                            if (mOnCompletedListener != null) {
                                                                mOnCompletedListener.onCompleted(Actions.delete, contentId);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        } else {
                            // All occurrences
                            activity.loading.show(R.string.loading, R.string.loading);

                            DBManager.async(new DBManager.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    EResourceDAO dao = new EResourceDAO();
                                    // The task is looked up again inside the transaction's own
                                    // realm; if it is gone, nothing is deleted and no callback
                                    // follows.
                                    EResource task = dao.find(realm, contentId);

                                    if (task != null) {
                                        // deleteRecurring takes the task object rather than an id;
                                        // its completion triggers the same refresh and UI steps as
                                        // the single-occurrence path.
                                        new ETaskDAO().deleteRecurring(task, new BaseServerDAO.WebTransaction() {
                                            @Override
                                            public void onComplete(EResponse response) {
                                                refreshEvents(EResource.convertToPageDate(System.currentTimeMillis()), new BaseServerDAO.WebTransaction() {
                                                    @Override
                                                    public void onComplete(EResponse response) {
                                                        activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                activity.loading.dismiss();

                                                                if (mOnCompletedListener != null) {
                                                                    mOnCompletedListener.onCompleted(Actions.delete, contentId);
                                                                }
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
                dialog.setNegativeButtonText(R.string.cancel);
                dialog.show();
            } else if (confirm) {
                // The title has to be read from the database before the dialog can name the item,
                // so the lookup runs async and the dialog is posted to the UI thread afterwards.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        EResourceDAO dao = new EResourceDAO();

                        final EResource task = dao.find(realm, contentId);

                        if (task != null) {
                            // The title is copied into a String while the transaction is still
                            // open, so the UI thread never touches the Realm object.
                            final String name = task.getTitle();

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EdoDialog confirmDialog = new EdoDialog(activity, false);
                                    // The name is wrapped in two single quotes on each side; a
                                    // task titled Groceries shows as ''Groceries''.
                                    confirmDialog.setMessage(Strings.get(R.string.doYouWantToRemoveName, "''" + name + "''"));
                                    confirmDialog.setPositiveButtonText(R.string.ok);
                                    confirmDialog.setOnPositiveClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Confirming starts a second async transaction, which
                                            // deletes by id and then reports Actions.delete on the
                                            // UI thread; cancelling does nothing.
                                            DBManager.async(new DBManager.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    EResourceDAO dao = new EResourceDAO();
                                                    dao.delete(realm, contentId);

                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mOnCompletedListener != null) {
                                                                mOnCompletedListener.onCompleted(Actions.delete, contentId);
                                                            }
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });

                                    confirmDialog.setNegativeButtonText(R.string.cancel);
                                    confirmDialog.show();
                                }
                            });
                        }
                    }
                });
            } else {
                // With no confirmation and no recurrence, the delete runs immediately and is then
                // reported to the listener.
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        EResourceDAO dao = new EResourceDAO();
                        dao.delete(realm, contentId);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnCompletedListener != null) {
                                    mOnCompletedListener.onCompleted(Actions.delete, contentId);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Ensure refresh the cache for events located on date.
     *
     * @param date Long
     * @param transaction BaseServerDAO.WebTransaction
     */
    public static void refreshEvents(final long date, final BaseServerDAO.WebTransaction transaction) {
        // Static, so it can run without a menu. It drops cached events and re-fetches the ones
        // near the given date; transaction must not be null, since it is invoked directly.
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                new EEventDAO().dropAllAndRegetNear(realm, date, new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse response) {
                        // The callback is skipped for response code 303
                        if (response.code != 303) {
                            transaction.onComplete(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Static removal of a reference link. A null referenceId does nothing. firstContentId is used
     * only to name the place the link was removed from, and the listener receives the reference id
     * with Actions.delete.
     */
    public static void removeReference(final String referenceId, final String firstContentId, final OnCompletedListener onCompletionListener) {
        if (referenceId != null) {
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EResourceDAO resourceDAO = new EResourceDAO();
                    // The name falls back in order: the parent's title, then the section name for
                    // the child's kind, then this empty string when neither parent nor child is
                    // found.
                    String parentName = "";
                    EResourceDAO.ParentChild parent = resourceDAO.findParent(realm, firstContentId);
                    if (parent.parent != null) {
                        parentName = parent.parent.getTitle();
                    } else if (parent.child != null) {
                        parentName = AgendaUI.getSectionNameBy(parent.child.getKind());
                    }

                    // The name is read before the reference is deleted.
                    resourceDAO.delete(realm, referenceId);

                    final String endMessage = Strings.get(R.string.linkRemovedFromParentName, parentName);
                    // The toast and the listener run through the main ThreadQueue, since this code
                    // executes inside a background transaction.
                    ThreadQueue.main().sync(new Runnable() {
                        @Override
                        public void run() {
                            Toasts.show(endMessage, Toasts.Duration.LONG);

                            if (onCompletionListener != null) {
                                onCompletionListener.onCompleted(Actions.delete, referenceId);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Resource info
     */
    public void info() {
        // For a reference that has a first content, the info dialog shows that content; otherwise
        // it shows the stored resource itself. Nothing happens when the id is null or not found.
        if (contentId != null) {
            EResourceDAO dao = new EResourceDAO();
            EResource resource = dao.find(activity.getDB(), contentId);

            if (resource != null) {
                EResource content = resource.isReference() && resource.getFirstContent() != null ? resource.getFirstContent() : resource;

                EResourceUtils.infoDialog(activity, content);
            }
        }
    }

    /**
     * Pin content action
     */
    public void pin() {
        // Without a message, the toast is built from the new pinned state, for example "addedTo:
        // pinned" after pinning.
        pin(null);
    }

    /**
     * Toggles the pin rather than setting it. endMessage replaces the default toast;
     * autoMoveReference and stopAutoMoveReference use it to reuse the pin toggle under their own
     * wording.
     */
    public void pin(final String endMessage) {
        if (contentId != null) {
            // The local flag is flipped before the write, and the transaction and toast both read
            // this field when they run, so they use the toggled value.
            pinned = !pinned;

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    new EContentDAO().updateStatus(realm, contentId, pinned, null, null);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCompletedListener != null) {
                                mOnCompletedListener.onCompleted(Actions.pin, contentId);
                            }

                            if (endMessage != null) {
                                Toasts.show(endMessage, Toasts.Duration.SHORT);
                            } else {
                                Toasts.show(Strings.get(pinned ? R.string.addedTo : R.string.removedFrom) + ": " + Strings.get(R.string.pinned), Toasts.Duration.SHORT);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Archive content
     */
    public void archive() {
        if (contentId != null) {
            archived = !archived;
            // Copied into a final local so that the transaction writes the value produced by this
            // particular toggle.
            final boolean newArchived = archived;

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EContentDAO contentDAO = new EContentDAO();
                    // The archived field is flipped before the write, so the menu label and any
                    // further call on this instance see the new value.
                    contentDAO.updateStatus(realm, contentId, null, newArchived, null);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCompletedListener != null) {
                                mOnCompletedListener.onCompleted(Actions.archive, contentId);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Move content to a day.
     */
    public void moveToDay() {
        // Offline, the retry Runnable calls moveToDay again; online, the work continues in
        // selectDate, which performs the move and notifies the listener.
        if (contentId != null) {
            if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    moveToDay();
                }
            }, null)) return;

            selectDate();
        }
    }

    /**
     * Move content to floating tasks or reference to floating tasks
     */
    public void moveToFloatingTasks() {
        // Moves the content out of its parent into floating tasks, then reports
        // Actions.moveToFloatingTasks on the UI thread after the request call returns.
        if (contentId != null) {
            if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    moveToFloatingTasks();
                }
            }, null)) return;

            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EContentDAO contentDAO = new EContentDAO();
                    // The same move request is used by moveToProject and selectDate; here the
                    // parent id is null and the date argument is 0L, whereas selectDate passes a
                    // page date and moveToProject passes a project id.
                    contentDAO.executeAsyncMoveRequest(realm, contentId, -1, null, 0L, -1L, null);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCompletedListener != null) {
                                mOnCompletedListener.onCompleted(Actions.moveToFloatingTasks, contentId);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Moves the content under the picked project. A null or invalid selection is ignored, and this
     * path calls no OnCompletedListener; its only feedback is the snackbar.
     */
    public void moveToProject() {
        if (contentId != null) {
            if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    moveToProject();
                }
            }, null)) return;

            projectUIUtils = new EProjectsUtils();
            projectUIUtils.showProjects(activity, new EProjectsUtils.OnProjectSelectListener() {
                @Override
                public void onProjectSelected(EResource project) {
                    if (project != null && project.isValid()) {
                        // Id and name are copied out of the picked Realm object before the async
                        // transaction starts, so the background work uses plain Strings.
                        final String projectId = project.getId();
                        final String projectName = project.getName();

                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                EContentDAO contentDAO = new EContentDAO();
                                contentDAO.executeAsyncMoveRequest(realm, contentId, -1, projectId, 0L, -1L, null);

                                if (projectName != null)
                                    activity.showSnackbar(Strings.get(R.string.movedTo, projectName), 0);

                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Unlike moveToProject, this adds a reference to the picked project while leaving the content
     * where it is. If the content cannot be found in the transaction, nothing is added.
     */
    public void linkToProject() {
        if (contentId != null) {
            if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    linkToProject();
                }
            }, null)) return;

            projectUIUtils = new EProjectsUtils();
            projectUIUtils.showProjects(activity, new EProjectsUtils.OnProjectSelectListener() {
                @Override
                public void onProjectSelected(EResource project) {
                    if (project != null && project.isValid()) {
                        final String projectId = project.getId();
                        final String projectName = project.getName();

                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                EResourceDAO resourceDAO = new EResourceDAO();
                                EResource resource = resourceDAO.find(realm, contentId);

                                EContentDAO contentDAO = new EContentDAO();

                                if (resource != null) {
                                    contentDAO.addReferenceToParent(realm, resource, projectId, null);

                                    if (projectName != null)
                                        activity.showSnackbar(Strings.get(R.string.addedTo) + " " + projectName, 0);

                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The collection helper is built from the content kind; when the factory returns null, no
     * picker is shown. The picker has three outcomes: no collection, a chosen collection, and all,
     * which does nothing.
     */
    public void moveToCollection() {
        if (contentId != null) {
            if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                @Override
                public void run() {
                    moveToCollection();
                }
            }, null)) return;

            String contentKind = kind;
            collectionsUtils = ECollectionUIUtils.createWithResourceKind(contentKind);

            if (collectionsUtils != null) {
                collectionsUtils.showCollections(activity, false, false, new ECollectionUIUtils.OnCollectionSelectListener() {
                    @Override
                    public void onNoCollectionSelected() {
                        // Each picker callback checks connectivity on its own and retries itself
                        // with the same arguments once the offline dialog allows it.
                        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                onNoCollectionSelected();
                            }
                        }, null)) return;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Unlike the other actions, the move runs through DBManager.sync
                                // from a runOnUiThread block, and the listener and snackbar are
                                // posted afterwards.
                                DBManager.sync(new DBManager.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        EResourceDAO collectionDao = new EResourceDAO();
                                        // A null collection moves the content out of any
                                        // collection; the snackbar then names the noCollection
                                        // string.
                                        collectionDao.moveContentToCollection(realm, contentId, null, null);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mOnCompletedListener != null) {
                                                    mOnCompletedListener.onCompleted(Actions.moveToCollection, contentId);
                                                }

                                                activity.showSnackbar(Strings.get(R.string.movedTo, Strings.get(R.string.noCollection)), 0);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onCollectionSelected(final EResource collection) {
                        if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                            @Override
                            public void run() {
                                onCollectionSelected(collection);
                            }
                        }, null)) return;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DBManager.sync(new DBManager.Transaction() {
                                    @Override
                                    public void execute(Realm realm) {
                                        EResourceDAO collectionDao = new EResourceDAO();
                                        collectionDao.moveContentToCollection(realm, contentId, collection, null);

                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mOnCompletedListener != null) {
                                                    mOnCompletedListener.onCompleted(Actions.moveToCollection, contentId);
                                                }

                                                // The snackbar reads the name from the picked
                                                // collection object inside this UI Runnable, after
                                                // the transaction has run.
                                                activity.showSnackbar(Strings.get(R.string.movedTo, collection.getName()), 0);
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onAllSelected() {

                    }
                });
            }
        }
    }

    /**
     * Opens the color dialog only when a content id is stored; colorAction itself has no such
     * guard.
     */
    public void setColor(View source) {
        if (contentId != null) {
            colorAction(source);
        }
    }

    /**
     * Switch between text and task
     */
    public void switchTo() {
        // Swaps the content between a text and a task through EContentDAO and reports which way it
        // went. Kinds other than "edo#text" and "edo#task" are ignored, and parentId may be null.
        if (contentId != null) {
            if ("edo#text".equals(kind)) {
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        new EContentDAO().switchToTask(realm, parentId, contentId, null);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnCompletedListener != null) {
                                    mOnCompletedListener.onCompleted(Actions.switchToTask, contentId);
                                }
                            }
                        });
                    }
                });

            } else if ("edo#task".equals(kind)) {
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        new EContentDAO().switchToText(realm, parentId, contentId, null);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnCompletedListener != null) {
                                    mOnCompletedListener.onCompleted(Actions.switchToText, contentId);
                                }
                            }
                        });

                    }
                });

            }
        }
    }

    /**
     * Date picker
     */
    public void selectDate() {
        // The picker opens on the parent page's day converted from UTC to local time, or on the
        // current time when the content has no parent date.
        DatePickerDialog dialog = new DatePickerDialog(activity, parentDate != null ? MSDate.convertUTCDateToLocalDate(parentDate) : System.currentTimeMillis());
        dialog.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePicked(long time) {
                // Offline, the retry Runnable reopens the date picker, so the user picks the date
                // again rather than reusing this one.
                if (EUIUtils.isInternetOffDialog(activity, new Runnable() {
                    @Override
                    public void run() {
                        selectDate();
                    }
                }, null)) return;

                // The picked time is turned into a page date, and that page date is used for both
                // the move request and the snackbar text.
                final long date = EResource.convertToPageDate(time);

                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        new EContentDAO().executeAsyncMoveRequest(realm, contentId, -1, null, date, -1L, null);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Tasks and texts get their own added messages; any other kind
                                // gets the generic addedToDate wording. Each message embeds a
                                // days-from-now description of the target date.
                                if ("edo#task".equals(kind)) {
                                    String snackbarText = Strings.get(R.string.taskAddedMessage, MSDate.fromUTC(date).toDaysFromNowString());
                                    activity.showSnackbar(snackbarText, 0);

                                } else if ("edo#text".equals(kind)) {
                                    String snackbarText = Strings.get(R.string.noteAddedMessage, MSDate.fromUTC(date).toDaysFromNowString());
                                    activity.showSnackbar(snackbarText, 0);

                                } else {
                                    String snackbarText = Strings.get(R.string.addedToDate, MSDate.fromUTC(date).toDaysFromNowString());
                                    activity.showSnackbar(snackbarText, 0);

                                }

                                if (mOnCompletedListener != null) {
                                    mOnCompletedListener.onCompleted(Actions.moveToDay, contentId);
                                }
                            }
                        });
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Color
     */
    public void colorAction(View source) {
        // Save and clear both lead to colorSelected, with null meaning clear. The custom-color
        // option runs the dialog's action only through runPremiumFeature with the "customColors"
        // key.
        ColorPickerDialog dialog = new ColorPickerDialog(activity);
        dialog.setColorPickerListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void saveButtonClick(int color) {
                colorSelected(color);
            }

            @Override
            public void clearButtonClick() {
                colorSelected(null);
            }

            @Override
            public void customColorClick(final Runnable action) {
                AgendaUI.runPremiumFeature(activity, "customColors", new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Color selected action
     * @param color Integer
     */
    public void colorSelected(final Integer color) {
        // The field is updated first, even for a clear, so the next ColorPickerMenu built by this
        // instance starts from the new value.
        mSelectedColor = color;

        if (color != null) {
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EContentDAO contentDAO = new EContentDAO();
                    // The color int is stored as a hex string from Colors.toHex, and
                    // Actions.setColor is reported after the write.
                    contentDAO.updateColor(realm, contentId, Colors.toHex(color), null);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCompletedListener != null) {
                                mOnCompletedListener.onCompleted(Actions.setColor, contentId);
                            }
                        }
                    });
                }
            });
        } else {
            // Clearing runs directly on the activity's database rather than in an async
            // transaction, and no listener call follows it.
            EContentDAO contentDAO = new EContentDAO();
            contentDAO.clearColor(activity.getDB(), contentId, null);
        }
    }

    /**
     * Share TPA with this content
     */
    public void shareTPA() {
        // The stored content is wrapped in a one-item list for the share flow. The PDF export
        // inside it is gated by runPremiumFeature with the "exportPDF" key.
        EResourceDAO resourceDAO = new EResourceDAO();
        EResource resource = resourceDAO.find(activity.getDB(), contentId);

        if (resource != null) {
            ArrayList<EResource> resources = new ArrayList<EResource>();
            resources.add(resource);

            EResourceUtils.shareTPA(activity, resources, new EResourceUtils.ExportPDFClickListener() {
                @Override
                public void onClick(Runnable action) {
                    AgendaUI.runPremiumFeature(activity, "exportPDF", new Runnable() {
                        @Override
                        public void run() {
                            action.run();
                        }
                    });
                }
            });
            // Actions.share is reported as soon as shareTPA returns, without waiting for the user
            // to finish sharing.
            if (mOnCompletedListener != null) {
                mOnCompletedListener.onCompleted(Actions.share, contentId);
            }
        }
    }

    /**
     * The given priority is only the preselection in the picker. The chosen value is written
     * together with the color string that getPriorityColorString derives from it, and no listener
     * call follows.
     */
    public void changePriority(int priority) {
        AgendaUI.selectPriority(activity, priority, new CompletionListener<Integer>() {
            @Override
            public void onComplete(final Integer data) {
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        String priorityString = AgendaUI.getPriorityColorString(data);
                        new EContentDAO().updatePriority(realm, contentId, data, priorityString, null);
                    }
                });
            }
        });
    }

    public void referenceToADay() {
        // The picker is created with a null start value and its listener is attached before it can
        // be shown; showing it is gated by runPremiumFeature with the "reference" key, so without
        // access no date is ever picked.
        final DatePickerDialog calendarPicker = new DatePickerDialog(activity, null);

        calendarPicker.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePicked(final long millis) {
                // The page date is used to attach the reference, while the toast below formats the
                // raw picked millis.
                final long date = EResource.convertToPageDate(millis);

                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        EResource resource = new EResourceDAO().find(realm, contentId);

                        if (resource != null) {
                            // The type label is chosen in the order text content, task list, task,
                            // project; any other type leaves the empty string, which then appears
                            // in the toast.
                            String contentName = "";
                            
                            if (resource.isTextContent()) {
                                contentName = Strings.get(R.string.snippet);
                            } else if (resource.isTaskList()) {
                                contentName = Strings.get(R.string.todoList);
                            } else if (resource.isTask()) {
                                contentName = Strings.get(R.string.task);
                            } else if (resource.isProject()) {
                                contentName = Strings.get(R.string.project);
                            }

                            // A reference is added to the day's page and the content stays where
                            // it is, unlike moveToDay.
                            new EPageDAO().addReferenceToPage(realm, resource, date, null);
                            
                            final String contentName1 = contentName;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String message = Strings.get(R.string.contentNameLinkedToDayName, contentName1, new MSDate(millis).toString());
                                    Toasts.show(Toasts.Theme.SUCCESS,
                                            message,
                                            Toasts.Duration.SHORT);
                                }
                            });

                        }
                    }
                });
            }
        });

        AgendaUI.runPremiumFeature(activity, "reference", new Runnable() {
            @Override
            public void run() {
                calendarPicker.show();
            }
        });
    }

    /**
     * Reuses the pin toggle with an "actived" message, gated by the "autoMoveReference" premium
     * key. Being a toggle, it flips the current pinned state instead of forcing it on.
     */
    public void autoMoveReference() {
        AgendaUI.runPremiumFeature(activity, "autoMoveReference", new Runnable() {
            @Override
            public void run() {
                pin(Strings.get(R.string.actived));
            }
        });
    }

    /**
     * Flips the pin again with a "disabled" message and no premium check; it likewise toggles
     * rather than forcing the pin off.
     */
    public void stopAutoMoveReference() {
        pin(Strings.get(R.string.disabled));
    }

    /**
     * Open content editor
     * @param context Context
     * @param content Content to process
     * @param transitionView View
     */
    public static void open(Context context, EResource content, View transitionView) {
        // Static entry point for opening any content in its editor or viewer. It returns silently
        // for null or invalid input, both before and after a reference is resolved.
        if (content == null || !content.isValid()) return;
        
        String parent;

        // A reference opens its first content, and the parent becomes that content's first parent
        // id rather than the reference's parent.
        if (content.isReference()) {
            content = content.getFirstContent();
            if (content != null) {
                parent = content.getParentId(0); 
            } else {
                parent = null;
            }
        } else {
            parent = content.getParentId(0);
        }

        if (content == null || !content.isValid()) return;

        // Types are checked in the order task, text content, task list, file, link, project,
        // event; a resource that matches none of them opens nothing.
        if (content.isTask()) {
            TaskEditorActivity.start(context, parent, content.getId(), null, transitionView);

        } else if (content.isTextContent()) {
            // Notes are opened without a parent id; other text contents receive their parent.
            TextEditorActivity.start(context, content.isNote() ? null : parent, content.getId(), null, null, transitionView);

        } else if (content.isTaskList()) {
            TaskListEditorActivity.start(context, content.getId(), transitionView);

        } else if (content.isFile()) {
            EFileUtils.open(context, transitionView, content, "content");

        } else if (content.isLink()) {
            ExternalApps.openWebLink(context, content.getWebLink());

        } else if (content.isProject()) {
            ProjectEditorActivity.start(context, content.getId(), transitionView);
            
        } else if (content.isEvent()) {
            EventInfoActivity.start(context, content, transitionView);
        }
    }



    //region Listeners
    /**
     * Callback for all actions performed.
     * @param onCompletedListener OnCompletedListener
     */
    public void setCompletedListener(OnCompletedListener onCompletedListener) {
        // Only one listener is kept, and setting a new one replaces the old. A null listener is
        // allowed, since every callback site checks for null first.
        mOnCompletedListener = onCompletedListener;
    }

    /**
     * OnCompletedListener
     */
    public interface OnCompletedListener {
        /**
         * Most callers invoke this on the UI thread, removeReference through the main ThreadQueue;
         * contentId is the id of the item acted on, which for removeReference is the reference id.
         */
        void onCompleted(Actions action, String contentId);
    }

    /**
     * Actions
     */
    public enum Actions {
        delete,
        archive,
        pin,
        moveToDay,
        clearReminder,
        switchToText,
        switchToTask,
        share,
        setColor,
        clearColor,
        moveToFloatingTasks,
        moveToCollection,
    }
    //endregion
}
