package com.welneria.framework.gui.search;

import com.welneria.framework.gui.quicksearch.MatchRange;
import com.welneria.framework.gui.quicksearch.SearchMatcher;

/**
 * The text a quick search looks for, with '*' wildcards, and whether case matters.
 */
public class SearchPattern {
    private final String text;
    private final boolean caseSensitive;

    public SearchPattern(String text, boolean caseSensitive) {
        this.text = text;
        this.caseSensitive = caseSensitive;
    }

    public String getText() {
        return text;
    }

    /**
     * The first match of this pattern in the given text; the range is not valid when nothing matches.
     */
    public MatchRange findRange(String s) {
        // SearchMatcher reads its flag the other way round: true ignores case.
        return SearchMatcher.findRange(s, text, null, !caseSensitive);
    }
}
