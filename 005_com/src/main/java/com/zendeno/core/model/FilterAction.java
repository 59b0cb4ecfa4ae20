/*
 * Defines the actions a filter rule can give a key (profile, compact or ignore), each tied to a
 * one-character prefix, and resolves which action applies to a key from an ordered list of rules.
 * Rules come from user text through parseDefinition, or from their stored form through
 * parseRawDefinition, which reads what FilterDefinition.writeTo writes: the prefix followed by the
 * pattern.
 */
package com.zendeno.core.model;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.agent.util.AgentFilters;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public enum FilterAction {
    PROFILED('+'),
    COMPACT('!'),
    IGNORED('-'),
    /**
     * Produced only when a PROFILED rule matches in view filter mode; parseDefinition never yields
     * it.
     */
    PROFILED_VIEW_FILTER_EXPLICIT('\uffff');
    private final char prefix;

    FilterAction(char prefix) {
        this.prefix = prefix;
    }

    public char getPrefix() {
        return prefix;
    }

    public boolean matchesPrefix(String s) {
        return s != null && s.length() > 0 && s.charAt(0) == prefix;
    }

    /**
     * Linear search over the constants; an unknown prefix throws IllegalArgumentException.
     */
    public static FilterAction fromPrefix(char prefix) {
        for (FilterAction action : values()) {
            if (action.getPrefix() == prefix)
                return action;
        }
        throw new IllegalArgumentException("unknown filter prefix " + prefix);
    }

    /**
     * Applies the rules in order, expanding groups one level, and the last matching rule wins. If
     * the first rule applied is PROFILED, the starting action drops to COMPACT, so an inclusive
     * list compacts everything it doesn't match. For example, with [+a, -b] and a key that both
     * rules match, the result goes COMPACT, then PROFILED, then IGNORED.
     */
    public static FilterAction resolveFilterType(Iterable<? extends FilterRule> rules, String key, FilterLevel level, AgentFilters options,
                                                 boolean viewFilter) {
        boolean applyDefaults = FilterLevel.isFiltered(key, level);
        FilterAction result = PROFILED;
        boolean first = true;
        for (FilterRule entry : rules) {
            if (entry instanceof FilterGroup) {
                for (FilterRule member : ((FilterGroup) entry).getMembers()) {
                    result = resolveRule(key, member, result, first, options, viewFilter);
                    first = false;
                }
                continue;
            }
            result = resolveRule(key, entry, result, first, options, viewFilter);
            first = false;
        }
        // A match in view filter mode yields PROFILED_VIEW_FILTER_EXPLICIT, which escapes this
        // filtered-level default.
        if (result == PROFILED && applyDefaults)
            return COMPACT;
        return result;
    }

    /**
     * Returns the rule's action when options.matches pairs its name with the key; otherwise
     * returns the current action unchanged.
     */
    private static FilterAction resolveRule(String key, FilterRule rule, FilterAction current, boolean first, AgentFilters options,
                                            boolean viewFilter) {
        String name = rule.getName();
        FilterAction action = rule.getFilterType();
        if (first && action == PROFILED)
            current = COMPACT;
        if (viewFilter && action == PROFILED)
            action = PROFILED_VIEW_FILTER_EXPLICIT;
        if (options.matches(name, key))
            current = action;
        return current;
    }

    /**
     * Strips a leading IGNORED or COMPACT prefix; any other first character stays in the key, and
     * the action is PROFILED. Lowercases the key when matching ignores case, then wraps it in the
     * match mode's prefix and suffix. Blank input, or a prefix alone, gives null.
     */
    public static FilterDefinition parseDefinition(String raw, FilterOptions options) {
        String key = raw.trim();
        if (key.length() > 0) {
            FilterAction action = PROFILED;
            if (key.charAt(0) == IGNORED.getPrefix()) {
                action = IGNORED;
                key = key.substring(1);
            }
            else if (key.charAt(0) == COMPACT.getPrefix()) {
                action = COMPACT;
                key = key.substring(1);
            }
            if (key.length() > 0) {
                if (!options.isCaseSensitive())
                    key = key.toLowerCase();
                String pattern = options.getMatchMode().getPrefix() + key + options.getMatchMode().getSuffix();
                return new FilterDefinition(pattern, action);
            }
        }
        return null;
    }

    /**
     * The first character picks the action through fromPrefix, and the rest is the pattern. An
     * empty string gives COMPACT with an empty pattern.
     */
    public static FilterDefinition parseRawDefinition(String raw) {
        String pattern = "";
        FilterAction action = COMPACT;
        if (raw.length() > 0) {
            pattern = raw.substring(1);
            action = fromPrefix(raw.charAt(0));
        }
        return new FilterDefinition(pattern, action);
    }

    public interface FilterRule {

        String getName();

        FilterAction getFilterType();
    }

    public interface FilterGroup extends FilterRule {

        Iterable<? extends FilterRule> getMembers();
    }

    public static class FilterDefinition implements FilterRule {
        private final String name;

        private final FilterAction filterType;

        /**
         * Private, so definitions come only from the two parse methods.
         */
        private FilterDefinition(String name, FilterAction filterType) {
            this.name = name;
            this.filterType = filterType;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public FilterAction getFilterType() {
            return filterType;
        }

        public void writeTo(DataOutput out) throws IOException {
            out.writeUTF(filterType.getPrefix() + name);
        }

        /**
         * Equal when both pattern and action match; hashCode uses the same two values.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FilterDefinition that = (FilterDefinition) o;
            return Objects.equals(name, that.name) &&
                    filterType == that.filterType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, filterType);
        }

        @Override
        public String toString() {
            return "Definition{" +
                    "name='" + name + '\'' +
                    ", classFilterType=" + filterType +
                    '}';
        }
    }
}
