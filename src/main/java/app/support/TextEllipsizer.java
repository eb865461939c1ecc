/*
 * Cuts text to a given number of characters and appends a single ellipsis character.
 */
package app.support;

import android.text.TextUtils;

public class TextEllipsizer {
    public static String ellipsize(int characterCount, String text) {
        // Null and empty text are returned unchanged.
        if (TextUtils.isEmpty(text)) return text;

        // Text exactly characterCount long is also cut and suffixed: "abcde" with 5 gives
        // "abcde…", while "abcd" with 5 is returned as is.
        if (text.length() >= characterCount)
            return text.substring(0, characterCount) + "\u2026";
        else
            return text;
    }
}
