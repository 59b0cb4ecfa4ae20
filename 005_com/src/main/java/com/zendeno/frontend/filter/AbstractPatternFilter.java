/*
 * Base for filters that match text against regular expressions compiled from a user string and
 * FilterOptions. A subclass must call compile after its own fields are set. Until then the
 * matchers are null and every text matches. matchesText decorates the input, tests it against any
 * compiled matcher and inverts the result in exclude mode. The display methods build labels from
 * the match mode, the text, the case-sensitivity flag and the exclude flag.
 */
package com.zendeno.frontend.filter;

import com.welneria.framework.listener.FilterOptions;
import com.welneria.framework.listener.FilterPatterns;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.localization.Messages;
import com.zendeno.frontend.FrontendMessages;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPatternFilter<T> extends AbstractFilter<T> {

    private Pattern[] patterns;

    /**
     * Stateful Matcher objects derived from patterns, and null until compile runs.
     */
    private Matcher[] matchers;

    private String text;
    private FilterOptions options;

    public AbstractPatternFilter(String text, FilterOptions options) {
        super(null);
        this.text = text;
        this.options = options;
    }

    /**
     * requiresEquals may read subclass fields (StringFilter reads its column), which is why
     * subclasses call this at the end of their own constructor. Forcing EQUALS changes the
     * FilterOptions object passed in, not a copy.
     */
    protected void compile() {
        if (requiresEquals()) {
            options.setMatchMode(FilterOptions.MatchMode.EQUALS);
        }
        patterns = FilterPatterns.compilePatterns(text, options);
        matchers = FilterPatterns.toMatchers(patterns);
    }

    @Override
    public AbstractFilter<T> duplicate() {
        @SuppressWarnings("unchecked")
        AbstractPatternFilter<T> result = (AbstractPatternFilter<T>) super.duplicate();
        // No Matcher reuse:
        result.matchers = FilterPatterns.toMatchers(patterns);
        return result;
    }

    protected boolean requiresEquals() {
        return false;
    }

    @Override
    public String valueText() {
        // Produces the lowercased match-mode name, the text in quotes, and a case-sensitive marker
        // when that option is set.
        return options.getMatchMode().toString().toLowerCase() + " \"" + text + "\"" + caseSensitiveSuffix();
    }

    private String caseSensitiveSuffix() {
        return options.isCaseSensitive() ? " (" + Messages.getString("case.sensitive.abbreviation") + ")" : "";
    }

    @Override
    public String getDescriptionForTagLabel() {
        // valueText must not be null here, and the label is cut to at most 50 characters by
        // ListUtil.truncate.
        return columnTitle() + " " + ListUtil.truncate(Objects.requireNonNull(valueText()), 50);
    }

    protected boolean matchesText(String text) {
        if (matchers == null) {
            return true;
        }
        // XOR with the exclude flag inverts the match. With exclude set, a text that matches a
        // pattern is rejected, and one that matches none is accepted.
        return FilterPatterns.matchesAny(decorate(text), matchers) ^ options.isExclude();
    }

    /**
     * This function is used to transform the input string before running the
     * regular expression.
     */
    protected String decorate(String string) {
        return string;
    }

    protected String labelFor(String label) {
        // In exclude mode the label is wrapped in the localized "exclude.0.label" message.
        return options.isExclude() ? FrontendMessages.getMessage("exclude.0.label", new Object[]{label}) : label;
    }

    @Override
    public Filter<T> copy() {
        return duplicate();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }
}
