/*
 * Drives a chat-style input footer for a page: the user picks a text kind or a task kind, types
 * into a field, and then either sends the text or opens a separate input screen, while a plus
 * button opens an action sheet of other things to create. The footer moves between a kind-selected
 * layout, built by setTextFooter or setTaskFooter, and a send layout shown while the field holds
 * non-blank text. Results leave through the ChatBoxEventListener given to setChatBoxEventListener.
 * The chosen kind is stored in preferences under defaultPageInsertMethod and restored on
 * construction.
 */
package io.edo.agenda.ui.views;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.app.content_editors.EventEditorActivity;
import io.edo.agenda.app.content_editors.InputBoxActivity;
import io.edo.agenda.ui.utils.AgendaUI;
import io.edo.agenda.ui.utils.PlanUI;
import io.edo.db.EContainer;
import io.edo.db.EContainerDAO;
import io.edo.db.EResource;
import io.edo.db.support.CurrentUser;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.dialogs.EdoDialog;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.AndroidOS;
import io.edo.utils.Lists;
import io.edo.utils.MSDate;
import io.edo.utils.Preferences;
import io.edo.utils.Strings;
import io.edo.utils.ThreadQueue;

import java.util.List;

public class ChatBoxView implements InputBoxActivity.NewContentListener {

    /**
     * Visibility switches read while the footers are built; the constructor sets the text and task
     * flags from the same argument.
     */
    boolean showTextButton = true;
    boolean showTaskButton = true;
    boolean showFilePickers = true;
    boolean selectableDate = true;
    public boolean selectableTime = true;
    public long mPageDate = 0;
    /**
     * Kind used by sendAction and setDefaultFooter, either edo#task or edo#text; an empty value is
     * turned into task by the focus listener and the text watcher.
     */
    private String selectedKind = "edo#task";
    /**
     * Stays DEFAULT_MODE only until the constructor's setDefaultFooter runs; after that it
     * switches between KIND_SELECTED_MODE and SEND_MODE.
     */
    private FooterState footerState = FooterState.DEFAULT_MODE;
    /**
     * Placeholder colors; setupFooter replaces both with theme colors before any footer is drawn.
     */
    @ColorInt
    int selectedButtonColor = Color.BLUE;
    @ColorInt
    int defaultButtonColor = Color.LTGRAY;
    public EditText etChat;
    ImageButton ibText;
    ImageButton ibTask;
    ImageButton ibPickers;
    ImageButton ibSend;
    Button btInput;
    /**
     * Passed unchanged to each new PickersActionSheet, so it takes effect on the next tap of the
     * plus button.
     */
    public List<Integer> itemsToBeRemoved;

    BaseActivity activityContext;
    PlanUI planUI;
    private PickersActionSheet mPickersActionSheet;

    public interface ChatBoxEventListener {
        void newContent(Long pageDate, EResource resource);
        void newText(String text);
        void newTask();
        void newTodoList();
        void newNote();
        void newProject();

        void pickFile();
        void pickImage();
        void scan();

        void onTextBeginEditing();
        boolean pickersWillAppear(PickersActionSheet pickersActionSheet);
    }

    ChatBoxEventListener mChatBoxEventListener;

    /**
     * setupFooter must run before setupPickers, because setupPickers configures ibPickers, which
     * setupFooter finds in the layout.
     */
    public ChatBoxView(BaseActivity activity, View view, Long pageDate, boolean showTextButtons, boolean showFilePickers, boolean selectableDate) {
        activityContext = activity;
        mPageDate = pageDate;
        showTaskButton = showTextButtons;
        showTextButton = showTextButtons;
        this.showFilePickers = showFilePickers;
        this.selectableDate = selectableDate;
        planUI = new PlanUI(activityContext);
        setupFooter(view);
        setupPickers(view);
    }

    /**
     * Only mPageDate changes here; the action sheet title that setupPickers computed keeps the
     * date given at construction.
     */
    public void setPageDate(long pageDate) {
        mPageDate = pageDate;
    }

    private void setupFooter(View view) {
        selectedButtonColor = ETheme.tintColor;
        defaultButtonColor = ETheme.valueColor;

        {
            view.findViewById(R.id.ll_chat_container)
                    .setBackgroundColor(ETheme.backgroundColor);

            CardView cardView = (CardView) view.findViewById(R.id.card_view);
            cardView.setBackgroundColor(ETheme.backgroundColor);
        }

        view.findViewById(R.id.ll_chat_footer).setBackgroundResource(ETheme.textInputRoundBackgroundResource);

        etChat = (EditText) view.findViewById(R.id.et_chat);
        ETheme.setThemeColors(etChat,true);
        ibText = (ImageButton) view.findViewById(R.id.ib_chat_text);
        ibTask = (ImageButton) view.findViewById(R.id.ib_chat_task);
        ibSend = (ImageButton) view.findViewById(R.id.ib_chat_send);
        // Transparent backgrounds so that only the icons of the send and picker buttons show.
        ibSend.setBackgroundColor(0x00000000);

        ibPickers = (ImageButton) view.findViewById(R.id.ib_chat_picker);
        ibPickers.setBackgroundColor(0x00000000);

        Views.setTintColor(ibPickers, ETheme.accentColor);
        if (AndroidOS.hasLollipop()) ibPickers.setElevation(0f);
        btInput = (Button) view.findViewById(R.id.bt_input);
        // restore the last chosen insert kind
        if (showTextButton) {
            Preferences preferences = new Preferences();
            selectedKind = preferences.getString("defaultPageInsertMethod", "edo#task");
        }

        etChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mChatBoxEventListener != null) {
                        mChatBoxEventListener.onTextBeginEditing();
                    }
                    // An empty kind falls back to the task footer as soon as the field gains
                    // focus.
                    if (selectedKind.equals("")) {
                        setTaskFooter();
                    }
                }
            }
        });
        etChat.addTextChangedListener(textWatcher);

        ibSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction();
            }
        });

        ibText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textAction();
            }
        });

        ibTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                taskAction();
            }
        });

        setDefaultFooter();

        // Clearing and then requesting focus makes the focus listener fire again, so each tap
        // reports onTextBeginEditing even when the field already had focus.
        etChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etChat.clearFocus();
                etChat.requestFocus();
            }
        });
    }

    /**
     * Keeps the footer in step with the field: blank text gives the kind footer, and non-blank
     * text gives the send footer.
     */
    TextWatcher textWatcher = new TextWatcher() {
        String lastText = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Reads the field itself rather than s; lastText drops callbacks whose text equals the
            // previous one, so the footer is not rebuilt needlessly.
            String text = etChat.getText().toString();

            if (lastText.equals(text)) return;
            lastText = text;

            if (selectedKind.equals("")) {
                selectedKind = "edo#task";
            }

            if (Strings.isBlank(text)) {
                setDefaultFooter();
            } else {
                // The guard stops each keystroke from re-running setSendFooter; typing "ab"
                // switches the footer on "a" and leaves it as is on "b".
                if (footerState != FooterState.SEND_MODE) {
                    setSendFooter();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Any kind other than edo#task, including edo#text, gives the text footer.
     */
    public void setDefaultFooter() {
        if (selectedKind.equals("edo#task")) {
            setTaskFooter();
        } else {
            setTextFooter();
        }
    }

    private enum FooterState {
        SEND_MODE,
        DEFAULT_MODE,
        KIND_SELECTED_MODE
    }

    public void setTextFooter() {
        // Both kind footers pass their view changes to ThreadQueue.main().sync and set
        // selectedKind themselves, so calling one also changes what sendAction does.
        ThreadQueue.main().sync(new Runnable() {
            public void run() {
                footerState = FooterState.KIND_SELECTED_MODE;
                selectedKind = "edo#text";
                ibText.setVisibility(showTextButton ? View.VISIBLE : View.GONE);
                Views.setTintColor(ibText, selectedButtonColor);
                ibTask.setVisibility(showTaskButton ? View.VISIBLE : View.GONE);
                Views.setTintColor(ibTask, defaultButtonColor);
                ibPickers.setVisibility(View.VISIBLE);
                Sydalio.setHint(etChat, R.string.writeHere);
                // The text kind allows up to five lines; the input button is hidden and loses its
                // click listener, so a tap can no longer open the input screen.
                etChat.setSingleLine(false);
                etChat.setMaxLines(5);
                ibSend.setVisibility(View.GONE);
                btInput.setVisibility(View.GONE);
                btInput.setClickable(false);
                btInput.setOnClickListener(null);
            }
        });
    }

    public void setTaskFooter() {
        ThreadQueue.main().sync(new Runnable() {
            public void run() {
                footerState = FooterState.KIND_SELECTED_MODE;
                selectedKind = "edo#task";
                ibText.setVisibility(showTextButton ? View.VISIBLE : View.GONE);
                Views.setTintColor(ibText, defaultButtonColor);
                ibTask.setVisibility(showTaskButton ? View.VISIBLE : View.GONE);
                Views.setTintColor(ibTask, selectedButtonColor);
                ibPickers.setVisibility(View.VISIBLE);
                Sydalio.setHint(etChat, R.string.writeTaskHere);
                etChat.setSingleLine(true);
                etChat.setMaxLines(1);
                ibSend.setVisibility(View.GONE);

                // In the task kind the input button is shown, and tapping it opens the input
                // screen instead of typing inline.
                btInput.setVisibility(View.VISIBLE);
                btInput.setClickable(true);
                btInput.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startInputBox();
                    }
                });
            }
        });
    }

    @Override
    public void onNewContent(Long pageDate, EResource contentResource) {
        if (mChatBoxEventListener != null) {
            mChatBoxEventListener.newContent(pageDate, contentResource);
        }
    }

    /**
     * Hides the kind and picker buttons but leaves the typed text alone; unlike the kind footers,
     * it changes the views directly rather than through ThreadQueue.
     */
    public void setSendFooter() {
        footerState = FooterState.SEND_MODE;
        ibText.setVisibility(View.GONE);
        ibTask.setVisibility(View.GONE);
        ibPickers.setVisibility(View.GONE);
        ibSend.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the choice so that the next ChatBoxView built with kind buttons restores the text
     * kind.
     */
    public void textAction() {
        setTextFooter();
        Preferences preferences = new Preferences();
        preferences.put("defaultPageInsertMethod", "edo#text");
    }

    /**
     * Besides storing the task kind, this opens the input screen at once.
     */
    public void taskAction() {
        setTaskFooter();
        Preferences preferences = new Preferences();
        preferences.put("defaultPageInsertMethod", "edo#task");
        startInputBox();
    }

    public void startInputBox() {
        // Always asks for edo#task whatever selectedKind is; the result comes back through
        // onNewContent.
        InputBoxActivity.start(activityContext, "edo#task", mPageDate, selectableDate, selectableTime, this);
    }

    public void sendAction() {
        if (Strings.isNotBlank(etChat.getText())) {
            // Only the text kind forwards the typed text; for either kind the field is then
            // cleared.
            if (selectedKind.equals("edo#text")) {
                newTextContent(etChat.getText().toString());
            }
            // Clearing fires the text watcher, which already restores the kind footer; the call
            // below also covers a blank field, where the watcher does not fire.
            Sydalio.setText(etChat, "");
        }
        setDefaultFooter();
    }

    public void newTextContent(String text) {
        if (mChatBoxEventListener != null) {
            mChatBoxEventListener.newText(text);
        }
    }

    public String pickerTitleItem = "";

    private void setupPickers(final View view) {
        final View sheetFAB = view.findViewById(R.id.fab_sheet);
        final View overlayView = view.findViewById(R.id.overlay);

        // With a page date of 0 the title stays empty, so the sheet heading is just the addTo
        // string and a space.
        if (mPageDate != 0) {
            MSDate date = MSDate.fromUTC(mPageDate);
            pickerTitleItem = date.toDaysFromNowString();
        }

        if (showFilePickers) {
            ibPickers.setImageResource(R.mipmap.ic_chat_plus);

            ibPickers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String addToStr = Strings.get(R.string.addTo) + " " + pickerTitleItem;
                    // A new sheet is built on each tap and kept in mPickersActionSheet so that
                    // onBackPressed can hide it.
                    mPickersActionSheet = new PickersActionSheet(activityContext, addToStr, itemsToBeRemoved);
                    mPickersActionSheet.show(new PickersActionSheet.PickersActionSheetClickListener() {
                        @Override
                        public void onPickerClick(int actionTitleRes) {
                            // A listener that returns false from pickersWillAppear cancels the
                            // tapped action; with no listener set, the action goes ahead.
                            if (mChatBoxEventListener != null && !mChatBoxEventListener.pickersWillAppear(mPickersActionSheet)) {
                                return;
                            }
                            // Chooses by the string resource id of the tapped row; ids not listed
                            // here do nothing.
                            switch (actionTitleRes) {
                                case R.string.newEvent: {
                                    eventAction();
                                    break;
                                }
                                case R.string.newProject: {
                                    projectAction();
                                    break;
                                }
                                case R.string.newTask: {
                                    taskPickerAction();
                                    break;
                                }
                                case R.string.newTodoList: {
                                    todoListAction();
                                    break;
                                }
                                case R.string.newNote: {
                                    noteAction();
                                    break;
                                }
                                case R.string.gallery: {
                                    if (mChatBoxEventListener != null) {
                                        mChatBoxEventListener.pickImage();
                                    }
                                    break;
                                }
                                case R.string.link: {
                                    // Links go through the input screen with the edo#link kind,
                                    // and the result returns through onNewContent.
                                    InputBoxActivity.start(activityContext, "edo#link", mPageDate, selectableDate, selectableTime, ChatBoxView.this);
                                    break;
                                }
                                case R.string.pdf: {
                                    if (mChatBoxEventListener != null) {
                                        mChatBoxEventListener.pickFile();
                                    }
                                    break;
                                }
                                case R.string.cameraScan: {
                                    scanAction();
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        } else {
            // Without file pickers, the sheet and overlay are hidden and the plus button opens the
            // event editor directly.
            sheetFAB.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
            ibPickers.setImageResource(R.mipmap.ic_act_cal_plus);
            ibPickers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eventAction();
                }
            });
        }
    }

    public void selectPicker(View view) {

    }

    /**
     * Returns true when the back press was used to hide an open sheet; false lets the caller
     * handle it.
     */
    public boolean onBackPressed() {
        if (mPickersActionSheet != null && mPickersActionSheet.isShowing()) {
            mPickersActionSheet.hide();
            return true;
        }
        return false;
    }

    public void scanAction() {
        // Without the plan, a plan dialog is shown; result 200 re-enters scanAction, which checks
        // the plan again, so the scan starts only once the plan is present.
        if (!CurrentUser.hasPaperPlan()) {
            String message = Strings.get(R.string.cameraScanPlanMessage) + " " + Strings.get(R.string.agendaPaperPlanMessage) +
                    "\n\n" + Strings.get(R.string.planMessage);
            planUI.showPlanDialog(Strings.get(R.string.cameraScan), message, new PlanUI.PlanCompletionListener() {
                @Override
                public void onCompleted(int result) {
                    if (result == 200) {
                        scanAction();
                    }
                }
            });
        } else {
            Preferences pref = new Preferences();
            String prefKey = "textConversionAlertShowed";
            // One-time notice: the flag is saved only when OK is pressed, so cancelling shows the
            // notice again on the next scan.
            if (!pref.getBoolean(prefKey, false)) {
                final EdoDialog dialog = new EdoDialog(activityContext, false);
                dialog.setTitle(R.string.cameraScan);
                dialog.setMessage(R.string.textConversionAlert);

                dialog.setPositiveButtonText(R.string.ok);
                dialog.setOnPositiveClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        pref.put(prefKey, true);
                        startScan();
                    }
                });
                dialog.setNegativeButtonText(R.string.cancel);
                dialog.setOnNegativeClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            } else {
                startScan();
            }
        }
    }

    public void startScan() {
        if (mChatBoxEventListener != null) {
            mChatBoxEventListener.scan();
        }
    }

    public void eventAction() {
        // The page date is kept in UTC, so it is converted to a local date before the event editor
        // opens.
        Long eventDate = MSDate.convertUTCDateToLocalDate(mPageDate);
        EventEditorActivity.start(activityContext, eventDate, null);
    }

    public void projectAction() {
        if (mChatBoxEventListener != null) {
            EContainerDAO containerDAO = new EContainerDAO();
            // Without a home container, tapping New Project does nothing; otherwise newProject is
            // requested only through AgendaUI.runPremiumFeatureWithCount, with the home
            // container's project count.
            EContainer homeContainer = (EContainer) containerDAO.homeQuery(activityContext.getDB()).findFirst();
            if (homeContainer != null) {
                int itemCount = Lists.size(homeContainer.getProjects());
                String item = "Projects";
                AgendaUI.runPremiumFeatureWithCount(activityContext, item, itemCount, 1, new Runnable() {
                    @Override
                    public void run() {
                        mChatBoxEventListener.newProject();
                    }
                });
            }
        }
    }

    public void taskPickerAction() {
        if (mChatBoxEventListener != null) {
            mChatBoxEventListener.newTask();
        }
    }

    public void todoListAction() {
        if (mChatBoxEventListener != null) {
            AgendaUI.runPremiumFeature(activityContext, "addTodoListToPage", new Runnable() {
                @Override
                public void run() {
                    mChatBoxEventListener.newTodoList();
                }
            });
        }
    }

    public void noteAction() {
        if (mChatBoxEventListener != null) {
            AgendaUI.runPremiumFeature(activityContext, "addNoteToPage", new Runnable() {
                @Override
                public void run() {
                    mChatBoxEventListener.newNote();
                }
            });
        }
    }

    /**
     * The listener can be set after construction; until then every listener call is skipped, and
     * picker actions go ahead without the pickersWillAppear check.
     */
    public void setChatBoxEventListener(ChatBoxEventListener listener) {
        mChatBoxEventListener = listener;
    }
}
