/*
 * Defines the three kinds of filter rule, and gives each the UI text, icon names, key and
 * FilterKind used when matching. Labels, action texts and descriptions come from the message
 * bundle when the enum is initialized. Each description passes HTML text to getText together with
 * its key. FilterConfig and FilterGroup rely on getKind and getSymbol to evaluate rules and to
 * turn them into text.
 */
package com.zendeno.filter.model;

import com.welneria.framework.config.PersistentEnum;
import com.zendeno.core.heap.FilterKind;
import com.zendeno.backend.MessageBundle;

/**
 * Type of a filter rule.
 */
public enum FilterRuleType implements PersistentEnum {

    /**
     * getKey returns the mode strings "inclusive", "exclusive" and "ignored", not the constant
     * names. These strings are therefore what identifies each type through PersistentEnum, and
     * changing one changes every stored type value that uses it.
     */
    PROFILED(MessageBundle.getMessage("filter.rule.type.profiled.radio"), "inclusive",
             "filter_profiled_16.png", "filter_profiled_table_16.png", FilterKind.PROFILED,
             MessageBundle.getMessage("filter.rule.type.profiled.action"),
             MessageBundle.getText("filter.rule.type.profiled", "All methods of <b>profiled</b> packages are shown in the " +
                                                     "call tree. Start the filter list with this type to " +
                                                     "profile selected packages only.")),
    COMPACT(MessageBundle.getMessage("filter.rule.type.compact.radio"), "exclusive",
            "filter_compact_16.png", "filter_compact_table_16.png", FilterKind.COMPACT,
            MessageBundle.getMessage("filter.rule.type.compact.action"),
            MessageBundle.getText("filter.rule.type.compact", "The first call from a profiled class into a <b>compact</b> class " +
                                                   "is shown in the call tree, but further calls into compact classes " +
                                                   "are not measured separately.")),
    IGNORED(MessageBundle.getMessage("filter.rule.type.ignored.radio"), "ignored",
            "filter_ignored_16.png", "filter_ignored_table_16.png", FilterKind.IGNORED,
            MessageBundle.getMessage("filter.rule.type.ignored.action"),
            MessageBundle.getText("filter.rule.type.ignored", "<b>Ignored</b> packages or classes are not profiled at all."));

    private final String displayName, mode, icon, tableIcon;
    private final FilterKind kind;
    private final String actionLabel, description;

    private FilterRuleType(String displayName, String mode, String icon, String tableIcon,
                           FilterKind kind, String actionLabel, String description) {
        this.displayName = displayName;
        this.mode = mode;
        this.icon = icon;
        this.tableIcon = tableIcon;
        this.kind = kind;
        this.actionLabel = actionLabel;
        this.description = description;
    }

    public String getIcon() {
        return icon;
    }

    public String getTableIcon() {
        return tableIcon;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Returns the label read from the bundle, not the key, so anything that shows the constant
        // directly shows that label.
        return displayName;
    }

    @Override
    public String getKey() {
        return mode;
    }

    /**
     * Taken from the FilterKind. The same symbol is the prefix that FilterGroup uses when it turns
     * rules into template pattern text.
     */
    public char getSymbol() {
        return kind.getSymbol();
    }

    @Override
    public FilterRuleType[] getValues() {
        return values();
    }

    public FilterKind getKind() {
        return kind;
    }

    public String getActionLabel() {
        return actionLabel;
    }

}
