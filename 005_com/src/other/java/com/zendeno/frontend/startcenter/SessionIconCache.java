/*
 * Loads each session type's icon on first request and keeps it in a static EnumMap for all later
 * lookups.
 */
package com.zendeno.frontend.startcenter;

import com.zendeno.frontend.Dialogs;
import com.zendeno.settings2.SessionType;

import java.util.EnumMap;

import javax.swing.Icon;

public class SessionIconCache
{
    private static EnumMap<SessionType, Icon> iconCache = new EnumMap<>(SessionType.class);

    static public Icon getIcon(SessionType sessionType)
    {
        Icon icon = iconCache.get(sessionType);
        if (icon == null) {
            String fileName = sessionType.getIconFileName();
            if (fileName != null) {
                icon = Dialogs.loadIcon(fileName);
            }
            else {
                // Types without an icon file get Dialogs.DEFAULT_ICON, which is cached too, so the
                // file name is never queried again for that type.
                icon = Dialogs.DEFAULT_ICON;
            }
            iconCache.put(sessionType, icon);
        }
        return icon;
    }
}
