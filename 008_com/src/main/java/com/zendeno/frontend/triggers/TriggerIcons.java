/*
 * Loads trigger-type icons lazily in two sizes and caches them per type. Each resource name is
 * built from the type's lower-cased name and a size suffix, so a type named "Start" at 16 pixels
 * loads "trigger_start_16.png".
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.trigger.TriggerType;

import java.util.EnumMap;

import javax.swing.Icon;

public class TriggerIcons {
  public static Icon icon16(TriggerType kind) {
    Icon result = icons16.get(kind);
    // EnumMap accepts null values, so a load that yields null is stored but still reads back as
    // null, and it is attempted again on the next call.
    if (result == null) {
      result = loadIcon(kind, "_16");
      icons16.put(kind, result);
    }
    return result;
  }

  public static Icon icon32(TriggerType kind) {
    Icon result = icons32.get(kind);
    if (result == null) {
      result = loadIcon(kind, "_32");
      icons32.put(kind, result);
    }
    return result;
  }

  private static Icon loadIcon(TriggerType kind, String suffix) {
    return GuiHelper.loadIcon("trigger_" + kind.getName().toLowerCase() + suffix + ".png");
  }

  private static EnumMap<TriggerType, Icon> icons16 = new EnumMap<TriggerType, Icon>(TriggerType.class);
  private static EnumMap<TriggerType, Icon> icons32 = new EnumMap<TriggerType, Icon>(TriggerType.class);
}
