package com.zendeno.frontend.views.probes;

import com.welneria.framework.gui.BlankIcon;
import com.zendeno.config.ProbeCategory;
import com.zendeno.core.Probe;
import com.zendeno.frontend.DialogUtil;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

/**
 * Icons of the built-in probes and of the probe categories of the settings, loaded once each from
 * the frontend images ("probe_&lt;name&gt;_16.png", "probes_&lt;category key&gt;_16.png"). Without an
 * image a blank placeholder of the same size is used.
 */
public class ProbeIcons {

    private static final int SIZE = 16;
    private static final Map<Probe, Icon> ICONS = new EnumMap<>(Probe.class);
    private static final Map<ProbeCategory, Icon> CATEGORY_ICONS = new EnumMap<>(ProbeCategory.class);

    private ProbeIcons() {
    }

    public static synchronized Icon getIcon(Probe probe) {
        return ICONS.computeIfAbsent(probe, p -> {
            Icon icon = DialogUtil.loadIcon("probe_" + p.name().toLowerCase(Locale.ENGLISH) + "_" + SIZE + ".png");
            return icon != null ? icon : new BlankIcon(SIZE, SIZE);
        });
    }

    public static synchronized Icon getIcon(ProbeCategory category) {
        return CATEGORY_ICONS.computeIfAbsent(category, c -> {
            Icon icon = DialogUtil.loadIcon("probes_" + c.getKey() + "_" + SIZE + ".png");
            return icon != null ? icon : new BlankIcon(SIZE, SIZE);
        });
    }
}
