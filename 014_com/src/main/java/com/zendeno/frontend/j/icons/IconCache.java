/*
 * Loads probe-type icons lazily and keeps them for reuse. Each type gets one small and one large
 * icon, held in separate EnumMaps. Each icon is loaded from the type's probe key, a size suffix
 * and ".png".
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProbeType;

import java.util.EnumMap;

import javax.swing.Icon;

public class IconCache {

    private static EnumMap<ProbeType, Icon> smallIcons = new EnumMap<>(ProbeType.class);
    private static EnumMap<ProbeType, Icon> largeIcons = new EnumMap<>(ProbeType.class);

    public static Icon getSmallIcon(ProbeType type) {
        // computeIfAbsent loads an icon only the first time a type is requested; later calls reuse
        // the stored icon.
        return smallIcons.computeIfAbsent(type, t -> loadIcon(t, "_16"));
    }

    public static Icon getLargeIcon(ProbeType type) {
        return largeIcons.computeIfAbsent(type, t -> loadIcon(t, "_24"));
    }

    private static Icon loadIcon(ProbeType type, String suffix) {
        // For example, a probe key k with suffix "_16" loads "k_16.png".
        return DialogUtil.loadIcon(type.getProbeKey() + suffix + ".png");
    }

}
