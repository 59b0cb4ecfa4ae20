/*
 * Holds user-entered filter text split at commas into `FilterRule` definitions, plus wildcard
 * options built from the `FilterContext`. It answers whether a name is profiled through
 * `FilterKind.match`. The static writers serialize a filter as a boolean, then a rule count, then
 * each rule. `writeOptionalFilter` adds a leading presence flag on top of that.
 */
package com.zendeno.core.heap;

import com.welneria.framework.filter.FilterContext;
import com.zendeno.agent.probe.filter.FilterInput;
import com.zendeno.agent.util.wildcard.WildcardOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ViewFilter implements FilterInput {
    /**
     * Built from empty text, so its definitions are the immutable empty list.
     */
    public static final ViewFilter EMPTY = new ViewFilter("", new com.welneria.framework.filter.FilterContext());
    private final String inputText;
    private final List<FilterKind.FilterRule> definitions;
    private final WildcardOptions wildcardOptions;
    private FilterContext context;

    public static void writeFilter(ViewFilter filter, com.zendeno.agent.io.SnapshotOutput out) throws IOException {
        // A null filter is written in the same shape as a filter with no rules: false, then a
        // count of 0.
        if (filter == null) {
            out.writeBoolean(false);
            out.writeInt(0);
        } else {
            // The stored boolean is the inverse of the wildcard setting, so it is true when
            // wildcards are disabled.
            out.writeBoolean(!filter.isWildcardEnabled());
            out.writeInt(filter.getDefinitions().size());

            for (FilterKind.FilterRule fd : filter.getDefinitions()) {
                fd.writeTo(out);
            }
        }

    }

    public static void writeOptionalFilter(ViewFilter filter, com.zendeno.agent.io.SnapshotOutput out) throws IOException {
        // A null filter and a filter with no rules both write only false. A reader must check this
        // flag before reading any filter body.
        if (filter != null && !filter.isEmpty()) {
            out.writeBoolean(true);
            writeFilter(filter, out);
        } else {
            out.writeBoolean(false);
        }

    }

    public ViewFilter(String inputText, FilterContext context) {
        this.context = context;
        // Normalized so that `inputText` is never null.
        if (inputText == null) {
            inputText = "";
        }

        this.inputText = inputText;
        int options = context.getOptions();
        this.wildcardOptions = new WildcardOptions(options, false);
        if (!inputText.isEmpty()) {
            this.definitions = new ArrayList<>();
            // `String.split` drops trailing empty pieces, so "a,b," yields two pieces. Pieces for
            // which `FilterKind.parse` returns null are skipped, so the rule count can be smaller
            // than the piece count.
            String[] filters = inputText.split(",");

            for (String filterText : filters) {
                FilterKind.FilterRule fd =
                        FilterKind.parse(filterText, context);
                if (fd != null) {
                    this.definitions.add(fd);
                }
            }
        } else {
            // Immutable, so no rule can be added later.
            this.definitions = Collections.emptyList();
        }

    }

    @Override
    public String getInputText() {
        return this.inputText;
    }

    public FilterContext getContext() {
        return this.context;
    }

    public List<FilterKind.FilterRule> getDefinitions() {
        return this.definitions;
    }

    public boolean isWildcardEnabled() {
        return this.wildcardOptions.isEnabled();
    }

    public boolean isEmpty() {
        return this.definitions.isEmpty();
    }

    public FilterKind match(String name) {
        if (name == null) {
            // A null name is reported as profiled without consulting any rule.
            return FilterKind.PROFILED;
        } else {
            return FilterKind.match(this.definitions, name, MatchContext.NONE, this.wildcardOptions, false);
        }
    }

    public boolean isProfiled(String name) {
        return this.match(name) == FilterKind.PROFILED;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            ViewFilter that = (ViewFilter)o;
            // Two filters with empty text are equal regardless of their context or options.
            if (Objects.equals(this.inputText, that.inputText) && Objects.equals(this.inputText, "")) {
                return true;
            } else {
                // Otherwise, equality needs the same text, rules, wildcard options and context.
                return !Objects.equals(this.inputText, that.inputText) ? false : Objects.equals(this.definitions, that.definitions) && Objects.equals(this.wildcardOptions, that.wildcardOptions) && Objects.equals(this.context, that.context);
            }
        } else {
            return false;
        }
    }

    public int hashCode() {
        return Objects.hash(new Object[]{this.inputText, this.definitions, this.wildcardOptions, this.context});
    }

    public String toString() {
        // Omits the context.
        return "ViewFilter{inputText='" + this.inputText + "', definitions=" + this.definitions + ", wildcardOptions=" + this.wildcardOptions + '}';
    }
}
