// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor), written only with the members this project calls.
package com.jidesoft.editor;

import java.util.HashMap;
import java.util.Map;
import javax.swing.text.Segment;

/** Maps keywords to token ids, optionally ignoring case. */
public class KeywordMap {
    private final Map<String, Byte> map = new HashMap<>();
    private boolean ignoreCase;

    public KeywordMap(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void add(String keyword, byte id) {
        map.put(ignoreCase ? keyword.toLowerCase() : keyword, id);
    }

    /** The id of the word at offset (of length chars) in the segment's array, or 0 if it is no keyword. */
    public byte lookup(Segment text, int offset, int length) {
        if (length <= 0) {
            return 0;
        }
        String word = new String(text.array, offset, length);
        Byte id = map.get(ignoreCase ? word.toLowerCase() : word);
        return id == null ? 0 : id;
    }

    public boolean getIgnoreCase() {
        return ignoreCase;
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }
}
