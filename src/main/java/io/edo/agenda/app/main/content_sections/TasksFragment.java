/*
 * Shows the tasks of a container, filtered by the chosen list action (to-do, completed, archived
 * or the split view), through the base fragment's list handling. A text field in the footer adds
 * tasks: the keyboard's Done action or the plus icon calls saveAction, which clears the field and,
 * for non-empty text, creates a to-do task and stores it in an async database transaction, tagged
 * with the selected collection when there is a valid one. Opening the keyboard hides the bottom
 * navigation and closing it shows it again. Each filter pass sets currentTaskList, and the SHARE
 * action later exports that list.
 */
package io.edo.agenda.app.main.content_sections;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.ContentsAdapterPlus;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.ETasks;
import io.edo.db.support.DBManager;
import io.edo.ui.utils.EResourceUtils;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.RealmList;

public class TasksFragment extends ContainerContentsBaseFragment {

    @BindView(R.id.ll_task_box_container)
    LinearLayout taskBoxContainer;
    @BindView(R.id.ll_chat_footer)
    LinearLayout llTextInput;
    @BindView(R.id.et_text)
    EditText editText;
    @BindView(R.id.iv_plus)
    ImageView ivPlus;

    /**
     * Holds the last list returned by getFilteredResults, so it is null until a filter has run,
     * and SHARE exports whatever the current filter shows.
     */
    RealmResults<EResource> currentTaskList;

    public static TasksFragment newInstance() {
        TasksFragment fragment = new TasksFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public String getBlanksheetText(ContentListMenu.Action action) {
        switch (action) {
            case TODO:
                return Strings.get(R.string.taskTodoBlank);
            case COMPLETED:
                return Strings.get(R.string.taskCompletedBlank);
            case ARCHIVED:
                return Strings.get(R.string.taskArchivedBlank);
            default:
                return Strings.get(R.string.floatingTasksBlank);
        }
    }

    @Override
    public String getFilterTitle(ContentListMenu.Action action, int count) {
        switch (action) {
            case TODO:
                return Strings.get(R.string.filterTodo) + " (" + count + ")";
            case COMPLETED:
                return Strings.get(R.string.filterCompleted) + " (" + count + ")";
            case ARCHIVED:
                return Strings.get(R.string.filterArchived) + " (" + count + ")";
            default:
                // Any filter not handled above words the count itself: 0 and 5 take the plural
                // string, 1 takes the singular, and a negative count matches neither test and
                // returns null.
                if (count == 0 || count > 1) {
                    return count +  " " + Strings.get(R.string.tasks);
                }
                if (count == 1) {
                    return count +  " " + Strings.get(R.string.task);
                }
                return null;
        }
    }

    @Override
    public String getSectionTitle() {
        return Strings.get(R.string.floatingTasks);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_tasks;
    }

    @Override
    public String getResourceKind() {
        return "edo#task";
    }

    @Override
    public EResource getListParent() {
        return null;
    }

    @Override
    public boolean canEditList() {
        return true;
    }

    @Override
    public String getCollectionType() {
        return "tasks_collection";
    }

    @Override
    public boolean isFavoritesButtonEnabled() {
        return false;
    }

    @Override
    public View onCreateView(final View view, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs the base setup first, and the root view it returns is handed back unchanged after
        // the listeners are attached.
        final View rootView = super.onCreateView(view, container, savedInstanceState);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action saves. Any other action returns false so it is handled as
                // usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    saveAction();
                    return true;
                }
                return false;
            }
        });

        ivPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAction();
            }
        });

        return rootView;

    }

    public void saveAction() {
        // The text is read before the field is cleared, so the field empties even when nothing is
        // saved.
        String text = editText.getText().toString();
        Sydalio.setText(editText, "");
        if (Strings.isNotEmpty(text)) {
            // Sets the adapter's scrollTop flag before the save so the list update that follows
            // can use it.
            if (mAdapter != null) {
                ((ContentsAdapterPlus)mAdapter).scrollTop = true;
            }
            saveTask(ETasks.create(null,text, "todo", null, null));
        } else {
            // Empty input saves nothing and only closes the keyboard.
            KeyboardUtils.closeKeyboard(c);
        }
    }

    public void saveTask(final EResource task) {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Looked up with this transaction's realm, because the code runs inside the async
                // transaction.
                EResource selectedCollection = collectionUIUtils.getSelectedCollection(realm);
                if (selectedCollection != null && selectedCollection.isValid()) {
                    // A copy detached from the realm by copyFromRealm is attached. A missing or
                    // invalid collection leaves the task untagged, and the task is still saved.
                    task.addCollection(realm.copyFromRealm(selectedCollection));
                }
                new EContainerDAO().addContentToHome(realm, task,null);
            }
        });
    }

    public void showTaskBox(boolean mode) {
        // Only true does anything: it opens the keyboard and, if another filter is showing,
        // switches back to the default list. Passing false is a no-op.
        if (mode) {
            KeyboardUtils.openKeyboard(editText);
            if (lastListAction != getDefaultAction())
                showList(getDefaultAction());
        }
    }

    @Override
    public void onKeyboardClose() {
        super.onKeyboardClose();
        // showTaskBox(false) does nothing, so the visible effect here is restoring the bottom
        // navigation.
        showTaskBox(false);
        setBottomNavigationVisibility(View.VISIBLE);
    }

    @Override
    public void onKeyboardOpen(int height) {
        super.onKeyboardOpen(height);
        // Hides the bottom navigation while typing; onKeyboardClose restores it.
        setBottomNavigationVisibility(View.GONE);
    }

    @Override
    public void onFabClick() {
        showTaskBox(true);
    }

    @Override
    public RealmResults<EResource> getOriginalList(EContainer container) {
        // Turns the container's task list into query results so the filters below can run queries
        // on it.
        return DBManager.toRealmResults((RealmList) container.getTasks());
    }

    @Override
    public RealmResults<EResource> getFilteredResults(ContentListMenu.Action action, RealmResults<EResource> originalList) {

        // Saved so that SHARE exports exactly the list this filter produces.
        currentTaskList = originalList;

        switch (action) {
            case TODO:
            case ALL_SPLIT:
                currentTaskList = currentTaskList
                        .where()
                        .beginGroup()
                            .isNull("archived")
                            .or()
                            .equalTo("archived",false)
                        .endGroup()
                        .equalTo("status", "todo")
                        .findAll();
                break;
            case COMPLETED:
                currentTaskList = currentTaskList
                        .where()
                        .beginGroup()
                        .isNull("archived")
                        .or()
                        .equalTo("archived",false)
                        .endGroup()
                        .equalTo("status", "done")
                        .findAll();
                break;
            // Archived tasks are shown whatever their status.
            case ARCHIVED:
                currentTaskList = currentTaskList
                        .where()
                        .equalTo("archived", true)
                        .findAll();
                break;
            // Any other action shows every unarchived task of any status. No grouping is needed
            // because no other condition follows the or.
            default:
                currentTaskList = currentTaskList
                        .where()
                        .isNull("archived")
                        .or()
                        .equalTo("archived",false)
                        .findAll();
        }
        return currentTaskList;
    }

    @Override
    public RealmResults<EResource> getFooterResults(ContentListMenu.Action action, RealmResults<EResource> originalList) {

        // Only the split view has a footer: completed, unarchived tasks. For example, a task with
        // status "done" and archived null appears here and not in the main list.
        if (action == ContentListMenu.Action.ALL_SPLIT)
            return originalList
                    .where()
                    .beginGroup()
                    .isNull("archived")
                    .or()
                    .equalTo("archived",false)
                    .endGroup()
                    .equalTo("status", "done")
                    .findAll();
        else
            return null;
    }

    @Override
    public void onListActionCompleted(ContentListMenu.Action action) {
        switch (action) {
            case MOVE:
                // MOVE enters edit mode only when the list has items; on an empty list it does
                // nothing.
                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    setEditMode(true);
                }
                break;
            case SHARE:
                // Shares the last filtered list. The PDF export callback only runs through
                // runPremiumFeature under the "exportPDF" key.
                EResourceUtils.shareTPA(
                        getBaseActivity(),
                        currentTaskList,
                new EResourceUtils.ExportPDFClickListener() {
                    @Override
                    public void onClick(final Runnable action) {
                        AgendaUI.runPremiumFeature(c,
                                "exportPDF",
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        action.run();
                                    }
                                }
                        );
                    }
                });
                break;
            default:
                // Any other action is treated as a filter and reloads the list with it.
                showList(action);
        }
    }

    @Override
    public void showCollections(View anchor) {
        // All three selection outcomes are posted to the UI thread and reload the default list.
        // The selected resource itself is not used here.
        collectionUIUtils.showCollections(c, true, true, new ECollectionUIUtils.OnCollectionSelectListener() {

            @Override
            public void onAllSelected() {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(getDefaultAction());
                    }
                });
            }

            @Override
            public void onNoCollectionSelected() {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(getDefaultAction());
                    }
                });
            }

            @Override
            public void onCollectionSelected(EResource eResource) {
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(getDefaultAction());
                    }
                });
            }
        });
    }

    @Override
    public void loadUITheme(View view) {
        super.loadUITheme(view);
        llTextInput.setBackgroundResource(ETheme.textInputRoundBackgroundResource);
        Views.setTintColor(editText, ETheme.tintColor);
        // A color of 0 is fully transparent, so the rounded background set on llTextInput shows
        // behind the text.
        editText.setBackgroundColor(0);
    }
}
