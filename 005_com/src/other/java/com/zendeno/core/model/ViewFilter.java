/*
 * Parses a comma-separated filter text into a list of rules under the given options, and decides
 * whether a piece of text is profiled by evaluating those rules. The static write methods
 * serialize the wildcard flag and the rules to a DataCursor. EMPTY stands for a filter with no
 * rules.
 */
package com.zendeno.core.model;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.probe.filter.Filterable;
import com.zendeno.agent.util.match.MatchOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ViewFilter
implements Filterable {
    public static final ViewFilter EMPTY = new ViewFilter("", new FilterOptions());
    private final String inputText;
    private final List<FilterAction.Rule> definitions;
    private final MatchOptions wildcardOptions;
    private FilterOptions context;

    /**
     * A null filter is written as false followed by a count of zero. Otherwise the boolean is the
     * negation of isWildcardEnabled, followed by the rule count and then each rule.
     */
    public static void write(ViewFilter filter, DataCursor dc) throws IOException {
        if (filter == null) {
            dc.writeBoolean(false);
            dc.writeInt(0);
        } else {
            dc.writeBoolean(!filter.isWildcardEnabled());
            dc.writeInt(filter.getDefinitions().size());
            for (FilterAction.Rule rule : filter.getDefinitions()) {
                rule.write(dc);
            }
        }
    }

    /**
     * Writes a presence flag first. A null filter and a filter without rules are both written as a
     * lone false, so a reader cannot tell them apart.
     */
    public static void writeNullable(ViewFilter filter, DataCursor dc) throws IOException {
        if (filter == null || filter.isEmpty()) {
            dc.writeBoolean(false);
        } else {
            dc.writeBoolean(true);
            ViewFilter.write(filter, dc);
        }
    }

    /**
     * Null text becomes empty. Each comma-separated part is parsed on its own, and parts for which
     * parse returns null are dropped, so there can be fewer rules than parts.
     */
    public ViewFilter(String inputText, FilterOptions context) {
        this.context = context;
        if (inputText == null) {
            inputText = "";
        }
        this.inputText = inputText;
        // Case sensitivity is taken from the context once, here.
        this.wildcardOptions = new MatchOptions(context.isCaseSensitive(), false);
        if (!inputText.isEmpty()) {
            this.definitions = new ArrayList<FilterAction.Rule>();
            for (String s : inputText.split(",")) {
                FilterAction.Rule filterDef = FilterAction.parse(s, context);
                if (filterDef == null) continue;
                this.definitions.add(filterDef);
            }
        } else {
            // The empty list is immutable.
            this.definitions = Collections.emptyList();
        }
    }

    @Override
    public String getInputText() {
        return this.inputText;
    }

    public FilterOptions getContext() {
        return this.context;
    }

    public List<FilterAction.Rule> getDefinitions() {
        return this.definitions;
    }

    public boolean isWildcardEnabled() {
        return this.wildcardOptions.isEnabled();
    }

    public boolean isEmpty() {
        return this.definitions.isEmpty();
    }

    /**
     * Null text counts as profiled without consulting the rules.
     */
    public FilterAction match(String text) {
        return text == null ? FilterAction.PROFILED : FilterAction.evaluate(this.definitions, text, FilterLevel.NONE, this.wildcardOptions, false);
    }

    public boolean isProfiled(String text) {
        return this.match(text) == FilterAction.PROFILED;
    }

    /**
     * Two filters whose input text is empty are equal whatever their options. Otherwise the text,
     * rules, options and context must all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        ViewFilter that = (ViewFilter)o;
        if (Objects.equals(this.inputText, that.inputText) && Objects.equals(this.inputText, "")) {
            return true;
        }
        return Objects.equals(this.inputText, that.inputText) && Objects.equals(this.definitions, that.definitions) && Objects.equals(this.wildcardOptions, that.wildcardOptions) && Objects.equals(this.context, that.context);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.inputText, this.definitions, this.wildcardOptions, this.context);
    }

    @Override
    public String toString() {
        return "ViewFilter{inputText='" + this.inputText + '\'' + ", definitions=" + this.definitions + ", wildcardOptions=" + this.wildcardOptions + '}';
    }
}
