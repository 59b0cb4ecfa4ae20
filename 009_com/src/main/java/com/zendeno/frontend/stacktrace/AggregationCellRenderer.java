/*
 * Renders AggregationLevel values in Swing lists and combo boxes as a display name plus an icon.
 * iconFor maps each of the four levels to its base icon. rendererFor wraps that icon in a
 * PaddedIcon with padding 1 and caches one wrapper per level for all renderers.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.PaddedIcon;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.view.stacktrace.tree.Icons;

import java.awt.Component;
import java.util.EnumMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class AggregationCellRenderer extends DefaultListCellRenderer {
  public static final Icon AGGREGATION_ICON = Resources.loadIcon("aggregation_jee_16.png");

  /**
   * Static and shared by every renderer instance, so each level's PaddedIcon is built once on
   * first use and then reused.
   */
  private static EnumMap<AggregationLevel, PaddedIcon> RENDERER_CACHE = new EnumMap<>(AggregationLevel.class);

  public static Icon iconFor(AggregationLevel aLevel) {
    return switch (aLevel) {
      case METHOD -> Icons.METHOD_ICON;
      case CLASS -> Icons.CLASS_ICON;
      case PACKAGE -> Icons.PACKAGE_ICON;
      case JEE_SPRING -> AGGREGATION_ICON;
    };
  }

  public static PaddedIcon rendererFor(AggregationLevel aLevel) {
    return RENDERER_CACHE.computeIfAbsent(aLevel, key -> new PaddedIcon(iconFor(key), 1));
  }

  /**
   * A null list is allowed, for callers that render without a list, such as a combo box display.
   * Values must be AggregationLevel or null.
   */
  @Override
  public Component getListCellRendererComponent(JList aList, Object aValue, int anIndex, boolean isSelected, boolean aCellHasFocus) {
    Component ret;
    // With a list, the superclass sets colors, font and border for the selection state. Without a
    // list those steps are skipped, and this label is returned as the last call left it.
    if (aList != null) {
      ret = super.getListCellRendererComponent(aList, aValue, anIndex, isSelected, aCellHasFocus);
    }
    else {
      ret = this;
    }

    // The cast throws ClassCastException for any value that is not an AggregationLevel. For null,
    // the text and icon set by the superclass or by the previous call remain.
    AggregationLevel level = (AggregationLevel)aValue;
    if (level != null) {
      setText(level.getDisplayName());
      setIcon(rendererFor(level));
    }

    return ret;
  }
}
