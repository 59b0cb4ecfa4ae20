/*
 * Loads the small and large icon of each ActionType and caches them in two static EnumMaps. The
 * resource name is action_, then the type's getName(), then _16 or _24, then .png. For example, a
 * type named foo gives action_foo_16.png for its small icon.
 */
package com.zendeno.frontend.probe.tracking;

import com.zendeno.trigger.ActionType;
import com.zendeno.frontend.FrontendUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class ActionIcons {
    private static EnumMap smallIconCache = new EnumMap(ActionType.class);
    private static EnumMap largeIconCache = new EnumMap(ActionType.class);

    public static Icon getSmallIcon(ActionType type) {
        Icon icon = (Icon) smallIconCache.get(type);
        // A null load result is stored as well, so the lookup runs again on the next call.
        if (icon == null) {
            icon = loadIcon(type, "_16");
            smallIconCache.put(type, icon);
        }
        
        return icon;
    }

    public static Icon getLargeIcon(ActionType type) {
        Icon icon = (Icon) largeIconCache.get(type);
        if (icon == null) {
            icon = loadIcon(type, "_24");
            largeIconCache.put(type, icon);
        }

        return icon;
    }
    
    private static Icon loadIcon(ActionType type, String size) {
        return FrontendUtil.loadImage("action_" + type.getName() + size + ".png");
    }
}
