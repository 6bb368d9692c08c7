/*
 * Word tests: blank means null or whitespace only, and Latin means ASCII letters only.
 */
package com.symevia.nnpredict.engine.util;

public class WordUtil {

    public static boolean isBlank(String word) {
        // trim removes only chars up to U+0020, so a full-width space U+3000 is not blank.
        return word == null || word.trim().isEmpty();
    }

    /**
     * True for a word made only of ASCII letters, e.g. "hello".
     */
    public static boolean isLatinWord(String word) {
        if (word == null || word.isEmpty()) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                return false;
            }
        }
        return true;
    }
}
