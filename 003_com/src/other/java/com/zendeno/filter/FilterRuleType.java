/*
 * Defines the three filter rule kinds offered to users. Each constant ties the core FilterType
 * used for classification to UI data: a label, an icon file name, a color, an action label and an
 * HTML description with a fallback text. The stored values are "inclusive", "exclusive" and
 * "ignored", so PROFILED is persisted as "inclusive" and COMPACT as "exclusive". The symbol comes
 * from the wrapped FilterType, so it always agrees with the rule's classification type.
 */
package com.zendeno.filter;

import com.welneria.framework.gui.UiColors;
import com.welneria.framework.options.ConfigEnum;
import com.zendeno.config.Messages;
import com.zendeno.core.filter.FilterType;

import java.awt.Color;

public enum FilterRuleType implements ConfigEnum {
    PROFILED( Messages.get("filter.rule.type.profiled.radio"),
            "inclusive",
            "filter_profiled.svg",
            UiColors.POSITIVE,
            FilterType.PROFILED,
            Messages.get("filter.rule.type.profiled.action"),
            Messages.get("filter.rule.type.profiled", "All methods of <b>profiled</b> packages are shown in the call tree. Start the filter list with this type to profile selected packages only.")),
    COMPACT( Messages.get("filter.rule.type.compact.radio"),
            "exclusive",
            "filter_compact.svg",
            UiColors.NEUTRAL,
            FilterType.COMPACT,
            Messages.get("filter.rule.type.compact.action"),
            Messages.get("filter.rule.type.compact", "The first call from a profiled class into a <b>compact</b> class is shown in the call tree, but further calls into compact classes are not measured separately.")),
    IGNORED( Messages.get("filter.rule.type.ignored.radio"),
            "ignored",
            "filter_ignored.svg",
            UiColors.NEGATIVE,
            FilterType.IGNORED,
            Messages.get("filter.rule.type.ignored.action"),
            Messages.get("filter.rule.type.ignored", "<b>Ignored</b> packages or classes are not profiled at all."))
    ;

    /**
     * label is the short radio text returned by toString. actionLabel and description are separate
     * localized texts, available only through their getters.
     */
    private final String label;
    private final String value;
    private final String iconName;
    private final Color color;
    private final FilterType type;
    private final String actionLabel;
    private final String description;

    FilterRuleType(String label, String value, String icon, Color color, FilterType type,
                   String actionLabel, String description) {
        this.label = label;
        this.value = value;
        this.iconName = icon;
        this.color = color;
        this.type = type;
        this.actionLabel = actionLabel;
        this.description = description;
    }


    public String getIconName() {
        return iconName;
    }

    public Color getColor() {
        return color;
    }

    /**
     * 获得规则描述, 含html标签
     */
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getConfigValue() {
        return value;
    }

    /**
     * Forwards to the wrapped FilterType, since no symbol is stored in this enum.
     */
    public char getSymbol() {
        return type.getSymbol();
    }

    /**
     * values() returns a new array on each call, and getEnumValues passes that array on to the
     * option framework.
     */
    public FilterRuleType[] getAll() {
        return values();
    }

    /**
     * 获得此类型的规则类型
     */
    public FilterType getRuleType() {
        return type;
    }

    /**
     * 获得此类型规则的动作标签
     */
    public String getActionLabel() {
        return actionLabel;
    }

    @Override
    public Enum[] getEnumValues() {
        return getAll();
    }
}
