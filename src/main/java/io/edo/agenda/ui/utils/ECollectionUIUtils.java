/*
 * Keeps, for one kind of resource, the collection the user picked as a filter and applies it to
 * Realm queries. The choice is stored in Preferences under a key made of the collections type plus
 * "SelectedCollectionId". showCollections builds a bottom sheet of fixed entries plus the home
 * container's collections of that type; a tap may store the choice and then calls an
 * OnCollectionSelectListener. editCollection and removeCollection open dialogs that write to Realm
 * and keep the stored choice in step with them, while getCurrentCollectionActions and showActions
 * offer those two dialogs for the current choice. The DBChangesManager field holds change
 * listeners from observe until removeObservers clears them.
 */
package io.edo.agenda.ui.utils;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;

import com.github.rubensousa.bottomsheetbuilder.BottomSheetBuilder;
import com.github.rubensousa.bottomsheetbuilder.adapter.BottomSheetItemClickListener;

import io.edo.agenda.R;
import io.edo.db.ECollectionDAO;
import io.edo.db.ECollections;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.dialogs.EdoDialogEditText;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.Icons;
import io.edo.utils.Colors;
import io.edo.utils.Lists;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ECollectionUIUtils {

    /**
     * Stored as the selected id to mean "only resources that have no collection", unlike a null
     * id, which means no filter at all.
     */
    public static final String ID_NO_COLLECTION = "noCollection";

    /**
     * Either "tasks_collection", "notes_collection", "tasklists_collection" or
     * "projects_collection" when built through createWithResourceKind. When it is null, reads
     * return null, writes are skipped and editCollection ignores its positive click.
     */
    String mCollectionsType = null;
    DBChangesManager dbChangesManager = new DBChangesManager();

    /*
    PopUp Menu
     */
    CustomPopupMenu customPopupMenu;


    public ECollectionUIUtils(String collectionsType){
        mCollectionsType = collectionsType;
    }

    /**
     * Maps a resource kind to its collections type; for example "edo#text" gives
     * "notes_collection". An unknown or null kind returns null instead of an instance, so callers
     * must check the result.
     */
    public static ECollectionUIUtils createWithResourceKind(String kind){
        String collectionsType = null;
        if("edo#task".equals(kind))
            collectionsType = "tasks_collection";
        else if("edo#text".equals(kind))
            collectionsType = "notes_collection";
        else if("edo#taskList".equals(kind))
            collectionsType = "tasklists_collection";
        else if("edo#project".equals(kind))
            collectionsType = "projects_collection";

        if(collectionsType != null){
            return new ECollectionUIUtils(collectionsType);
        }

        return null;
    }


    /**
     * For type "tasks_collection" the key is "tasks_collectionSelectedCollectionId". Callers pass
     * null to mean "all" and ID_NO_COLLECTION to mean "no collection".
     */
    private void setSelectedCollection(String id){
        if(mCollectionsType == null)
            return;
        Preferences preferences = new Preferences();
        preferences.put(mCollectionsType+"SelectedCollectionId", id);
    }

    public String getSelectedCollectionId(){
        if(mCollectionsType == null)
            return null;
        Preferences preferences = new Preferences();
        return preferences.getString(mCollectionsType+"SelectedCollectionId");
    }

    /**
     * Returns null both for the no-collection sentinel and when nothing is stored. Otherwise it
     * returns whatever ECollectionDAO.find gives for the stored id.
     */
    public EResource getSelectedCollection(Realm realm){
        String collectionId = getSelectedCollectionId();
        if(!ID_NO_COLLECTION.equals(collectionId)) {
            if (collectionId != null) {
                return new ECollectionDAO().find(realm, collectionId);
            }
            // Reached only when the stored id is null; it writes null back to the same key.
            setSelectedCollection(null);
        }
        return null;
    }

    public  boolean hasNoCollectionFilter(){
        return ID_NO_COLLECTION.equals(getSelectedCollectionId());
    }

    /**
     * Three cases: the sentinel keeps only rows whose "collections" list is empty; a resolved
     * collection keeps rows whose collections include its _id; anything else, including a stored
     * id that resolves to null, returns the input unchanged. Each filter runs a new query on the
     * results passed in.
     */
    public RealmResults<EResource> filterResults(Realm realm, RealmResults<EResource> results){
        if(hasNoCollectionFilter()){
            results = results.where().isEmpty("collections").findAll();
        }else {
            EResource c = getSelectedCollection(realm);
            if (c != null){
                results = results.where().equalTo("collections._id", c.getId()).findAll();
            }
        }
        return results;
    }



    /*
    Bottom Sheets
     */

    public interface OnCollectionSelectListener{
        /**
         * Gets the tapped collection, or the new one right after editCollection creates it; in the
         * create case it is called inside the Realm transaction.
         */
        void onCollectionSelected(EResource resource);
        void onNoCollectionSelected();
        void onAllSelected();
    }

    /**
     * The fixed entries use their string resource ids as menu item ids, and the collections use
     * their list index (0, 1, 2, ...). The click handler tests the resource ids first and then
     * treats the id as an index. setSelected only decides whether the choice is stored; the
     * listener is called either way.
     */
    public void showCollections(final BaseActivity activity,final boolean allOption, final boolean setSelected, final OnCollectionSelectListener onCollectionSelectListener){

        BottomSheetBuilder builder = new BottomSheetBuilder(activity);
        builder.addTitleItem(Strings.get(R.string.collections));

        List<EResource> collections = null;

        Drawable folderEmptyDrawable = Icons.Toolbar.folderEmpty(Colors.get(R.color.barItemTintColor), null);
        Drawable folderFilledDrawable = Icons.Toolbar.folderFilled(Colors.get(R.color.barItemTintColor), null);

        builder.addItem(R.string.addCollection, Strings.get(R.string.addCollection), activity.getResources().getDrawable(R.mipmap.ic_plus_math));
        builder.addDividerItem();
        if(allOption) builder.addItem(R.string.all, Strings.get(R.string.all), folderEmptyDrawable);
        builder.addItem(R.string.noCollection, Strings.get(R.string.noCollection), folderFilledDrawable);

        // If there is no home container, or the type matches none of the four branches, the sheet
        // shows only the fixed entries.
        EContainer container = new EContainerDAO().homeQuery(activity.getDB()).findFirst();
        if(container != null){
            if("tasks_collection".equals(mCollectionsType)) {
                collections = container.getTasksCollections();
            }else if("notes_collection".equals(mCollectionsType)){
                collections = container.getNotesCollections();
            }else if("tasklists_collection".equals(mCollectionsType)){
                collections = container.getTaskListsCollections();
            }else if("projects_collection".equals(mCollectionsType)){
                collections = container.getProjectsCollections();
            }

            if(Lists.size(collections) > 0){
                for(int i=0;i<collections.size();i++)
                    builder.addItem(i, collections.get(i).getName(), folderFilledDrawable);
            }
        }
        // A final copy lets the click handler map a tapped index back to its resource.
        final List<EResource> finalCollections = collections;
        builder.setItemClickListener(new BottomSheetItemClickListener() {
            @Override
            public void onBottomSheetItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if(itemId == R.string.addCollection){
                    // The create dialog gets the same setSelected flag and listener, so a new
                    // collection is stored and reported just like a tapped one.
                    editCollection(activity, null, null, setSelected, onCollectionSelectListener);
                }else if(itemId == R.string.all){
                    if(setSelected) setSelectedCollection(null);
                    onCollectionSelectListener.onAllSelected();
                }else if(itemId == R.string.noCollection){
                    if(setSelected)setSelectedCollection(ID_NO_COLLECTION);
                    onCollectionSelectListener.onNoCollectionSelected();
                }else if(Lists.size(finalCollections) > itemId){
                    if(setSelected)setSelectedCollection(finalCollections.get(itemId).getId());
                    onCollectionSelectListener.onCollectionSelected(finalCollections.get(itemId));
                }
            }
        });
        builder.createDialog().show();
    }


    /*
    Edit and delete Collection
     */

    public void editCollection(final BaseActivity activity, final String collectionId, String initText, boolean setSelected, final OnCollectionSelectListener onCollectionSelectListener){

        // A final copy, because the transaction inside the click handler reads it.
        final boolean finalSetSelected = setSelected;
        final EdoDialogEditText edoDialogEditText = new EdoDialogEditText(activity, initText);
        // A non-null collectionId means rename, and null means create. The same test chooses the
        // branch inside the transaction.
        edoDialogEditText.setTitle(Strings.get(collectionId != null? R.string.editCollection : R.string.addCollection));
        edoDialogEditText.setEditTextHint(Strings.get(R.string.name));
        edoDialogEditText.setOnPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = edoDialogEditText.getEditTextText();
                // A blank name, or no collections type, makes the positive click do nothing.
                if(Strings.isNotBlank(text) && mCollectionsType != null){
                    DBManager.sync(new DBManager.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            // The rename path neither changes the stored selection nor calls the
                            // listener. The edit action relies on this when it passes a null
                            // listener.
                            if(collectionId != null){
                                //Update collection by id
                                new ECollectionDAO().updateName(realm, collectionId, mCollectionsType, text, null);
                            } else {
                                //Create collection
                                EContainer c = new EContainerDAO().homeQuery(realm).findFirst();
                                if(c != null){
                                    // The new collection's position comes from the container for
                                    // this collections type, and its name is the entered text.
                                    EResource collection = ECollections.create(c.toPosition(mCollectionsType), text, null);
                                    new EContainerDAO().addCollectionToHome(realm, collection, mCollectionsType, null);
                                    if(finalSetSelected)
                                        setSelectedCollection(collection.getId());
                                    // Called only when the container exists; if it is missing,
                                    // nothing is created but the snackbar below still appears.
                                    onCollectionSelectListener.onCollectionSelected(collection);
                                }
                            }
                            // Shown on both the rename and the create path.
                            activity.showSnackbar(R.string.collectionSaved, 0);
                        }
                    });
                }
            }
        });
        edoDialogEditText.show();
    }

    /**
     * Does nothing when the id is null or no collection is found for it. Otherwise it asks for
     * confirmation, using the collection's name or a generic word when the name is null.
     */
    public void removeCollection(final BaseActivity activity, final String collectionId){
        if(collectionId != null){
            EResource collection = new ECollectionDAO().find(activity.getDB(), collectionId);
            if(collection != null){
                final EdoDialog edoDialog = new EdoDialog(activity, false);
                edoDialog.setMessage(Strings.get(R.string.doYouWantToRemoveName, (collection.getName() != null)? collection.getName() : Strings.get(R.string.collection)));
                edoDialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes through the activity's database only after the user confirms.
                        new ECollectionDAO().delete(activity.getDB(), collectionId);
                        // Clears the stored choice when it points at the deleted collection, so
                        // filterResults no longer looks it up.
                        if(collectionId.equals(getSelectedCollectionId())){
                            setSelectedCollection(null);
                        }
                        activity.showSnackbar(R.string.collectionRemoved, 0);
                    }
                });
                edoDialog.show();
            }
        }
    }

    /**
     * Nothing to edit or remove when no collection is selected or the sentinel is stored, so no
     * menu is shown.
     */
    public void showActions(final BaseActivity activity, View view){

        final String collectionId = getSelectedCollectionId();

        if(collectionId == null || ID_NO_COLLECTION.equals(collectionId))
            return;

        List<CustomPopupMenu.Item> actions = getCurrentCollectionActions(activity);

        // Kept in a field, with a new instance for each call.
        customPopupMenu = new CustomPopupMenu();
        customPopupMenu.show(activity, view, actions);
    }

    /**
     * Returns an empty list in the same cases showActions skips; otherwise it returns exactly two
     * items, edit and remove. Both act on the id read when the list was built.
     */
    public List<CustomPopupMenu.Item> getCurrentCollectionActions(final BaseActivity activity){

        final String collectionId = getSelectedCollectionId();
        List<CustomPopupMenu.Item> actions = new ArrayList<>();
        if(collectionId == null || ID_NO_COLLECTION.equals(collectionId))
            return actions;

        //Edit
        actions.add(new CustomPopupMenu.Item(R.string.editCollection, new Runnable() {
            @Override
            public void run() {
                if(collectionId != null){
                    EResource collection = new ECollectionDAO().find(activity.getDB(), collectionId);
                    if(collection != null){
                        // Passes setSelected false and a null listener. The null is never called,
                        // because a non-null id takes the rename branch.
                        editCollection(activity, collection.getId(), collection.getName(), false, null);
                    }
                }
            }
        }));
        //Delete
        actions.add(new CustomPopupMenu.Item(R.string.removeCollection, new Runnable() {
            @Override
            public void run() {
                if(collectionId != null)
                    removeCollection(activity, collectionId);
            }
        }));

        return actions;
    }


    /*
    Observe a Collection
     */

    public void observe(EResource collection, final DBChangesManager.ChangesListener listener) {
        // The collection and listener go straight to DBChangesManager.setListener.
        dbChangesManager.setListener(collection, listener);
    }

    /**
     * Clears every listener that observe registered through the shared DBChangesManager.
     */
    public void removeObservers(){
        dbChangesManager.removeListeners();
    }
}
