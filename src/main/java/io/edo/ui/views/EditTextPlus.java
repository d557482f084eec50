/*
 * An AppCompatEditText that compares each new text length with the last length it recorded to tell
 * shrinking from growing. It reports shrinks as onDel and a newly appended trailing newline as
 * onEnter to a single OnKeyboardEventListener. Changes are then forwarded as onTextChange, either
 * directly or through a Debouncer that reposts to the UI thread. A one-shot flag lets one change
 * pass unreported, and it starts set.
 */
package io.edo.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.sydalio.android.Sydalio;

import io.edo.utils.Debouncer;

/**
 * This class extends {@link AppCompatEditText} adds events and properties to trigger events for
 * Enter-Key and DEL-key pressed and keeps count of last typed textsize.
 */

public class EditTextPlus extends AppCompatEditText {
    /**
     * Length at the last processed change; it is not updated when a change is skipped by the flag
     * or when Enter is consumed.
     */
    int lastLength = 0;
    /**
     * Consumed by the next onTextChanged, which then returns early without updating lastLength or
     * lastChar.
     */
    boolean ignoreNextTextChange = true;
    Debouncer onTextChangeDebouncer = null;
    Character lastChar;

    public interface OnKeyboardEventListener {
        boolean onEnter();
        void onDel(CharSequence text);
        void onTextChange(CharSequence text, Character lastChar);
    }
    public EditTextPlus(Context context) {
        super(context);
        init(context);
    }
    public EditTextPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public EditTextPlus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private OnKeyboardEventListener mOnKeyPressListener;
    private void init(Context context) {

    }
    /**
     * The flag is set before the text is written, so the onTextChanged this call causes returns
     * early.
     */
    public void setTextWithoutTriggerTextChange(CharSequence text) {
        this.ignoreNextTextChange = true;
        Sydalio.setText(this, text);
    }
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        int lengthCurrent = text.length();
        if(this.ignoreNextTextChange){
            this.ignoreNextTextChange = false;
            return ;
        }

        // Null for empty text; otherwise the final character, which is compared with '\n' to
        // detect Enter.
        Character currentChar = (text.length() > 0) ? text.charAt(text.length() - 1) : null;
        // Any shrink counts as a delete, including replacing a selection with shorter text. After
        // onDel, execution falls through, so onTextChange is also sent.
        if (lastLength > lengthCurrent) { // pressed DEL
            if(mOnKeyPressListener != null) {
                mOnKeyPressListener.onDel(text);
            }
        } else if (lastLength < lengthCurrent && (Character.valueOf('\n').equals(currentChar))) { // pressed Enter
            if(mOnKeyPressListener != null){
                // drop the trailing \n if the listener consumed the enter
                boolean remove;
                remove = mOnKeyPressListener.onEnter();
                if(remove){
                    // Strips the newline and moves the cursor to the end. The return skips
                    // recording the new length and sending onTextChange for the text that held the
                    // newline.
                    Sydalio.setText(this, text.subSequence(0, text.length()-1));
                    if(this.getText().length() > 0)
                        this.setSelection(this.getText().length());
                    return;
                }
            }
        }
        this.lastChar = currentChar;
        lastLength = lengthCurrent;
        sendOnTextChange(text, this.lastChar);
    }
    public void setOnKeyPressListener(OnKeyboardEventListener listener, long deboucingTImeout){
        this.mOnKeyPressListener = listener;
        // A negative timeout disables debouncing; zero or more creates a Debouncer.
        this.onTextChangeDebouncer = (deboucingTImeout >= 0) ? new Debouncer(deboucingTImeout) : null;
    }
    public void setOnKeyPressListener(OnKeyboardEventListener listener) {
        this.mOnKeyPressListener = listener;
        this.onTextChangeDebouncer = null;
    }
    /**
     * With a debouncer, the callback is handed to it and then posted to the view, so the listener
     * runs on the UI thread. Without one, it runs synchronously inside onTextChanged.
     */
    private void sendOnTextChange(final CharSequence text, final Character lastChar){
        if(this.mOnKeyPressListener != null) {
            if(this.onTextChangeDebouncer != null) {
                this.onTextChangeDebouncer.call(new Runnable() {
                    @Override
                    public void run() {
                        // deliver the event on the UI thread
                        EditTextPlus.this.post(new Runnable() {
                            @Override
                            public void run() {
                                mOnKeyPressListener.onTextChange(text, lastChar);
                            }
                        });
                    }
                });
            } else {
                this.mOnKeyPressListener.onTextChange(text, lastChar);
            }
        }
    }
}
