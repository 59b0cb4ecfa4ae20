/*
 * Resolves a per-probe icon in two sizes by appending a size suffix to a probe key and loading the
 * matching PNG. Each result is memoised in one map per size. A null key, or a file that yields no
 * icon, falls back to the generic probe icon for that size.
 */
package com.zendeno.frontend.probes2;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.settings.ProbeType;

import java.util.HashMap;
import java.util.function.Function;

import javax.swing.Icon;

public class ProbeIcons {
    private static final Icon smallIcon = DialogUtil.getIcon("probes_16.png");
    private static final Icon largeIcon = DialogUtil.getIcon("probes_24.png");
    private static HashMap<String, Icon> smallIconCache = new HashMap<>();
    private static HashMap<String, Icon> largeIconCache = new HashMap<>();

    public static Icon getSmallIcon(ProbeType probeType) {
        return loadSmallIcon(probeType.getProbeKey());
    }

    public static Icon getLargeIcon(ProbeType probeType) {
        return loadLargeIcon(probeType.getProbeKey());
    }

    public static Icon loadSmallIcon(String tag) {
        return getCachedIcon(tag, "_16", smallIcon, smallIconCache);
    }

    public static Icon loadLargeIcon(String tag) {
        return getCachedIcon(tag, "_24", largeIcon, largeIconCache);
    }

    /**
     * A null tag returns the fallback without touching the cache. Otherwise a tag's first non-null
     * result is stored, including a fallback, so a missing file is not looked up again for that
     * size. For example, tag "abc" with "_24" loads "abc_24.png".
     */
    private static Icon getCachedIcon(String tag, final String suffix, final Icon fallback, HashMap<String, Icon> cache) {
        return tag == null ? fallback : cache.computeIfAbsent(tag, new Function<String, Icon>() {
            @Override
            public Icon apply(String key) {
                return ProbeIcons.loadIcon(key, suffix, fallback);
            }
        });
    }

    private static Icon loadIcon(String tag, String suffix, Icon fallback) {
        Icon icon = DialogUtil.getIcon(tag + suffix + ".png");
        return icon != null ? icon : fallback;
    }
}
