package io.edo.utils;

/**
 * Told by KeyboardUtils when the soft keyboard opens, with its height in pixels, and when it
 * closes.
 */
public interface KeyboardListener {
    void onKeyboardOpen(int keyboardHeight);

    void onKeyboardClose();
}
