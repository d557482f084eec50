package io.edo.agenda.app.main.content_sections;

import android.os.Bundle;
import android.view.View;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TaskListEditorActivity;
import io.edo.agenda.ui.adapters.ContentsAdapterPlus;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.db.EContainer;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.utils.Strings;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

public class TaskListsFragment extends ContainerContentsBaseFragment {

    /**
     * Builds the fragment with an empty argument Bundle.
     */
    public static TaskListsFragment newInstance() {
        TaskListsFragment fragment = new TaskListsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_tasklists;
    }

    @Override
    public String getResourceKind() {
        return "edo#taskList";
    }

    @Override
    public String getBlanksheetText(ContentListMenu.Action action) {
        switch (action){
            case PINNED:
                return Strings.get(R.string.defaultPinnedBlank);

            case ARCHIVED:
                return Strings.get(R.string.defaultArchivedBlank);

            default:
                return Strings.get(R.string.taskListsBlank);
        }
    }

    @Override
    public String getFilterTitle(ContentListMenu.Action action, int count) {
        switch (action){
            case PINNED:
                return Strings.get(R.string.filterPinned) + " (" + count +")";

            case ARCHIVED:
                return Strings.get(R.string.filterArchived) + " (" + count +")";

            case TODO:
                return Strings.get(R.string.filterTodo) + " (" + count +")";

            case COMPLETED:
                return Strings.get(R.string.filterCompleted) + " (" + count +")";

            default:
                if(count == 0 || count > 1)
                    return count + " " + Strings.get(R.string.todoLists);

                if(count == 1)
                    return  count + " " +Strings.get(R.string.todoList);
                return null;
        }
    }

    @Override
    public String getSectionTitle() {
        return Strings.get(R.string.todoLists);
    }

    @Override
    public EResource getListParent() {
        return null;
    }

    @Override
    public void onFabClick() {
        // Resets the list to the default filter and requests a scroll to the top before opening an
        // empty task list editor. There is no container check or count here, unlike the projects
        // list.
        showList(getDefaultAction());

        if(mAdapter!=null)
            ((ContentsAdapterPlus)mAdapter).scrollTop = true;

        TaskListEditorActivity.start(c, null, null);
    }

    @Override
    public RealmResults<EResource> getOriginalList(EContainer container) {
        // Wraps the container's task lists as RealmResults through a raw RealmList cast so that
        // they can be filtered with where().
        return DBManager.toRealmResults((RealmList) container.getTaskLists());
    }

    @Override
    public RealmResults<EResource> getFooterResults(ContentListMenu.Action action, RealmResults<EResource> results) {
        return null;
    }

    @Override
    public RealmResults<EResource> getFilteredResults(ContentListMenu.Action action, RealmResults<EResource> contentResults) {
        RealmResults<EResource> fullContentResults;
        switch (action) {
            case PINNED:
                fullContentResults = contentResults.where().equalTo("pinned", true).findAll();
                break;


            case ARCHIVED:
                fullContentResults = contentResults.where().equalTo("archived", true).findAll();
                break;

            case TODO:
                fullContentResults = contentResults.where()
                        .beginGroup().isNull("archived").or().equalTo("archived", false).endGroup()
                        .equalTo("status", "todo")
                        .findAll();
                break;

            case COMPLETED:
                fullContentResults = contentResults.where()
                        .beginGroup().isNull("archived").or().equalTo("archived", false).endGroup()
                        .equalTo("status", "done")
                        .findAll();
                break;

            default:
                fullContentResults = contentResults.where()
                        .isNull("archived").or().equalTo("archived", false)
                        .findAll();
                break;
        }

        // Read on each call under "edo#taskList", so a sort change takes effect the next time
        // results are filtered.
        int sortValue = ContentListMenu.getSortValue(getResourceKind());

        //sort result: 1 sorts by modification date, otherwise by creation date
        if(sortValue == 1){
            // A value of 1 orders by latest modification first. Any other value, such as 0, falls
            // through to creation date, newest first.
            return fullContentResults.sort("mDate", Sort.DESCENDING);
        }

        return fullContentResults.sort("cDate", Sort.DESCENDING);
    }

    @Override
    public void onListActionCompleted(ContentListMenu.Action action) {
        switch (action){
            case MOVE:
                if(mAdapter!=null && mAdapter.getItemCount()>0){
                    setEditMode(true);
                }
                break;

            case SORT_BY:
                showList(lastListAction);
                break;

            case TODO:
            case COMPLETED:
            case PINNED:
            case ARCHIVED:
            case ALL:
                showList(action);
                break;
        }
    }

    @Override
    public String getCollectionType() {
        return "tasklists_collection";
    }

    @Override
    public void showCollections(View anchorView) {
        // Each callback posts a reset to the default filter through runOnUiThread, so showList
        // runs on the UI thread for all, none or a chosen collection.
        collectionUIUtils.showCollections(c, true,true, new ECollectionUIUtils.OnCollectionSelectListener() {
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
            public void onCollectionSelected(EResource collection) {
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
    public boolean canEditList() {
        return false;
    }
}
