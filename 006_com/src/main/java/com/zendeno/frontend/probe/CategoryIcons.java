/*
 * Gives small and large icons for settings categories, loading "<key>_16.png" or "<key>_32.png" on
 * the first request and caching it per category in one map per size. For a category whose key is
 * k, smallIcon loads "k_16.png". A null load result is not kept, so that icon is loaded again on
 * the next call.
 */
package com.zendeno.frontend.probe;

import com.zendeno.settings.ConfigCategory;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class CategoryIcons
{
  private static EnumMap icons16 = new EnumMap(ConfigCategory.class);
  private static EnumMap icons32 = new EnumMap(ConfigCategory.class);

  public static Icon smallIcon(ConfigCategory category)
  {
    Icon icon = (Icon)icons16.get(category);
    if (icon == null) {
      icon = loadIcon(category, "_16");
      icons16.put(category, icon);
    }
    return icon;
  }

  public static Icon largeIcon(ConfigCategory category)
  {
    Icon icon = (Icon)icons32.get(category);
    if (icon == null) {
      icon = loadIcon(category, "_32");
      icons32.put(category, icon);
    }
    return icon;
  }

  private static Icon loadIcon(ConfigCategory category, String str)
  {
    return FrontendUtil.loadImage(new StringBuffer().append(category.getKey()).append(str).append(".png").toString());
  }
}
