/*
 * Lets the user pick a color either by dragging in a ColorPickerView or by typing hex digits into
 * a text field. The two inputs are kept in sync. On confirmation the color is saved for an index
 * through EUserDAO and handed to a listener. Callers go through start, which stores the listener
 * statically and passes the index and previous color as extras; onCreate reads them, wires the
 * two-way sync and sets the starting color. The flags isFromColor and isFromText stop each side's
 * update from being fed straight back into the other.
 */
package io.edo.edomobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindView;

import com.sydalio.android.Sydalio;
import com.rarepebble.colorpicker.ColorObserver;
import com.rarepebble.colorpicker.ColorPickerView;
import com.rarepebble.colorpicker.ObservableColor;

import io.edo.db.EUserDAO;
import io.edo.utils.Colors;
import io.edo.utils.Strings;

public class CustomColorPickerActivity extends BaseActivity {

    public static final String EXTRA_OLDCOLOR = "oldColor";
    public static final String EXTRA_INDEX = "index";
    public static final String DEFAULT_COLOR_HEX = "#688cff";

    // -- listener
    public interface Listener {
        void onNewColor(String colorHexString);
    }
    /**
     * Kept in a static field rather than in the Intent; each call to start replaces the previous
     * listener, and the reference stays set after the activity finishes.
     */
    private static Listener mListener;

    // -- vars
    int index = 0;

    // -- ui
    @BindView(R.id.colorPicker) ColorPickerView colorPicker;
    @BindView(R.id.et_color) EditText etColor;
    @BindView(R.id.bt_done) ImageButton btDone;

    // -- vars
    String oldColorHex = null;
    /**
     * Set just before the picker writes the text field, so the resulting onTextChanged is skipped
     * instead of being parsed back into the picker; it starts as true.
     */
    boolean isFromColor = true;
    /**
     * Set just before typed text moves the picker, so the resulting updateColor does not rewrite
     * the text field the user is typing in.
     */
    boolean isFromText = false;


    public static void start(Context context, int index, String oldColorHex, Listener listener) {
        CustomColorPickerActivity.mListener = listener;
        Intent intent = new Intent(context, CustomColorPickerActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets start be called with a Context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_OLDCOLOR, oldColorHex);
        context.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // no animation
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_color_picker);

        if (getIntent() != null && getIntent().getExtras() != null) {
            index = getIntent().getExtras().getInt(EXTRA_INDEX, 0);
            oldColorHex = getIntent().getExtras().getString(EXTRA_OLDCOLOR);
        }

        etColor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(isFromColor) {
                    isFromColor = false;
                }
                else {
                    if(etColor.getText()!=null) {
                        // The field holds the hex digits without the leading '#', so it is added
                        // back before parsing: typing 688cff parses "#688cff". A parse result of 0
                        // leaves the picker unchanged.
                        final int color = Colors.fromHex("#" + etColor.getText().toString());
                        if (color != 0) {
                            c.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isFromText = true;
                                    colorPicker.setCurrentColor(color);
                                }
                            });
                        }
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        colorPicker.addColorObserver(new ColorObserver() {
            @Override
            public void updateColor(ObservableColor observableColor) {
                final int color = observableColor.getColor();
                if(isFromText) {
                    isFromText = false;
                }
                else {
                    final String colorHex = Colors.toHex(color);
                    c.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isFromColor = true;
                            // The '#' is stripped so the field holds only the digits that
                            // onTextChanged prefixes again.
                            Sydalio.setText(etColor, colorHex.replace("#", ""));
                        }
                    });
                }
            }
        });
        // The picker's own alpha and hex controls are hidden, leaving the EditText as the only hex
        // input.
        colorPicker.showAlpha(false);
        colorPicker.showHex(false);

        // Falls back to DEFAULT_COLOR_HEX when no previous color was passed; the observer is
        // registered above, before this first color is set.
        if(oldColorHex!=null) {
            final int color = Colors.fromHex(oldColorHex);
            colorPicker.setCurrentColor(color);
        }
        else {
            final int color = Colors.fromHex(DEFAULT_COLOR_HEX);
            colorPicker.setCurrentColor(color);
        }


        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved value is whatever color the picker holds at tap time, not the raw
                // text, so typed text that parsed to 0 has no effect on the result.
                String colorHex = Colors.toHex(colorPicker.getColor());
                onColorSelected(colorHex);
            }
        });



    }

    // --  events
    /**
     * On color selected, saves the custom color, notifies the listener and finishes.
     * @param colorHex hex color, e.g. #688cff
     */
    public void onColorSelected(String colorHex) {
        // An empty hex string skips saving and notifying, but the activity still finishes.
        if(Strings.isNotEmpty(colorHex)) {
            // Stored under the index received in the extras, which is 0 when none was given.
            new EUserDAO().setCustomColor(getDB(), index, colorHex, null);
            if (mListener != null)
                mListener.onNewColor(colorHex);
        }
        finish();
    }

    @Override
    public void setTransparentStatusBarColorOnly() {
        // None
    }

    @Override
    public boolean forceDarkTheme() {
        return true;
    }

    @Override
    public ActivityStyle getActivityStyleType() {
        return ActivityStyle.gallery;
    }


    @Override protected void attachBaseContext(Context base) {
        super.attachBaseContext(Sydalio.wrap(base));
    }
}
