/*
 * Classifies class names with ordered filter rules, each marked by a one-character prefix that is
 * used to parse and serialize rule text. resolve applies the rules in order, opening groups one
 * level deep, and the last matching rule decides the type. When the very first rule is an include,
 * the default becomes COMPACT before any matching. After all rules, a PROFILED class that the
 * filter level excludes is lowered to COMPACT. parseFilter builds a FilterDefinition from typed
 * text and the match options, and parseDefinition reads back what FilterDefinition.writeTo stores.
 */
package com.zendeno.core.heap2;

import com.welneria.framework.listener.FilterOptions;
import com.zendeno.agent.util.ProfileSettings;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public enum ClassFilterType {
    PROFILED('+'),
    COMPACT('!'),
    IGNORED('-'),
    /**
     * parseFilter never produces this type; only applyRule turns includes into it in view filters.
     * fromPrefix still maps its character back to it.
     */
    PROFILED_VIEW_FILTER_EXPLICIT( (char) 0xFFFF);

    private final char prefix;

    ClassFilterType(char prefix) {
        this.prefix = prefix;
    }

    public char getPrefix() {
        return prefix;
    }

    /**
     * False for null or empty text.
     */
    public boolean matchesPrefix(String typedText) {
        return typedText != null && !typedText.isEmpty() && typedText.charAt(0) == prefix;
    }

    /**
     * Linear scan over all constants. An unknown character throws instead of returning null.
     */
    public static ClassFilterType fromPrefix(char prefix) {
        for (ClassFilterType type : ClassFilterType.values()) {
            if (type.getPrefix() == prefix) {
                return type;
            }
        }
        throw new IllegalArgumentException( "unknown filter prefix "+prefix );
    }

    public static ClassFilterType resolve(Iterable<? extends FilterRule> rules, String className, ClassFilterLevel classFilterLevel, ProfileSettings.WildcardMatcher wildcardMatcher, boolean viewFilter) {
        // Computed once, before the rules, and applied only at the end.
        boolean libClass = ClassFilterLevel.isExcluded( className, classFilterLevel );
        ClassFilterType result = PROFILED;
        // Cleared after the first rule of the whole flattened list, so the implicit exclude-all is
        // applied once, not once per group.
        boolean first = true;
        for (FilterRule rule : rules) {
            if (rule instanceof FilterGroup) {
                FilterGroup group = (FilterGroup) rule;
                // Only one level is opened. A group nested inside a group is applied as a single
                // rule with its own name and type.
                for (FilterRule nestedRule : group.getRules()) {
                    result = applyRule( className, nestedRule, result, first, wildcardMatcher, viewFilter );
                    first = false;
                }
            }
            else {
                result = applyRule( className, rule, result, first, wildcardMatcher, viewFilter );
                first = false;
            }
        }
        if (result == PROFILED && libClass) {
            // a profiled class that the filter level excludes becomes compact
            result = COMPACT;
        }
        return result;
    }

    private static ClassFilterType applyRule(String className, FilterRule rule, ClassFilterType state, boolean first, ProfileSettings.WildcardMatcher wildcardMatcher, boolean viewFilter) {
        String filterName = rule.getName();
        ClassFilterType classFilterType = rule.getType();
        // Example: rules [+com.foo.*] and class org.Bar. The state drops to COMPACT, the rule does
        // not match, and the result is COMPACT.
        if (first && classFilterType == PROFILED) {
            // if the rule list (group) starts with an include, this means that there is an implicit
            // exclude-all filter added to the front
            state = COMPACT;
        }
        if (viewFilter && classFilterType == PROFILED) {
            // in a view filter, included classes are marked as explicitly included
            classFilterType = PROFILED_VIEW_FILTER_EXPLICIT;
        }
        // Each match overwrites the state, so a later matching rule beats an earlier one.
        if (ProfileSettings.matchesWithOptions( filterName, className, wildcardMatcher )) {
            state = classFilterType;
        }
        return state;
    }

    public static FilterDefinition parseFilter(String typedText, FilterOptions filterOptions) {
        // Only '-' and '!' are removed as prefixes. Any other first character, including '+',
        // stays in the name with type PROFILED. Returns null when the text is empty after trimming
        // or after the prefix is removed.
        typedText = typedText.trim();
        if (!typedText.isEmpty()) {
            ClassFilterType classFilterType = PROFILED;
            if (typedText.charAt( 0 ) == IGNORED.getPrefix()) {
                classFilterType = IGNORED;
                typedText = typedText.substring( 1 );
            }
            else if (typedText.charAt( 0 ) == COMPACT.getPrefix()) {
                classFilterType = COMPACT;
                typedText = typedText.substring( 1 );
            }
            if (!typedText.isEmpty()) {
                if (!filterOptions.isCaseSensitive()) {
                    // Unless the filter is case sensitive, typed text goes through
                    // ProfileSettings.normalize before the mode's prefix and suffix are added.
                    typedText = ProfileSettings.normalize( typedText );
                }
                String filterString = filterOptions.getMatchMode().getPrefix() + typedText + filterOptions.getMatchMode().getSuffix();
                return new FilterDefinition( filterString, classFilterType );
            }
        }
        return null;
    }

    /**
     * Reads the form written by FilterDefinition.writeTo. Example: "!com.x" gives COMPACT with
     * name "com.x". An empty definition gives COMPACT with an empty name, and an unknown first
     * character throws.
     */
    public static FilterDefinition parseDefinition(String definition) {
        String filterString = "";
        ClassFilterType classFilterType = COMPACT;
        if (!definition.isEmpty()) {
            filterString = definition.substring( 1 );
            classFilterType = fromPrefix( definition.charAt( 0 ) );
        }
        return new FilterDefinition( filterString, classFilterType );
    }

    public interface FilterRule {
        String getName();
        ClassFilterType getType();
    }

    public interface FilterGroup extends FilterRule {
        Iterable<? extends FilterRule> getRules();
    }

    /**
     * Immutable rule with value equality on name and type, so it can serve as a set or map key.
     */
    public static class FilterDefinition implements FilterRule {
        private final String name;
        private final ClassFilterType type;

        private FilterDefinition(String name, ClassFilterType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public ClassFilterType getType() {
            return type;
        }

        public void writeTo(DataOutput stream) throws IOException {
            stream.writeUTF( type.getPrefix() + name );
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FilterDefinition that = (FilterDefinition) o;
            return Objects.equals( name, that.name ) && type == that.type;
        }

        @Override
        public int hashCode() {
            return Objects.hash( name, type );
        }

        @Override
        public String toString() {
            return "Definition{" +
                    "name='" + name + '\'' +
                    ", classFilterType=" + type +
                    '}';
        }
    }
}
