package com.symevia.nnpredict.engine.nlu.pattern.result;

import com.symevia.nnpredict.pattern.model.PatternDef;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the pattern file. The key is split into elements, one per bracketed element or run
 * of literal text: "[D:date]开会[W:0-9]" gives "[D:date]", "开会", "[W:0-9]".
 */
public class PatternInfo extends PatternDef {
    public String slotName;
    public String defaultTag;
    public String intent;
    public String extra;
    // one '0' or '1' per suffix; '1' marks the suffix as a slot
    public char[] slotFlags;

    public PatternInfo(String key) {
        List<String> parts = new ArrayList<String>();
        int i = 0;
        while (i < key.length()) {
            int end;
            if (key.charAt(i) == '[') {
                end = key.indexOf(']', i);
                // An unclosed '[' takes the rest of the key as one element: "开会[W" gives "开会",
                // "[W".
                end = end < 0 ? key.length() : end + 1;
            } else {
                // A literal run ends at the next '['; a stray ']' stays in the literal text.
                end = key.indexOf('[', i);
                if (end < 0) {
                    end = key.length();
                }
            }
            parts.add(key.substring(i, end));
            i = end;
        }
        elements = parts.toArray(new String[0]);
    }

    public boolean isConsistent() {
        // There must be exactly one flag per element. Null flags or a different count make the
        // pattern inconsistent.
        return slotFlags != null && slotFlags.length == elements.length;
    }
}
