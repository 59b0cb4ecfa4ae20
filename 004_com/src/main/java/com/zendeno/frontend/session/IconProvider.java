/*
 * Loads each icon kind's image on its first request and serves later requests for that kind from
 * one shared static map.
 */
package com.zendeno.frontend.session;

import com.zendeno.backend.types.IconKind;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

/**
  * Caches the loaded icon for each icon kind.
  */
public class IconProvider {
  private static EnumMap<IconKind, Icon> iconCache = new EnumMap<>(IconKind.class);

  public static Icon getIcon(IconKind iconKind) {
    // computeIfAbsent records no mapping when the loader returns null, so a kind whose image did
    // not load is tried again on the next call.
    return iconCache.computeIfAbsent(iconKind, kind -> FrontendUtil.loadImage(kind.getIconName()));
  }
}
