/*
 * Lazily loads 16- and 24-pixel icons per probe type and caches them per size. The resource name
 * is the type's probe name plus a size suffix, so a type named x loads x_16.png or x_24.png. A
 * null load result is stored, but it reads as missing, so the load is tried again on the next
 * call.
 */
package com.zendeno.frontend.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.model.ProbeType;

import java.util.EnumMap;

import javax.swing.Icon;

public class ProbeTypeIcons {
    private static EnumMap<ProbeType, Icon> ICONS_16 = new EnumMap<ProbeType, Icon>(ProbeType.class);
    private static EnumMap<ProbeType, Icon> ICONS_24 = new EnumMap<ProbeType, Icon>(ProbeType.class);

    public static Icon getIcon16(ProbeType probeType) {
        Icon icon = ICONS_16.get(probeType);
        if (icon == null) {
            icon = loadIcon(probeType, "_16");
            ICONS_16.put(probeType, icon);
        }
        return icon;
    }

    public static Icon getIcon24(ProbeType probeType) {
        Icon icon = ICONS_24.get(probeType);
        if (icon == null) {
            icon = loadIcon(probeType, "_24");
            ICONS_24.put(probeType, icon);
        }
        return icon;
    }

    private static Icon loadIcon(ProbeType probeType, String suffix) {
        return GuiHelper.loadIcon(probeType.getProbeName() + suffix + ".png");
    }
}
