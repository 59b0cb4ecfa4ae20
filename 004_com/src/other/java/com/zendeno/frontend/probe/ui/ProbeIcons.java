package com.zendeno.frontend.probe.ui;

import javax.swing.ImageIcon;
import com.zendeno.backend.ProbeType;
import com.zendeno.frontend.FrontendUtil;

import java.util.HashMap;

import javax.swing.Icon;

/**
 * Supplies per-probe icons named "<probeId>_16.png" and "<probeId>_24.png". If a probe has no own
 * image, the generic probe icon is used instead.
 */
public class ProbeIcons {
    private static final Icon DEFAULT_ICON_16 = FrontendUtil.loadImage("probes_16.png");
    private static final Icon DEFAULT_ICON_24 = FrontendUtil.loadImage("probes_24.png");

    private static HashMap<String, Icon> smallIconCache = new HashMap<>();
    private static HashMap<String, Icon> largeIconCache = new HashMap<>();

    public static Icon getSmallIcon(ProbeType probeType) {
        return getSmallIcon(probeType.getProbeId());
    }

    public static Icon getLargeIcon(ProbeType probeType) {
        return getLargeIcon(probeType.getProbeId());
    }

    public static Icon getSmallIcon(String name) {
        return getCachedIcon(name, "_16", DEFAULT_ICON_16, smallIconCache);
    }

    public static Icon getLargeIcon(String probeId) {
        return getCachedIcon(probeId, "_24", DEFAULT_ICON_24, largeIconCache);
    }

    private static Icon getCachedIcon(String baseName, String suffix, Icon defaultIcon, HashMap<String, Icon> cache) {
        // A null id goes straight to the default icon and never reaches the cache.
        if (baseName == null) {
            return defaultIcon;
        }

        // The fallback is cached as well, so a missing image file is looked up only once per id
        // and size.
        return cache.computeIfAbsent(baseName, name -> lookupIcon(name, suffix, defaultIcon));
    }

    private static Icon lookupIcon(String baseName, String suffix, Icon defaultIcon) {
        ImageIcon specificIcon = FrontendUtil.loadImage(baseName + suffix + ".png");
        if (specificIcon != null) {
            return specificIcon;
        }

        return defaultIcon;
    }
}
