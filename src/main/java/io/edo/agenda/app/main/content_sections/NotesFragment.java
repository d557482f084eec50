/*
 * Supplies the note-specific pieces of a container content list: its layout, the "edo#text" kind,
 * empty-list and header captions, the notes taken from an EContainer, and Realm queries that
 * filter them by archived and pinned flags and sort them newest first. The methods override hooks
 * of ContainerContentsBaseFragment and rely on its shared state (the activity c, mAdapter,
 * lastListAction, collectionUIUtils) and on its showList and getDefaultAction. Filter menu
 * actions, collection picks and the add button all respond by calling showList with a filter
 * action.
 */
package io.edo.agenda.app.main.content_sections;

import android.os.Bundle;
import android.view.View;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.TextEditorActivity;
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

public class NotesFragment extends ContainerContentsBaseFragment{

    /**
     * Creates the fragment with an empty argument Bundle, and nothing is read back from it in this
     * class.
     */
    public static NotesFragment newInstance() {
        NotesFragment fragment = new NotesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_notes;
    }

    @Override
    public String getResourceKind() {
        return "edo#text";
    }

    /**
     * Chooses the empty-list message by filter. Pinned and archived have their own texts, and
     * every other action falls back to the general notes text.
     */
    @Override
    public String getBlanksheetText(ContentListMenu.Action action) {
        switch (action){
            case PINNED:
                return Strings.get(R.string.notePinnedBlank);

            case ARCHIVED:
                return Strings.get(R.string.noteArchivedBlank);

            default:
                return Strings.get(R.string.notesBlank);
        }
    }

    /**
     * Builds the header caption. Pinned and archived show their label with the count in brackets.
     * Other actions pick the word by count: 0 gives "0 " plus the plural string, 1 gives "1 " plus
     * the singular, and 5 gives the plural. A negative count passes neither test and yields null.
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
                    return count + " " + Strings.get(R.string.notes);

                if(count == 1)
                    return  count + " " + Strings.get(R.string.note);
                return null;
        }
    }

    @Override
    public String getSectionTitle() {
        return Strings.get(R.string.notes);
    }

    @Override
    public EResource getListParent() {
        return null;
    }

    @Override
    public void onFabClick() {
        // Opens the editor with no preset values and returns the list to the default filter.
        TextEditorActivity.start(c, null, null, null, null, null);
        // The list is switched back to the default filter only when another filter is showing, so
        // an already-default list is not reloaded.
        if(lastListAction != getDefaultAction())
            showList(getDefaultAction());
        // Asks the adapter to scroll to the top. The cast requires mAdapter to be a
        // ContentsAdapterPlus.
        if(mAdapter!=null)
            ((ContentsAdapterPlus)mAdapter).scrollTop = true;
    }

    @Override
    public RealmResults<EResource> getOriginalList(EContainer container) {
        // Turns the container's notes into RealmResults through a raw RealmList cast, giving the
        // type that getFilteredResults queries with where().
        return DBManager.toRealmResults((RealmList) container.getNotes());
    }

    @Override
    public RealmResults<EResource> getFooterResults(ContentListMenu.Action action, RealmResults<EResource> results) {
        return null;
    }

    @Override
    public RealmResults<EResource> getFilteredResults(ContentListMenu.Action action, RealmResults<EResource> contentResults) {
        // Filters in Realm. Pinned keeps non-archived items whose pinned is true, archived keeps
        // items whose archived is true, and any other action keeps non-archived items.
        // Non-archived means archived is null or false; the group stops the or from absorbing the
        // pinned test.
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

        // The sort choice is read for this kind on every call, so a new choice applies as soon as
        // the results are filtered again.
        int sortValue = ContentListMenu.getSortValue(getResourceKind());

        //sort result: 1 sorts by modification date, otherwise by creation date
        if(sortValue == 1){
            // Descending order lists the most recently modified notes first, and the cDate branch
            // does the same by creation time.
            return fullContentResults.sort("mDate", Sort.DESCENDING);
        }

        return fullContentResults.sort("cDate", Sort.DESCENDING);
    }

    @Override
    public void onListActionCompleted(ContentListMenu.Action action) {
        // MOVE turns on edit mode only when the adapter exists and holds items. SORT_BY redraws
        // the current filter so the new order is applied. The three filter actions show that
        // filter, and any other action does nothing.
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
        return "notes_collection";
    }

    @Override
    public void showCollections(View anchorView) {
        // All three selection callbacks do the same thing: each resets the list to the default
        // filter, posted through runOnUiThread so that showList runs on the UI thread whichever
        // thread the callback comes from.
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
