/*
 * Edits a single project: it loads an existing one from the "projectId" argument or, when none is
 * given, acts as a form for a new one. The name field, color button and toolbar buttons all act on
 * mCurrentPage. While it is null, edits stay in the views and in mColor until the save or menu
 * button calls createNewPage, which writes the project and reloads it by id. Once the project is
 * saved, name and color changes go to the database through async transactions keyed by its id. A
 * change listener on the project refreshes the header, or finishes the activity when the project
 * is deleted.
 */
package io.edo.agenda.app.content_editors;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.adapters.PageEditorAdapter;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.agenda.ui.utils.PageMenu;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EProjects;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.ui.dialogs.ColorPickerDialog;
import io.edo.ui.pickers.ColorPicker;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.List;

public class ProjectEditorFragment extends PageEditorFragment{

    public static final String ARG_PROJECT_ID = "projectId";

    public static ProjectEditorFragment newInstance() {
        ProjectEditorFragment fragment = new ProjectEditorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.ll_title_container)LinearLayout llTitleContainer;

    @BindView(R.id.bt_close)
    ImageButton btClose;

    @BindView(R.id.et_name)
    EditText etName;

    @BindView(R.id.bt_save)
    Button btSave;

    @BindView(R.id.colorView)
    ImageView colorView;

    boolean isKeyboardVisible = false;
    /**
     * Color chosen on this screen; null means no color. createNewPage reads it, since an unsaved
     * project has nowhere else to keep the choice.
     */
    private Integer mColor = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without a project id, mCurrentPage is not assigned here and the fragment works in
        // new-project mode.
        String projectId = args.getString(ARG_PROJECT_ID);
        if(projectId != null)
            mCurrentPage = new EResourceDAO().find(getDB(),projectId);
    }

    @Override
    protected void setupTimeline(final View rootView) {
        // No timeline for project
    }

    @Override
    public void loadViews() {
        // colorView is handed over as the view tied to the enter transition the hosting activity
        // postponed.
        if(colorView != null)
            setPostponedTransitionFor(colorView);
        setupFooter();

        reloadRecycleView();
        // If there is no page being opened, show blank sheet and open keyboard
        if(mCurrentPage != null) {
            // A saved project with no contents also gets the blank sheet; any content hides it.
            if(contentsCount() == 0)
                showBlanksheet(true);
            else
                showBlanksheet(false);
        } else{
            // With no project yet, the color swatch is hidden and focus goes to the name field so
            // the user can type a name right away.
            colorView.setVisibility(View.GONE);
            // show blanksheet
            showBlanksheet(true);
            KeyboardUtils.openKeyboard(etName);
        }
    }

    // ***** Start: TOOLBAR AND ACTION MENU *****

    @Override
    public void loadToolbar() {
        updateBackButton();

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is saved before finishing, but saveName does nothing for an unsaved
                // project, so closing a new project writes nothing.
                saveName();
                c.finish();
            }
        });

        // Tint the edittext title with theme color
        ETheme.setThemeColors(etName, true);
        updateProjectUI();

        // The keyboard also opens when the loaded project object is no longer valid, not only when
        // there is none.
        if(mCurrentPage == null || !mCurrentPage.isValid())
            KeyboardUtils.openKeyboard(etName);

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // open color picker dialog
                ColorPickerDialog dialog = new ColorPickerDialog(c);
                dialog.setColorPickerListener(colorPickerListener);
                dialog.show();
            }
        });

        // Toolbar Done button
        TextViews.setDefaultBoldTypeface(btDone);

        btDone.setBackgroundColor(Color.TRANSPARENT);
        Views.setTintColor(btDone, ETheme.accentColor);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done only leaves the adapter's edit mode, which the menu's MOVE action enters.
                mAdapter.setEditMode(false);
            }
        });

        // Menu button
        ETheme.setThemeColors(ibMenu, false);

        View.OnClickListener menuOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu and save buttons share this listener, and for a saved project it opens
                // the menu. For a new project, createNewPage posts to the UI thread; this click
                // already runs there, so runOnUiThread executes it at once and the project is
                // written before finish.
                if(mCurrentPage != null)
                    menuButtonAction(view);
                else {
                    createNewPage(null);
                    c.finish();
                }
            }
        };
        ibMenu.setOnClickListener(menuOnClick);

        btSave.setTextColor(ETheme.accentColor);
        TextViews.setDefaultBoldTypeface(btSave);
        btSave.setOnClickListener(menuOnClick);
    }

    /**
     * Shows the done icon while a valid saved project is displayed and the back icon otherwise.
     */
    public void updateBackButton(){
        if(mCurrentPage != null && mCurrentPage.isValid())
            btClose.setImageDrawable(Icons.Toolbar.done());
        else
            btClose.setImageDrawable(Icons.Toolbar.back());
    }

    /**
     * Routes picker results: a picked color int and a clear (null) both go to onColorSelected. A
     * custom-color request runs its action only through the "customColors" premium feature check.
     */
    ColorPicker.ColorPickerListener colorPickerListener = new ColorPicker.ColorPickerListener() {
        @Override
        public void saveButtonClick(int i) {
            onColorSelected(i);
        }

        @Override
        public void clearButtonClick() {
            onColorSelected(null);
        }

        @Override
        public void customColorClick(final Runnable action) {
            // Open Custom Colors dialog
            AgendaUI.runPremiumFeature(c, "customColors", new Runnable() {
                @Override
                public void run() {
                    action.run();
                }
            });
        }
    };

    public void saveName(){
        if(mCurrentPage != null && mCurrentPage.isValid()) {
            // The id and name are read here on the UI thread, because the async transaction gets
            // its own Realm and must not touch the views or this thread's Realm object.
            final String projectId = mCurrentPage.getId();
            final String name = getProjectName();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {
                    EResourceDAO collectionDAO = new EResourceDAO();
                    collectionDAO.updateName(db, projectId, name, null);
                }
            });
        }
    }

    public String getProjectName(){
        // Empty text falls back to the localized project string, so a blank field still yields a
        // non-empty name for saving and creating.
        return Strings.isNotEmpty(etName.getText()) ? etName.getText().toString(): Strings.get(R.string.project);
    }

    /**
     * For a valid project this registers a change listener that re-runs this method on every
     * change and finishes the activity on deletion. It then shows the stored name and color with
     * the menu button. Otherwise it clears the fields and shows the save button instead.
     */
    public void updateProjectUI(){
        if(mCurrentPage != null && mCurrentPage.isValid()) {
            contentChangesListener.setListener(mCurrentPage, new DBChangesManager.ChangesListener() {
                @Override
                public void onChanged(RealmModel model) {
                    updateProjectUI();
                }

                @Override
                public void onDeleted() {
                    c.finish();
                }
            });

            Sydalio.setText(etName, mCurrentPage.getName());
            setColor(mCurrentPage.getUIColor());

            btSave.setVisibility(View.GONE);
            ibMenu.setVisibility(View.VISIBLE);
        } else{
            Sydalio.setText(etName, "");
            setColor(null);
            btSave.setVisibility(View.VISIBLE);
            ibMenu.setVisibility(View.GONE);
        }
        // The close icon depends on the same validity check, so it is refreshed on every pass.
        updateBackButton();
    }


    @Override
    public void loadBlankSheet() {
        super.loadBlankSheet();
        Sydalio.setText(tvBlankMessage, R.string.projectBlank);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_project_editor;
    }

    @Override
    public PageEditorAdapter getAdapter(Realm db) {
        // With no project the adapter is built with 0L in place of a project object.
        if(mCurrentPage != null)
            return new PageEditorAdapter(c, mSwipeRefreshLayout, mRecyclerView, mCurrentPage);
        else
            return new PageEditorAdapter(getBaseActivity(), mSwipeRefreshLayout, mRecyclerView, 0L);
    }

    /**
     * On swipe to refresh.
     */
    @Override
    public void onRefresh() {

        super.onRefresh();

        // When offline, the helper shows its dialog and returns true; its runnable retries this
        // refresh later, and the spinner is stopped now.
        if(EUIUtils.isInternetOffDialog(c, new Runnable() {
            @Override
            public void run() {
                ProjectEditorFragment.this.onRefresh();
            }
        }, null)){
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        DBManager.sync(new DBManager.Transaction() {
            @Override
            public void execute(Realm db) {
                // The refresh asks the server for the container of kind "edo#home". The spinner
                // stops only in the completion callback, which is switched to the UI thread
                // because views must be changed there.
                new EContainerDAO().getContainerByKind("edo#home", new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse resp) {

                        c.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void createNewPage(final EResource firstContent) {

        // runOnUiThread runs at once on the UI thread and posts otherwise, so this code always
        // uses getDB() and the views from the UI thread.
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EResource newProject = EProjects.create(null, getProjectName(), firstContent);
                // A null mColor leaves the new project without a hex color.
                newProject.setHexColor(mColor != null? Colors.toHex(mColor):null);

                // A nonzero mPageDate links the new project only to the page for that date.
                // Otherwise the project joins the selected projects collection, if one is valid,
                // and is added to the home container.
                if(mPageDate != 0)
                    new EPageDAO().addReferenceToPage(getDB(), newProject, mPageDate, null);
                else {
                    EResource projectCollection = new ECollectionUIUtils("projects_collection").getSelectedCollection(getDB());
                    if(projectCollection != null && projectCollection.isValid())
                        newProject.addCollection(getDB().copyFromRealm(projectCollection));
                    new EContainerDAO().addContentToHome(getDB(), newProject, null);
                }

                // Re-reading by id gives mCurrentPage the stored project, so the validity checks
                // elsewhere now pass and the screen switches from new-project mode to edit mode.
                mCurrentPage = new EResourceDAO().find(getDB(), newProject.getId());
                // Update the viewer
                updateProjectUI();
                loadViews();

                Toasts.show(Toasts.Theme.SUCCESS, Strings.get(R.string.projectSaved), Toasts.Duration.SHORT);
            }
        });
    }

    @Override
    public void addNewContent(final EResource firstContent) {
        // Add content to project directly
        if(mCurrentPage != null && mCurrentPage.isValid()) {

            ((PageEditorAdapter) mAdapter).scrollBottom = true;

            // The id is copied out for the background transaction, for the same reason as in
            // saveName.
            final String projectId = mCurrentPage.getId();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {

                    // Copy content model to the database
                    new EContentDAO().addContent(db, projectId, -1, firstContent, null);
                }
            });
        }else{
            // Adding content to an unsaved project creates the project with that content as its
            // first item.
            createNewPage(firstContent);
        }
    }

    /**
     * The project menu options when Menu button is pressed.
     */
    @Override
    public void menuButtonAction(View view) {

        if(mCurrentPage == null || !mCurrentPage.isValid())
            return;

        ContentMenu contentMenu = new ContentMenu(getBaseActivity(), null, mCurrentPage);
        contentMenu.setCompletedListener(new ContentMenu.OnCompletedListener() {
            @Override
            public void onCompleted(ContentMenu.Actions action, String cId) {
                switch (action){
                    case delete:
                        onDeletePage();
                        break;

                    default:
                        break;
                }
            }
        });

        // Custom menu for project
        List<CustomPopupMenu.Item> menuItems = new ArrayList<>();
        // The show/hide completed tasks entry appears only when the project has tasks and at least
        // one of them is done. Its label follows the stored "hideCompleted" preference, which
        // defaults to false. Choosing it passes the opposite value to PageMenu and reloads the
        // page.
        if(mCurrentPage != null && Lists.size(mCurrentPage.getTasks()) > 0 &&
                Lists.size(mCurrentPage.getTasksDone()) > 0) {
            final boolean completedTasksHidden = new Preferences().getBoolean("hideCompleted", false);
            int msgCode = !completedTasksHidden ? R.string.hideCompletedTasks : R.string.showCompletedTasks;
            menuItems.add(new CustomPopupMenu.Item(msgCode, new Runnable() {
                @Override
                public void run() {

                    PageMenu.hideCompletedTasks(c, !completedTasksHidden, new PageMenu.OnCompletionListener() {
                        @Override
                        public void onCompletionListener(PageMenu.Actions action) {
                            reloadPage();
                        }
                    });
                }
            }));
        }

        // MOVE enters edit mode; the toolbar Done button is what leaves it again.
        contentMenu.showForProject(view, null, true, menuItems, new ContentListMenu.OnCompletionListener() {
            @Override
            public void onListActionCompleted(ContentListMenu.Action action) {
                switch (action){
                    case MOVE:
                        setEditMode(true);
                        break;
                }
            }
        });
    }

    /**
     * For a saved project the color is stored as hex, or as an empty string when cleared. For an
     * unsaved project only mColor changes, and createNewPage applies it later. The swatch updates
     * in both cases.
     */
    public void onColorSelected(final Integer color){

        if(mCurrentPage != null && mCurrentPage.isValid()) {
            final String projectId = mCurrentPage.getId();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm db) {

                    new EResourceDAO().updateColor(db, projectId, color != null ? Colors.toHex(color) : "", null);
                }
            });
        }

        setColor(color);
    }

    /**
     * Making the swatch visible here undoes the hiding done in loadViews for a new project
     * whenever a color is set.
     */
    public void setColor(Integer color){
        mColor = color;
        colorView.setImageBitmap(Icons.colorOptionIcon(color));
        colorView.setVisibility(View.VISIBLE);
    }

    @Override
    public int eventsCount() {
        // Projects report zero events to the shared page editor logic.
        return 0;
    }

    @Override
    public void setupFooter() {
        super.setupFooter();

        // In the chat box, time selection is turned off and the picker title takes the project
        // name as it is at setup time. The new project, new task and new event options are
        // removed.
        chatBoxView.selectableTime = false;

        chatBoxView.pickerTitleItem = getProjectName();
        chatBoxView.itemsToBeRemoved = new ArrayList<>();
        chatBoxView.itemsToBeRemoved.add(R.string.newProject);
        chatBoxView.itemsToBeRemoved.add(R.string.newTask);
        chatBoxView.itemsToBeRemoved.add(R.string.newEvent);
    }

    @Override
    public void createNote() {
        // Opens a new note with this project as its parent; before the project is saved nothing
        // happens.
        if(mCurrentPage != null)
            TextEditorActivity.start(c, null, null, null, mCurrentPage.getId(), null);
    }

    @Override
    public void createTodoList() {
        // This resolves to the five-argument start: task list id, page date and transition view
        // are null, and the project id becomes referenceParentId.
        if(mCurrentPage != null)
            TaskListEditorActivity.start(c, null, null, mCurrentPage.getId(), null);
    }
}
