/*
 * Lazily loads and caches one small and one large icon per trigger kind in static maps shared by
 * all callers, building each file name from the kind's lowercase key and a size suffix.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.config.trigger.TriggerKind;
import com.zendeno.frontend.DialogUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class TriggerIcons {
    private static EnumMap<TriggerKind, Icon> smallIcons = new EnumMap<>(TriggerKind.class);
    private static EnumMap<TriggerKind, Icon> largeIcons = new EnumMap<>(TriggerKind.class);

    public static Icon getSmallIcon(TriggerKind kind) {
        return smallIcons.computeIfAbsent(kind, k -> loadIcon(k, "_16"));
    }

    public static Icon getLargeIcon(TriggerKind kind) {
        return largeIcons.computeIfAbsent(kind, k -> loadIcon(k, "_32"));
    }

    private static Icon loadIcon(TriggerKind kind, String size) {
        // Example: a kind whose key is CPU, with suffix _32, loads trigger_cpu_32.png.
        return DialogUtil.loadIcon("trigger_" + kind.getKey().toLowerCase() + size + ".png");
    }
}
