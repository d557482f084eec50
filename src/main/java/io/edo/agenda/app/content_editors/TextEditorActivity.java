/*
 * Opens an activity that edits a rich text content item, loading its HTML into the editor and
 * saving the text on every change and again on done. The content is a note when there is no
 * content parent, and it is referenced from a page date or a parent when either one is given. The
 * menu button and the change listener are only set up once the content exists, so after the first
 * add they are built on the UI thread. Pressing done first fetches the editor's current HTML
 * asynchronously, saves it, and only then hands over to the base done action.
 */
package io.edo.agenda.app.content_editors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.db.EResource;
import io.edo.db.ETextContents;
import io.edo.db.support.DBChangesManager;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.Activities;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.views.richeditor.RichEditor;
import io.edo.ui.views.richeditor.RichEditorToolbar;
import io.edo.utils.KeyboardListener;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;
import io.realm.RealmModel;

public class TextEditorActivity
    extends ContentEditorActivity
    implements KeyboardListener {

    public static void start(Context context, String contentParentId, String contentId,
                             Long pageDate, String referenceParentId, final View transitionView) {
        Intent intent = getIntent(context, contentParentId, contentId, pageDate, referenceParentId);
        if (transitionView != null) {
            // If a transition view is given, the editor opens with a clip reveal from that view.
            // Otherwise it opens normally.
            Activities.startActivityWithClipRevealTransition(context, intent, transitionView);
        } else {
            context.startActivity(intent);
        }
    }

    public static Intent getIntent(Context context, String contentParentId, String contentId,
                                Long pageDate, String referenceParentId) {
        Intent intent = new Intent(context, TextEditorActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("CONTENT_PARENT_ID", contentParentId);
        intent.putExtra("CONTENT_ID", contentId);
        if (pageDate != null) {
            // PAGE_DATE is only put in the extras when it is non-null, so "no page date" is shown
            // by the key being absent.
            intent.putExtra("PAGE_DATE", pageDate);
        }
        intent.putExtra("referenceParentId", referenceParentId);

        return intent;
    }

    private RichEditor mEditor;
    private RichEditorToolbar richEditorToolbar;

    @BindView(R.id.toolbar)
    Toolbar mToolBar;
    ImageButton ibMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keyboard listener
        KeyboardUtils.setListener(this, this);

        // ibMenu is looked up by hand rather than bound. Later code checks it for null before
        // using it.
        ibMenu = findViewById(R.id.ib_menu);
        loadUITheme();

        setupContentMenuUI();

        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneAction(v);
            }
        });

        mEditor = (RichEditor) findViewById(R.id.editor);
        mEditor.setPlaceholder(Strings.get(R.string.writeHere));

        if (content != null) {
            // lastText starts as the stored text before the editor is filled.
            lastText = content.getText();
            mEditor.setHtml(lastText);
        }

        mEditor.setOnChangeListener(new RichEditor.OnChangesListener() {
            @Override
            public void onChanges(String newText) {
                // The text is saved on every edit the editor reports, not only when the user
                // leaves.
                saveText(newText);
            }
        });

        View toolbarContainer = findViewById(R.id.rich_toolbar);
        toolbarContainer.setBackgroundColor(ETheme.barBackgroundColor);

        richEditorToolbar = RichEditorToolbar.initialize(mEditor, toolbarContainer,
            ETheme.valueColor, ETheme.tintColor);

        updateBackButton();
        updateTitle();
        updateSubtitle();
        setupAttachUI(isNote());

        loadUITheme();
    }

    public boolean isNote() {
        // Example: a call to start with a null contentParentId opens a note, and a non-null one
        // opens a text item inside that parent.
        return contentParentId == null;
    }

    @Override
    public boolean createReferenceOnAdd() {
        return mPageDate != null || referenceParentId != null;
    }

    @Override
    public EResource newContent(String text) {
        EResource resource = ETextContents.create(null, text, null, null);

        if (contentParent != null) {
            // When there is a parent, the new item is given a position in the parent's "content"
            // slot.
            resource.addPosition(contentParent.toPosition("content"));
        }

        return resource;
    }

    @Override
    public void addNewContent(EResource newContent) {
        super.addNewContent(newContent);
        // After the first add, content exists, so the menu and the change listener can be set up.
        setupContentMenuUI();
    }

    public void setupContentMenuUI() {
        c.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ibMenu != null) {
                    // The menu button stays hidden until both the id and the loaded content are
                    // present.
                    if (contentId == null ||content == null) {
                        ibMenu.setVisibility(View.GONE);
                    } else {
                        ibMenu.setVisibility(View.VISIBLE);

                        contentMenu = new ContentMenu(c, contentParent, content);
                        contentMenu.setCompletedListener(TextEditorActivity.this);

                        ibMenu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                menuAction(v);
                            }
                        });

                        // When the content changes, the icon, title and colour view are refreshed.
                        // If the content is deleted, the editor closes.
                        contentChangesListener.setListener(content, new DBChangesManager.ChangesListener() {
                            @Override
                            public void onChanged(RealmModel object) {
                                updateBackButton();
                                updateTitle();
                                setupColorView();
                            }

                            @Override
                            public void onDeleted() {
                                finish();
                            }
                        });
                    }
                }

                setupAttachUI(isNote());
            }
        });
    }

    @Override
    public void menuAction(View anchorView) {
        if (content != null && content.isValid()) {
            if (isNote()) {
                // Notes and content items inside a parent use different menu variants.
                contentMenu.showForNote(anchorView, null, true);
            } else {
                contentMenu.show(anchorView, true);
            }
        }
    }

    public void updateBackButton() {
        if (content != null && content.isValid()) {
            mToolBar.setNavigationIcon(Icons.Toolbar.done());
        } else {
            mToolBar.setNavigationIcon(Icons.Toolbar.back());
        }
    }

    public void updateTitle() {
        if (content != null && content.isValid()) {
            String title = content.getTitleFromText();
            // The title is taken from the text. If no title can be derived, the generic note label
            // is used instead.
            setBarTitle(title != null ? title : Strings.get(R.string.note));
        } else {
            setBarTitle("");
        }
    }

    public void updateSubtitle() {
        if (content != null && content.isValid() && content.getmDate() != null) {
            // The subtitle shows the content's date and is left blank when the content has no
            // date.
            setBarSubtitle(new MSDate(content.getmDate()).toString(true));
        } else {
            setBarSubtitle("");
        }
    }

    @Override
    public void doneAction(final View v) {
        // The HTML arrives in a callback, so the base done action only runs after the latest text
        // has been saved.
        mEditor.getHtml(new RichEditor.OnHtmlListener() {
            @Override
            public void onHtml(String html) {
                saveText(html);
                TextEditorActivity.super.doneAction(v);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The attachment listener is removed here so that no callback reaches the destroyed
        // activity.
        attachmentChangesListener.removeResultsListener();
    }

    @Override
    public void onKeyboardOpen(int keyboardHeight) {

    }

    @Override
    public void onKeyboardClose() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // LoadUI

    @Override
    public BaseActivity.ActivityStyle getActivityStyleType() {
        return BaseActivity.ActivityStyle.editor;
    }

    @Override
    public void loadUITheme() {
        super.loadUITheme();

        setStatusBarColor(ETheme.barBackgroundColor);

        if (mToolBar != null) {
            mToolBar.setBackgroundColor(ETheme.barBackgroundColor);
        }

        if (ibMenu != null) {
            ETheme.setThemeColors(ibMenu, true);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Sydalio supply the localized strings.
        super.attachBaseContext(Sydalio.wrap(base));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_text_editor;
    }
}
