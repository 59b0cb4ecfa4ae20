/*
 * Lists the three filter rule kinds offered to the user. Each one pairs a localized label, a key,
 * two icon file names, the FilterAction it maps to, an action label and an HTML help text.
 * toString returns the label, getKey returns the key and getSymbol forwards the action's prefix
 * character. FilterConfig holds one of these and gets its FilterAction through getRule.
 */
package com.zendeno.filter;

import com.welneria.framework.listener.NamedEnum;
import com.zendeno.core.model.FilterAction;
import com.zendeno.backend.MessageBundle;

public enum FilterRuleType implements NamedEnum {
  /**
   * The message lookups run once, when the enum class initializes, and their results go into final
   * fields.
   */
  PROFILED(
    MessageBundle.getMessage("filter.rule.type.profiled"),
    "inclusive",
    "filter_profiled_16.png",
    "filter_profiled_table_16.png",
    FilterAction.PROFILED,
    MessageBundle.getMessage("filter.rule.type.profiled.action"),
    MessageBundle.getText("filter.rule.type.profiled", "All methods of <b>profiled</b> packages are shown in the call tree. Start the filter list with this type to profile selected packages only.")),
  COMPACT(
    MessageBundle.getMessage("filter.rule.type.compact"),
    "exclusive",
    "filter_compact_16.png",
    "filter_compact_table_16.png",
    FilterAction.COMPACT,
    MessageBundle.getMessage("filter.rule.type.compact.action"),
    MessageBundle.getText("filter.rule.type.compact", "The first call from a profiled class into a <b>compact</b> class is shown in the call tree, but further calls into compact classes are not measured separately.")),
  IGNORED(
    MessageBundle.getMessage("filter.rule.type.ignored"),
    "ignored",
    "filter_ignored_16.png",
    "filter_ignored_table_16.png",
    FilterAction.IGNORED,
    MessageBundle.getMessage("filter.rule.type.ignored.action"),
    MessageBundle.getText("filter.rule.type.ignored", "<b>Ignored</b> packages or classes are not profiled at all."));

  private final String str;
  /**
   * The keys "inclusive", "exclusive" and "ignored" differ from the constant names, so getKey, not
   * name(), yields these strings.
   */
  private final String key;
  private final String icon;
  private final String tableIcon;
  private final FilterAction rule;
  private final String actionLabel;
  private final String description;

  FilterRuleType(String str, String key, String icon, String tableIcon, FilterAction rule, String actionLabel, String description) {
    this.str = str;
    this.key = key;
    this.icon = icon;
    this.tableIcon = tableIcon;
    this.rule = rule;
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
    return str;
  }

  @Override
  public String getKey() {
    return key;
  }

  /**
   * Comes from the mapped FilterAction, so every rule kind has its own prefix only as far as the
   * FilterAction constants differ.
   */
  public char getSymbol() {
    return rule.getPrefix();
  }

  public FilterRuleType[] getAll() {
    return values();
  }

  public FilterAction getRule() {
    return rule;
  }

  public String getActionLabel() {
    return actionLabel;
  }

  /**
   * Delegates to getAll, so NamedEnum callers get all three constants in declaration order.
   */
  @Override
  public Enum[] getValues() {
    return getAll();
  }
}
