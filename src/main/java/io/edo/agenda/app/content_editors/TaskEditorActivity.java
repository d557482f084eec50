/*
 * Activity that creates or edits a single task: it seeds editor state from the loaded content, its
 * parent and any supplied page date, shows the editable properties as rows of an options list, and
 * writes a freshly built task resource on save. Each row has a setup method that reads the
 * starting value into a field, a load method that refreshes the row from that field, and a select
 * method whose picker callback stores the new value, flags a change and calls reloadList to
 * rebuild every row. The fields mPageDate, mStartDate, mEndDate, mTimeAdvances and mRecurrence are
 * shared between sections, so rows enable in a cascade: time needs a day, while end time and
 * alarms need a start time. save turns those fields into a new resource and hands it to addContent
 * for a new task or to update for an existing one, which picks a recurring, moving, reference or
 * plain path; most of these paths end by finishing the activity.
 */
package io.edo.agenda.app.content_editors;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.App;
import io.edo.agenda.db.EPageDAO;
import io.edo.agenda.db.EPages;
import io.edo.agenda.ui.adapters.OptionsAdapter;
import io.edo.agenda.ui.utils.AgendaIcons;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.ContentMenu;
import io.edo.agenda.ui.utils.ERecurrenceUIUtils;
import io.edo.agenda.ui.views.CustomRecurrenceDialog;
import io.edo.api.edo.support.BaseServerDAO;
import io.edo.api.edo.support.EResponse;
import io.edo.db.EContainerDAO;
import io.edo.db.EContentDAO;
import io.edo.db.EEventDAO;
import io.edo.db.EPosition;
import io.edo.db.EResource;
import io.edo.db.EResourceDAO;
import io.edo.db.ETaskDAO;
import io.edo.db.ETasks;
import io.edo.db.support.DBChangesManager;
import io.edo.db.support.DBManager;
import io.edo.edomobile.BaseActivity;
import io.edo.edomobile.InputActivity;
import io.edo.ui.adapters.BaseAdapterRV;
import io.edo.ui.dialogs.AlarmsPickerDialog;
import io.edo.ui.dialogs.ColorPickerDialog;
import io.edo.ui.dialogs.DatePickerDialog;
import io.edo.ui.dialogs.EdoDialogRadioButton;
import io.edo.ui.dialogs.TimePickerDialog;
import io.edo.ui.pickers.ColorPicker;
import io.edo.ui.utils.Activities;
import io.edo.ui.utils.DateUIUtils;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.EUIUtils;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.SpeechToText;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.CompletionListener;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.RRule;
import io.edo.utils.Strings;
import io.realm.Realm;
import io.realm.RealmModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TaskEditorActivity extends ContentEditorActivity {

    /**
     * Opens the editor. A null contentId means a new task; parentId and viewDate preset where it
     * is placed. When a view is given, the screen opens with a clip-reveal transition from that
     * view; otherwise it starts plainly.
     */
    public static void start(Context fromAct, @Nullable String parentId, @Nullable String contentId,
                             @Nullable Long viewDate, @Nullable View view) {
        Intent intent = new Intent(fromAct, TaskEditorActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets the editor be started from a Context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAGE_DATE", viewDate);
        intent.putExtra("CONTENT_PARENT_ID", parentId);
        intent.putExtra("CONTENT_ID", contentId);
        if (view != null) Activities.startActivityWithClipRevealTransition(fromAct, intent, view);
        else fromAct.startActivity(intent);
    }

    /**
     * Action codes stored in each option row; onListItemClick switches on them. ACTION_DATE has no
     * case of its own and is reached through the default branch.
     */
    public static final int ACTION_COLOR = 1;
    public static final int ACTION_DATE = 2;
    public static final int ACTION_TIME = 3;
    public static final int ACTION_ALARMS = 4;
    public static final int ACTION_REPEAT_RULE = 5;
    public static final int ACTION_PRIORITY = 6;
    public static final int ACTION_DESCRIPTION = 7;
    public static final int ACTION_END_TIME = 8;

    /**
     * Set when the task sits under a page, when its parent is a page, or when a page date is
     * known. It adds the recurrence and priority rows in reloadList.
     */
    boolean hasPageParent = false;
    /**
     * Also adds the recurrence row, for tasks not placed on any page.
     */
    boolean isFloating = false;
    /**
     * True when the task lives under a task list or project. A date change then adds a reference
     * to the target page instead of moving the task.
     */
    boolean referenceToPageDate = false;
    /**
     * Becomes true on the first edit and never resets. It switches the close icon to "done" and
     * makes closing save or prompt.
     */
    boolean areChanges = false;
    /**
     * Sticky flag, set when a recurrence rule is picked. It makes the plain update path wait for
     * the server response before it reports success.
     */
    boolean needsInternetConnection = false;
    /**
     * Size passed to every icon factory used for the option rows.
     */
    public static final int iconSize = 18;

    LinearLayout llTextBg;
    ImageButton btClose;
    ImageButton btMenu;
    View btSave;
    ProgressBar progressBar;
    EditText etText;
    ImageButton btSpeech;
    SpeechToText speechToText;
    RecyclerView recyclerView;
    TextView tvTitle;
    ImageView ivCheck;
    OptionsAdapter adapter;
    /**
     * Backing list shared with the adapter; reloadList clears and refills this same instance.
     */
    ArrayList<OptionsAdapter.OptionItem> items = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are looked up before loadUITheme so the theme can color them. Several of them may
        // be absent from a layout, which is why later code null-checks btClose, btSave and btMenu.
        tvTitle = findViewById(R.id.tv_title);
        llTextBg = findViewById(R.id.ll_text_bg);
        btClose = findViewById(R.id.bt_close);
        btMenu = findViewById(R.id.bt_menu);
        btSave = findViewById(R.id.bt_save);
        progressBar = findViewById(R.id.progressBar1);
        ivCheck = findViewById(R.id.iv_check);
        etText = findViewById(R.id.et_text);
        btSpeech = findViewById(R.id.bt_speech);
        recyclerView = findViewById(R.id.my_recycler_view);

        // Theming runs before the login check, so the screen is colored even when onCreate returns
        // early.
        loadUITheme();

        // When the login check fails, nothing below runs: no list, no listeners and no content
        // watcher.
        if (!isLogged(true)) return;

        updateSaveButton();

        // A new task still gets a content menu built with null arguments. The three placement
        // flags keep their false defaults unless the parent or the page date sets hasPageParent
        // below.
        if (content == null) {
            contentMenu = new ContentMenu(this, null, null);
        } else if (content.isValid()) {
            hasPageParent = content.hasParentWithKind("edo#page");
            isFloating = content.isFloating();
            // A task list or project parent means a date change in update takes the reference
            // branch rather than the move branch.
            referenceToPageDate = (content.hasParentWithKind("edo#taskList") || content.hasParentWithKind("edo#project"));
        }

        if (contentParent != null && contentParent.isValid() && contentParent.isPage())
            hasPageParent = true;

        // A page date passed in marks the task as page-bound even when it has no parent at all.
        if (mPageDate != null) hasPageParent = true;

        // Order matters. setupDescription and setupColor create the descriptionItem and colorItem
        // that reloadList dereferences, and setupDate must settle mPageDate before setupRecurrence
        // evaluates canAddRepeatRule.
        setupDescription();
        setupColor();
        setupCheck();
        setupText();
        setupDate();
        setupTime();
        setupEndTime();
        setupAlarms();
        setupRecurrence();
        setupPriority();

        // Runs after every setup, because it builds the rows from the fields those methods filled
        // in.
        setupList();

        // Added after setupText has placed the existing title, so the prefill does not count as a
        // change. Any later keystroke flags one.
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                thereAreChanges(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Close logic. With changes on a new task, a save-or-discard prompt appears: its first
        // runnable saves and its second finishes. With changes on an existing task, it saves
        // without asking. With no changes, it just finishes.
        if (btClose != null) btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (areChanges) {
                    if (!isEditMode())
                        EUIUtils.saveChangesRetry(c, new Runnable() {
                            @Override
                            public void run() {
                                save(v);
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    else save(v);
                } else finish();
            }
        });

        // areChanges is still false here, so this shows the back icon.
        updateBackButton();

        if (btSave != null) btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                save(v);
            }
        });

        if (btMenu != null) btMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                menuAction(v);
            }
        });

        // Registered last, once the rows exist, because change notifications call reloadList.
        addListenerToContent();
    }

    /**
     * Edit mode means an existing content record was loaded; a new task leaves content null.
     */
    public boolean isEditMode() {
        return (content != null);
    }

    /**
     * Only the first change in edit mode refreshes the close icon, and it posts that refresh
     * through runOnUiThread. needsInternet can only turn the connection flag on, never off.
     */
    public void thereAreChanges(boolean needsInternet) {
        if (!areChanges) {
            areChanges = true;
            if (isEditMode())
                c.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateBackButton();
                    }
                });
        } else areChanges = true;
        if (needsInternet) needsInternetConnection = true;
    }

    /**
     * On an outside change, this rebuilds the rows on the UI thread. reloadList reads the editor's
     * own fields rather than the content, so values the user has already edited are kept. If the
     * content is deleted, the editor closes.
     */
    public void addListenerToContent() {
        if (content != null && content.isValid())
            contentChangesListener.setListener(content, new DBChangesManager.ChangesListener() {
                @Override
                public void onChanged(RealmModel realmModel) {
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reloadList();
                        }
                    });
                }

                @Override
                public void onDeleted() {
                    finish();
                }
            });
    }

    /**
     * Back is routed through the close button, so unsaved edits follow the same save-or-discard
     * path.
     */
    @Override
    public void onBackPressed() {
        if (btClose != null) btClose.performClick();
        else super.onBackPressed();
    }

    @Override
    public void menuAction(View v) {
        contentMenu.showForTask(v, null, true);
    }

    public void updateBackButton() {
        if (btClose != null) {
            if (areChanges) btClose.setImageDrawable(Icons.Toolbar.done());
            else btClose.setImageDrawable(Icons.Toolbar.back());
        }
    }

    /**
     * New tasks show the save button and hide the menu; existing tasks do the reverse, because
     * they save through the close button.
     */
    public void updateSaveButton() {
        if (btSave != null && btSave instanceof TextView)
            TextViews.setDefaultBoldTypeface((TextView) btSave);
        if (!isEditMode()) {
            if (btSave != null) btSave.setVisibility(View.VISIBLE);
            if (btMenu != null) btMenu.setVisibility(View.GONE);
        } else {
            if (btSave != null) btSave.setVisibility(View.GONE);
            if (btMenu != null) btMenu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only restyles the button: bold with the accent color when enabled, regular with the value
     * color when not. Clicks still reach save, which returns early on a blank title. This has no
     * effect when btSave is not a Button.
     */
    public void setSaveButtonEnabled(boolean enabled) {
        if (btSave instanceof Button) {
            Button bt = (Button) btSave;
            if (enabled) {
                TextViews.setDefaultBoldTypeface(bt);
                bt.setTextColor(ETheme.accentColor);
            } else {
                TextViews.setDefaultTypeface(bt);
                bt.setTextColor(ETheme.valueColor);
            }
        }
    }

    /**
     * Moving the task to a day or to the floating tasks closes the editor; every other menu action
     * goes to the base class.
     */
    @Override
    public void onCompleted(ContentMenu.Actions action, String messageInfo) {
        if (action == ContentMenu.Actions.moveToDay || action == ContentMenu.Actions.moveToFloatingTasks) finish();
        else super.onCompleted(action, messageInfo);
    }

    // - - - List

    public void setupList() {
        // Row taps go to onListItemClick. Long clicks return false, so they are not consumed.
        adapter = new OptionsAdapter(recyclerView, items);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BaseAdapterRV.OnItemClickListener<OptionsAdapter.OptionItem, OptionsAdapter.OptionViewHolder>() {
            @Override
            public void onItemClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {
                onListItemClick(holder, item, position);
            }

            @Override
            public boolean onItemLongClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {
                return false;
            }
        });

        reloadList();
    }

    /**
     * Rebuilds every row in a fixed order: description, day, time, end time, alarms, then
     * recurrence (only for floating or page-bound tasks), color, and priority (only page-bound).
     * loadColor returns the colorItem created in setupColor, so the null check passes once setup
     * has run.
     */
    public void reloadList() {
        items.clear();
        items.add(loadDescription());
        items.add(loadDay());
        items.add(loadTime());
        items.add(loadEndTime());
        items.add(loadAlarms());
        if (isFloating || hasPageParent)
            items.add(loadRecurrence());
        OptionsAdapter.OptionItem item = loadColor();
        if (item != null) items.add(item);
        if (hasPageParent)
            items.add(loadPriority());
        adapter.setItems(items, true);

        // Attachments are offered only to non-recurring tasks. canAddRepeatRule blocks recurrence
        // when attachments exist, so each feature locks out the other.
        setupAttachUI(!isRecurrent());
    }

    public void onListItemClick(OptionsAdapter.OptionViewHolder holder, OptionsAdapter.OptionItem item, int position) {
        // Rows flagged as disabled ignore taps completely. Each load method decides whether its
        // own row is enabled.
        if (item.isEnabled) {
            switch (item.action) {
                case ACTION_COLOR:
                    selectColor(holder.itemView);
                    break;
                case ACTION_TIME:
                    selectTime();
                    break;
                case ACTION_ALARMS:
                    selectAlarms();
                    break;
                case ACTION_REPEAT_RULE:
                    selectRecurrence();
                    break;
                case ACTION_PRIORITY:
                    selectPriority();
                    break;
                case ACTION_DESCRIPTION:
                    insertDescription();
                    break;
                case ACTION_END_TIME:
                    selectEndTime();
                    break;
                default:
                    selectDate();
                    break;
            }
        }
    }

    // - - - Description

    String mDescription = null;

    public void setupDescription() {
        if (content != null) mDescription = content.getDescription();
        // The row is created here rather than at field init, so reloadList depends on this having
        // run.
        descriptionItem = new OptionsAdapter.OptionItem(Icons.quote(ETheme.listIconColor, iconSize), Strings.get(R.string.description), ACTION_DESCRIPTION);
    }

    OptionsAdapter.OptionItem descriptionItem;

    /**
     * The row shows the description text itself, or the plain "description" label when the text is
     * null or empty.
     */
    public OptionsAdapter.OptionItem loadDescription() {
        if (Strings.isNotEmpty(mDescription))
            descriptionItem.longDescription = mDescription;
        else descriptionItem.longDescription = Strings.get(R.string.description);
        return descriptionItem;
    }

    /**
     * Opens a text input screen prefilled with the current description; the text it returns goes
     * through newDescription.
     */
    public void insertDescription() {
        InputActivity.start(c, mDescription, new InputActivity.NewTextListener() {
            @Override
            public void onNewText(String newText) {
                newDescription(newText);
            }
        });
    }

    public void newDescription(String newText) {
        mDescription = newText;
        // isSelected marks the row as touched by the user, separately from its value.
        descriptionItem.isSelected = true;
        thereAreChanges(false);
        reloadList();
    }

    // - - - Color

    @Nullable
    @ColorInt
    Integer mSelectedColor = null;

    ColorPickerDialog colorPickerDialog;

    public void setupColor() {
        if (content != null) mSelectedColor = content.getUIColor();
        colorItem = new OptionsAdapter.OptionItem(Icons.colorPicker(ETheme.listIconColor, iconSize), Strings.get(R.string.selectColor), null, ACTION_COLOR);
    }

    OptionsAdapter.OptionItem colorItem;

    /**
     * With no color, the row reads "none", stores -1 as its color and clears the editor's color
     * view. With a color, the row text is empty and both the row and the color view use the chosen
     * color.
     */
    public OptionsAdapter.OptionItem loadColor() {
        if (mSelectedColor == null) {
            colorItem.value = Strings.get(R.string.none);
            colorItem.color = -1;
            setColorViewColor(null);
        } else {
            colorItem.value = "";
            colorItem.color = mSelectedColor;
            setColorViewColor(colorItem.color);
        }
        return colorItem;
    }

    @Override
    public void selectColor(View v) {
        // A new dialog is built on every tap. Clear passes null, which removes the color. The
        // custom-color action is handed to runPremiumFeature instead of running straight away.
        colorPickerDialog = new ColorPickerDialog(c);
        colorPickerDialog.setColorPickerListener(new ColorPicker.ColorPickerListener() {
            @Override
            public void saveButtonClick(int newColor) {
                newColorSelected(newColor);
            }

            @Override
            public void clearButtonClick() {
                newColorSelected(null);
            }

            @Override
            public void customColorClick(final Runnable action) {
                AgendaUI.runPremiumFeature(c, "customColors", new Runnable() {
                    @Override
                    public void run() {
                        action.run();
                    }
                });
            }
        });
        colorPickerDialog.show();
    }

    public void newColorSelected(Integer newColor) {
        mSelectedColor = newColor;
        colorItem.isSelected = true;
        thereAreChanges(false);
        reloadList();
    }

    // - - - Done

    public void setupCheck() {
        // Done state comes from the content, or false for a new task. setChecked stores it in the
        // image tag, which isChecked reads later.
        boolean isChecked = false;
        if (content != null) isChecked = content.isDone();
        setChecked(isChecked);
        ivCheck.setTag(Boolean.valueOf(isChecked));
    }

    /**
     * The image view's tag holds the current done state. Each toggle calls setChecked again, which
     * rebinds the task button with the new state and a fresh listener, and then flags a change.
     */
    public void setChecked(boolean checked) {
        ivCheck.setTag(Boolean.valueOf(checked));
        AgendaUI.Tasks.setTaskButton(ETheme.tintColor, ivCheck, ivCheck, null, checked, new AgendaUI.Tasks.TaskUIListener() {
            @Override
            public void onTaskSwitch(boolean checked) {
                setChecked(checked);
                thereAreChanges(false);
            }
        });
    }

    public boolean isChecked() {
        // The tag is always set by setupCheck before it is read; when the view is missing, the
        // task counts as not done.
        if (ivCheck != null) return (Boolean) ivCheck.getTag();
        return false;
    }

    // - - - Text

    public void setupText() {
        Sydalio.setHint(etText, R.string.writeTaskHere);
        // For an existing task, the title is placed, the keyboard opens with the cursor at the
        // end, and the save button starts in its enabled style.
        if (content != null) {
            Sydalio.setText(etText, content.getPlainText());
            KeyboardUtils.openKeyboard(etText);
            Views.setCursorAtEnd(etText);
            setSaveButtonEnabled(true);
        }
        // Restyles the save button only when the text moves between empty and non-empty. wasEmpty
        // starts true, so the first edit of prefilled text re-applies the enabled style. For
        // example, deleting "abc" down to "" disables it, and typing "a" enables it again.
        etText.addTextChangedListener(new TextWatcher() {

            boolean wasEmpty = true;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0 && wasEmpty) {
                    wasEmpty = false;
                    setSaveButtonEnabled(true);
                } else if (charSequence.length() == 0 && !wasEmpty) {
                    wasEmpty = true;
                    setSaveButtonEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        setupSTT();
    }

    public void setupSTT() {
        // The progress bar doubles as a voice-level meter, from 0 to 100.
        progressBar.setMax(100);

        speechToText = new SpeechToText(this);
        speechToText.anchorButton(btSpeech, false);
        speechToText.setSpeechToTextListener(new SpeechToText.SpeechToTextListener() {

            // Text captured when listening starts. Each partial result replaces the field with
            // pText plus the latest partial, so repeated partials overwrite each other instead of
            // piling up.
            String pText = "";

            @Override
            public void onStartListening() {
                KeyboardUtils.closeKeyboard(TaskEditorActivity.this);
                pText = etText.getText().toString();
                // Existing text gets a separating space. For example, "Buy" followed by the spoken
                // "milk" gives "Buy milk", while an empty field gets no leading space.
                if (Strings.isEmpty(pText)) pText = "";
                else {
                    etText.setSelection(etText.getText().length());
                    pText += " ";
                }
                progressBar.setVisibility(View.VISIBLE);
                // The speech button turns red while listening; onStopListening sets it back to the
                // secondary color.
                btSpeech.setColorFilter(btSpeech.getResources().getColor(R.color.edo_red_2));
            }

            @Override
            public void onStopListening() {
                etText.setSelection(etText.getText().length());
                btSpeech.setColorFilter(btSpeech.getResources().getColor(R.color.colorSecondary));
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPartialTextChanged(String newText) {
                Sydalio.setText(etText, pText + newText);
            }

            // Final results need no handling, because the partial callback has already written the
            // text.
            @Override
            public void onTextChanged(String newText) {

            }

            @Override
            public void onDBLevelChanged(boolean isIndeterminate, int db) {
                progressBar.setIndeterminate(isIndeterminate);
                progressBar.setProgress(db);
            }
        });
    }

    // - - - Day

    public void setupDate() {
        if (mPageDate == null && contentParent != null && contentParent.hasDate())
            mPageDate = contentParent.getPageDate();
        if (mPageDate == null && content != null && content.hasDate())
            mPageDate = content.getPageDate();
        if (mPageDate == null && content != null && content.getLocalStartDate() != null && content.getLocalStartDate() > 0)
            mPageDate = EResource.convertToPageDate(content.getLocalStartDate());

        // Snapshot of the starting day. update compares it against mPageDate to decide whether the
        // task is being moved.
        mOldPageDate = mPageDate;
    }

    Long mOldPageDate = null;
    OptionsAdapter.OptionItem dateItem = new OptionsAdapter.OptionItem(AgendaIcons.calendar(ETheme.listIconColor, iconSize), Strings.get(R.string.selectDate), null, ACTION_DATE);

    public OptionsAdapter.OptionItem loadDay() {
        if (mPageDate != null) {
            MSDate date = MSDate.fromUTC(mPageDate);
            dateItem.value = date.toString();
        } else dateItem.value = Strings.get(R.string.none);

        // For an existing task that has a recurrence rule, the day row is disabled; for new tasks
        // it stays enabled.
        dateItem.isEnabled = (!isEditMode() || mRecurrence == null);

        return dateItem;
    }

    public void selectDate() {
        DatePickerDialog datePicker = new DatePickerDialog(c, mPageDate);
        datePicker.setDatePickerListener(new DatePickerDialog.DatePickerListener() {
            @Override
            public void onDatePicked(long newDate) {
                setNewDate(newDate);
            }
        });
        datePicker.show();
    }

    /**
     * The picked date becomes a page date, and any start and end times keep their hour and minute
     * on the new day. For example, a start of 09:30 on one day moves to 09:30 on the picked day,
     * and fixEndDate then re-checks the end.
     */
    public void setNewDate(long newDate) {
        mPageDate = EResource.convertToPageDate(newDate);
        if (mStartDate != null) {
            MSDate date = new MSDate(mStartDate);
            mStartDate = EResource.getStartDate(mPageDate, date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));
            if (mEndDate != null) {
                MSDate endDate = new MSDate(mEndDate);
                mEndDate = EResource.getStartDate(mPageDate, endDate.get(Calendar.HOUR_OF_DAY), endDate.get(Calendar.MINUTE));
                fixEndDate();
            }
        }
        thereAreChanges(false);
        dateItem.isSelected = true;
        reloadList();
    }

    // - - - Time

    Long mStartDate = null;
    OptionsAdapter.OptionItem timeItem = new OptionsAdapter.OptionItem(AgendaIcons.time(ETheme.listIconColor, iconSize), Strings.get(R.string.selectTime), null, ACTION_TIME);

    public void setupTime() {
        // Fills in only when nothing is set yet, reading the content's local start date.
        if (mStartDate == null && content != null)
            mStartDate = content.getLocalStartDate();
    }

    public OptionsAdapter.OptionItem loadTime() {
        if (mStartDate == null) {
            timeItem.value = Strings.get(R.string.none);
        } else timeItem.value = new MSDate(mStartDate).getTimeString();
        // Start times are built from mPageDate, so the time row is disabled until a day exists.
        timeItem.isEnabled = (mPageDate != null);
        return timeItem;
    }

    public void selectTime() {
        if (mPageDate != null) {
            // Opens at the current start time, if any. Without a day, the tap goes to the date
            // picker instead.
            final TimePickerDialog timePicker = new TimePickerDialog(this, mStartDate, null);
            timePicker.setDateColorPickerListener(new TimePickerDialog.TimePickerListener() {
                @Override
                public void saveButtonClick(int hour, int minute) {
                    setNewTime(hour, minute);
                    timePicker.dismiss();
                }

                @Override
                public void clearButtonClick() {
                    clearTime();
                    timePicker.dismiss();
                }
            });
            timePicker.show();
        } else selectDate();
    }

    public void setNewTime(int hour, int minute) {
        // Called before the start is set. It ensures at least one alarm advance exists, so giving
        // a task a time also gives it a zero-advance alarm when it had none.
        fixAlarms();
        mStartDate = EResource.getStartDate(mPageDate, hour, minute);
        thereAreChanges(false);
        timeItem.isSelected = true;
        reloadList();
    }

    /**
     * Clearing the start also drops the end (fixEndDate nulls it when there is no start) and
     * clears the alarms, whose row needs a start time.
     */
    public void clearTime() {
        mStartDate = null;
        fixEndDate();
        mTimeAdvances = null;
        thereAreChanges(false);
        timeItem.isSelected = false;
        reloadList();
    }

    // - - - End Time

    Long mEndDate = null;
    OptionsAdapter.OptionItem endTimeItem = new OptionsAdapter.OptionItem(R.mipmap.no_image, Strings.get(R.string.selectEndTime), null, ACTION_END_TIME);

    public void setupEndTime() {
        if (mEndDate == null && content != null)
            mEndDate = content.getLocalEndDate();
    }

    public OptionsAdapter.OptionItem loadEndTime() {
        if (mEndDate == null) {
            // An unset end time shows "-" rather than the "none" text the other rows use.
            endTimeItem.value = "-";
        } else endTimeItem.value = new MSDate(mEndDate).getTimeString();
        endTimeItem.isEnabled = (mStartDate != null);
        return endTimeItem;
    }

    /**
     * Without a start time, the tap falls through to selectTime, which in turn may fall through to
     * selectDate.
     */
    public void selectEndTime() {
        if (mStartDate != null) {
            final TimePickerDialog timePicker = new TimePickerDialog(this, mEndDate, null);
            timePicker.setDateColorPickerListener(new TimePickerDialog.TimePickerListener() {
                @Override
                public void saveButtonClick(int hour, int minute) {
                    setNewEndTime(hour, minute);
                    timePicker.dismiss();
                }

                @Override
                public void clearButtonClick() {
                    clearEndTime();
                    timePicker.dismiss();
                }
            });
            timePicker.show();
        } else selectTime();
    }

    public void setNewEndTime(int hour, int minute) {
        fixAlarms();
        // The end timestamp is built on mPageDate in the same way as the start, then clamped by
        // fixEndDate.
        mEndDate = EResource.getStartDate(mPageDate, hour, minute);
        fixEndDate();
        thereAreChanges(false);
        endTimeItem.isSelected = true;
        reloadList();
    }

    public void clearEndTime() {
        mEndDate = null;
        fixEndDate();
        thereAreChanges(false);
        endTimeItem.isSelected = false;
        reloadList();
    }

    /**
     * Keeps the end consistent with the start. With either one missing, the end becomes null. An
     * end before the start becomes start plus one hour, and any end that lands on another day is
     * clamped to 23:59 of the start's day. For example, start 10:00 and end 09:00 gives 11:00,
     * while start 23:30 and end 22:00 gives 00:30, which is then clamped to 23:59.
     */
    public void fixEndDate() {
        if (mStartDate == null || mEndDate == null) {
            mEndDate = null;
        } else {
            if (mStartDate > mEndDate) {
                mEndDate = mStartDate + (3600 * 1000);
            }
            MSDate endDate = new MSDate(mEndDate);
            if (!endDate.isSameDay(mStartDate)) {
                mEndDate = new MSDate(mStartDate).withTime(23, 59).toMillis();
            }
        }
    }

    // - - - Alarms

    ArrayList<Long> mTimeAdvances;
    OptionsAdapter.OptionItem alarmsItem = new OptionsAdapter.OptionItem(AgendaIcons.bellEmpty(ETheme.listIconColor, iconSize), Strings.get(R.string.setNotifications), null, ACTION_ALARMS);

    public void setupAlarms() {
        ArrayList<Long> alarms = new ArrayList<>();
        // Loads from the content only when no advances are set yet, skipping alarms whose advance
        // is null. An empty result leaves the field null rather than an empty list.
        if (Lists.size(mTimeAdvances) <= 0)
            if (content != null && Lists.size(content.getAlarms()) > 0) {
                for (EResource alarm : content.getAlarms()) {
                    if (alarm.getAdvance() != null)
                        alarms.add(alarm.getAdvance());
                }
            }
        if (alarms.size() > 0) mTimeAdvances = alarms;
    }

    public OptionsAdapter.OptionItem loadAlarms() {
        // The row text comes from the advance list; the row is enabled only when a start time
        // exists, because alarms are relative to it.
        alarmsItem.value = DateUIUtils.getAdvanceText(this, mTimeAdvances, false);
        alarmsItem.isEnabled = (mStartDate != null);
        return alarmsItem;
    }

    public void selectAlarms() {
        if (mStartDate != null) {
            // The dialog is seeded with the start time and current advances. Its result replaces
            // the list, and the row is marked selected only when the result is not empty.
            final AlarmsPickerDialog alarmsPickerDialog = new AlarmsPickerDialog(c);
            alarmsPickerDialog.setDefaultStartDate(mStartDate);
            alarmsPickerDialog.setTimeAdvances(mTimeAdvances);
            alarmsPickerDialog.setAlarmsPickerListener(new AlarmsPickerDialog.AlarmsPickerListener() {
                @Override
                public void onAlarmsPicked(ArrayList<Long> newTimeAdvances) {
                    mTimeAdvances = newTimeAdvances;
                    thereAreChanges(false);
                    alarmsItem.isSelected = (newTimeAdvances.size() > 0);
                    reloadList();
                    alarmsPickerDialog.dismiss();
                }
            });
            alarmsPickerDialog.show();
        } else selectTime();
    }

    /**
     * Turns a null or empty list into a list holding a single 0 advance; any existing advances are
     * left untouched.
     */
    public void fixAlarms() {
        if (mTimeAdvances == null || mTimeAdvances.size() <= 0) {
            mTimeAdvances = new ArrayList<>();
            mTimeAdvances.add(0l);
        }
    }

    // - - - Recurrence

    String mRecurrenceId;
    String mRecurrence;
    /**
     * Starting rule. save compares it with mRecurrence, and a changed rule skips the scope
     * question.
     */
    String mOldRecurrence;
    OptionsAdapter.OptionItem repeatRuleItem = new OptionsAdapter.OptionItem(AgendaIcons.recurrence(ETheme.listIconColor, iconSize), AgendaUI.getPremiumFeatureString(R.string.recurrences), null, ACTION_REPEAT_RULE);

    public void setupRecurrence() {
        if (content != null && content.isValid()) {
            mRecurrenceId = content.getRecurrenceId();
            mRecurrence = content.getRecurrence();
            mOldRecurrence = content.getRecurrence();
        }
        // Primes the row once; reloadList calls loadRecurrence again when it builds the list.
        loadRecurrence();
    }

    public OptionsAdapter.OptionItem loadRecurrence() {
        // Show summary
        String summary = null;
        // A missing or unparsable rule yields no summary, and the row shows "none".
        RRule rrule = RRule.parse(mRecurrence);
        if (rrule != null) {
            summary = rrule.toHumanReadableString(true);
        }
        if (summary != null) {
            repeatRuleItem.value = summary;
        } else {
            repeatRuleItem.value = Strings.get(R.string.none);
        }

        repeatRuleItem.isEnabled = canAddRepeatRule();
        return repeatRuleItem;
    }

    public void selectRecurrence() {
        // Needs a day, and it runs through the premium check. The UTC page date is converted to
        // local time for the dialog.
        if (mPageDate != null) {
            AgendaUI.runPremiumFeature(c, "selectRecurrence", new Runnable() {
                @Override
                public void run() {
                    long contentTime = MSDate.convertUTCDateToLocalDate(mPageDate);
                    ERecurrenceUIUtils.showDialog(c, mRecurrence, contentTime, new CustomRecurrenceDialog.RepeatDialogListener() {
                        @Override
                        public void onRuleDone(String rep) {
                            mRecurrence = rep;
                            // Passing true marks the save as needing the network, because
                            // recurring saves go through the server.
                            thereAreChanges(true);
                            repeatRuleItem.isSelected = true;
                            reloadList();
                        }
                    });
                }
            });
        }
    }

    public boolean isRecurrent() {
        // A task counts as recurrent if either the series id or the rule is non-empty.
        return (mRecurrenceId != null && !mRecurrenceId.equals("")) || (mRecurrence != null && !mRecurrence.equals(""));
    }

    public boolean canAddRepeatRule() {
        // A rule can be added only when the day is today or later (compared as page dates) and the
        // task has no attachments. For example, a task on yesterday's page gets a disabled
        // recurrence row.
        return (mPageDate != null && mPageDate >= EResource.convertToPageDate(System.currentTimeMillis()) && !hasAttachments());
    }

    // - - - Priority

    int mPriority = 0;
    OptionsAdapter.OptionItem priorityItem = new OptionsAdapter.OptionItem(AgendaIcons.priority(ETheme.listIconColor, iconSize), AgendaUI.getPremiumFeatureString(R.string.priority), null, ACTION_PRIORITY);

    public void setupPriority() {
        if (content != null) mPriority = content.getPriority();
    }

    public OptionsAdapter.OptionItem loadPriority() {
        priorityItem.value = AgendaUI.getPriorityString(mPriority);
        priorityItem.isEnabled = true;
        return priorityItem;
    }

    public void selectPriority() {
        AgendaUI.selectPriority(c, mPriority, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer priority) {
                newPriority(priority);
            }
        });
    }

    /**
     * A priority that maps to a color hex also replaces the task color, which is why colorItem,
     * not priorityItem, is marked selected. When no color is mapped, the previous color stays.
     */
    public void newPriority(int newPriority) {
        mPriority = newPriority;
        String color = AgendaUI.getPriorityColorString(newPriority);
        if (color != null) {
            mSelectedColor = Colors.fromHex(color);
        }
        colorItem.isSelected = true;
        thereAreChanges(false);
        reloadList();
    }

    // - - - Utils

    public void save(final View v) {
        KeyboardUtils.closeKeyboard(this);

        String title = etText.getText().toString();

        if (Strings.isBlank(title)) {
            return;
        }

        final EResource task = ETasks.create(null, title, null, null, null);

        if (content != null) {
            // The content may have been deleted while the editor was open; the editor then closes
            // without saving.
            if (!content.isValid()) {
                finish();
                return;
            }
            task.setCollections(content.getCollectionsCopy());
            task.setAttachments(content.getAttachmentsCopy());
            task.setType(content.getType());
        }

        if (contentId != null) task.setId(contentId);

        task.setDescription(mDescription);

        // An empty hex string means no color.
        task.setHexColor((mSelectedColor == null) ? "" : Colors.toHex(mSelectedColor));
        task.setStatus(isChecked() ? "done" : "todo");

        // Existing positions are kept. Otherwise the parent supplies one position with the role
        // "content". With neither, the task has no positions here, and addContent may set them
        // later.
        if (content != null && Lists.size(content.getPositions()) > 0) {
            task.setPositions(content.getPositionsCopy());
        } else if (contentParent != null) {
            List<EPosition> positions = new ArrayList<>();
            positions.add(contentParent.toPosition("content"));
            task.setPositions(positions);
        }

        // 0 is written when no start or end time is set.
        task.setStartDate((mStartDate == null) ? 0 : mStartDate);
        task.setEndDate((mEndDate == null) ? 0 : mEndDate);

        task.setAlarmsByTimeAdvances(mTimeAdvances);

        // Scope logic. A series member starts out asking. A member with no loaded rule gets an
        // empty rule, skips the question and is saved as recurring. A non-member with a rule
        // becomes its own series root. A rule that differs from mOldRecurrence also skips the
        // question. For example, an occurrence whose weekly rule is unchanged gets the prompt.
        boolean askForRecurrenceScope = (mRecurrenceId != null);
        boolean hasRecurrence = (mRecurrence != null);

        // Set recurrence id
        if (mRecurrenceId != null) {
            task.setRecurrenceId(mRecurrenceId);
            if (!hasRecurrence) {
                askForRecurrenceScope = false;
                mRecurrence = "";
                hasRecurrence = true;
            }
        } else if (hasRecurrence) task.setRecurrenceId(task.getId());

        // Add recurrence
        if (mRecurrence != null) {
            task.setRecurrence(mRecurrence);
            if (!mRecurrence.equals(mOldRecurrence)) askForRecurrenceScope = false;
            // Recurring tasks carry the device timezone and the page date.
            task.setTimezone(MSDate.getDeviceTimezoneId());

            if (mPageDate != null) task.setDate(mPageDate);
        }

        task.setPriority(mPriority);

        // A null contentId means a new task. New recurring tasks are created on the server, so
        // they need a connection; the offline dialog's retry runs save(v) again.
        if (contentId == null) {
            if (hasRecurrence) {
                if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                    @Override
                    public void run() {
                        save(v);
                    }
                }, null)) {
                    return;
                }
                loading.show(R.string.loading, R.string.savingChanges);
                DBManager.async(new DBManager.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // The app is told the database changed whatever the response. On success,
                        // events near the page date are refreshed before the loader closes and the
                        // editor finishes; on failure, a retry dialog offers save(null) again or
                        // closing.
                        new ETaskDAO().insertRecurring(realm, task, new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse response) {
                                ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                                if (response.isOK()) {
                                    refreshEvents(mPageDate, new BaseServerDAO.WebTransaction() {
                                        @Override
                                        public void onComplete(EResponse response) {
                                            loading.dismiss();
                                            updateSaved();
                                        }
                                    });
                                } else {
                                    EUIUtils.dialogRetry(c, new Runnable() {
                                        @Override
                                        public void run() {
                                            save(null);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            } else addContent(task);
        } else {
            // Option 0 is "this only" and option 1 is "all occurrences", with 0 preselected.
            // related is true when option 0 is not checked. Cancel just closes the dialog and
            // leaves the editor open.
            if (askForRecurrenceScope) {
                final EdoDialogRadioButton dialog = new EdoDialogRadioButton(
                        c,
                        new int[]{R.string.updateThisOnly, R.string.updateAllOccurrences},
                        0);
                dialog.setTitle(R.string.edit);
                dialog.setPositiveButtonText(R.string.ok);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        update(task, !dialog.isChecked(0));
                    }
                });
                dialog.setNegativeButtonText(R.string.cancel);
                dialog.show();
            } else update(task, hasRecurrence);
        }
    }

    /**
     * Places a new task by priority: on the page for mPageDate, then under contentParentId, then
     * in the home container as a floating task. Work runs inside an async transaction, and the
     * page and parent branches call taskSaved without waiting for the server callback.
     */
    public void addContent(final EResource task) {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {

                if (mPageDate != null) {
                    EPageDAO pageDAO = new EPageDAO();
                    EResource page = pageDAO.findPage(realm, mPageDate).findFirst();

                    // An existing page receives the task through the content DAO. If there is no
                    // page for that date, one is created locally with the task already inside and
                    // positioned on it, then upserted.
                    if (page != null) {
                        EContentDAO contentDAO = new EContentDAO();
                        contentDAO.addContent(realm, page.getId(), task, new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse response) {
                                ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                            }
                        });
                    } else {
                        List<EPosition> positions = new ArrayList<>();
                        EResource newPage = EPages.create(null, mPageDate);
                        positions.add(newPage.toPosition("content"));
                        task.setPositions(positions);
                        newPage.addContent(task);
                        pageDAO.upsert(realm, newPage);
                    }
                    taskSaved();
                } else if (contentParentId != null) {
                    EResourceDAO resourceDAO = new EResourceDAO();
                    EResource parentContainer = resourceDAO.find(realm, contentParentId);
                    // If the parent can no longer be found, the editor closes without saving.
                    if (parentContainer != null) {
                        EContentDAO contentDAO = new EContentDAO();
                        contentDAO.addContent(realm, parentContainer.getId(), task, new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse response) {
                                ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                            }
                        });
                        taskSaved();
                    } else {
                        finish();
                    }
                } else {
                    new EContainerDAO().addContentToHome(realm, task, new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                        }
                    });
                    // The home branch shows its toast and finishes on the UI thread, because this
                    // code runs inside the transaction.
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String msg = Strings.get(R.string.taskAddedToFloatingTasks);
                            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }
            }
        });
    }

    public void update(final EResource task, final boolean related) {
        // Moving means a day is set and it differs from the starting day, or there was no starting
        // day. For example, null then D counts as moving, D then D does not, and D then null does
        // not.
        boolean movingDate = (mPageDate != null && (mOldPageDate != null && !mOldPageDate.equals(mPageDate) || mOldPageDate == null));
        // Recurring updates go through updateRecurring and need the network. The editor stays open
        // under the offline dialog; that dialog's retry repeats this update.
        if (related) {
            if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                @Override
                public void run() {
                    update(task, related);
                }
            }, null)) {
                return;
            }
            loading.show(R.string.loading, R.string.savingChanges);
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Saves through the recurring update with the chosen scope. The success and
                    // failure handling matches a new recurring insert.
                    new ETaskDAO().updateRecurring(realm, task, new BaseServerDAO.WebTransaction() {
                        @Override
                        public void onComplete(EResponse response) {
                            ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                            if (response.isOK()) {
                                refreshEvents(mPageDate, new BaseServerDAO.WebTransaction() {
                                    @Override
                                    public void onComplete(EResponse response) {
                                        loading.dismiss();
                                        updateSaved();
                                    }
                                });
                            } else {
                                EUIUtils.dialogRetry(c, new Runnable() {
                                    @Override
                                    public void run() {
                                        save(null);
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } else if (movingDate) {
            // Moving also needs a connection, and a retry runs this same update again.
            if (EUIUtils.isInternetOffDialog(c, new Runnable() {
                @Override
                public void run() {
                    update(task, related);
                }
            }, null)) {
                return;
            }
            // A task without a list or project parent is moved on the server to the new page date
            // and start time, with -1 sent when there is no start time. On success, taskSaved
            // finishes the editor.
            if (!referenceToPageDate) {
                loading.show(R.string.loading, R.string.savingChanges);
                EContentDAO contentDAO = new EContentDAO();
                contentDAO.executeAsyncMoveRequest(task, -1, null,
                        (mPageDate != null) ? mPageDate : -1,
                        (mStartDate != null) ? mStartDate : -1,
                        new BaseServerDAO.WebTransaction() {
                            @Override
                            public void onComplete(EResponse response) {
                                ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                                loading.dismiss();
                                if (response.isOK()) {
                                    taskSaved();
                                } else {
                                    EUIUtils.dialogRetry(c, new Runnable() {
                                        @Override
                                        public void run() {
                                            save(null);
                                        }
                                    }, new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    });
                                }
                            }
                        });
            } else if (mPageDate != null) {
                // For a task in a task list or project, which stays where it is, this goes through
                // the premium check and then adds a reference on the target page.
                AgendaUI.runPremiumFeature(c, "reference", new Runnable() {
                    @Override
                    public void run() {
                        loading.show(R.string.loading, R.string.savingChanges);
                        // We are in reference mode, add this content to the other page
                        DBManager.async(new DBManager.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                new EPageDAO().addReferenceToPage(realm, task, mPageDate, new BaseServerDAO.WebTransaction() {
                                    @Override
                                    public void onComplete(EResponse response) {
                                        ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                                        loading.dismiss();
                                        if (response.isOK()) {
                                            taskSaved();
                                        } else {
                                            EUIUtils.dialogRetry(c, new Runnable() {
                                                @Override
                                                public void run() {
                                                    save(null);
                                                }
                                            }, new Runnable() {
                                                @Override
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            } else finish();
        } else {
            // Plain local update; the parent location is "content" when a parent id is known.
            // Without needsInternetConnection, the loader closes and the editor finishes right
            // after update is called, and the callback only notifies the app.
            loading.show(R.string.loading, R.string.savingChanges);
            final BaseServerDAO.WebTransaction transaction = new BaseServerDAO.WebTransaction() {
                @Override
                public void onComplete(EResponse response) {
                    ((App) io.edo.edomobile.App.getInstance()).onDatabaseUpdated();
                    // With needsInternetConnection set, success or failure is reported only once
                    // the server responds. This happens, for example, when a rule was picked and
                    // the user chose "this only" in the scope dialog.
                    if (needsInternetConnection) {
                        loading.dismiss();
                        if (response.isOK()) {
                            updateSaved();
                        } else {
                            EUIUtils.dialogRetry(c, new Runnable() {
                                @Override
                                public void run() {
                                    save(null);
                                }
                            }, new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        }
                    }
                }
            };
            DBManager.async(new DBManager.Transaction() {
                @Override
                public void execute(Realm realm) {
                    new EResourceDAO()
                            .setParentLocation((contentParentId != null) ? "content" : null)
                            .update(realm, task, transaction);
                    if (!needsInternetConnection) {
                        loading.dismiss();
                        updateSaved();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Speech recognition is paused along with the activity.
        if (speechToText != null) speechToText.onPause();
    }

    /**
     * Posted to the UI thread because callers run inside transactions or server callbacks. With a
     * day or time set, it shows where the task was added and closes; otherwise it falls back to
     * updateSaved.
     */
    public void taskSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mStartDate != null || mPageDate != null) {
                    AgendaUI.showTaskAddedToDayMessage(c, mPageDate, mStartDate);
                    finish();
                } else {
                    updateSaved();
                }
            }
        });
    }

    /**
     * The toast is posted to the UI thread, while finish is called straight away from whichever
     * thread called this method.
     */
    public void updateSaved() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = Strings.get(R.string.allChangesHaveBeenSaved);
                Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
            }
        });
        finish();
    }

    /**
     * Drops the cached events near the page date and fetches them again, passing the response on
     * to the caller. A response with code 303 is not passed on, so the caller's callback does not
     * run for it.
     */
    public void refreshEvents(final long pageDate, final BaseServerDAO.WebTransaction transaction) {
        DBManager.async(new DBManager.Transaction() {
            @Override
            public void execute(Realm realm) {
                new EEventDAO().dropAllAndRegetNear(realm, pageDate, new BaseServerDAO.WebTransaction() {
                    @Override
                    public void onComplete(EResponse response) {
                        if (response.code != 303)
                            transaction.onComplete(response);
                    }
                });
            }
        });
    }

    // - - - Super Overrides

    @Override
    public BaseActivity.ActivityStyle getActivityStyleType() {
        // Marks this screen as an editor for the base activity.
        return BaseActivity.ActivityStyle.editor;
    }

    @Override
    public void loadUITheme() {
        // Also called from onCreate before the login check. The null checks cover views the layout
        // may not provide; ibAttach and the status bar come from the base activity.
        super.loadUITheme();

        setStatusBarColor(ETheme.barBackgroundColor);
        if (llTextBg != null) llTextBg.setBackgroundColor(ETheme.barBackgroundColor);
        ETheme.setThemeColors(ibAttach, true);
        ETheme.setThemeColors(btMenu, true);
        ETheme.setThemeColors(btSpeech, true);

        if (etText != null) {
            etText.setTextColor(ETheme.tintColor);
            etText.setHintTextColor(ETheme.placeholderColor);
        }

        if (recyclerView != null) recyclerView.setBackgroundColor(ETheme.backgroundColor);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so Sydalio can supply its strings.
        super.attachBaseContext(Sydalio.wrap(newBase));
    }

    @Override
    public int getLayoutRes() {
        // Layout that supplies the ids looked up in onCreate.
        return R.layout.activity_task_editor;
    }

    @Override
    public EResource newContent(String text) {
        return null;
    }
}
