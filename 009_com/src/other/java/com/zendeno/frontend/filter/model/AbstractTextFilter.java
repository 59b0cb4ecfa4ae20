/*
 * Base for text filters: stores the search text and options, compiles them into patterns with one
 * matcher per pattern, and tests strings against them with an optional exclude inversion.
 * Subclasses must call compilePatterns from their constructor once their own fields are set, since
 * until then matchesText accepts everything. Copies get fresh matchers but share patterns, text
 * and options with the source.
 */
package com.zendeno.frontend.filter.model;

import com.welneria.framework.text.FrameworkMessages;
import com.welneria.framework.util.StringUtils;
import com.welneria.framework.util.PatternUtil;
import com.welneria.framework.util.SearchOptions;
import com.zendeno.frontend.FrontendMessages;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractTextFilter<T> extends AbstractFilter<T> {

    private Pattern[] patterns;
    /**
     * Matchers hold per-match state, so each copy needs its own array; patterns can be shared.
     */
    private Matcher[] matchers;
    private String text;
    private SearchOptions options;

    public AbstractTextFilter(String text, SearchOptions searchOptions) {
        super(null);
        this.text = text;
        this.options = searchOptions;
    }

    protected void compilePatterns() {
        if (isLowercaseOnly()) {
            // Changes the options object passed to the constructor, so the caller sees the new
            // match mode too.
            options.setMatchMode(SearchOptions.MatchMode.EQUALS);
        }
        patterns = PatternUtil.compile(text, options);
        matchers = PatternUtil.createMatchers(patterns);
    }

    @Override
    public AbstractFilter<T> copy() {
        @SuppressWarnings("unchecked")
        AbstractTextFilter<T> filter = (AbstractTextFilter<T>) super.copy();
        filter.matchers = PatternUtil.createMatchers(patterns);
        return filter;
    }

    protected boolean isLowercaseOnly() {
        return false;
    }

    @Override
    public String getDescription() {
        String filterType = this.options.getMatchMode().toString().toLowerCase();
        String textTerm = "\"" + text + "\"";
        // Joins the match mode name in lower case, the quoted text and, when case sensitivity is
        // on, its abbreviation in parentheses.
        return filterType + " " + textTerm + getCaseSensitiveSuffix();
    }

    private String getCaseSensitiveSuffix() {
        String caseSensitive = "";
        if (this.options.isCaseSensitive()) {
            caseSensitive += " (" + FrameworkMessages.getString("case.sensitive.abbreviation") + ")";
        }
        return caseSensitive;
    }

    @Override
    public String getDescriptionForTagLabel() {
        // The description is cut to 50 with an ellipsis so tag labels stay short.
        return getLabel() + " " + StringUtils.truncateWithEllipsis(Objects.requireNonNull(getDescription()), 50);
    }

    protected boolean matchesText(String input) {
        if (matchers == null) {
            // Before compilePatterns has run, every input passes.
            return true;
        }
        input = normalize(input);
        // XOR with exclude: without exclude a match passes; with exclude only a miss passes.
        return PatternUtil.matchesAny(input, matchers) ^ this.options.isExclude();
    }

    /**
     * Hook for subclasses to reduce input before matching; the text is returned unchanged here.
     */
    protected String normalize(String text) {
        return text;
    }

    protected String wrapLabel(String label) {
        if (options.isExclude()) {
            // Exclude filters get their label wrapped in a localised message.
            label = FrontendMessages.getMessage("exclude.0.label", new Object[]{label});
        }
        return label;
    }

    @Override
    public Filter duplicate() {
        return copy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
