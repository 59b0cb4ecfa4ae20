/*
 * Lazily loads and caches 16- and 32-pixel icons for each trigger type, one static map per size.
 */
package com.zendeno.frontend.trigger;

import com.zendeno.frontend.IconLoader;
import com.zendeno.trigger.TriggerType;

import java.util.EnumMap;

import javax.swing.Icon;

public class TriggerIcons
{
    private static EnumMap<TriggerType, Icon> smallIcons = new EnumMap<TriggerType, Icon>(TriggerType.class);
    private static EnumMap<TriggerType, Icon> largeIcons = new EnumMap<TriggerType, Icon>(TriggerType.class);

    public static Icon getSmallIcon(TriggerType triggerType) {
        // The icon is loaded on the first request for a type and reused afterwards; per
        // Map.computeIfAbsent, a null result is not stored, so loading is tried again on the next
        // request.
        return smallIcons.computeIfAbsent(triggerType, t -> loadIcon(t, "_16"));
    }

    public static Icon getLargeIcon(TriggerType triggerType) {
        return largeIcons.computeIfAbsent(triggerType, t -> loadIcon(t, "_32"));
    }

    private static Icon loadIcon(TriggerType triggerType, String suffix) {
        // Builds the resource name from the lowercased type name and the size suffix; for example,
        // a type whose getName returns "Timer" gives "trigger_timer_16.png".
        return IconLoader.getIcon("trigger_" + triggerType.getName().toLowerCase() + suffix + ".png");
    }
}
