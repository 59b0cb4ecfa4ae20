package com.zendeno.core.filter;

import com.zendeno.agent.util.AgentFilters;
import com.zendeno.core.model.FilterLevel;

/**
 * How a class is treated by the call tree filters. Each type has a one-character symbol that
 * prefixes a rule in the text form of a filter list ("-com.foo." ignores com.foo).
 */
public enum ProfileType {
    PROFILED('+'),
    COMPACT('!'),
    IGNORED('-');

    private final char symbol;

    ProfileType(char symbol) {
        this.symbol = symbol;
    }

    public char getSymbol() {
        return symbol;
    }

    /**
     * A null or empty string never matches.
     */
    public boolean matchesPrefix(String s) {
        return s != null && s.length() > 0 && s.charAt(0) == symbol;
    }

    /**
     * Rules apply in order and the last match wins; the rules of a group count in place of the
     * group. If the first rule profiles, classes that no rule matches become compact. With the
     * result PROFILED, classes that the filter level hides are compact too, unless a view filter
     * profiles them explicitly.
     */
    public static ProfileType classify(Iterable<? extends Entry> entries, String className, FilterLevel level, AgentFilters filters,
                                       boolean viewFilter) {
        ProfileType result = PROFILED;
        boolean explicit = false;
        boolean first = true;
        for (Entry entry : entries) {
            Iterable<? extends Entry> rules = entry instanceof Group ? ((Group)entry).getGroupEntries() : java.util.Collections.singletonList(entry);
            for (Entry rule : rules) {
                ProfileType type = rule.getProfileType();
                if (first && type == PROFILED) {
                    result = COMPACT;
                }
                first = false;
                if (filters.matches(rule.getName(), className)) {
                    result = type;
                    explicit = viewFilter && type == PROFILED;
                }
            }
        }
        if (result == PROFILED && !explicit && FilterLevel.isFiltered(className, level)) {
            return COMPACT;
        }
        return result;
    }

    /**
     * A single filter rule: a package or class name and what to do with matching classes.
     */
    public interface Entry {

        String getName();

        ProfileType getProfileType();
    }

    /**
     * A named set of rules that is classified as if its rules stood in its place.
     */
    public interface Group extends Entry {

        Iterable<? extends Entry> getGroupEntries();
    }
}
