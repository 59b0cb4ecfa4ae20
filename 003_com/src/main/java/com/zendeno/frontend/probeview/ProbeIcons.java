/*
 * Supplies the normal and alternate icons for a probe, taken from the SVG resource named by the
 * probe's chart file. Probes without a chart file share a default icon set, and each other chart
 * file's set is loaded once and then reused.
 */
package com.zendeno.frontend.probeview;

import java.util.HashMap;

import javax.swing.Icon;

import com.welneria.framework.gui.IconSet;
import com.zendeno.config.Probe;
import com.zendeno.frontend.Dialogs;

public class ProbeIcons {
    
    private static final IconSet DEFAULT_ICONS = Dialogs.getSvgResource("probes.svg");
    /**
     * Maps a chart file name to its icon set, so each resource is loaded only the first time it is
     * asked for.
     */
    private static HashMap<String, IconSet> ICON_CACHE = new HashMap<>();
    
    public static Icon getIcon(Probe probe) {
        return getIcon(probe.getChartFile());
    }
    
    public static Icon getAltIcon(Probe probe) {
        return getAltIcon(probe.getChartFile());
    }
    
    public static Icon getIcon(String chartFile) {
        // A null chart file selects the shared default set instead of going through the cache.
        return chartFile == null ? DEFAULT_ICONS.getIcon() : loadIcons(chartFile).getIcon();
    }
    
    public static Icon getAltIcon(String chartFile) {
        return chartFile == null ? DEFAULT_ICONS.getAltIcon() : loadIcons(chartFile).getAltIcon();
    }
    
    private static IconSet loadIcons(String chartFile) {
        return ICON_CACHE.computeIfAbsent(chartFile, Dialogs::getSvgResource);
    }
}
