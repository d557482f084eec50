/*
 * Shows a full-screen text field, pre-filled with an old text, and passes the entered text to a
 * listener when the save button is tapped. Callers use start, which keeps the listener in a static
 * field and passes the old text as an extra. onCreate themes the views, fills the field and opens
 * the keyboard. It also sets up three ways to close: the keyboard closing, a tap on the top area,
 * or a completed pull on the PullBackLayout. Saving closes the keyboard and notifies the listener,
 * but does not finish the activity itself.
 */
package io.edo.edomobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.sydalio.android.Sydalio;

import io.edo.ui.utils.ETheme;
import io.edo.ui.utils.Views;
import io.edo.utils.Colors;
import io.edo.utils.KeyboardListener;
import io.edo.utils.KeyboardUtils;

import ooo.oxo.library.widget.PullBackLayout;

public class InputActivity extends BaseActivity implements PullBackLayout.Callback {


    public static final String EXTRA_OLD_TEXT = "oldText";

    /** Static **/
    private static NewTextListener mNewTextListener;

    /**
     * Replaces any listener from a previous call; FLAG_ACTIVITY_NEW_TASK allows starting from a
     * Context that is not an Activity.
     */
    public static void start(Context context, String oldText, NewTextListener newTextListener) {
        InputActivity.mNewTextListener = newTextListener;
        Intent intent = new Intent(context, InputActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(InputActivity.EXTRA_OLD_TEXT, oldText);
        context.startActivity(intent);
    }

    /*
     * Interface
     */
    public interface NewTextListener {
        void onNewText(String text);
    }

    // UI
    @BindView(R.id.puller) // butterknife
    public PullBackLayout puller;
    @BindView(R.id.ll_container) // butterknife (container)
    public LinearLayout llContainer;
    @BindView(R.id.ll_input_top) // butterknife
    public LinearLayout llInputTop;
    @BindView(R.id.et_text) // butterknife
    public EditText etText;
    @BindView(R.id.ib_footer_1) // butterknife
    public ImageButton btFooter1;
    @BindView(R.id.ib_footer_2) // butterknife
    public ImageButton btFooter2;
    @BindView(R.id.bt_save) // butterknife
    public ImageButton btSave;
    @BindView(R.id.tv_footer) // butterknife
    public TextView tvFooter;

    /**
     * Text passed in through EXTRA_OLD_TEXT, or null when none was given.
     */
    String oldText = null;

    // LIFE CYCLE
    // *********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // no animation
        overridePendingTransition(0, 0);

        // onCreate
        super.onCreate(savedInstanceState);

        // The theme is applied right after the layout is set, before the field is filled from the
        // extras.
        setContentView(R.layout.activity_input);

        // load style and init UI
        loadUITheme();

        if(getIntent()!=null && getIntent().getExtras()!=null) {
            oldText = getIntent().getExtras().getString(EXTRA_OLD_TEXT, null);
            // Only a non-null old text is written, so the field otherwise stays empty and shows
            // its hint.
            if(oldText!=null) {
                Sydalio.setText(etText, oldText);
            }
        }

        // manage keyboard
        KeyboardUtils.setListener(c, new KeyboardListener() {
            // Opening the keyboard needs no action; only its closing matters here.
            @Override
            public void onKeyboardOpen(int height) {
            }

            // Closing the keyboard finishes the activity, so dismissing input also dismisses the
            // screen without saving.
            @Override
            public void onKeyboardClose() {
                // close activity
                supportFinishAfterTransition();

            }
        });

        // on pull complete to close
        puller.setCallback(this);

        // A tap on the area above the input closes the activity without saving.
        llInputTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close activity
                supportFinishAfterTransition();
            }
        });


        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save(v);
            }
        });


        // The keyboard is opened last, after the close listener and callbacks are in place.
        KeyboardUtils.openKeyboard(etText);

    }

    // EVENTS
    // *********************************************************************************************
    public void save(View view) {

        // The keyboard is closed before the listener is notified; the activity is not finished in
        // this method.
        KeyboardUtils.closeKeyboard(this);

        if(mNewTextListener !=null) {
            // An EditText with null content passes null to the listener rather than an empty
            // string.
            mNewTextListener.onNewText( etText.getText()!=null? etText.getText().toString() : null );
        }

    }

    // PULL BACK
    // *********************************************************************************************
    @Override
    public void onPull(float v) {
        // None
    }

    @Override
    public void onPullStart() {
        // None
    }

    @Override
    public void onPullCancel() {
        // None
    }

    /**
     * Of the pull callbacks only a completed pull acts, closing without saving.
     */
    @Override
    public void onPullComplete() {
        // close activity
        supportFinishAfterTransition();
    }


    // THEME
    // *********************************************************************************************

    /**
     * THEME: Load the theme
     */
    @Override
    public void loadUITheme() {

        // -- ACTIVITY

        if (llInputTop!=null) {
            // The top area is given the edo_black_40_transparent color only when the theme is not
            // light; a light theme keeps its layout color.
            if(!ETheme.isLight()) {
                llInputTop.setBackgroundColor(Colors.get(R.color.edo_black_40_transparent));
            }
        }

        // Only llContainer is null-checked, yet etText, btFooter1, btFooter2 and tvFooter are
        // styled inside the same block.
        if(llContainer!=null) {

            // -- set colors
            llContainer.setBackgroundColor(ETheme.widgetBackgroundColor);
            etText.setBackgroundColor(ETheme.widgetBackgroundColor);

            Views.setTintColor(etText, ETheme.tintColor);
            etText.setHintTextColor(ETheme.placeholderColor);


            // The footer icon variant is chosen by whether the theme is light.
            btFooter1.setImageResource( ETheme.isLight() ? R.mipmap.ic_chat_color : R.mipmap.ic_chat_color_w);

            Views.setTintColor(btFooter1, ETheme.barItemTintColor);
            Views.setTintColor(btFooter2, ETheme.barItemTintColor);
            tvFooter.setTextColor(ETheme.barItemTintColor);
        }

    }

    /**
     * Overridden as a no-op, so calls to setBackgroundColor do not change this screen.
     */
    @Override
    public void setBackgroundColor(int color) {
        // ignored
    }


    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.transparent;
    }

    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Sydalio.wrap(base));
    }

}
