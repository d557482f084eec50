/*
 * Configures a container content list for projects: its layout, the "edo#project" kind, captions,
 * the container's projects as the source, and Realm filtering by archived and pinned flags with
 * newest-first sorting. It overrides hooks of ContainerContentsBaseFragment and uses the inherited
 * activity c, mAdapter, lastListAction, collectionUIUtils, showList and getDefaultAction. The add
 * button resets the list and then hands project creation to AgendaUI.runPremiumFeatureWithCount
 * along with the current project count. Menu actions and collection picks lead back to showList.
 */
package io.edo.agenda.app.main.content_sections;

import android.os.Bundle;
import android.view.View;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.ProjectEditorActivity;
import io.edo.agenda.ui.adapters.ContentsAdapterPlus;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.db.EContainer;
import io.edo.db.EResource;
import io.edo.db.support.DBManager;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.realm.RealmList;
import io.realm.RealmResults;
import io.realm.Sort;

public class ProjectsFragment extends ContainerContentsBaseFragment {

    /**
     * Returns a new fragment with an empty argument Bundle attached.
     */
    public static ProjectsFragment newInstance() {
        ProjectsFragment fragment = new ProjectsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_projects;
    }

    @Override
    public String getResourceKind() {
        return "edo#project";
    }

    /**
     * Pinned and archived use the shared default blank texts, and every other action uses the
     * projects-specific message.
     */
    @Override
    public String getBlanksheetText(ContentListMenu.Action action) {
        switch (action){
            case PINNED:
                return Strings.get(R.string.defaultPinnedBlank);

            case ARCHIVED:
                return Strings.get(R.string.defaultArchivedBlank);

            default:
                return Strings.get(R.string.projectsBlank);
        }
    }

    /**
     * Pinned and archived captions append the count in brackets, for example the pinned label
     * followed by " (3)". Other actions choose singular or plural: 1 gives "1 " plus the singular
     * word, while 0 or 2 use the plural. A negative count reaches the final return and gives null.
     */
    @Override
    public String getFilterTitle(ContentListMenu.Action action, int count) {
        switch (action){
            case PINNED:
                return Strings.get(R.string.filterPinned) + " (" + count +")";

            case ARCHIVED:
                return Strings.get(R.string.filterArchived) + " (" + count +")";

            default:
                if(count == 0 || count > 1)
                    return count + " " + Strings.get(R.string.projects);

                if(count == 1)
                    return  count + " " +Strings.get(R.string.project);
                return null;
        }
    }

    @Override
    public String getSectionTitle() {
        return Strings.get(R.string.projects);
    }

    @Override
    public EResource getListParent() {
        return null;
    }

    @Override
    public void onFabClick() {
        // Unlike the notes list, this resets to the default filter on every click, even when it is
        // already showing.
        showList(getDefaultAction());

        if(mAdapter!=null)
            ((ContentsAdapterPlus)mAdapter).scrollTop = true;

        // With no container nothing is opened. Otherwise the editor start is wrapped in a Runnable
        // and passed with the project count, and whether and when it runs is decided by
        // runPremiumFeatureWithCount.
        EContainer container = getContainer();
        if(container!=null)
            AgendaUI.runPremiumFeatureWithCount(c, "Projects", Lists.size(container.getProjects()), 1, new Runnable() {
                @Override
                public void run() {
                    ProjectEditorActivity.start(c, null, null);
                }
            });
    }

    @Override
    public RealmResults<EResource> getOriginalList(EContainer container) {
        // Exposes the container's projects as RealmResults through a raw RealmList cast, so that
        // they can be filtered with where().
        return DBManager.toRealmResults((RealmList) container.getProjects());
    }

    /**
     * No footer results are produced for any action.
     */
    @Override
    public RealmResults<EResource> getFooterResults(ContentListMenu.Action action, RealmResults<EResource> results) {
        return null;
    }

    @Override
    public RealmResults<EResource> getFilteredResults(ContentListMenu.Action action, RealmResults<EResource> contentResults) {
        // Pinned requires pinned true and archived null or false. Archived requires archived true.
        // Every other action keeps items whose archived is null or false. The beginGroup/endGroup
        // pair keeps the or limited to the archived test.
        RealmResults<EResource> fullContentResults;
        switch (action) {
            case PINNED:
                fullContentResults = contentResults.where()
                        .beginGroup().isNull("archived").or().equalTo("archived", false).endGroup()
                        .equalTo("pinned", true)
                        .findAll();
                break;


            case ARCHIVED:
                fullContentResults = contentResults.where().equalTo("archived", true).findAll();
                break;

            default:
                fullContentResults = contentResults.where()
                        .beginGroup().isNull("archived").or().equalTo("archived", false).endGroup()
                        .findAll();
                break;
        }

        // The sort value is looked up under "edo#project" each time, so results always follow the
        // latest sort choice.
        int sortValue = ContentListMenu.getSortValue(getResourceKind());

        //sort result: 1 sorts by modification date, otherwise by creation date
        if(sortValue == 1){
            // Newest modification date first, and the fallback orders by creation date, also
            // newest first.
            return fullContentResults.sort("mDate", Sort.DESCENDING);
        }

        return fullContentResults.sort("cDate", Sort.DESCENDING);
    }

    @Override
    public void onListActionCompleted(ContentListMenu.Action action) {
        // MOVE enters edit mode only if there is at least one item. SORT_BY reapplies
        // lastListAction so the list is rebuilt with the new sort. PINNED, ARCHIVED and ALL
        // display the requested filter, and other actions are ignored.
        switch (action){
            case MOVE:
                if(mAdapter!=null && mAdapter.getItemCount()>0){
                    setEditMode(true);
                }
                break;

            case SORT_BY:
                showList(lastListAction);
                break;

            case PINNED:
            case ARCHIVED:
            case ALL:
                showList(action);
                break;
        }
    }

    @Override
    public String getCollectionType() {
        return "projects_collection";
    }

    @Override
    public void showCollections(View anchorView) {
        // Whether all, none or a specific collection is picked, the list returns to the default
        // filter on the UI thread by way of runOnUiThread.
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
