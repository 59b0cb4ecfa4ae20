/*
 * Loads category icons from files named category_ plus the category id plus _16 or _32 plus .png,
 * caching them per category in two EnumMaps. For example, a category with id abc gets
 * category_abc_32.png as its large icon, loaded once. A null from the loader is not stored, so
 * that load is retried on the next call.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ConfigCategory;

import java.util.EnumMap;

import javax.swing.Icon;

public class ProbeIcons
{
    private static EnumMap<ConfigCategory, Icon> iconsSmall = new EnumMap<ConfigCategory, Icon>(ConfigCategory.class);
    private static EnumMap<ConfigCategory, Icon> iconsLarge = new EnumMap<ConfigCategory, Icon>(ConfigCategory.class);

    public static Icon getIcon(ConfigCategory cat)
    {
        return iconsSmall.computeIfAbsent(cat, key -> {
            return loadIcon(key, "_16");
        });
    }

    public static Icon getLargeIcon(ConfigCategory cat)
    {
        return iconsLarge.computeIfAbsent(cat, key -> {
            return loadIcon(key, "_32");
        });
    }

    private static Icon loadIcon(ConfigCategory cat, String size)
    {
        return DialogUtil.loadIcon("category_" + cat.getId() + size + ".png");
    }
}
