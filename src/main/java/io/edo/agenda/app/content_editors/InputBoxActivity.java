/*
 * Lets the user quickly enter a task or a web link in a transparent overlay on top of the current
 * screen. The kind of content, and whether date and time can be picked, arrive as intent extras
 * that onCreate reads before the superclass sets up the editor. For tasks most work is handed to
 * the task editor superclass; links are checked here and passed on. A new item goes to a static
 * listener if one was registered, and the overlay then closes. Closing the keyboard, tapping the
 * top strip or pulling the layout back all finish the activity, except while it is paused.
 */
package io.edo.agenda.app.content_editors;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.agenda.R;
import io.edo.agenda.ui.adapters.OptionsAdapter;
import io.edo.db.ELinks;
import io.edo.db.EResource;
import io.edo.edomobile.BaseActivity;
import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Icons;
import io.edo.ui.utils.Toasts;
import io.edo.ui.utils.Views;
import io.edo.ui.views.TextViews;
import io.edo.utils.Colors;
import io.edo.utils.Images;
import io.edo.utils.KeyboardListener;
import io.edo.utils.KeyboardUtils;
import io.edo.utils.MSDate;
import io.edo.utils.Strings;

import ooo.oxo.library.widget.PullBackLayout;

public class InputBoxActivity extends TaskEditorActivity implements PullBackLayout.Callback {

    public static final String EXTRA_SELECTABLE_DATE = "selectableDate";
    public static final String EXTRA_SELECTABLE_TIME = "selectableTime";
    public static final String EXTRA_KIND = "kind";

    @BindView(R.id.fl_input_time)
    public FrameLayout flTime;

    @BindView(R.id.puller)
    public PullBackLayout puller;
    @BindView(R.id.ll_container)
    public LinearLayout llContainer;
    @BindView(R.id.ll_input_top)
    public LinearLayout llInputTop;
    @BindView(R.id.iv_input_time)
    public ImageView ivTime;
    @BindView(R.id.ib_input_color)
    public ImageButton btColor;
    @BindView(R.id.tv_input_time)
    public TextView tvTime;
    @BindView(R.id.tv_input_date)
    public TextView tvDate;

    /**
     * Static, so it outlives any one instance. Each getIntentActivity call replaces it, and the
     * widget intent sets it to null, so the most recent launch decides where new content goes.
     */
    private static NewContentListener mNewContentListener;

    /**
     * Defaults used when the intent has no extras: both pickers enabled and a task editor.
     */
    boolean selectableDate = true;
    boolean selectableTime = true;
    String kind = "edo#task";

    /**
     * Decides whether the next keyboard close finishes the activity or reopens the keyboard.
     * onPause sets it to false, and every keyboard close sets it back to true.
     */
    boolean closeNextTimeKeyboardWillDismiss = true;

    public interface NewContentListener {
        void onNewContent(Long mPageDate, EResource mContent);
    }

    public static void start(Context context, String kind, long pageDate, boolean selectableDate, boolean selectableTime, NewContentListener listener) {
        start(context, kind, pageDate, null, null, selectableDate, selectableTime, listener);
    }

    /**
     * parentId and contentId may be null; the shorter overload passes null for both.
     */
    public static void start(Context context, String kind, long pageDate, String parentId, String contentId, boolean selectableDate, boolean selectableTime, NewContentListener listener) {
        context.startActivity(getIntentActivity(context, kind, pageDate, parentId, contentId, selectableDate, selectableTime, listener));
    }

    public static Intent getIntentForWidget(Context context) {
        // Widget launch: a task for today's page date with both pickers enabled and no listener,
        // so addContent hands the task to the superclass.
        return getIntentActivity(context, "edo#task", EResource.convertToPageDate(System.currentTimeMillis()), null, null,true, true, null);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.activity_input_box;
    }

    /**
     * Registering the listener is a side effect of building the intent, not of starting it, so
     * merely building an intent also replaces any earlier listener.
     */
    public static Intent getIntentActivity(Context context, String kind, long pageDate, String parentId, String contentId, boolean selectableDate, boolean selectableTime, NewContentListener listener) {
        mNewContentListener = listener;
        Intent intent;
        intent = new Intent(context, InputBoxActivity.class);
        // NEW_TASK lets this be started from a non-activity context such as the widget.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PAGE_DATE", pageDate);
        intent.putExtra("CONTENT_PARENT_ID", parentId);
        intent.putExtra("CONTENT_ID", contentId);
        intent.putExtra(EXTRA_SELECTABLE_DATE, selectableDate);
        intent.putExtra(EXTRA_SELECTABLE_TIME, selectableTime);
        intent.putExtra(EXTRA_KIND, kind);
        return intent;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Passing 0, 0 turns off the enter animation so the overlay appears at once.
        overridePendingTransition(0, 0);

        // The extras are read before super.onCreate, so these fields already hold the launch
        // values throughout super.onCreate. If there are no extras, the field defaults stay in
        // place.
        if (getIntent() != null && getIntent().getExtras() != null) {
            selectableDate = getIntent().getExtras().getBoolean(EXTRA_SELECTABLE_DATE, true);
            selectableTime = getIntent().getExtras().getBoolean(EXTRA_SELECTABLE_TIME, true);
            kind = getIntent().getExtras().getString(EXTRA_KIND, "edo#task");
        }

        super.onCreate(savedInstanceState);

        loadUITheme();

        KeyboardUtils.setListener(c, new KeyboardListener() {
            @Override
            public void onKeyboardClose() {
                // An ordinary keyboard dismissal closes the overlay. After a pause the flag is
                // false, so the keyboard is reopened on etText instead, and the following close
                // will finish again.
                if (closeNextTimeKeyboardWillDismiss) {
                    supportFinishAfterTransition();
                } else
                    KeyboardUtils.openKeyboard(etText);
                closeNextTimeKeyboardWillDismiss = true;
            }

            @Override
            public void onKeyboardOpen(int keyboardHeight) {
            }
        });

        puller.setCallback(this);

        llInputTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });

        // Links get plain single-line text input instead of whatever input type etText had before.
        if ("edo#link".equals(kind)) {
            etText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        KeyboardUtils.openKeyboard(etText);
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeNextTimeKeyboardWillDismiss = false;
    }

    @Override
    public void setupCheck() {
    }

    /**
     * Only edo#task and edo#link are handled; any other kind makes save do nothing. For a link,
     * the keyboard is closed first. If Strings.validateWebLink returns null, or the text itself is
     * null, the user sees the same toast and nothing is added.
     */
    @Override
    public void save(View view) {
        if ("edo#task".equals(kind)) {
            super.save(view);
        } else if ("edo#link".equals(kind)) {
            KeyboardUtils.closeKeyboard(this);
            if (etText.getText() != null) {
                String url = Strings.validateWebLink(etText.getText().toString());
                if (url != null)
                    addContent(ELinks.create(null, url));
                else
                    Toasts.show(Strings.get(R.string.pleaseEnterALink), Toasts.Duration.LONG);
            } else
                Toasts.show(Strings.get(R.string.pleaseEnterALink), Toasts.Duration.LONG);
        }
    }

    @Override
    public void addContent(EResource content) {
        // With a listener, the content is only forwarded and the overlay finishes; the superclass
        // never sees it. Without one, only tasks reach super.addContent and other kinds are not
        // stored here.
        if (mNewContentListener != null) {
            mNewContentListener.onNewContent(mPageDate, content);
            supportFinishAfterTransition();
        } else {
            if ("edo#task".equals(kind)) {
                super.addContent(content);
            }
        }
    }

    @Override
    public void setupSTT() {
    }

    @Override
    public void setupList() {
        reloadList();
    }

    /**
     * For non-task kinds the color, time and date controls are made INVISIBLE rather than GONE, so
     * the layout keeps their space. Their click listeners are cleared so the hidden views cannot
     * react to taps.
     */
    @Override
    public void reloadList() {
        if ("edo#task".equals(kind)) {
            loadColor();
            loadDay();
            loadTime();
        } else {
            btColor.setVisibility(View.INVISIBLE);
            btColor.setOnClickListener(null);

            flTime.setVisibility(View.INVISIBLE);
            flTime.setOnClickListener(null);

            tvDate.setVisibility(View.INVISIBLE);
            tvDate.setOnClickListener(null);
        }
    }

    /**
     * For links, the editor is prefilled from the first clipboard item only when that item has
     * text that is non-empty and passes Strings.isWebUrl. The link hint is set either way.
     */
    @Override
    public void setupText() {
        super.setupText();
        if ("edo#link".equals(kind)) {
            String link = null;
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence tmp = clipboard.getPrimaryClip().getItemAt(0).getText();
                if (tmp != null) {
                    link = tmp.toString();
                    if (Strings.isNotEmpty(link) && Strings.isWebUrl(link)) {
                        Sydalio.setText(etText, link);
                    }
                }
            }
            Sydalio.setHint(etText, R.string.writeALinkHere);
        }
    }


    @Override
    public void setupDate() {
        // Hides the date view and clears its listener, skipping the superclass setup entirely.
        if (!selectableDate) {
            tvDate.setVisibility(View.INVISIBLE);
            tvDate.setOnClickListener(null);
            return;
        }
        super.setupDate();
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDate();
            }
        });
    }

    /**
     * When the date can be picked: a non-null mPageDate is shown as text, with the date icon added
     * only if it is today; a null page date shows the "none" string and no icon. When it cannot be
     * picked, only the text color is dimmed.
     */
    @Override
    public OptionsAdapter.OptionItem loadDay() {
        if (selectableDate) {
            boolean isToday = false;
            if (mPageDate != null) {
                MSDate date = MSDate.fromUTC(mPageDate);
                isToday = date.isToday();
                Sydalio.setText(tvDate, date.toString());
            } else
                Sydalio.setText(tvDate, Strings.get(R.string.none));

            tvDate.setClickable(selectableDate);

            if (isToday) {
                // The light theme uses ic_chat_date and the dark theme uses ic_chat_date_w.
                tvDate.setCompoundDrawablesWithIntrinsicBounds(Images.getDrawable(ETheme.isLight() ? R.mipmap.ic_chat_date : R.mipmap.ic_chat_date_w), null, null, null);
            } else {
                tvDate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

        } else {
            tvDate.setTextColor(Colors.get(R.color.tintColorPrimaryVeryLight));
        }
        return dateItem;
    }

    @Override
    public void setupTime() {
        // Hides the time control and clears the listeners on the frame and both of its children,
        // skipping the superclass setup entirely.
        if (!selectableTime) {
            flTime.setVisibility(View.INVISIBLE);
            flTime.setOnClickListener(null);
            ivTime.setOnClickListener(null);
            tvTime.setOnClickListener(null);
            return;
        }
        super.setupTime();
        // A single listener is attached to the frame, the icon and the text, so a tap anywhere on
        // the time control opens the time picker.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTime();
            }
        };
        flTime.setOnClickListener(listener);
        ivTime.setOnClickListener(listener);
        tvTime.setOnClickListener(listener);
        TextViews.setDefaultBoldTypeface(tvTime);
    }

    @Override
    public OptionsAdapter.OptionItem loadTime() {
        // With no start time only the clock icon shows; once a start time is set, the icon is
        // hidden and its time string is shown instead.
        if (mStartDate == null) {
            tvTime.setVisibility(View.GONE);
            ivTime.setVisibility(View.VISIBLE);
        } else {
            tvTime.setVisibility(View.VISIBLE);
            ivTime.setVisibility(View.GONE);

            String time = new MSDate(mStartDate.longValue()).getTimeString();
            Sydalio.setText(tvTime, time);
        }
        return timeItem;
    }

    @Override
    public void setupColor() {
        super.setupColor();
        btColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectColor(view);
            }
        });
    }

    @Override
    public OptionsAdapter.OptionItem loadColor() {
        btColor.setImageBitmap(Icons.colorOptionIcon(mSelectedColor));
        return colorItem;
    }

    /**
     * Left empty so the status bar and background colors the superclass would set are not applied
     * to the transparent overlay.
     */
    @Override
    public void setStatusBarColor(int color) {

    }

    @Override
    public void setBackgroundColor(int color) {
    }

    /**
     * While paused, finish requests are ignored, so keyboard or pull callbacks that arrive during
     * a pause do not close the overlay.
     */
    @Override
    public void supportFinishAfterTransition() {
        if (!isPaused)
            super.supportFinishAfterTransition();
    }

    @Override
    public void onPullStart() {

    }

    @Override
    public void onPull(float progress) {

    }

    @Override
    public void onPullCancel() {

    }

    /**
     * Pulling the layout all the way back closes the overlay. Start, progress and cancel are
     * ignored.
     */
    @Override
    public void onPullComplete() {
        supportFinishAfterTransition();
    }

    @Override
    public BaseActivity.ActivityStyle getActivityStyleType() {
        return BaseActivity.ActivityStyle.transparent;
    }

    @Override
    public void loadUITheme() {
        super.loadUITheme();
        // The null checks let this run even when no views are bound. Inside the llContainer block,
        // btColor, ivTime and tvTime are used without checks, since the binding assigns every view
        // together.
        if (llInputTop != null && !ETheme.isLight())
            llInputTop.setBackgroundColor(Colors.get(R.color.edo_black_40_transparent));
        if (llContainer != null) {
            // Tasks use the main background and theme colors for etText. Other kinds use the
            // widget background, tint and placeholder colors, and only when etText is non-null.
            if ("edo#task".equals(kind)) {
                llContainer.setBackgroundColor(ETheme.backgroundColor);
                ETheme.setThemeColors(etText, true);
            } else if (etText != null) {
                llContainer.setBackgroundColor(ETheme.widgetBackgroundColor);
                etText.setBackgroundColor(ETheme.widgetBackgroundColor);
                Views.setTintColor(etText, ETheme.tintColor);
                etText.setHintTextColor(ETheme.placeholderColor);
            }

            btColor.setImageDrawable(Images.getColoredDrawable(R.mipmap.ic_chat_color, ETheme.barItemTintColor));

            Views.setTintColor(ivTime, ETheme.barItemTintColor);
            tvTime.setTextColor(ETheme.barItemTintColor);
            Views.setTintColor(tvDate, ETheme.barItemTintColor);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // wrap the context with Sydalio
        super.attachBaseContext(Sydalio.wrap(newBase));
    }
}
