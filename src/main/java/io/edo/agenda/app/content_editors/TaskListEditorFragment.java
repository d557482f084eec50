/*
 * Edits a single task list in a fragment, working either on an existing list loaded by the id in
 * the arguments or in create mode when no id is given. In create mode, the list is first stored
 * when the save button is pressed or when the first task is added. That save links the new list to
 * a page date, to a reference parent, or to home together with the selected collection, then
 * reloads the stored object into taskList. Once a list exists, colour changes are written at once,
 * the name is written on back, and a database change listener keeps the header in sync or closes
 * the screen when the list is deleted. taskList and mColor are the state shared between these
 * paths.
 */
package io.edo.agenda.app.content_editors;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.main.content_sections.TasksFragment;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentListMenu;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.ETaskLists;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.ui.dialogs.ColorPickerDialog;
import io.edo.ui.pickers.ColorPicker;
import io.edo.ui.utils.CustomPopupMenu;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.ArrayList;

public class TaskListEditorFragment extends TasksFragment {
    public static final String ARG_TASKLIST_ID = "tasklistId";
    public static final String ARG_PAGE_DATE = "PAGE_DATE";
    public static final String ARG_REFERENCE_PARENT_ID = "referenceParentId";
    public View anchorView;

    @BindView(R.id.ll_toolbar)
    LinearLayout llToolbar;
    @BindView(R.id.ll_background)
    LinearLayout llBackground;
    @BindView(R.id.colorView)
    ImageView colorView;
    @BindView(R.id.bt_close)
    ImageButton btClose;
    @BindView(R.id.ll_title_container)
    LinearLayout llTitleContainer;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.bt_save)
    Button btSave;
    @BindView(R.id.iv_menu_button)
    ImageButton ibMenu;

    /**
     * A null value means create mode, and so does an object that is no longer valid. After the
     * first save, this holds the managed object that was just stored.
     */
    EResource taskList = null;
    String referenceParentId = null;
    /**
     * Zero means no page date was passed, because onCreate reads it with a default of 0L. Any
     * non-zero value makes saveTaskList link the new list to that page.
     */
    long mPageDate = 0L;
    DBChangesManager parentChangesManager = new DBChangesManager();
    /**
     * Null means no colour has been picked. This field is only read when a new list is created,
     * since existing lists get their colour written directly by onColorSelected.
     */
    private Integer mColor = null;

    public static TaskListEditorFragment newInstance() {
        TaskListEditorFragment fragment = new TaskListEditorFragment();

        // The bundle starts empty so that onCreate can call getArguments() without a null check.
        // Callers put ARG_TASKLIST_ID, ARG_PAGE_DATE or ARG_REFERENCE_PARENT_ID into it before the
        // fragment is attached.
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_tasklist_editor;
    }

    @Override
    public String getCollectionType() {
        return null;
    }

    @Override
    public void setCollectionInfo() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String taskListId = getArguments().getString(ARG_TASKLIST_ID);

        if (taskListId != null) {
            // When the id is found, taskList is set and the fragment opens in edit mode. When the
            // id is absent, taskList stays null and the fragment opens in create mode.
            taskList = new EResourceDAO().find(getDB(), taskListId);
        }

        mPageDate = getArguments().getLong(ARG_PAGE_DATE, 0L);
        referenceParentId = getArguments().getString(ARG_REFERENCE_PARENT_ID);
    }

    @Override
    public View onCreateView(View convertView, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(convertView, container, savedInstanceState);

        if (colorView != null) {
            setPostponedTransitionFor(colorView);
        }
        // This runs after super.onCreateView has returned the view, so the bound fields used by
        // loadUITheme are already set.
        loadUITheme(view);

        KeyboardUtils.setListener(view, this);

        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the keyboard does the same thing as the inherited floating
                    // button action.
                    onFabClick();
                    return true;
                }
                return false;
            }
        });

        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialog dialog = new ColorPickerDialog(c);
                dialog.setColorPickerListener(colorPickerListener);
                dialog.show();
            }
        });

        setupMenu(view);
        // reloadUI runs last because it relies on the listeners and menu set above, and it picks
        // edit or create mode from taskList.
        reloadUI();

        return view;
    }

    public void reloadUI() {
        // isValid guards against a list that was deleted or whose Realm was closed. Such a list is
        // treated as create mode.
        if (taskList != null && taskList.isValid()) {
            updateUI();
            btSave.setVisibility(View.GONE);
            ibMenu.setVisibility(View.VISIBLE);

            // After each change to the stored list, the name and colour are refreshed. If the list
            // is deleted, the host activity is closed.
            parentChangesManager.setListener(taskList, new DBChangesManager.ChangesListener() {
                @Override
                public void onChanged(RealmModel object) {
                    updateUI();
                }

                @Override
                public void onDeleted() {
                    c.finish();
                }
            });
        } else {
            btSave.setVisibility(View.VISIBLE);
            ibMenu.setVisibility(View.GONE);
            // In create mode the menu button is hidden, because there is no stored resource for it
            // to act on yet.
            KeyboardUtils.openKeyboard(etName);
        }

        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null first task creates an empty list. finish() is called right away, without
                // waiting for the posted save to run.
                saveTaskList(null);
                c.finish();
            }
        });

        updateBackButton();
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
    }

    public void updateUI() {
        if (taskList != null) {
            Sydalio.setText(etName, taskList.getName());
            setColor(taskList.getUIColor());

            // The menu is rebuilt on every update so that it always refers to the current list
            // object.
            contentMenu = new ContentMenu(c, null, taskList);
        } else {
            // With no list, the colour swatch stays hidden until setColor makes it visible.
            colorView.setVisibility(View.GONE);
        }
        updateBackButton();
    }


    public String getTaskListName() {
        return Strings.isNotEmpty(etName.getText()) ? etName.getText().toString() : Strings.get(R.string.todoList);
    }


    @Override
    public String getBlanksheetText(ContentListMenu.Action action) {
        switch (action) {
            case TODO: return Strings.get(R.string.taskTodoBlank);
            case COMPLETED: return Strings.get(R.string.taskCompletedBlank);
            case ARCHIVED: return Strings.get(R.string.taskArchivedBlank);
            // Any action not listed gets an empty placeholder text.
            default: return "";
        }
    }

    @Override
    public EResource getListParent() {
        // Returns null in create mode, which means there is no parent yet for the superclass list
        // to show.
        if ( taskList != null && taskList.isValid()) {
            return taskList;
        } else {
            return null;
        }
    }

    @Override
    public RealmResults<EResource> getOriginalList(EContainer rootContainer) {
        if (taskList != null && taskList.isValid()) {
            return DBManager.toRealmResults(taskList.getContents());
        } else {
            return null;
        }
    }

    @Override
    public void saveTask(EResource task) {
        if ( taskList != null && taskList.isValid()) {
            // Only the id string is handed to the background transaction, because a managed Realm
            // object can't be used on another thread.
            final String taskListId = taskList.getId();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EContentDAO dao = new EContentDAO();
                    // The task is added to the existing list at index 0.
                    dao.addContent(realm, taskListId, 0, task, null);
                }
            });
        } else {
            // With no stored list, the first task is passed on so that it becomes part of the
            // newly created list.
            saveTaskList(task);
        }
    }

    public void saveTaskList(final EResource firstTask) {
        // The work is posted to the UI thread because it writes through getDB() synchronously and
        // then updates views.
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EResource resource = ETaskLists.create(null, getTaskListName(), firstTask);
                // If no colour was picked, the hex colour is null. onColorSelected handles
                // clearing differently, by writing "".
                resource.setHexColor(mColor != null ? Colors.toHex(mColor) : null);

                // Only one target is used. A page date takes precedence over a reference parent,
                // and the list goes to home only when neither one was passed.
                if (mPageDate != 0L) {
                    EPageDAO dao = new EPageDAO();
                    dao.addReferenceToPage(getDB(), resource, mPageDate, null);
                } else if (referenceParentId != null) {
                    EContentDAO dao = new EContentDAO();
                    dao.addReferenceToParent(getDB(), resource, referenceParentId, null);
                } else {
                    // Add selected collection
                    ECollectionUIUtils collectionUIUtils = new ECollectionUIUtils("tasklists_collection");
                    EResource selectedCollection = collectionUIUtils.getSelectedCollection(getDB());

                    if (selectedCollection != null && selectedCollection.isValid()) {
                        // An unmanaged copy of the selected collection is attached to the new, not
                        // yet stored resource.
                        resource.addCollection(getDB().copyFromRealm(selectedCollection));
                    }

                    // Add to home
                    EContainerDAO dao = new EContainerDAO();
                    dao.addContentToHome(getDB(), resource, null);
                }

                // Update tasklist
                taskList = new EResourceDAO().find(getDB(), resource.getId());

                // Refresh UI
                showList(getDefaultAction());
                reloadUI();

                Toasts.show(Toasts.Theme.SUCCESS, Strings.get(R.string.todoListSaved), Toasts.Duration.SHORT);
            }
        });
    }


    public void saveName() {
        // Nothing is written in create mode, because a new list takes its name from the field at
        // creation time.
        if (taskList != null && taskList.isValid()) {
            final String taskListId = taskList.getId();
            final String name = getTaskListName();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EResourceDAO dao = new EResourceDAO();
                    dao.updateName(realm, taskListId, name, null);
                }
            });
        }
    }

    public void backAction() {
        // The async name write is only queued here. The activity finishes without waiting for it.
        saveName();
        c.finish();
    }

    @Override
    public ContentListMenu.Action getDefaultAction() {
        return ContentListMenu.Action.ALL_SPLIT;
    }


    @Override
    public void menuButtonAction(View v) {
        // The pressed view is kept so that showMenu can anchor the popup to it.
        anchorView = v;
        contentMenu = new ContentMenu(c, null, taskList);
        showMenu();
    }

    @Override
    public void showMenu() {
        ArrayList<CustomPopupMenu.Item> options = new ArrayList<>();
        options.add(new CustomPopupMenu.Item(R.string.linkToADay, new Runnable() {
            @Override
            public void run() {
                if (taskList != null && taskList.isValid()) {
                    new ContentMenu(c, null, taskList).referenceToADay();
                }
            }
        }));
        // This relies on anchorView having been set by menuButtonAction just before.
        contentMenu.showForTaskList(anchorView, null, true, this);
    }

    public ContentMenu contentMenu;
    ColorPicker.ColorPickerListener colorPickerListener = new ColorPicker.ColorPickerListener() {
        @Override
        public void saveButtonClick(final int color) {
            onColorSelected(color);
        }

        @Override
        public void clearButtonClick() {
            onColorSelected(null);
        }

        @Override
        public void customColorClick(final Runnable action) {
            // The picker's own custom colour action runs only if the premium gate for
            // "customColors" lets it through.
            AgendaUI.runPremiumFeature(c, "customColors", new Runnable() {
                @Override
                public void run() {
                    action.run();
                }
            });
        }
    };

    public void onColorSelected(final Integer color) {
        // For a stored list the colour is written in the background, and a cleared colour is
        // written as "". In create mode the colour is only kept in mColor until saveTaskList uses
        // it.
        if (taskList != null && taskList.isValid()) {
            final String taskListId = taskList.getId();
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    EResourceDAO dao = new EResourceDAO();
                    dao.updateColor(realm, taskListId, color != null ? Colors.toHex(color) : "", null);
                }
            });
        }

        // The swatch updates right away, without waiting for the database write.
        setColor(color);
    }

    public void setColor(Integer color) {
        mColor = color;
        colorView.setImageBitmap(Icons.colorOptionIcon(color));
        colorView.setVisibility(View.VISIBLE);
    }

    public void updateBackButton() {
        if (taskList != null && taskList.isValid()) {
            // A stored list shows a done icon, and an unsaved one shows back. In both cases the
            // button runs backAction.
            btClose.setImageDrawable(Icons.Toolbar.done());
        } else {
            btClose.setImageDrawable(Icons.Toolbar.back());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are removed here so that no database callback reaches the fragment after it is
        // destroyed.
        parentChangesManager.removeListeners();
        collectionUIUtils.removeObservers();
    }

    @Override
    public void loadUITheme(View view) {
        super.loadUITheme(view);

        btSave.setTextColor(ETheme.accentColor);
        TextViews.setDefaultBoldTypeface(btSave);

        llToolbar.setBackgroundColor(ETheme.backgroundColor);

        ETheme.setThemeColors(etName, true);
    }
}
