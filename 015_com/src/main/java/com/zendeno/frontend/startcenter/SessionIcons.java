/*
 * Loads one icon per session type on first request and caches it in an EnumMap, so each later
 * request reuses the same icon.
 */
package com.zendeno.frontend.startcenter;

import com.zendeno.config.session.SessionType;
import com.welneria.framework.gui.CommonIcons;
import com.zendeno.frontend.DialogUtil;

import java.util.EnumMap;

import javax.swing.Icon;

public class SessionIcons {
    private static EnumMap<SessionType, Icon> iconCache = new EnumMap<>(SessionType.class);

    public static Icon getIcon(SessionType sessionType) {
        Icon icon = iconCache.get(sessionType);
        if (icon == null) {
            String iconPath = sessionType.getIconPath();
            if (iconPath != null) {
                icon = DialogUtil.loadIcon(iconPath);
            } else {
                icon = CommonIcons.DEFAULT_ICON;
            }
            iconCache.put(sessionType, icon);
        }
        return icon;
    }
}
