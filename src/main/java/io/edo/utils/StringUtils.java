package io.edo.utils;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Null-safe text checks and joins; Strings extends this, so they are called as Strings.x.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(CharSequence text) {
        return isEmpty(text) || text.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }

    /**
     * True when no argument is null or empty.
     */
    public static boolean isNoneEmpty(CharSequence... texts) {
        for (CharSequence text : texts) {
            if (isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Items joined with ", ", as in "Mon, Tue".
     */
    public static String join(Collection<?> items) {
        return join(items, ", ");
    }

    public static String join(Collection<?> items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * Like String.substring, with the bounds clamped to the text: ("abc", 0, 15) gives "abc". Null
     * gives null.
     */
    public static String substring(String text, int start, int end) {
        if (text == null) {
            return null;
        }
        end = Math.min(end, text.length());
        start = Math.max(start, 0);
        return start < end ? text.substring(start, end) : "";
    }

    /**
     * Ordinal comparison where null sorts before any text.
     */
    public static int compare(String text1, String text2) {
        if (text1 == null || text2 == null) {
            return text1 == text2 ? 0 : (text1 == null ? -1 : 1);
        }
        return text1.compareTo(text2);
    }
}
