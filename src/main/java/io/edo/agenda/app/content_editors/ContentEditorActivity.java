/*
 * Hosts an editor screen for a single content resource and persists what the user types, either by
 * updating an existing record or by creating a new one on the first non-blank save. onCreate reads
 * ids from the intent extras, loads the parent and content from the database, or builds the
 * content from JSON, and wires a ContentMenu for existing content. Text edits flow through
 * saveText into a debouncer and then saveTextToDB, which sets contentId once content exists so
 * later saves update it. Subclasses supply the layout and the factory for new content, and may opt
 * into creating a page or parent reference instead of a regular add.
 */
package io.edo.agenda.app.content_editors;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.agenda.ui.utils.ECollectionUIUtils;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EAttachmentDAO;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EFiles;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.files.FilesGridActivity;
import io.edo.ui.pickers.FilesPicker;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.utils.Debouncer;
import io.edo.utils.FileInfo;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;

import java.util.List;

public abstract class ContentEditorActivity extends BaseActivity implements ContentMenu.OnCompletedListener {

	/**
	 * Intent extra keys read in onCreate; CONTENT_ID takes precedence, and CONTENT_JSON is only
	 * consulted when no id is given.
	 */
	public static final String EXTRA_CONTENT_ID = "CONTENT_ID";
	public static final String EXTRA_CONTENT_PARENT_ID = "CONTENT_PARENT_ID";
	public static final String EXTRA_CONTENT_JSON = "CONTENT_JSON";
    public static final String EXTRA_PAGE_DATE = "PAGE_DATE";
    public static final String EXTRA_REFERENCE_PARENT_ID = "referenceParentId";

	String contentId;
	String contentParentId;
	String referenceParentId;
	EResource contentParent;
	EResource content;
	ContentMenu contentMenu;

    TextView tvTitle;
    TextView tvSubtitle;
    ImageView colorView;
    @BindView(R.id.ll_toolbar) @Nullable
    LinearLayout llToolBar;
    Button ibAttach;

	DBChangesManager contentChangesListener = new DBChangesManager();
	DBChangesManager parentChangesListener = new DBChangesManager();
	/**
	 * Null means no page date; onCreate maps a 0 extra to null because Bundle.getLong returns 0
	 * when the key is absent.
	 */
	Long mPageDate = null;


	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls, and loadUITheme runs after them
		// because it tints those views and skips any that are null.
		setContentView(getLayoutRes());
		tvTitle = (TextView) findViewById(R.id.tv_title);
		tvSubtitle = (TextView) findViewById(R.id.tv_subtitle);
		colorView = (ImageView) findViewById(R.id.colorView);
		ibAttach = (Button)findViewById(R.id.ib_attach);

        loadUITheme();

		if (getIntent() != null && getIntent().getExtras() != null) {
			contentParentId = getIntent().getExtras().getString(EXTRA_CONTENT_PARENT_ID);
			contentId = getIntent().getExtras().getString(EXTRA_CONTENT_ID);
            mPageDate = getIntent().getExtras().getLong(EXTRA_PAGE_DATE);
            referenceParentId = getIntent().getExtras().getString(EXTRA_REFERENCE_PARENT_ID);
            if(mPageDate == 0){
                mPageDate = null;
            }
		}
		if (contentParentId != null) {
			contentParent = new EResourceDAO().find(getDB(), contentParentId);
		}
		if (contentId != null) {
			content = new EResourceDAO().find(getDB(), contentId);
			// The parent watcher exists only when editing an existing content; deleting the parent
			// closes the editor, while other parent changes are ignored.
			if (contentParent != null && contentParent.isValid()) {
				parentChangesListener.setListener(contentParent, new DBChangesManager.ChangesListener() {
					@Override public void onDeleted() {
						finish();
					}
					@Override public void onChanged(RealmModel element) {

					}
				});
			}
			// contentMenu stays null for new or JSON-built content, so selectColor and menuAction
			// do nothing until it is set.
			if (content != null) {
				contentMenu = new ContentMenu(this, contentParent, content);
				contentMenu.setCompletedListener(this);
			}
		} else {
			String json = getIntent().getExtras() != null ? getIntent().getExtras().getString(EXTRA_CONTENT_JSON) : null;
			if (json != null) {
				content = EResource.fromJson(json);
				if(content != null){
                    contentId = content.getId();
                }
			}
		}
		setupColorView();
	}

	public abstract int getLayoutRes();
	public abstract EResource newContent(String text);

	//Override this if you want that a reference to the content is created
    //in the mPageDate page or in the referenceParentId when creating a new content
	public boolean createReferenceOnAdd() {
		return false;
	}

	/**
	 * Runs its work inside a runOnUiThread call, so contentId and content may still be unset when
	 * this method returns; afterwards content is re-read by id from the database rather than
	 * keeping the passed object.
	 */
	public void addNewContent(final EResource newContent) {
		c.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				//if we must create a reference to a page or a parent on add
				if(createReferenceOnAdd()) {
					if (mPageDate != null) {
						new EPageDAO().addReferenceToPage(getDB(), newContent,
								mPageDate, null);

					} else if(referenceParentId != null) {
						new EContentDAO().addReferenceToParent(getDB(), newContent,
								referenceParentId, null);
					}
				}
				else {
					if (Strings.isNotEmpty(contentParentId)) {
						new EContentDAO().addContent(getDB(), contentParentId, newContent, null);
					} else {
						// The collection type follows the first matching kind, e.g. a task
						// resolves to "tasks_collection"; any other kind leaves type null before
						// it is handed to ECollectionUIUtils.
						String type = null;
						if (newContent.isTask()) {
							type = "tasks_collection";
						} else if (newContent.isTextContent()) {
							type = "notes_collection";
						} else if (newContent.isTaskList()) {
							type = "tasklists_collection";
						} else if (newContent.isProject()) {
							type = "projects_collection";
						}
						ECollectionUIUtils uiUtils = new ECollectionUIUtils(type);
						EResource selectedCollection = uiUtils.getSelectedCollection(getDB());
						if (selectedCollection != null && selectedCollection.isValid()) {
							// The selected collection is copied out of Realm before being attached
							// to the new content.
							newContent.addCollection(getDB().copyFromRealm(selectedCollection));
						}
						new EContainerDAO().addContentToHome(getDB(), newContent, null);
					}
				}
				contentId = newContent.getId();
				content = new EResourceDAO().find(getDB(), contentId);
			}
		});
	}

	/**
	 * Latest text passed to saveText; the debounced save reads this field when it runs, so it
	 * writes the most recent text rather than the text of the call that queued it.
	 */
	String lastText;

	public void saveText(String text) {
		// "Saving" is shown only when the text differs from the previous call, but the debounced
		// save is queued either way.
		if (content != null && text != null && !text.equals(lastText)) {
			setBarSubtitle(Strings.get(R.string.saving));
		}
		lastText = text;
		saveTextDebouncerCall();
	}

    Debouncer saveTextDebouncer = new Debouncer(1000L);

    public void saveTextDebouncerCall() {
        saveTextDebouncer.asyncCall(new Runnable() {
            @Override
            public void run() {
                saveTextToDB();
            }
        });
    }

    /**
     * With an id the text is updated asynchronously and "saved" appears on server completion;
     * without one, a record is created only if the text still has non-blank content after
     * stripping HTML, so empty or markup-only input creates nothing.
     */
    private synchronized void saveTextToDB(){
		if (Strings.isNotEmpty(contentId)) {
			DBManager.async(new DBManager.Transaction() {
				@Override public void execute(Realm realm) {
					new EContentDAO().updateText(realm, contentId, lastText, new BaseServerDAO.WebTransaction() {
						@Override public void onComplete(EResponse response) {
							setBarSubtitle(Strings.get(R.string.saved));
						}
					});
				}
			});
		} else {
			if (Strings.isNotBlank(Strings.html2String(lastText))) {
				addNewContent(newContent(lastText));
				setBarSubtitle(Strings.get(R.string.saved));
			}
		}
	}

	public void doneAction(View view) {
		KeyboardUtils.closeKeyboard(this);
		finish();
	}

    public void setBarTitle(final String title) {
        // Skips the UI post when the title already matches; the subtitle setter below applies the
        // same check.
        if (tvTitle != null && title != null && !title.equals(tvTitle.getText().toString())) {
			c.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Sydalio.setText(tvTitle, title);
				}
			});
        }
    }

	public void setBarSubtitle(final String subtitle) {
        if (tvSubtitle != null && subtitle != null && !subtitle.equals(tvSubtitle.getText().toString())) {
			c.runOnUiThread(new Runnable() {
				@Override public void run() {
					Sydalio.setText(tvSubtitle, subtitle);
				}
			});

        }
    }

    /**
     * Fallback used by setColorViewColor when the content has no color; null unless a subclass
     * overrides it.
     */
    @ColorInt
    public Integer getDefaultColor() {
        return null;
    }

	public void setupColorView() {
		c.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (colorView != null) {
					colorView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							selectColor(v);
						}
					});
				}
				if (content != null && content.isValid()) {
					setColorViewColor(content.getUIColor());
				}
				else {
					setColorViewColor(null);
				}
			}
		});
	}

	public void setColorViewColor(@ColorInt Integer color) {
		if (colorView != null) {
			// The swatch is hidden while there is no content, since there is nothing to color yet.
			colorView.setVisibility(content == null ? View.GONE : View.VISIBLE);
            if(color == null){
                color = getDefaultColor();
            }
            colorView.setImageBitmap(Icons.colorOptionIcon(color));
		}
	}

	public void selectColor(View view) {
		if (contentMenu != null) {
			contentMenu.setColor(view);
		}
	}

	DBChangesManager attachmentChangesListener = new DBChangesManager();

	/**
	 * Registers the attachment listener at most once (hasListener guard); each insert, update or
	 * delete calls this method again to refresh the count badge.
	 */
	public void setupAttachUI(final boolean isAttachBarEnabled) {
		if (ibAttach == null) return;

		if (isAttachBarEnabled) {
			if (content != null && content.isValid()) {
				if (content.getAttachments() != null && !attachmentChangesListener.hasListener()) {
					attachmentChangesListener.setListener(DBManager.toRealmResults(content.getAttachments()),
							new DBChangesManager.ListChangesListener() {
						@Override public void onInserted(int realmPosition, int localPosition) {
							super.onInserted(realmPosition, localPosition);
							c.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setupAttachUI(isAttachBarEnabled);
								}
							});

						}
						@Override public void onUpdated(int realmPosition, int localPosition) {
							super.onUpdated(realmPosition, localPosition);
							c.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									setupAttachUI(isAttachBarEnabled);
								}
							});

						}
						@Override public void onDeleted(RealmResults results, int realmPosition) {
							super.onDeleted(results, realmPosition);
							// After a delete the refresh is posted only if the content is still
							// valid.
							if (content != null && content.isValid()) {
								c.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setupAttachUI(isAttachBarEnabled);
									}
								});
							}
						}
					});
				}

				int attachCount = Lists.size(content.getAttachments());
				// The badge shows the count only when positive, e.g. 3 attachments shows "3" and
				// none shows an empty label.
				Sydalio.setText(ibAttach, attachCount > 0 ? "" + attachCount : "");
				ibAttach.setVisibility(View.VISIBLE);
				ibAttach.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						attachButtonAction(v);
					}
				});
			}
		} else {
			ibAttach.setVisibility(View.GONE);
		}
	}

	public void showAttachments() {
		FilesGridActivity.start(c, content.getId(), "attachment");
	}

	/**
	 * With no content yet, an offline check may show a dialog that retries this same action, and
	 * return; otherwise a record is created from lastText first. Existing attachments open the
	 * grid, and with none a file picker is shown.
	 */
	public void attachButtonAction(final View v) {
		if (content == null) {
			if (EUIUtils.isInternetOffDialog(c, new Runnable() {
				@Override
				public void run() {
					attachButtonAction(v);
				}
			}, null)) {
				return;
			}
			addNewContent(newContent(lastText));
		}
		if (content != null && Lists.size(content.getAttachments()) > 0) {
			showAttachments();
		} else {
			(new FilesPicker(c, null)).show(null);
		}
	}

	public boolean hasAttachments() {
		return content != null && content.isValid() && content.hasAttachments();
	}

	@Override
	public void onFilePicked(final List<FileInfo> files) {
		super.onFilePicked(files);
		// Only the first picked file is stored; it is placed at the content's "attachment"
		// position before the grid opens.
		if (content != null && content.isValid() && Lists.size(files) > 0) {
			EResource attachment = EFiles.create(content.toPosition("attachment"), files.get(0));
			new EAttachmentDAO().addAttachment(getDB(), content.getId(), attachment, null);
			showAttachments();
		}
	}

    //MENU
    public void menuAction(View view) {
        if(contentMenu != null) {
            contentMenu.show(view, true);
        }
    }

	@Override
	public void onCompleted(ContentMenu.Actions action, String resultData) {
		// Only the delete action closes the editor; other menu results leave it open.
		if (action == ContentMenu.Actions.delete) {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the database watchers registered on the content and the parent.
		contentChangesListener.removeObjectListener();
		parentChangesListener.removeObjectListener();
	}

	@Override public void loadUITheme() {
		super.loadUITheme();
		if (llToolBar != null) {
			llToolBar.setBackgroundColor(ETheme.barBackgroundColor);
		}
		if (tvTitle != null) {
			tvTitle.setTextColor(ETheme.barItemTintColor);
		}
		if (tvSubtitle != null) {
			tvSubtitle.setTextColor(ETheme.valueColor);
		}
		if (ibAttach != null) {
            ETheme.setThemeColors(ibAttach, true);
        }
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(Sydalio.wrap(newBase));
	}

}
