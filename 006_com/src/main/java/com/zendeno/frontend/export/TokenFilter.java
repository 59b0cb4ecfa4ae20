/*
 * Parses a filter string into wildcard patterns, each of which can be negated, and tests names
 * against them in order. parse keeps the raw tokens, matchers and negation flags aligned by index.
 */
package com.zendeno.frontend.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

public class TokenFilter {

    /**
     * Holds empty lists, so matches accepts every string.
     */
    public static final TokenFilter EMPTY = new TokenFilter(Collections.<String>emptyList(), Collections.<Matcher>emptyList(), Collections.<Boolean>emptyList());

    private List<String> tokens;
    private List<Matcher> matchers;
    private List<Boolean> negations;

    public static TokenFilter parse(String s) {
        List<String> tokens = new ArrayList<String>();
        List<Matcher> matchers = new ArrayList<Matcher>();
        List<Boolean> negations = new ArrayList<Boolean>();

        // Commas, semicolons, colons and spaces all separate tokens, so "a*, -b*" gives two tokens
        // and an empty string gives none.
        StringTokenizer tokenizer = new StringTokenizer(s, ",;: ");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            tokens.add(token);

            boolean negation = false;
            // The tokens list keeps the raw text including "-", while the flag and matcher use the
            // rest.
            if (token.startsWith("-")) {
                token = token.substring(1);
                negation = true;
            }
            negations.add(negation);

            Matcher matcher = ViewFilterPanel.compileWildcard(token);
            matchers.add(matcher);
        }
        return new TokenFilter(tokens, matchers, negations);
    }

    private TokenFilter(List<String> tokens, List<Matcher> matchers, List<Boolean> negations) {
        this.tokens = tokens;
        this.matchers = matchers;
        this.negations = negations;
    }

    public List<String> getTokens() {
        return tokens;
    }

    public List<Matcher> getMatchers() {
        return matchers;
    }

    public List<Boolean> getNegations() {
        return negations;
    }

    /**
     * Later tokens override earlier ones. A matching positive token includes the string and a
     * matching negative one excludes it. A first token that is negative and does not match also
     * includes it, so "-foo*" accepts everything not matching foo*. "a*,-ab*" rejects "abc" and
     * "-ab*,a*" accepts it. The stored matchers are reset on every call.
     */
    public boolean matches(String s) {
        int n = tokens.size();
        if (n == 0) return true;
        boolean included = false;
        for (int i = 0; i < n; i++) {
            Matcher matcher = matchers.get(i);
            matcher.reset(s);
            boolean negation = negations.get(i);
            boolean matches = matcher.matches();
            if (negation) {
                if (matches) {
                    included = false;
                } else {
                    if (i == 0) included = true;
                }
            } else {
                if (matches) included = true;
            }
        }
        return included;
    }

}
