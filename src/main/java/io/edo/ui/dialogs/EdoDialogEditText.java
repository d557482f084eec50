/*
 * Collects a line of text in an EdoDialog with OK and Cancel. An optional message appears above
 * the field inside the inflated layout, not in the builder's message area. init inflates the
 * message view and the field, setAllViews fills the field with defaultText and re-applies the
 * stored editor action listener, and getEditTextText reads the result. Each setter stores its
 * value and also applies it to the field when the field exists.
 */
package io.edo.ui.dialogs;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sydalio.android.Sydalio;

import io.edo.edomobile.R;
import io.edo.ui.utils.ETheme;

public class EdoDialogEditText extends EdoDialog {
    View view;
    TextView tv_message;
    EditText et_text;
    TextView.OnEditorActionListener onEditorActionListener;
    String defaultText = null;
    String defaultHint = null;

    public EdoDialogEditText(Activity ctx, String defaultText) {
        super(ctx, false);
        this.defaultText = defaultText;

    }

    /**
     * Overrides the base so the message lands in tv_message. The base setAllViews calls this
     * during show(), so a message set earlier is still displayed. A null message leaves
     * tv_message's visibility as the layout defines it.
     */
    @Override
    public void setMessage(String text) {
        this.text = text;
        if (tv_message != null && this.text != null) {
            tv_message.setVisibility(View.VISIBLE);
            Sydalio.setText(tv_message, this.text);

        }
    }

    @Override
    public void setMessage(int textId) {
        this.text = Sydalio.getStringNoDefaultValue(context.getResources(), textId);
        if (tv_message != null && this.text != null) {
            tv_message.setVisibility(View.VISIBLE);
            Sydalio.setText(tv_message, this.text);
        }
    }

    @Override
    protected void init() {
        // Inflated in init, which EdoDialog runs from its constructor, so the views exist before
        // any setter is called.
        view = getInflater().inflate(R.layout.tv_msg_et_text,
            null);
        tv_message = (TextView) view.findViewById(R.id.tv_message);
        et_text = (EditText) view.findViewById(R.id.et_text);
        ETheme.setThemeColors(et_text);
        super.init();
    }

    @Override
    protected void setAllViews() {
        super.setAllViews();
        // Replaces whatever the field holds with defaultText at each show(); setEditTextText keeps
        // defaultText in step with the field.
        Sydalio.setText(et_text, defaultText);
        setOnEditorActionListener(onEditorActionListener);

        // Reached only when an earlier show() created alert. Clearing the flags lets the field
        // take keyboard input, and the soft input mode asks for the keyboard to show.
        if (alert != null) {
            alert.getWindow()
                .clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alert.getWindow()
                .setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public View getView() {
        return view;
    }

    public String getEditTextText() {
        if (et_text != null)
            return et_text.getText()
                .toString();
        else
            return defaultText;
    }

    public void setEditTextText(String defaultName) {

        this.defaultText = defaultName;
        if (et_text != null)
            Sydalio.setText(et_text, this.defaultText);
    }

    /**
     * setAllViews does not re-apply the hint; it is set on the field immediately, and the field
     * exists once init has run.
     */
    public void setEditTextHint(String defaultName) {

        this.defaultHint = defaultName;
        if (et_text != null) {
            Sydalio.setHint(et_text, this.defaultHint);
        }
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
        this.onEditorActionListener = onEditorActionListener;
        if (et_text != null) {
            et_text.setOnEditorActionListener(onEditorActionListener);
        }
    }

}
