/*
 * Enumerates the groups that settings are sorted into, each with a localized label returned by
 * toString. It also provides precomputed category sets and tests for which views a set of
 * categories touches. Labels are fetched from the message bundle once, when the enum class
 * initializes.
 */
package com.zendeno.settings;

import com.zendeno.backend.MessageBundle;

import java.util.EnumSet;
import java.util.Set;

public enum SettingsCategory
{
  CALL_TREE_RECORDING(MessageBundle.getMessage("settings.category.call.tree.recording")),
  CALL_TREE_FILTERS(MessageBundle.getMessage("settings.category.call.tree.filters")),
  TRIGGER_SETTINGS(MessageBundle.getMessage("settings.category.triggers")),
  PROBE_SETTINGS(MessageBundle.getMessage("settings.category.probes")),
  ADVANCED_SETTINGS(MessageBundle.getMessage("settings.category.advanced")),
  VIEW_SPECIFIC_ALL(MessageBundle.getMessage("settings.category.view.specific.all")),
  VIEW_SPECIFIC_UI_ONLY(MessageBundle.getMessage("settings.category.view.specific.ui")),
  VIEW_SPECIFIC_AGENT(MessageBundle.getMessage("settings.category.view.specific.agent"));

  /**
   * Categories not specific to a certain view.
   */
  public final static EnumSet<SettingsCategory> generalCategories = EnumSet.complementOf(EnumSet.of(VIEW_SPECIFIC_AGENT, VIEW_SPECIFIC_UI_ONLY));

  /**
   * Complete set.
   */
  public final static EnumSet<SettingsCategory> allCategories = EnumSet.allOf(SettingsCategory.class);

  /**
   * All categories except the UI-only view settings.
   */
  public final static EnumSet<SettingsCategory> nonUiCategories = EnumSet.complementOf(EnumSet.of(VIEW_SPECIFIC_UI_ONLY));

  private final String label;

  SettingsCategory(String label)
  {
    this.label = label;
  }

  @Override
  public String toString()
  {
    return label;
  }

  /**
   * VIEW_SPECIFIC_ALL counts for both views, so even nonUiCategories, which keeps it, answers true
   * here; an empty set gives false.
   */
  public static boolean hasUiView(Set<SettingsCategory> categories)
  {
    return categories.contains(VIEW_SPECIFIC_ALL) || categories.contains(VIEW_SPECIFIC_UI_ONLY);
  }

  /**
   * Mirror of hasUiView for the agent side; generalCategories also gives true because it contains
   * VIEW_SPECIFIC_ALL.
   */
  public static boolean hasAgentView(Set<SettingsCategory> categories)
  {
    return categories.contains(VIEW_SPECIFIC_ALL) || categories.contains(VIEW_SPECIFIC_AGENT);
  }

}
